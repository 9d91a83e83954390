package com.mivorio.dev654108.app649972;

import android.app.Application;

/**
 * Stand-in application base for the AirBop push service: it registers with
 * PushServiceClient, which is itself a stand-in that does nothing in this build.
 */
public class AirBopApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PushServiceClient.register(this);
    }
}
