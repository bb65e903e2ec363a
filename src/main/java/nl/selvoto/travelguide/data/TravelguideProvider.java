/*
 * Content provider that loads the ORM config on creation and applies database migrations on
 * upgrade. Migrations are Runnables keyed by target version in a TreeMap, with subclasses able to
 * add or replace them through addMigrations. Those above the old version up to and including the
 * new one run in ascending key order, each in its own transaction followed by a VACUUM. The base
 * upgrade then runs only under the rule stated below.
 */
package nl.selvoto.travelguide.data;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;
import java.util.TreeMap;

import me.nortavel.ormprovider.OrmDatabaseHelper;
import me.nortavel.ormprovider.OrmProvider;
import me.nortavel.ormprovider.config.OrmConfig;

public class TravelguideProvider<T extends TravelguideConfig> extends OrmProvider<T> {

    @Override
    public boolean onCreate() {
        // Loads the config before the base onCreate runs.
        OrmConfig.load(getContext());

        return super.onCreate();
    }

    @Override
    protected void onUpgrade(OrmDatabaseHelper cacheHelper, SQLiteDatabase db, int from, int to) {
        TreeMap<Integer, Runnable> updates = new TreeMap<>();
        updates.put(2, new UpgradeToV2(getContext(), cacheHelper, db));
        updates.put(3, new UpgradeToV3(getContext(), cacheHelper, db));
        updates.put(4, new UpgradeToV4(getContext(), cacheHelper, db));
        updates.put(5, new UpgradeToV5(getContext(), cacheHelper, db));
        updates.put(6, new UpgradeToV6(getContext(), cacheHelper, db));
        updates.put(7, new UpgradeToV7());
        // TreeMap.put replaces an entry with the same key, so a subclass can override one of
        // versions 2 to 7 here.
        addMigrations(updates, cacheHelper, db);

        // The default upgrade only runs when no migration here reaches the target version
        boolean reachedEnd = false;
        // Keys in (from, to]: from=3, to=6 runs 4, 5, 6 and sets reachedEnd; from=6, to=8 runs
        // only 7, leaving reachedEnd false.
        for (Map.Entry<Integer, Runnable> update : updates.subMap(from, false, to, true).entrySet()) {
            db.beginTransaction();

            try {
                // Once true it stays true for later entries.
                reachedEnd = update.getKey().equals(to) || reachedEnd;
                // The config is reloaded before each migration runs.
                OrmConfig.load(getContext());
                update.getValue().run();
                db.setTransactionSuccessful();
            } finally {
                // Without setTransactionSuccessful, endTransaction rolls back; the exception
                // propagates, so VACUUM and later migrations do not run.
                db.endTransaction();
            }

            db.execSQL("VACUUM;");
        }

        if (!reachedEnd) {
            super.onUpgrade(cacheHelper, db, from, to);
        }
    }

    protected void addMigrations(TreeMap<Integer, Runnable> migrations, OrmDatabaseHelper cacheHelper, SQLiteDatabase db) {

    }
}
