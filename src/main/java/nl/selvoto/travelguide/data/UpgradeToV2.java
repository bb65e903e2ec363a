/*
 * A database upgrade step that creates the FileRequest table through the ORM helper, which builds
 * the table from the class's descriptor. The context argument is not kept.
 */
package nl.selvoto.travelguide.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import me.nortavel.ormprovider.OrmDatabaseHelper;
import me.nortavel.ormsync.model.FileRequest;
import me.nortavel.ormsync.model.TableDescriptor;

/**
 * Version 2 adds the FileRequest table.
 */
public class UpgradeToV2 implements Runnable {

    private final OrmDatabaseHelper helper;
    private final SQLiteDatabase db;

    public UpgradeToV2(Context context, OrmDatabaseHelper helper, SQLiteDatabase db) {
        this.helper = helper;
        this.db = db;
    }

    @Override
    public void run() {
        helper.createTable(db, new TableDescriptor(FileRequest.class));
    }
}
