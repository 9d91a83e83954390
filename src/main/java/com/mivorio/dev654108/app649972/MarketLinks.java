package com.mivorio.dev654108.app649972;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens links, and store links on the store of the device's maker.
 */
public final class MarketLinks {

    private static final String DETAILS_PREFIX = "details?id=";

    private MarketLinks() {
    }

    public static boolean isAmazonDevice() {
        // Build.MANUFACTURER is compared ignoring case.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Store links: market://, amzn:// and the Play store's web pages. */
    public static boolean isMarketUrl(String url) {
        // The prefix match is case-sensitive, and http(s) links to other stores are not counted.
        return url.startsWith("market://") || url.startsWith("amzn://")
                || url.startsWith("http://play.google.com/store/") || url.startsWith("https://play.google.com/store/");
    }

    /**
     * Opens a store link; a market:// or amzn:// link falls back to the store's web page. Returns
     * false when no app opens either.
     */
    public static boolean openMarketUrl(Context context, String url) {
        String fallback = url;
        if (url.startsWith("market://")) {
            String path = url.substring("market://".length());
            fallback = path.startsWith(DETAILS_PREFIX) || path.startsWith("developer?")
                    ? "http://play.google.com/store/apps/" + path : "http://play.google.com/store/" + path;
        } else if (url.startsWith("amzn://apps/")) {
            fallback = "http://www.amazon.com/gp/mas/dl/" + url.substring("amzn://apps/".length());
        }
        return openLink(context, url, fallback);
    }

    /** Opens the link in whatever app takes it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens the primary link, or the fallback when no app takes it; false when neither opens. */
    public static boolean openLink(Context context, String primary, String fallback) {
        try {
            openUrl(context, primary);
            return true;
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(context, fallback);
                return true;
            } catch (ActivityNotFoundException e2) {
                return false;
            }
        }
    }

    /**
     * The Amazon item for a Play store path ("details?id=PACKAGE" gives "android?p=PACKAGE"), or ""
     * when the path names no app.
     */
    public static String getAmazonId(String linkExtension) {
        String packageName = getPackageName(linkExtension);
        // e.g. "details?id=com.x&hl=en" gives "android?p=com.x".
        return packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    /** The Samsung store link for a Play store path, or "" when the path names no app. */
    public static String getSamsungLink(Context context, String linkExtension) {
        String packageName = getPackageName(linkExtension);
        return packageName.length() > 0 ? "samsungapps://ProductDetail/" + packageName : "";
    }

    private static String getPackageName(String linkExtension) {
        // Only a details path names an app; any other path gives "".
        if (!linkExtension.startsWith(DETAILS_PREFIX)) {
            return "";
        }
        String packageName = linkExtension.substring(DETAILS_PREFIX.length());
        // Cuts at the first '&', so further query parameters are dropped.
        int end = packageName.indexOf('&');
        return end >= 0 ? packageName.substring(0, end) : packageName;
    }
}
