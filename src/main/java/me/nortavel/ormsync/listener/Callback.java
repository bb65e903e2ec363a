package me.nortavel.ormsync.listener;

/**
 * Receives the result of a request on the main thread.
 */
public interface Callback<T> {

    void onResult(T result);
}
