package nl.selvoto.travelguide.constants;

/**
 * The route types the app knows (GTFS codes), in the order of the disturbance filters.
 */
public class RouteTypes {

    public static final int TRAM = 0;
    public static final int METRO = 1;
    public static final int RAIL = 2;
    public static final int BUS = 3;
    public static final int FERRY = 4;

    public static final int[] TYPES = {TRAM, METRO, RAIL, BUS, FERRY};
}
