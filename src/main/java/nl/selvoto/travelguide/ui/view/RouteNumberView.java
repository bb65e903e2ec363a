/*
 * A text view showing a route's short name; setRoute needs a non-null route and replaces any
 * earlier text.
 */
package nl.selvoto.travelguide.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import nl.selvoto.travelguide.model.Route;

/**
 * Shows a route's number (its short name).
 */
public class RouteNumberView extends TextView {

    public RouteNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRoute(Route route) {
        setText(route.getShortName());
    }
}
