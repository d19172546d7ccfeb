package com.evtatra.antimosquitosound;

/**
 * What the track info dialog shows of a track beyond its title and description: the details of
 * a live stream from its Shoutcast server, or the title and bitrate embedded in a file. One
 * shared empty instance stands for "nothing found"; the screen compares against it by identity.
 */
public class ShoutcastInfo {

	private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

	/** Non-zero when the source answers (the stream is online, or the file could be read). */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbps, as the dialog's "Bitrate: %d kbps" line shows it. */
	public int bitrate;

	private final String songTitle;

	/**
	 * @param songTitle The song now playing on the stream, or the file's embedded title; null
	 *            counts as none.
	 */
	public ShoutcastInfo(final String songTitle) {
		this.songTitle = null != songTitle ? songTitle : "";
	}

	/** @return The song title, "" when there is none. */
	public String getSongTitle() {
		return this.songTitle;
	}

	/** @return The shared instance that stands for no info. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}
}
