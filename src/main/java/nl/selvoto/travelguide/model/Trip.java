/*
 * A trip with its departure times; the getter hands out the stored list itself.
 */
package nl.selvoto.travelguide.model;

import java.util.List;

import me.nortavel.ormsync.model.OrmObject;

public class Trip extends OrmObject {

    private String mId;
    private List<DepartureTime> mDepartureTimes;

    public List<DepartureTime> getDepartureTimes() {
        return mDepartureTimes;
    }
}
