package me.nortavel.ormprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import me.nortavel.ormprovider.config.OrmConfig;
import me.nortavel.ormsync.model.TableDescriptor;

/**
 * Opens the database of the configured tables; an upgrade is handed to the provider.
 */
public class OrmDatabaseHelper extends SQLiteOpenHelper {

    private final OrmProvider<?> provider;

    public OrmDatabaseHelper(Context context, OrmConfig config, OrmProvider<?> provider) {
        super(context, config.getAuthority() + ".db", null, config.getDatabaseVersion());
        this.provider = provider;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Upgrades here, before SQLiteOpenHelper would open its own transaction around onUpgrade, so
     * that each migration can have its own transaction and VACUUM can run between them.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        int version = db.getVersion();
        int target = OrmConfig.getConfig().getDatabaseVersion();
        if (version > 0 && version < target) {
            provider.onUpgrade(this, db, version, target);
            db.setVersion(target);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        provider.onUpgrade(this, db, oldVersion, newVersion);
    }

    public void createTables(SQLiteDatabase db) {
        for (TableDescriptor table : OrmConfig.getConfig().getOrmSchema()) {
            createTable(db, table);
        }
    }

    public void createTable(SQLiteDatabase db, TableDescriptor table) {
        db.execSQL(table.getCreateStatement());
    }

    public void dropTables(SQLiteDatabase db) {
        for (TableDescriptor table : OrmConfig.getConfig().getOrmSchema()) {
            db.execSQL("DROP TABLE IF EXISTS " + table.getTableName());
        }
    }
}
