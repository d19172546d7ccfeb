package com.evtatra.antimosquitosound;

/**
 * Lets a running job be cancelled from another thread.
 */
public interface CancelSignal {
	void cancel();

	boolean isCancelled();
}
