/*
 * Adds a text column mId to the Subscription table; only the database handle is kept from the
 * arguments.
 */
package nl.selvoto.travelguide.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import me.nortavel.ormprovider.OrmDatabaseHelper;

/**
 * Version 5 keeps the server id of a subscription.
 */
public class UpgradeToV5 implements Runnable {

    private final SQLiteDatabase db;

    public UpgradeToV5(Context context, OrmDatabaseHelper helper, SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void run() {
        // Existing rows get NULL; run only once, since adding a column that already exists fails.
        db.execSQL("ALTER TABLE Subscription ADD COLUMN mId TEXT");
    }
}
