/*
 * Reads and writes one model class through the content resolver, using a URI built from the
 * configured authority and the table named after the class. TableDescriptor turns objects into
 * ContentValues and rebuilds them from cursors. bind rewrites caller where clauses before they
 * reach the provider. OrmConfig must be loaded before a Dao is constructed.
 */
package me.nortavel.ormprovider.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import me.nortavel.ormprovider.config.OrmConfig;
import me.nortavel.ormsync.model.OrmObject;
import me.nortavel.ormsync.model.TableDescriptor;

/**
 * Reads and writes the rows of one table through the provider. Values are always passed as
 * arguments; a null argument turns its "column = ?" into "column IS NULL".
 */
public class Dao<T extends OrmObject> {

    private final ContentResolver resolver;
    private final TableDescriptor table;
    private final Uri uri;

    public Dao(Context context, Class<T> objectClass) {
        resolver = context.getContentResolver();
        table = new TableDescriptor(objectClass);
        uri = Uri.parse("content://" + OrmConfig.getConfig().getAuthority() + "/" + table.getTableName());
    }

    public T insert(T object) {
        // The provider returns the URI with the new id appended, and parseId reads it back.
        // toValues leaves out a negative mRowId, so a new object gets an autoincrement id.
        object.setRowId(ContentUris.parseId(resolver.insert(uri, table.toValues(object))));
        return object;
    }

    public int update(T object) {
        // Rows are matched by the local primary key, so an object that was never inserted (rowId
        // -1) matches nothing and this returns 0.
        return resolver.update(uri, table.toValues(object), "mRowId = ?", new String[]{String.valueOf(object.getRowId())});
    }

    public int delete(T object) {
        return resolver.delete(uri, "mRowId = ?", new String[]{String.valueOf(object.getRowId())});
    }

    public int delete(String where, Object... args) {
        List<String> values = new ArrayList<>();
        return resolver.delete(uri, bind(where, args, values), values.toArray(new String[0]));
    }

    @SuppressWarnings("unchecked")
    public QueryResult<T> query(String where, Object... args) {
        List<String> values = new ArrayList<>();
        QueryResult<T> result = new QueryResult<>();
        // With a null where clause, bind is skipped and an empty argument array is passed, so
        // every row is returned.
        Cursor cursor = resolver.query(uri, null, where == null ? null : bind(where, args, values),
                values.toArray(new String[0]), null);
        try {
            while (cursor.moveToNext()) {
                result.add((T) table.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The appended space keeps a final "?" from being lost, because split drops trailing empty
     * strings. For "mId = ? AND mName = ?" with args (null, "x"), the parts are "mId = ", " AND
     * mName = " and " ". The null turns the first part into "mId IS NULL", and the second keeps
     * its "?" and adds "x", giving "mId IS NULL AND mName = ?". args needs one entry per "?", and
     * any text before a null argument must contain "=".
     */
    private static String bind(String where, Object[] args, List<String> values) {
        StringBuilder sql = new StringBuilder();
        String[] parts = (where + " ").split("\\?");
        for (int i = 0; i < parts.length; i++) {
            sql.append(parts[i]);
            if (i < parts.length - 1) {
                Object arg = args[i];
                if (arg == null) {
                    int equals = sql.lastIndexOf("=");
                    sql.replace(equals, sql.length(), "IS NULL");
                } else {
                    sql.append('?');
                    // Booleans become "1" or "0" to match the INTEGER values written by toValues.
                    values.add(arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg));
                }
            }
        }
        return sql.toString().trim();
    }
}
