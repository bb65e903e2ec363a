package me.nortavel.ormsync.sync;

import java.util.Map;

import me.nortavel.ormsync.model.OrmObject;

/**
 * What a SyncTask asks of its table's source: the objects of a class, selected by query
 * parameters, or a change to one of them (write). A write with a body creates (objectId -1) or
 * replaces that object; a write without one deletes it. A result younger than maxAge milliseconds
 * may come from the cache.
 */
public class Request<T extends OrmObject> {

    private final long objectId;
    private final long maxAge;
    private final Class<T> objectClass;
    private final boolean write;
    private final Map<String, String> query;
    private final T body;

    public Request(long objectId, long maxAge, Class<T> objectClass, boolean write, Map<String, String> query, T body) {
        this.objectId = objectId;
        this.maxAge = maxAge;
        this.objectClass = objectClass;
        this.write = write;
        this.query = query;
        this.body = body;
    }

    public String getMethod() {
        if (!write) {
            return "GET";
        }
        return body == null ? "DELETE" : objectId < 0 ? "POST" : "PUT";
    }

    public String getKey() {
        return getMethod() + " " + objectClass.getName() + " " + objectId + " " + query;
    }

    public long getObjectId() {
        return objectId;
    }

    public long getMaxAge() {
        return maxAge;
    }

    public Class<T> getObjectClass() {
        return objectClass;
    }

    public Map<String, String> getQuery() {
        return query;
    }

    public T getBody() {
        return body;
    }
}
