package com.evtatra.antimosquitosound;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title and bitrate embedded in one of the app's assets, through the asset's file
 * descriptor. The descriptor is closed when the task is done with it.
 */
public class AssetTagTask extends TrackInfoTask<AssetFileDescriptor> {

	/**
	 * @param listener Told of the tags on the main thread.
	 */
	public AssetTagTask(final Listener listener) {
		super(listener);
	}

	/**
	 * @param fds The asset's descriptor first.
	 * @return The embedded title and bitrate, or ShoutcastInfo.empty().
	 */
	@Override
	protected ShoutcastInfo doInBackground(final AssetFileDescriptor... fds) {
		if (null == fds || fds.length == 0 || null == fds[0]) {
			return ShoutcastInfo.empty();
		}
		final AssetFileDescriptor fd = fds[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return fromTags(retriever);
		} catch (RuntimeException e) {
			// The retriever throws for a file it cannot read.
			e.printStackTrace();
			return ShoutcastInfo.empty();
		} finally {
			release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
