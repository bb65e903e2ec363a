package me.nortavel.ormprovider.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import me.nortavel.ormsync.model.TableDescriptor;

/**
 * Configuration of the ORM: the table classes, the database version and the provider authority.
 * The concrete class is named in the manifest's application meta-data "orm_config", the authority
 * in "orm_authority"; load creates and initialises it.
 */
public abstract class OrmConfig {

    private static OrmConfig config;

    private final Context context;
    private final String authority;
    private List<TableDescriptor> ormSchema;

    public OrmConfig(Context context, String authority) {
        this.context = context;
        this.authority = authority;
    }

    public static OrmConfig load(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            OrmConfig loaded = (OrmConfig) Class.forName(info.metaData.getString("orm_config"))
                    .getConstructor(Context.class, String.class)
                    .newInstance(context.getApplicationContext(), info.metaData.getString("orm_authority"));
            loaded.initialize();
            config = loaded;
            return loaded;
        } catch (Exception e) {
            throw new RuntimeException("ORM configuration could not be loaded", e);
        }
    }

    public static OrmConfig getConfig() {
        return config;
    }

    public void initialize() {
        ormSchema = new ArrayList<>();
        for (Class<?> tableClass : getTableClasses()) {
            ormSchema.add(new TableDescriptor(tableClass));
        }
    }

    /**
     * The table classes; subclasses append to the returned list.
     */
    public List<Class<?>> getTableClasses() {
        return new ArrayList<>();
    }

    public List<TableDescriptor> getOrmSchema() {
        return ormSchema;
    }

    public abstract int getDatabaseVersion();

    public String getAuthority() {
        return authority;
    }

    public Context getContext() {
        return context;
    }
}
