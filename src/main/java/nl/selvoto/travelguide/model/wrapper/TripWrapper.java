package nl.selvoto.travelguide.model.wrapper;

import java.util.List;

import me.nortavel.ormsync.model.OrmObject;
import nl.selvoto.travelguide.model.Stop;
import nl.selvoto.travelguide.model.Trip;

/**
 * A trip with the stops it calls at.
 */
public class TripWrapper extends OrmObject {

    public Trip mTrip;
    public List<Stop> mStops;
}
