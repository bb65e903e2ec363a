package nl.selvoto.travelguide.model;

/**
 * A departure of a trip together with the stop it departs from.
 */
public class DepartureStopPair {

    public DepartureTime departure;
    public Stop stop;
}
