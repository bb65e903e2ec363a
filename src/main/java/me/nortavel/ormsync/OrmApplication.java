package me.nortavel.ormsync;

import android.app.Application;

import me.nortavel.ormprovider.config.OrmConfig;

/**
 * Loads the ORM configuration when the app starts.
 */
public class OrmApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        OrmConfig.load(this);
    }
}
