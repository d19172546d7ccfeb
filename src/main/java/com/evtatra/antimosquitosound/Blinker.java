package com.evtatra.antimosquitosound;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every interval while running; the owner posts the first
 * tick and clears running to stop it.
 */
public class Blinker {

	public final Handler handler = new Handler(Looper.getMainLooper());
	/** Milliseconds between two toggles. */
	public long interval = 500;
	public boolean running;
	/** Runs the toggle and posts itself again while running. */
	public final Runnable task;

	/** Wraps the toggle in a task that posts itself again while running. */
	public Blinker(final Runnable toggle) {
		this.task = new Runnable() {
			@Override
			public void run() {
				toggle.run();
				if (Blinker.this.running) {
					Blinker.this.handler.postDelayed(this, Blinker.this.interval);
				}
			}
		};
	}
}
