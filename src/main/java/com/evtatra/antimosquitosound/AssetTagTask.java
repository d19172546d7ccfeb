package com.evtatra.antimosquitosound;

import android.content.res.AssetFileDescriptor;

/**
 * SKELETON: the Track info issue writes it.
 */
public class AssetTagTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetTagTask(final Listener listener) { super(listener); }
	@Override
	protected ShoutcastInfo doInBackground(final AssetFileDescriptor... fds) { return ShoutcastInfo.empty(); }
}
