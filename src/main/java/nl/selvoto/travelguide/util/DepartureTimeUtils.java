package nl.selvoto.travelguide.util;

import nl.selvoto.travelguide.model.DepartureTime;

public class DepartureTimeUtils {

    /**
     * True when the departure (seconds) plus the margin (ms) lies in the past.
     */
    public static boolean isExpired(DepartureTime time, long marginMs) {
        return time.getTimestamp() * 1000 + marginMs < System.currentTimeMillis();
    }
}
