package com.evtatra.antimosquitosound;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title and bitrate embedded in a remote file, from its URL.
 */
public class RemoteTagTask extends TrackInfoTask<String> {

	/**
	 * @param listener Told of the tags on the main thread.
	 */
	public RemoteTagTask(final Listener listener) {
		super(listener);
	}

	/**
	 * @param uris The file's URL first.
	 * @return The embedded title and bitrate, or ShoutcastInfo.empty().
	 */
	@Override
	protected ShoutcastInfo doInBackground(final String... uris) {
		if (null == uris || uris.length == 0 || null == uris[0]) {
			return ShoutcastInfo.empty();
		}
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The form with headers is the one that reads a network URL rather than a local path.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return fromTags(retriever);
		} catch (RuntimeException e) {
			// The retriever throws for a URL it cannot read.
			e.printStackTrace();
			return ShoutcastInfo.empty();
		} finally {
			release(retriever);
		}
	}
}
