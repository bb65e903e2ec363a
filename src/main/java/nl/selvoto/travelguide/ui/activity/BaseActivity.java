package nl.selvoto.travelguide.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Runs the screens' hooks: initViews, then initData, when created; refreshData when resumed and
 * on every tick of the screen's RefreshTimer.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    protected void initViews() {
    }

    protected void initData() {
    }

    protected void refreshData() {
    }

    /**
     * Entry point of the RefreshTimer.
     */
    public void refresh() {
        refreshData();
    }
}
