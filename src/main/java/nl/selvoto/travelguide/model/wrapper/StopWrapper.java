package nl.selvoto.travelguide.model.wrapper;

import java.util.List;

import me.nortavel.ormsync.model.OrmObject;
import nl.selvoto.travelguide.model.Shape;
import nl.selvoto.travelguide.model.Stop;

/**
 * A stop with its route directions, or a station's stops with theirs, and their shapes.
 */
public class StopWrapper extends OrmObject {

    private Stop mStop;
    private List<Stop> mStops;
    private List<Shape> mShapes;

    public Stop getStop() {
        return mStop;
    }

    public List<Stop> getStops() {
        return mStops;
    }

    public List<Shape> getShapes() {
        return mShapes;
    }
}
