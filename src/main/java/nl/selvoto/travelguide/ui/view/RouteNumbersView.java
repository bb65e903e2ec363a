/*
 * Fills the layout with one text view per route short name, optionally skipping repeats.
 */
package nl.selvoto.travelguide.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.selvoto.travelguide.model.Route;

/**
 * The short names of routes in a row.
 */
public class RouteNumbersView extends LinearLayout {

    /**
     * Off by default.
     */
    private boolean checkDoubleNumbers;

    public RouteNumbersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When true, a number already shown is skipped.
     */
    public void setCheckDoubleNumbers(boolean checkDoubleNumbers) {
        this.checkDoubleNumbers = checkDoubleNumbers;
    }

    public void setRoutes(List<Route> routes) {
        // Old views go first, so each call replaces the row.
        removeAllViews();
        List<String> shown = new ArrayList<>();
        for (Route route : routes) {
            // Routes with short names 1, 1, 2 give two views when checking and three when not.
            if (checkDoubleNumbers && shown.contains(route.getShortName())) {
                continue;
            }
            shown.add(route.getShortName());
            TextView number = new TextView(getContext());
            number.setText(route.getShortName());
            // Sixteen pixels of right padding keep the numbers apart.
            number.setPadding(0, 0, 16, 0);
            addView(number);
        }
    }
}
