package com.evtatra.antimosquitosound;

/**
 * SKELETON: the Audio cache issue writes it.
 */
public class CacheItem {

	public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	private static final CacheItem EMPTY = new CacheItem();

	public boolean downloaded;
	public String fileName = "";
	public Status status = Status.NONE;

	public static CacheItem empty() {
		return EMPTY;
	}
}
