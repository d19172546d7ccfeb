package com.evtatra.antimosquitosound;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, so downloads are only started when they can run.
 */
public final class ConnectivityChecker {

	/** The application context; the audio cache service hands it over when it is created. */
	private static Context appContext;

	private ConnectivityChecker() {
	}

	/**
	 * Keeps the application context that the network state is read through.
	 */
	static void init(final Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * @return True when the active network is connected; false with none, or before init.
	 */
	public static boolean isConnected() {
		if (null == appContext) {
			return false;
		}
		final ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo network = null != manager ? manager.getActiveNetworkInfo() : null;
		return null != network && network.isConnected();
	}
}
