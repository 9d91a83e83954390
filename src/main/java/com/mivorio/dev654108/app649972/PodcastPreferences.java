package com.mivorio.dev654108.app649972;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the app's default preferences.
 */
public final class PodcastPreferences {
	/** Preference key holding the name of a PlayerType. */
	public static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/**
	 * Returns the stored player type, or STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// valueOf throws IllegalArgumentException when the stored name matches no PlayerType, so
		// renaming a constant breaks stored settings.
		return PlayerType.valueOf(prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
