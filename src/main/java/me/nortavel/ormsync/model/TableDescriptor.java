/*
 * Derives a SQLite table from a model class: the table is named after the simple class name, and
 * there is one column per field from OrmObject.getFields, named exactly as the Java field
 * (mStopId, not stop_id). getCreateStatement builds the DDL, toValues turns an object into
 * ContentValues for inserts and updates, and fromCursor rebuilds an object from a row. Both
 * directions use the same field list, so their column names match.
 */
package me.nortavel.ormsync.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Describes the table of an OrmObject class: the table is named after the class and has a column
 * for each of its fields (mStopId ...), mRowId being the primary key.
 */
public class TableDescriptor {

    private final Class<?> objectClass;

    public TableDescriptor(Class<?> objectClass) {
        this.objectClass = objectClass;
    }

    public Class<?> getObjectClass() {
        return objectClass;
    }

    public String getTableName() {
        // Two classes with the same simple name in different packages map to the same table.
        return objectClass.getSimpleName();
    }

    public String getCreateStatement() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (");
        List<Field> fields = getFields();
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            // For class Stop with String mName, this gives "CREATE TABLE IF NOT EXISTS Stop (mName
            // TEXT, mRowId INTEGER PRIMARY KEY AUTOINCREMENT)".
            sql.append(i > 0 ? ", " : "").append(field.getName()).append(' ').append(getColumnType(field.getType()));
            if (field.getName().equals("mRowId")) {
                sql.append(" PRIMARY KEY AUTOINCREMENT");
            }
        }
        return sql.append(')').toString();
    }

    public ContentValues toValues(Object object) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : getFields()) {
                Object value = field.get(object);
                // The default -1 is left out so SQLite assigns the id. The cast works because the
                // long field comes back boxed.
                if (field.getName().equals("mRowId") && ((Long) value) < 0) {
                    continue;
                }
                if (value == null) {
                    values.putNull(field.getName());
                } else if (value instanceof Boolean) {
                    // Booleans are stored as 1 or 0, matching the INTEGER column and Dao.bind.
                    values.put(field.getName(), (Boolean) value ? 1 : 0);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(field.getName(), ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(field.getName(), ((Number) value).longValue());
                } else {
                    // Anything else, such as nested models or lists, is stored as its toString
                    // text.
                    values.put(field.getName(), value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    public Object fromCursor(Cursor cursor) {
        try {
            Object object = objectClass.newInstance();
            for (Field field : getFields()) {
                int column = cursor.getColumnIndex(field.getName());
                // A column missing from the cursor or holding NULL leaves the field at its
                // default, for example mRowId at -1.
                if (column < 0 || cursor.isNull(column)) {
                    continue;
                }
                Class<?> type = field.getType();
                // Only String, int, long, double and boolean fields, boxed or not, are read; float
                // fields and nested models stay at their defaults.
                if (type == String.class) {
                    field.set(object, cursor.getString(column));
                } else if (type == int.class || type == Integer.class) {
                    field.set(object, cursor.getInt(column));
                } else if (type == long.class || type == Long.class) {
                    field.set(object, cursor.getLong(column));
                } else if (type == double.class || type == Double.class) {
                    field.set(object, cursor.getDouble(column));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(object, cursor.getInt(column) != 0);
                }
            }
            return object;
        } catch (Exception e) {
            // Any failure, such as a missing no-argument constructor, is wrapped in an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    private List<Field> getFields() {
        return OrmObject.getFields(objectClass);
    }

    private static String getColumnType(Class<?> type) {
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        // int, long, boolean and their boxed forms map to INTEGER, float and double to REAL, and
        // String and other objects to TEXT.
        return type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class ? "INTEGER" : "TEXT";
    }
}
