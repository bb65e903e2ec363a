/*
 * Formats a start and an end time, given in epoch seconds, into the time_range string, using the
 * default locale's medium date and short time.
 */
package nl.selvoto.travelguide.util;

import android.content.res.Resources;

import java.text.DateFormat;
import java.util.Date;

import nl.selvoto.travelguide.R;

public class TimeRangeFormatter {

    /**
     * "from - until", both given in seconds since the epoch.
     */
    public static String format(Resources resources, long start, long end) {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        // Date takes milliseconds, so each value in seconds is multiplied by 1000.
        return resources.getString(R.string.time_range, format.format(new Date(start * 1000)), format.format(new Date(end * 1000)));
    }
}
