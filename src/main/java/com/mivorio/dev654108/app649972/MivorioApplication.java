/*
 * Application subclass that, at start, creates a Picasso image loader and keeps the application
 * context and resources in static fields. It also creates the config, ads and session singletons
 * early. attachBaseContext installs MultiDex.
 */
package com.mivorio.dev654108.app649972;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.picasso.Picasso;

public class MivorioApplication extends AirBopApplication {
    private static Context appContext;
    private static Resources resources;
    private Picasso imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();

        this.imageLoader = Picasso.with(this);

        MivorioApplication.resources = getResources();
        appContext = getApplicationContext();

        // Touch the singletons so they are created at startup
        ConfigHolder config = ConfigHolder.InstanceHolder.INSTANCE;
        AdManager.initialize();

        SessionHolder session = SessionHolder.InstanceHolder.INSTANCE;
    }

    /** The application context kept at startup, for code without a Context. */
    static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // This runs in attachBaseContext, before onCreate, so secondary dex classes are loadable
        // by the time any startup code uses them.
        MultiDex.install(this);
    }

}
