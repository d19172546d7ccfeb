package com.evtatra.antimosquitosound;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not part of this project: it shows no ad and
 * leaves the screen's ad area empty.
 */
public final class AdHelper {

	private AdHelper() {
	}

	/** Would fill the layout with a content ad; the stand-in leaves it empty. */
	public static void showContentAd(final Activity activity, final LinearLayout layout) {
	}

	/** Would let the next screen load its ads afresh; the stand-in has nothing to reset. */
	public static void reset() {
	}
}
