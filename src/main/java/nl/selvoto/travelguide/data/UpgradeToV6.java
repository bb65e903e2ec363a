package nl.selvoto.travelguide.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import me.nortavel.ormprovider.OrmDatabaseHelper;

/**
 * Version 6 drops the stop cache of version 1; stops are no longer stored.
 */
public class UpgradeToV6 implements Runnable {

    private final SQLiteDatabase db;

    public UpgradeToV6(Context context, OrmDatabaseHelper helper, SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void run() {
        db.execSQL("DROP TABLE IF EXISTS StopCache");
    }
}
