package me.nortavel.ormsync.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The path on the server of each synced class.
 */
public class SyncSchema {

    private final Map<Class<?>, String> paths = new HashMap<>();

    public SyncSchema add(Class<?> objectClass, String path) {
        paths.put(objectClass, path);
        return this;
    }

    public String getPath(Class<?> objectClass) {
        return paths.get(objectClass);
    }
}
