/*
 * Base of each agency's configuration on top of the sync library's config. Subclasses supply
 * credentials, codes, route types, tabs, map start and feature switches. This class fixes the
 * database version, adds the Subscription table, and maps each model class to its API path. Every
 * table's data goes through a TravelguideSource, which reads these values to build its URLs.
 * getMapFragmentFactory returns the loaded instance for screens that need maps.
 */
package nl.selvoto.travelguide.data;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import me.nortavel.ormsync.model.SyncSchema;
import me.nortavel.ormsync.model.TableDescriptor;
import me.nortavel.ormsync.source.DataSource;
import me.nortavel.ormsync.util.OrmSyncConfig;
import nl.selvoto.travelguide.model.AlertsResponse;
import nl.selvoto.travelguide.model.ResetPasswordResponse;
import nl.selvoto.travelguide.model.RouteDirection;
import nl.selvoto.travelguide.model.Station;
import nl.selvoto.travelguide.model.Stop;
import nl.selvoto.travelguide.model.Subscription;
import nl.selvoto.travelguide.model.wrapper.RouteDirectionWrapper;
import nl.selvoto.travelguide.model.wrapper.StopWrapper;
import nl.selvoto.travelguide.model.wrapper.TripWrapper;
import nl.selvoto.travelguide.model.wrapper.VehiclePositionsWrapper;
import nl.selvoto.travelguide.ui.fragment.GoogleMapFragment;
import nl.selvoto.travelguide.ui.fragment.MapFragment;
import nl.selvoto.travelguide.ui.renderer.VehiclePositionRenderer;

/**
 * What an agency's app sets: its API credentials and codes, its route types, its tabs and map
 * position. The app's tables and the travel API's paths are the same for every agency.
 */
public abstract class TravelguideConfig extends OrmSyncConfig {

    /**
     * The authority is handed to the library's config unchanged.
     */
    public TravelguideConfig(Context context, String authority) {
        super(context, authority);
    }

    public abstract String getGcmSenderId();

    public abstract String getApi();

    public abstract String getApiSecret();

    /**
     * Gets a Context so a subclass can consult app state when deciding.
     */
    public abstract boolean shouldShowUpdateDialog(Context context);

    public abstract String getApiVersion();

    public abstract String getAgencyCode();

    public abstract LatLng getDefaultLocation();

    public abstract String getOperatorCode();

    /**
     * Codes such as those in RouteTypes that this agency serves.
     */
    public abstract int[] getRouteTypes();

    /**
     * Builds the main screen's tabs for this agency.
     */
    public abstract FragmentPagerAdapter createPagerAdapter(FragmentManager fragmentManager, Context context);

    public abstract boolean hasDisturbances();

    public abstract String getGoogleApiKey();

    public abstract boolean hasPushNotifications();

    /**
     * The loaded config makes the screens' maps and gives their default location.
     */
    public static TravelguideConfig getMapFragmentFactory() {
        // Casts the library's loaded config, so it throws ClassCastException if that config is not
        // a TravelguideConfig.
        return (TravelguideConfig) getInstance();
    }

    /**
     * A map starting at the given position, with scroll gestures and zoom controls as given.
     */
    public MapFragment createMapFragment(boolean scrollEnabled, boolean zoomControlsEnabled, double latitude, double longitude) {
        // Default maps use the Google Maps fragment; subclasses may override.
        return GoogleMapFragment.newInstance(scrollEnabled, zoomControlsEnabled, latitude, longitude);
    }

    /**
     * A new renderer on each call; none is cached.
     */
    public VehiclePositionRenderer getVehiclePositionRenderer() {
        return new VehiclePositionRenderer();
    }

    /**
     * On by default; an agency overrides to turn it off.
     */
    public boolean isTimeDetailEnabled() {
        return true;
    }

    @Override
    public int getDatabaseVersion() {
        // The number the local database is brought to, matching the last upgrade step in this
        // package, UpgradeToV7.
        return 7;
    }

    @Override
    public List<Class<?>> getTableClasses() {
        // Adds to the list the library returns, which therefore has to be mutable; Subscription is
        // the only table this app adds.
        List<Class<?>> tableClasses = super.getTableClasses();
        tableClasses.add(Subscription.class);
        return tableClasses;
    }

    @Override
    public SyncSchema getSchema(Context context) {
        // Maps each class to the path segment TravelguideSource appends to the base URL; a class
        // not listed here has no path to load from.
        return new SyncSchema()
                .add(Stop.class, "stops")
                .add(Station.class, "stations")
                .add(StopWrapper.class, "stop")
                .add(RouteDirection.class, "route_directions")
                .add(RouteDirectionWrapper.class, "route_direction")
                .add(VehiclePositionsWrapper.class, "vehicle_positions")
                .add(TripWrapper.class, "trip")
                .add(AlertsResponse.class, "alerts")
                .add(Subscription.class, "subscriptions")
                .add(ResetPasswordResponse.class, "reset_password");
    }

    @Override
    protected DataSource createSource(Context context, TableDescriptor tableDescriptor) {
        // Each call builds a new source bound to this config, whatever the table.
        return new TravelguideSource(context, this);
    }
}
