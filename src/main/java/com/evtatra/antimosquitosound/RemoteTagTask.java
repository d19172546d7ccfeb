package com.evtatra.antimosquitosound;

/**
 * SKELETON: the Track info issue writes it.
 */
public class RemoteTagTask extends TrackInfoTask<String> {
	public RemoteTagTask(final Listener listener) { super(listener); }
	@Override
	protected ShoutcastInfo doInBackground(final String... uris) { return ShoutcastInfo.empty(); }
}
