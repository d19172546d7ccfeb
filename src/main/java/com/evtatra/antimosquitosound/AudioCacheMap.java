package com.evtatra.antimosquitosound;

import android.content.Context;

import java.io.IOException;

/**
 * SKELETON: the Audio cache issue writes it.
 */
public class AudioCacheMap {

	public interface FileRemovalListener {
		void onRemoved(String uri, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public StatusListener statusListener;
	public FileRemovalListener removalListener;

	public AudioCacheMap(final FileRemovalListener removalListener) {
		this.removalListener = removalListener;
	}

	public void load(final Context context, final String filename, final CancelSignal cancelSignal) throws IOException {
	}

	public boolean isCached(final String uri) { return false; }
	public boolean hasFile(final String uri) { return false; }
	public String getFilePath(final String uri) { return ""; }
	public CacheItem getItem(final String uri) { return CacheItem.empty(); }
	public CacheItem.Status getStatus(final String uri) { return CacheItem.Status.NONE; }
	public void setStatus(final String uri, final CacheItem.Status status) { }
	public void setAvailable(final String uri, final boolean available) { }
	public void setProgress(final String uri, final int progress) { }
	public void setFilePath(final String uri, final String path) { }
	public String getDirectory() { return ""; }
	public String generatePath(final String uri) { return ""; }
	public void mergeFrom(final AudioCacheMap other) { }
}
