/*
 * Robolectric tests of MainActivity: how it launches, its stops, lines and disturbances tabs, and
 * the update dialog that appears once. setUp sets the install time to now, so the dialog stays
 * away unless a test backdates it. rows waits until a tab fragment of the given class has an
 * adapter, then renders each row through that adapter and joins its two texts. Tabs are found by
 * fragment class rather than by position.
 */
package nl.selvoto.travelguide.ui;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.TestSupport;
import nl.selvoto.travelguide.ui.activity.MainActivity;
import nl.selvoto.ui.adapter.TabPagerAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start. Run alone it prints what the tabs list: mvn -B -o test -Dtest=MainActivityTest
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.useApi();
        installedAt(System.currentTimeMillis());
    }

    private void installedAt(long millis) {
        Context app = RuntimeEnvironment.getApplication();
        // Edits the stored record in place, so later getPackageInfo calls see the new time without
        // reinstalling.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = millis;
    }

    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private ListFragment tab(MainActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // A fragment without an adapter has not loaded yet. Returning null keeps the await
            // polling.
            if (type.isInstance(fragment) && ((ListFragment) fragment).getListAdapter() != null) {
                return (ListFragment) fragment;
            }
        }
        return null;
    }

    /** Waits for a tab to load and prints its rows. */
    private List<String> rows(MainActivity activity, Class<?> type) throws Exception {
        TestSupport.await(() -> tab(activity, type) != null);
        ListFragment tab = tab(activity, type);
        ListAdapter adapter = tab.getListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row each time.
            View row = adapter.getView(i, null, tab.getListView());
            // Each row becomes "text1 / text2". An empty second text leaves a trailing "Name / ".
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " / " + ((TextView) row.findViewById(android.R.id.text2)).getText());
            System.out.println(type.getSimpleName() + ": " + rows.get(i));
        }
        return rows;
    }

    @Test
    public void startsAsALauncherAndListsStopsLinesAndAlerts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry must resolve to MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = start(launch);
        // The first stop row has an empty second line.
        assertEquals("Eindhoven Centraal / ", rows(activity, TabPagerAdapter.StopsFragment.class).get(0));
        List<String> lines = rows(activity, TabPagerAdapter.LinesFragment.class);
        assertEquals(6, lines.size());
        // The second text of a line is either empty or a time such as 08:15.
        assertTrue(lines.stream().allMatch(row -> row.matches(".* / (\\d\\d:\\d\\d)?")));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // Switching to page 2 shows the disturbances tab, which lists three alerts.
        assertEquals(3, rows(activity, TabPagerAdapter.DisturbancesFragment.class).size());
        // With a fresh install time no dialog is shown.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void opensOnExtraTabWithTheAlertsOfExtraRouteType() throws Exception {
        // The extras pick the page and limit the disturbances to one route type.
        MainActivity activity = start(new Intent().putExtra("extra_tab", 2).putExtra("extra_route_type", 3));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(3, rows(activity, TabPagerAdapter.DisturbancesFragment.class).size());

        activity = start(new Intent().putExtra("extra_tab", 2).putExtra("extra_route_type", 0));
        // Route type 0 has no alerts, so the adapter exists but holds no rows.
        assertEquals(0, rows(activity, TabPagerAdapter.DisturbancesFragment.class).size());
    }

    @Test
    public void showsTheUpdateDialogOnceForOldInstalls() {
        // An install time of 0 is earlier than the cutoff, so the install counts as old.
        installedAt(0);
        start(new Intent());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Showing the dialog stores the key, and a stored key stops it from showing again.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("show_update_dialog"));
        start(new Intent());
        // The second start adds no dialog, so the shown count stays at 1.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
