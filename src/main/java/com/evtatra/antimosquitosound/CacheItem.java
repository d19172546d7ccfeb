package com.evtatra.antimosquitosound;

/**
 * The cache's record of one remote track: where its file goes, whether the file is there, the
 * download or playback status and the playback progress.
 */
public class CacheItem {

	/** Where a track stands in the cache and in the player. */
	public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/** Stands for no record; never changed, so the map never hands it out to be filled. */
	private static final CacheItem EMPTY = new CacheItem("");

	/** The remote uri, the record's key. */
	public String uri;
	/** True while the downloaded file is there to play. */
	public boolean downloaded;
	/** The local path of the file, set before the download starts. */
	public String fileName = "";
	public Status status = Status.NONE;
	/** Playback progress, which restart resets to 0. */
	public int progress;

	/**
	 * @param uri The remote uri the record is kept for.
	 */
	public CacheItem(final String uri) {
		this.uri = uri;
	}

	/**
	 * @return A new record with the same values.
	 */
	CacheItem copy() {
		final CacheItem item = new CacheItem(this.uri);
		item.downloaded = this.downloaded;
		item.fileName = this.fileName;
		item.status = this.status;
		item.progress = this.progress;
		return item;
	}

	/**
	 * @return The shared record that stands for no record.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
