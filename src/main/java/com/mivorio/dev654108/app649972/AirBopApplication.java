package com.mivorio.dev654108.app649972;

import android.app.Application;

/**
 * Stand-in application base for the AirBop push service: the push service is not part of this
 * build, so it adds nothing to Application and no push message ever arrives.
 */
public class AirBopApplication extends Application {
}
