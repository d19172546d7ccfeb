package com.evtatra.antimosquitosound;

import android.app.PendingIntent;

/**
 * What a client may ask of the audio cache: which tracks are downloaded, where, and downloads.
 */
public interface AudioCacheApi {

	boolean hasFile(String uri);

	boolean isCached(String uri);

	String getFilePath(String uri);

	CacheItem getItem(String uri);

	boolean download(String url, boolean replace, boolean autoplay, PendingIntent autoplayIntent);

	boolean enqueueDownload(String uri);

	boolean deleteCachedFile(String uri);

	void setStatus(String key, CacheItem.Status status);

	void setAvailable(String key, boolean available);
}
