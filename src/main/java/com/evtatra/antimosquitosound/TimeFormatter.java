package com.evtatra.antimosquitosound;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** @return "m:ss", or "h:mm:ss" from an hour on; a negative time gives "0:00". */
	public static String format(final int ms) {
		final int totalSeconds = Math.max(ms, 0) / 1000;
		final int hours = totalSeconds / 3600;
		final int minutes = (totalSeconds / 60) % 60;
		final int seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
