package com.evtatra.antimosquitosound;

/**
 * SKELETON: the Audio cache issue writes it.
 */
public final class ConnectivityChecker {
	public static boolean isConnected() { return true; }
}
