package nl.selvoto.travelguide.util;

import android.os.AsyncTask;

/**
 * Runs runInBackground off the main thread, then onFinished with its result on the main thread.
 */
public abstract class BackgroundTask {

    public abstract Object runInBackground();

    protected abstract void onFinished(Object result);

    public void start() {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                return runInBackground();
            }

            @Override
            protected void onPostExecute(Object result) {
                onFinished(result);
            }
        }.execute();
    }
}
