package com.evtatra.antimosquitosound;

import android.os.AsyncTask;

/**
 * SKELETON: the Track info issue writes it.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {
	public interface Listener {
		void onTrackInfoLoaded(ShoutcastInfo info);
	}
	protected final Listener listener;
	protected TrackInfoTask(final Listener listener) { this.listener = listener; }
	@Override
	protected void onPostExecute(final ShoutcastInfo info) { this.listener.onTrackInfoLoaded(info); }
}
