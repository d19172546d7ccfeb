package com.evtatra.antimosquitosound;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one each call.
 */
public final class RequestCodes {

	/** Starts above the screen's own fixed request codes (1 to 3 and 50). */
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
