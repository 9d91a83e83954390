package com.mivorio.dev654108.app649972;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Answers whether the network and the storage for cached files can be used.
 */
final class NetworkChecker {

	private NetworkChecker() {
	}

	/**
	 * @return	True if the device has a connected network.
	 */
	static boolean isAvailable() {
		final Context context = MivorioApplication.getAppContext();
		// Before the application context is set, the network counts as unavailable.
		if (context == null) {
			return false;
		}
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network both count as offline.
		final NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return (info != null) && info.isConnected();
	}

	/**
	 * @return	True if the external storage that holds cached files is mounted.
	 */
	static boolean isCacheAvailable() {
		// A read-only mount does not count; only MEDIA_MOUNTED passes.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * @return	True if files can be downloaded into the cache now: there is a network and the cache
	 * 			storage is available.
	 */
	static boolean isDownloadAllowed() {
		return isAvailable() && isCacheAvailable();
	}
}
