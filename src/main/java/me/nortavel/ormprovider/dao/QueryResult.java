package me.nortavel.ormprovider.dao;

import java.util.ArrayList;

/**
 * The rows a query found, in order.
 */
public class QueryResult<T> extends ArrayList<T> {

    public T getFirst() {
        return isEmpty() ? null : get(0);
    }
}
