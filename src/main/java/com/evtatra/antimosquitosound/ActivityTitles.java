package com.evtatra.antimosquitosound;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, by their index in activity_000_classes.
 */
public final class ActivityTitles {

	private ActivityTitles() {
	}

	/**
	 * @return The label of the activity at the index, the app's name when the index or the
	 * activity is unknown.
	 */
	public static String get(final Context context, final int index) {
		final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			final String packageName = context.getPackageName();
			try {
				final PackageManager pm = context.getPackageManager();
				return pm.getActivityInfo(new ComponentName(packageName, packageName + "." + classes[index]), 0)
					.loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// Falls back to the app's name.
			}
		}
		return context.getString(R.string.app_name);
	}
}
