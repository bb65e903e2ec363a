/*
 * Pairs a list of vehicle positions with a list of stops; the getters hand out the stored lists,
 * which are null when never set.
 */
package nl.selvoto.travelguide.model.wrapper;

import java.util.List;

import me.nortavel.ormsync.model.OrmObject;
import nl.selvoto.travelguide.model.Stop;
import nl.selvoto.travelguide.model.VehiclePosition;

/**
 * Vehicle positions with the stops they are at.
 */
public class VehiclePositionsWrapper extends OrmObject {

    private List<VehiclePosition> mVehiclePositions;
    private List<Stop> mStops;

    public List<VehiclePosition> getVehiclePositions() {
        return mVehiclePositions;
    }

    public List<Stop> getStops() {
        return mStops;
    }
}
