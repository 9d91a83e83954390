package com.mivorio.dev654108.app649972;

import java.util.Locale;

/**
 * Formats a playback time for the player bar.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on; partial seconds are dropped
	 * and a negative time shows as "0:00".
	 */
	public static String format(final int millis) {
		// For example 3,725,999 ms gives 3725 s, shown as "1:02:05".
		final int totalSeconds = Math.max(millis, 0) / 1000;
		final int hours = totalSeconds / 3600;
		final int minutes = (totalSeconds / 60) % 60;
		final int seconds = totalSeconds % 60;
		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device locale.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
