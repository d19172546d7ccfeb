package com.evtatra.antimosquitosound;

/**
 * A cancel signal that stays set once cancelled.
 */
public class CancelFlag implements CancelSignal {

	private volatile boolean cancelled;

	@Override
	public void cancel() {
		this.cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return this.cancelled;
	}
}
