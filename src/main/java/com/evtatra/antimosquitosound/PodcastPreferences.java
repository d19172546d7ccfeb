package com.evtatra.antimosquitosound;

import android.content.Context;

/**
 * The player's settings, kept in shared preferences.
 */
public final class PodcastPreferences {

	private static final String PREFS_NAME = "com.evtatra.antimosquitosound.PodcastPreferences";
	private static final String PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/** @return The chosen player type, STREAM when none was chosen. */
	public static PlayerType getPlayerType(final Context context) {
		final String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
			.getString(PLAYER_TYPE, PlayerType.STREAM.name());
		try {
			return PlayerType.valueOf(name);
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}
}
