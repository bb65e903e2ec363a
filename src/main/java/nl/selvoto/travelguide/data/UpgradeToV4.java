/*
 * Adds a text column mDirectionId to the Subscription table; only the database handle is kept from
 * the arguments.
 */
package nl.selvoto.travelguide.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import me.nortavel.ormprovider.OrmDatabaseHelper;

/**
 * Version 4 lets a subscription name a route's direction.
 */
public class UpgradeToV4 implements Runnable {

    private final SQLiteDatabase db;

    public UpgradeToV4(Context context, OrmDatabaseHelper helper, SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void run() {
        // Existing rows get NULL; run only once, since adding a column that already exists fails.
        db.execSQL("ALTER TABLE Subscription ADD COLUMN mDirectionId TEXT");
    }
}
