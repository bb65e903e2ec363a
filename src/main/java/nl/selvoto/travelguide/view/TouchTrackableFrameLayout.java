/*
 * Inspects every touch event passing through this layout before normal dispatch and turns them
 * into two signals. It never consumes or alters the events.
 */
package nl.selvoto.travelguide.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import nl.selvoto.travelguide.ui.fragment.MapFragment;

/**
 * Holds the map view and reports touches on it: down/up to the TouchListener, the end of a touch
 * to the MapTouchListener.
 */
public class TouchTrackableFrameLayout extends FrameLayout {

    public interface TouchListener {
        void setCameraMoving(boolean moving);
    }

    private TouchListener touchListener;
    private MapFragment.MapTouchListener mapTouchListener;

    public TouchTrackableFrameLayout(Context context) {
        super(context);
    }

    public void setTouchListener(TouchListener listener) {
        touchListener = listener;
    }

    public void setMapTouchListener(MapFragment.MapTouchListener listener) {
        mapTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Cancel counts as an end, so a gesture taken over by a parent still reports its end.
        boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (touchListener != null && (end || action == MotionEvent.ACTION_DOWN)) {
            // Down reports moving true, and up or cancel reports false. Moves in between report
            // nothing.
            touchListener.setCameraMoving(!end);
        }
        if (end && mapTouchListener != null) {
            mapTouchListener.onMapTouchEnd();
        }
        // Events always continue to the children, so the map still receives its gestures.
        return super.dispatchTouchEvent(event);
    }
}
