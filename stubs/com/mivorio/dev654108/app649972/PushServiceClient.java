package com.mivorio.dev654108.app649972;

import android.content.Context;

/**
 * Stand-in for the AirBop push service client: the push service is not part of this build, so
 * registering does nothing and no push message ever arrives.
 */
public final class PushServiceClient {

    private PushServiceClient() {
    }

    public static void register(Context context) {
    }
}
