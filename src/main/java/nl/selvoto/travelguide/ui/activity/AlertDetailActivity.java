/*
 * Screen showing one alert's description, time ranges, title and routes. The alert comes from a
 * parcelable "extra_alert" extra, or, when only an "alert_index" id is given, AlertLoader is
 * started. The screen then waits for an AlertsEvent on the EventBus, delivered only while resumed,
 * picks the alert with that id, hides the spinner and calls refreshData. refreshData renders
 * whatever alert is held or, with none and the spinner gone, the empty view. Up navigation tells
 * the parent which tab and route type to show.
 */
package nl.selvoto.travelguide.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import me.nortavel.ormsync.OrmApplication;
import me.nortavel.ormsync.sync.SyncManager;

import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.constants.RouteTypes;
import nl.selvoto.travelguide.event.AlertsEvent;
import nl.selvoto.travelguide.model.Alert;
import nl.selvoto.travelguide.model.AlertTimeRange;
import nl.selvoto.travelguide.model.EntitySelector;
import nl.selvoto.travelguide.model.Stop;
import nl.selvoto.travelguide.ui.view.RouteNumbersView;
import nl.selvoto.travelguide.util.AlertCauses;
import nl.selvoto.travelguide.util.AlertLoader;
import nl.selvoto.travelguide.util.RouteTextFormatter;
import nl.selvoto.travelguide.util.StopNameFormatter;
import nl.selvoto.travelguide.util.TimeRangeFormatter;

import roboguice.inject.InjectView;

public class AlertDetailActivity extends BaseActivity {

    /**
     * These views are also looked up by id in initViews after setContentView.
     */
    @InjectView(android.R.id.title)
    TextView titleView;

    @InjectView(tag = "routeNumbersView")
    RouteNumbersView routeNumbersView;

    @InjectView(android.R.id.text1)
    TextView bodyView;

    @InjectView(android.R.id.progress)
    ProgressBar progressBar;

    @InjectView(android.R.id.background)
    ScrollView scrollView;

    @InjectView(android.R.id.empty)
    TextView emptyView;

    private Alert alert;

    @Override
    protected void initData() {
        SyncManager syncManager = new SyncManager((OrmApplication) getApplication());
        // A parcelable alert takes precedence; the id path is only used when it is absent.
        if (getIntent().hasExtra("extra_alert")) {
            alert = getIntent().getParcelableExtra("extra_alert");
        } else if (getIntent().getStringExtra("alert_index") != null) {
            // Passed to AlertLoader for it to call; it swaps the scroll view for the empty view.
            Runnable showEmpty = new Runnable() {
                @Override
                public void run() {
                    emptyView.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.GONE);
                }
            };

            // The spinner stays visible until onEvent hides it. refreshData shows the empty view
            // only once the spinner is GONE, so it doesn't appear while loading.
            progressBar.setVisibility(View.VISIBLE);
            AlertLoader.loadAlerts((OrmApplication) getApplication(), syncManager, showEmpty);
        }

    }

    @Override
    protected void initViews() {
        setContentView(R.layout.alert_detail);

        titleView = (TextView) findViewById(android.R.id.title);
        routeNumbersView = (RouteNumbersView) findViewById(R.id.routeNumbersView);
        bodyView = (TextView) findViewById(android.R.id.text1);
        progressBar = (ProgressBar) findViewById(android.R.id.progress);
        scrollView = (ScrollView) findViewById(android.R.id.background);
        emptyView = (TextView) findViewById(android.R.id.empty);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_ab_up_compat);
    }

    @Override
    protected void refreshData() {
        if (alert != null) {
            StringBuilder body = new StringBuilder();
            // Plain newlines would collapse in HTML, so they become <br /> first. Appending the
            // Spanned to a StringBuilder keeps only its characters, not its styling.
            body.append(Html.fromHtml(alert.getDescription().replace("\n", "<br />")));

            // Example with two ranges: description, a blank line, then one line per range.
            if (alert.getTimeRanges().size() > 0) {
                body.append("\n");
            }

            for (AlertTimeRange range : alert.getTimeRanges()) {
                body.append("\n");
                body.append(TimeRangeFormatter.format(getResources(), range.getStart(), range.getEnd()));
            }

            bodyView.setText(body.toString());

            // CollectionUtils.isEmpty is true for null or empty. Without routes, the title names
            // the cause at the first stop matched by an entity selector, in selector order. With
            // no match the title is left as it was.
            if (CollectionUtils.isEmpty(alert.getRoutes())) {
                Stop stop = null;
                for (final EntitySelector selector : alert.getEntitySelectors()) {
                    stop = CollectionUtils.find(alert.getStops(), new Predicate<Stop>() {
                        @Override
                        public boolean evaluate(Stop stop) {
                            // A null id on either side counts as no match.
                            return stop.getId() != null && selector.getStopId() != null ? stop.getId().equals(selector.getStopId()) : false;
                        }
                    });

                    if (stop != null) {
                        break;
                    }
                }

                if (stop != null) {
                    titleView.setText(getResources().getString(
                            R.string.cause_at_stop,
                            getResources().getString(AlertCauses.getStringResource(alert.getCause())),
                            StopNameFormatter.format(stop.getName())));
                }
            }
            else {
                // With routes, the title comes from the type of the first route only.
                titleView.setText(RouteTextFormatter.format(alert.getRoutes().get(0).getType()));
            }

            routeNumbersView.setCheckDoubleNumbers(false);
            routeNumbersView.setRoutes(alert.getRoutes());
        }
        else if (progressBar.getVisibility() == View.GONE) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Below Jelly Bean the screen simply finishes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                upIntent.putExtra("extra_tab", 2);
                if (alert != null && alert.getRoutes() != null && alert.getRoutes().size() > 0) {
                    int routeType = alert.getRoutes().get(0).getType();

                    // The extra holds the index into RouteTypes.TYPES, not the type value: a type
                    // equal to TYPES[1] sends 1. A type not in the array sends no extra.
                    for (int i = 0; i < RouteTypes.TYPES.length; i++) {
                        if (routeType == RouteTypes.TYPES[i]) {
                            upIntent.putExtra("extra_route_type", i);
                            break;
                        }
                    }
                }

                // When the parent is not in this task, such as after opening from a notification,
                // a fresh back stack is built instead of navigating up.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
            } else {
                finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by EventBus with loaded alerts. Whether or not the id is found, the spinner is hidden
     * and refreshData runs. With no alert held, that shows the empty view.
     */
    public void onEvent(AlertsEvent event) {
        if (event.getResponse() != null) {
            final String alertIndex = getIntent().getStringExtra("alert_index");
            Alert alert = CollectionUtils.find(event.getResponse().getAlerts(), new Predicate<Alert>() {
                @Override
                public boolean evaluate(Alert alert) {
                    return alertIndex.equals(alert.getId());
                }
            });

            if (alert != null) {
                this.alert = alert;

                progressBar.setVisibility(View.GONE);
                refreshData();

                return;
            }
        }

        progressBar.setVisibility(View.GONE);
        refreshData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Plain register receives only events posted while registered, so an AlertsEvent posted
        // while paused does not reach this screen.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }
}
