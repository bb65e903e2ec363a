package nl.selvoto.travelguide.model;

import me.nortavel.ormsync.model.OrmObject;

/**
 * When an alert is in force, in seconds since the epoch.
 */
public class AlertTimeRange extends OrmObject {

    private long mStart;
    private long mEnd;

    public long getStart() {
        return mStart;
    }

    public long getEnd() {
        return mEnd;
    }
}
