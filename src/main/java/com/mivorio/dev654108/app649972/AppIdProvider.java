package com.mivorio.dev654108.app649972;

import android.content.Context;

/**
 * The app's numeric id and its name as the launcher shows it.
 */
public final class AppIdProvider {

    private AppIdProvider() {
    }

    public static int getAppId(Context context) {
        // Read from the integer resource app_id. Resources.NotFoundException is thrown if the
        // resource is absent.
        return context.getResources().getInteger(R.integer.app_id);
    }

    /** The app's label; appId is the value getAppId gave. */
    public static String getAppName(Context context, int appId) {
        // appId is not used. The label comes from the installed package.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
