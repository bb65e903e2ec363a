/*
 * Fixes the agency-specific settings read by the travel guide code: API credentials and version,
 * agency and operator codes, default map location, bus-only route types, tab adapter, and feature
 * flags that turn on disturbances and push notifications. The only logic is
 * shouldShowUpdateDialog, which checks install time and a preference key.
 */
package nl.selvoto.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.google.android.gms.maps.model.LatLng;

import nl.selvoto.travelguide.constants.RouteTypes;
import nl.selvoto.travelguide.data.TravelguideConfig;
import nl.selvoto.ui.adapter.TabPagerAdapter;

public class HermesConfig extends TravelguideConfig {

    public HermesConfig(Context context, String authority) {
        super(context, authority);
    }

    @Override
    public String getGcmSenderId() {
        return "YOUR_GCM_SENDER_ID";
    }

    @Override
    public String getApi() {
        return "YOUR_API_CLIENT_ID";
    }

    @Override
    public String getApiSecret() {
        return "YOUR_API_SECRET";
    }

    /**
     * Returns true only when the first install time is earlier than the fixed millisecond
     * timestamp and the default preferences have no "show_update_dialog" key. If the package
     * lookup fails, it returns false.
     */
    @Override
    public boolean shouldShowUpdateDialog(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            return false;
        }

        // Both conditions must hold: a later install, or any stored value under the key (true or
        // false), hides the dialog.
        return packageInfo.firstInstallTime < 1447313431000L && !sp.contains("show_update_dialog");
    }

    @Override
    public String getApiVersion() {
        return "3.2";
    }

    @Override
    public String getAgencyCode() {
        return "HERMES";
    }
    @Override
    public LatLng getDefaultLocation() {
        return new LatLng(51.441642, 5.469722);
    }
    @Override
    public String getOperatorCode() {
        return "HERMES";
    }
    @Override
    public int[] getRouteTypes() {
        return new int[] {
            RouteTypes.BUS
        };
    }
    @Override
    public FragmentPagerAdapter createPagerAdapter(FragmentManager fragmentManager, Context context) {
        return new TabPagerAdapter(fragmentManager, context);
    }
    @Override
    public boolean hasDisturbances() {
        return true;
    }
    @Override
    public String getGoogleApiKey() {
        return "YOUR_GOOGLE_API_KEY";
    }
    @Override
    public boolean hasPushNotifications() {
        return true;
    }
}
