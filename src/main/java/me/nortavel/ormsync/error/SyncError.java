package me.nortavel.ormsync.error;

/**
 * Why a request failed: the HTTP status, or 0 when no answer came.
 */
public class SyncError extends Exception {

    private final int statusCode;

    public SyncError(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
