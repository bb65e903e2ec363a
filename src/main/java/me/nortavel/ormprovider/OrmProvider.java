/*
 * Serves content-provider calls by taking the first path segment of each URI as the table name,
 * checking it against the schema from OrmConfig.getConfig(), and running the matching SQLite call
 * through the shared OrmDatabaseHelper. The framework calls onCreate before any query or write, so
 * the helper exists by then. The configuration must already be loaded, because both the helper and
 * getTable read it. Schema upgrades come back here through onUpgrade, which subclasses can
 * override with real migrations.
 */
package me.nortavel.ormprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.nortavel.ormprovider.config.OrmConfig;
import me.nortavel.ormsync.model.TableDescriptor;

/**
 * Serves the configured tables as content://authority/TableName.
 */
public class OrmProvider<T extends OrmConfig> extends ContentProvider {

    protected OrmDatabaseHelper databaseHelper;

    @Override
    public boolean onCreate() {
        databaseHelper = new OrmDatabaseHelper(getContext(), OrmConfig.getConfig(), this);
        return true;
    }

    /**
     * Without migrations the tables are dropped and created anew.
     */
    protected void onUpgrade(OrmDatabaseHelper cacheHelper, SQLiteDatabase db, int from, int to) {
        // The drop must come first: createTables uses CREATE TABLE IF NOT EXISTS, so an existing
        // table would otherwise keep its old columns. Every row of the configured tables is lost.
        cacheHelper.dropTables(db);
        cacheHelper.createTables(db);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return databaseHelper.getReadableDatabase()
                .query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = databaseHelper.getWritableDatabase().insertOrThrow(getTable(uri), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return databaseHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return databaseHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // The table is still checked, so an unknown table throws here too; a known one gives for
        // example "vnd.android.cursor.dir/Stop".
        return "vnd.android.cursor.dir/" + getTable(uri);
    }

    private String getTable(Uri uri) {
        String name = uri.getPathSegments().get(0);
        for (TableDescriptor table : OrmConfig.getConfig().getOrmSchema()) {
            if (table.getTableName().equals(name)) {
                return name;
            }
        }
        // The name must equal a configured table name exactly, including case, so SQL only ever
        // receives a name from the schema.
        throw new IllegalArgumentException("Unknown table " + name);
    }
}
