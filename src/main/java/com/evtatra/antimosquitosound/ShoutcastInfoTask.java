package com.evtatra.antimosquitosound;

/**
 * SKELETON: the Track info issue writes it.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
	public ShoutcastInfoTask(final Listener listener) { super(listener); }
	@Override
	protected ShoutcastInfo doInBackground(final String... uris) { return ShoutcastInfo.empty(); }
}
