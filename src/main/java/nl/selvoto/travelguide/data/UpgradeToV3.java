/*
 * A database upgrade step that creates the Mutation table through the ORM helper, which builds the
 * table from the class's descriptor. The context argument is not kept.
 */
package nl.selvoto.travelguide.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import me.nortavel.ormprovider.OrmDatabaseHelper;
import me.nortavel.ormsync.model.Mutation;
import me.nortavel.ormsync.model.TableDescriptor;

/**
 * Version 3 adds the Mutation table.
 */
public class UpgradeToV3 implements Runnable {

    private final OrmDatabaseHelper helper;
    private final SQLiteDatabase db;

    public UpgradeToV3(Context context, OrmDatabaseHelper helper, SQLiteDatabase db) {
        this.helper = helper;
        this.db = db;
    }

    @Override
    public void run() {
        helper.createTable(db, new TableDescriptor(Mutation.class));
    }
}
