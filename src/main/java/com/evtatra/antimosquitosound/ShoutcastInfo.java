package com.evtatra.antimosquitosound;

/**
 * SKELETON: the Track info issue writes it.
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	public String getSongTitle() { return ""; }
	public static ShoutcastInfo empty() { return EMPTY; }
}
