package me.nortavel.ormprovider.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the query parameters of a request, in order.
 */
public class QueryBuilder {

    private final Map<String, String> parameters = new LinkedHashMap<>();

    public QueryBuilder add(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    public Map<String, String> build() {
        return parameters;
    }
}
