/*
 * Sets up the tab pager from the app config. Once created, it loads alerts if the config has
 * disturbances and shows the update dialog when the config asks for it; BaseActivity runs
 * initViews before initData.
 */
package nl.selvoto.travelguide.ui.activity;

import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import me.nortavel.ormsync.OrmApplication;
import me.nortavel.ormsync.sync.SyncManager;
import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.data.TravelguideConfig;
import nl.selvoto.travelguide.util.AlertLoader;

/**
 * The start: the config's tabs, opened on "extra_tab".
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void initViews() {
        setContentView(R.layout.main);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The config's singleton is cast to TravelguideConfig, which supplies the pages.
        pager.setAdapter(((TravelguideConfig) TravelguideConfig.getInstance()).createPagerAdapter(getSupportFragmentManager(), this));
        // Without the extra, the first tab, index 0, opens.
        pager.setCurrentItem(getIntent().getIntExtra("extra_tab", 0));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    @Override
    protected void initData() {
        TravelguideConfig config = (TravelguideConfig) TravelguideConfig.getInstance();
        if (config.hasDisturbances()) {
            // The empty Runnable means nothing happens when no alerts load; loaded alerts arrive
            // as a sticky event.
            AlertLoader.loadAlerts((OrmApplication) getApplication(), new SyncManager((OrmApplication) getApplication()), new Runnable() {
                @Override
                public void run() {
                }
            });
        }
        if (config.shouldShowUpdateDialog(this)) {
            // The key's presence keeps the dialog from showing again.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("show_update_dialog", false).apply();
            // A null button listener just closes the dialog.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.update_dialog_title)
                    .setMessage(R.string.update_dialog_message)
                    .setPositiveButton(R.string.ok, null)
                    .create().show();
        }
    }
}
