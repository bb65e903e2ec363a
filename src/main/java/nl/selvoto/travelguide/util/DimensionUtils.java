/*
 * Converts dp to whole pixels using the display density, rounded to the nearest pixel; at density
 * 1.5, 10 dp gives 15 px.
 */
package nl.selvoto.travelguide.util;

import android.content.res.Resources;

public class DimensionUtils {

    public static int dpToPx(float dp, Resources resources) {
        return Math.round(dp * resources.getDisplayMetrics().density);
    }
}
