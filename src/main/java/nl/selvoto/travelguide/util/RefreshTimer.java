/*
 * Repeats activity.refresh on the main looper every period milliseconds: scheduling starts in the
 * constructor, and cancel stops it.
 */
package nl.selvoto.travelguide.util;

import android.os.Handler;
import android.os.Looper;

import nl.selvoto.travelguide.ui.activity.BaseActivity;

/**
 * Refreshes a screen every period milliseconds on the main thread until cancelled.
 */
public class RefreshTimer implements Runnable {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BaseActivity activity;
    private final long period;

    public RefreshTimer(BaseActivity activity, long period) {
        this.activity = activity;
        this.period = period;
        // The first refresh runs one period after construction, not at once.
        handler.postDelayed(this, period);
    }

    @Override
    public void run() {
        activity.refresh();
        // Re-posting after each refresh keeps the loop going until cancel removes the pending
        // post.
        handler.postDelayed(this, period);
    }

    public void cancel() {
        handler.removeCallbacks(this);
    }
}
