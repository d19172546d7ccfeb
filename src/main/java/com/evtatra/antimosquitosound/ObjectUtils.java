package com.evtatra.antimosquitosound;

/**
 * Small helpers for objects.
 */
public final class ObjectUtils {

	private ObjectUtils() {
	}

	/** @return True when both are null or a equals b. */
	public static boolean equal(final Object a, final Object b) {
		return a == b || (null != a && a.equals(b));
	}
}
