/*
 * Maps a cause name to its string resource; null and any unlisted cause give the unknown text,
 * since each check calls equals on the constant.
 */
package nl.selvoto.travelguide.util;

import nl.selvoto.travelguide.R;

/**
 * The text of an alert's cause (GTFS-realtime cause names).
 */
public class AlertCauses {

    public static int getStringResource(String cause) {
        return "CONSTRUCTION".equals(cause) ? R.string.cause_construction
                : "MAINTENANCE".equals(cause) ? R.string.cause_maintenance
                : "TECHNICAL_PROBLEM".equals(cause) ? R.string.cause_technical_problem
                : R.string.cause_unknown;
    }
}
