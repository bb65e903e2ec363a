/*
 * Maps models to and from JSON by reflection over the non-static, non-transient fields of a class
 * and its superclasses, with keys derived from field names by getKey. readValue converts JSON
 * values into field types, including nested models and generic lists, and writeValue does the
 * reverse. A parcel holds the class name and then the JSON text, and CREATOR rebuilds the object
 * through fromJson in that order. TableDescriptor uses getFields for its columns.
 */
package me.nortavel.ormsync.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the models. A model is read from and written to JSON by its fields: mStopId is the key
 * "stop_id"; fields can be strings, numbers, booleans, JSONArrays, models and lists of those.
 * The same JSON form makes every model Parcelable.
 */
public abstract class OrmObject implements Parcelable {

    /**
     * -1 marks an object with no local row. This is an ordinary field, so it also travels in JSON
     * under the key "row_id".
     */
    protected long mRowId = -1;

    public long getRowId() {
        return mRowId;
    }

    public void setRowId(long rowId) {
        mRowId = rowId;
    }

    public static <T> T fromJson(JSONObject json, Class<T> type) {
        try {
            // The model needs an accessible no-argument constructor; otherwise the failure becomes
            // an IllegalArgumentException.
            T object = type.newInstance();
            for (Field field : getFields(type)) {
                Object value = json.opt(getKey(field));
                // A missing key or JSON null leaves the field at its default value, so mRowId
                // stays -1.
                if (value != null && value != JSONObject.NULL) {
                    field.set(object, readValue(value, field.getGenericType()));
                }
            }
            return object;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Can't create " + type.getName(), e);
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Field field : getFields(getClass())) {
                Object value = field.get(this);
                // Null fields are left out, so a round trip through JSON keeps them null.
                if (value != null) {
                    json.put(getKey(field), writeValue(value));
                }
            }
        } catch (IllegalAccessException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static Object readValue(Object value, Type type) {
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (List.class.isAssignableFrom(raw)) {
            // A list field must declare its element type, as in List<Stop>, because this reads the
            // type argument.
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(readValue(array.opt(i), element));
            }
            return list;
        } else if (OrmObject.class.isAssignableFrom(raw)) {
            return fromJson((JSONObject) value, raw);
        } else if (raw == String.class) {
            // Any JSON value becomes text, so the number 12 gives "12".
            return value.toString();
        } else if (raw == int.class || raw == Integer.class) {
            // Numbers are truncated and strings are parsed, so 3.9 gives 3 and "42" gives 42. The
            // long and double branches work the same way.
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
        } else if (raw == long.class || raw == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
        } else if (raw == double.class || raw == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
        }
        // Other types, such as booleans and JSONArray fields, are stored as the JSON gave them.
        return value;
    }

    private static Object writeValue(Object value) {
        if (value instanceof OrmObject) {
            // Models and lists are converted recursively, so a list of models becomes an array of
            // JSON objects.
            return ((OrmObject) value).toJson();
        } else if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object element : (List<?>) value) {
                array.put(writeValue(element));
            }
            return array;
        }
        return value;
    }

    static List<Field> getFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // Subclass fields come before superclass fields, so mRowId from this class comes last, and
        // the columns of TableDescriptor follow this order.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    // This lets private fields such as mUrl be read and set.
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * mRouteDirectionStop becomes "route_direction_stop".
     */
    private static String getKey(Field field) {
        // Any name starting with "m" loses that letter, so a field named "mode" gives the key
        // "ode".
        String name = field.getName().startsWith("m") ? field.getName().substring(1) : field.getName();
        // "StopId" becomes "Stop_Id" and then "stop_id"; a digit followed by a capital also
        // splits, so "Line2Name" gives "line2_name".
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The class name must come first, because createFromParcel reads it first to know what to
        // build.
        dest.writeString(getClass().getName());
        dest.writeString(toJson().toString());
    }

    public static final Creator<OrmObject> CREATOR = new Creator<OrmObject>() {
        @Override
        public OrmObject createFromParcel(Parcel source) {
            try {
                // An unknown class or bad JSON text becomes an IllegalStateException.
                Class<?> type = Class.forName(source.readString());
                return (OrmObject) fromJson(new JSONObject(source.readString()), type);
            } catch (ClassNotFoundException | JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public OrmObject[] newArray(int size) {
            return new OrmObject[size];
        }
    };
}
