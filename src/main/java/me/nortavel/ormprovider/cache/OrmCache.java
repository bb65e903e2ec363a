package me.nortavel.ormprovider.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the last result of each request in memory, with the time it was stored.
 */
public class OrmCache {

    private final Map<String, List<?>> results = new HashMap<>();
    private final Map<String, Long> times = new HashMap<>();

    public synchronized void put(String key, List<?> result) {
        results.put(key, result);
        times.put(key, System.currentTimeMillis());
    }

    /**
     * The stored result when it is younger than maxAge milliseconds, else null.
     */
    public synchronized List<?> get(String key, long maxAge) {
        Long time = times.get(key);
        return time != null && System.currentTimeMillis() - time < maxAge ? results.get(key) : null;
    }
}
