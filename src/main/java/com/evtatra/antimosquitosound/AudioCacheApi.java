package com.evtatra.antimosquitosound;

import android.app.PendingIntent;

/**
 * What a client may ask of the audio cache: which tracks are downloaded, where, and downloads.
 */
public interface AudioCacheApi {

	/** @return True when the cache holds a record for the uri. */
	boolean hasFile(String uri);

	/** @return True when the uri's file is downloaded and available. */
	boolean isCached(String uri);

	/** @return The local path recorded for the uri, "" when there is none. */
	String getFilePath(String uri);

	/** @return The uri's record, the empty record when there is none. */
	CacheItem getItem(String uri);

	/** Starts a download; with autoplay, the intent is sent when it ends. @return False when none could start. */
	boolean download(String url, boolean replace, boolean autoplay, PendingIntent autoplayIntent);

	/** Starts a download without playing it after. */
	boolean enqueueDownload(String uri);

	/** Deletes the uri's downloaded file in the background. @return True when the uri is cached. */
	boolean deleteCachedFile(String uri);

	/** Sets the uri's status. */
	void setStatus(String key, CacheItem.Status status);

	/** Marks whether the uri's downloaded file is there to play. */
	void setAvailable(String key, boolean available);
}
