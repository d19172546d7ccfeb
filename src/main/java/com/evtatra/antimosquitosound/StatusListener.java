package com.evtatra.antimosquitosound;

/**
 * Told when a cache item's status changes.
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
