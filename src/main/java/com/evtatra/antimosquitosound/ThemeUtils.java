package com.evtatra.antimosquitosound;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** @return The resource the attribute points at, 0 when it is not set. */
	public static int getResourceIdFromAttr(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** @return The context with the given theme laid over its own. */
	public static Context getThemedContext(final Context context, final int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** @return The theme's primary text colour. */
	public static int getTextColor(final Context context) {
		return getColor(context, android.R.attr.textColorPrimary, -1);
	}

	/** @return The theme's secondary text colour, or the given default. */
	public static int getSecondaryColor(final Context context, final int defaultColor) {
		return getColor(context, android.R.attr.textColorSecondary, defaultColor);
	}

	/** @return The colour of the attribute, 0 when it is not set. */
	public static int getColorFromAttr(final Context context, final int attr) {
		return getColor(context, attr, 0);
	}

	private static int getColor(final Context context, final int attr, final int defaultColor) {
		final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, defaultColor);
		} finally {
			a.recycle();
		}
	}
}
