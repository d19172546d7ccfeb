package com.evtatra.antimosquitosound;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's extra info in the background and hands it to the listener on the main
 * thread. A cancelled task never calls the listener, so a dismissed progress dialog stays gone.
 *
 * @param <P> What the fetch reads from: a URI or an asset's file descriptor.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {

	/** Receives the result of a fetch; ShoutcastInfo.empty() when nothing was found. */
	public interface Listener {
		void onTrackInfoLoaded(ShoutcastInfo info);
	}

	protected final Listener listener;

	/**
	 * @param listener Told of the result on the main thread.
	 */
	protected TrackInfoTask(final Listener listener) {
		this.listener = listener;
	}

	/**
	 * Runs on the main thread; AsyncTask skips it once the task is cancelled.
	 */
	@Override
	protected void onPostExecute(final ShoutcastInfo info) {
		this.listener.onTrackInfoLoaded(info);
	}

	/**
	 * Reads the title and bitrate embedded in the retriever's data source.
	 *
	 * @return The title as the song title and the bitrate in kbps, or ShoutcastInfo.empty() when
	 *         the file has neither.
	 */
	protected static ShoutcastInfo fromTags(final MediaMetadataRetriever retriever) {
		final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if ((null == title || title.trim().isEmpty()) && null == bitrate) {
			return ShoutcastInfo.empty();
		}
		final ShoutcastInfo info = new ShoutcastInfo(null != title ? title.trim() : "");
		// The file was read, so the dialog reports its source as available.
		info.status = 1;
		if (null != bitrate) {
			try {
				// The retriever gives bits per second; the dialog shows kbps.
				info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
			} catch (NumberFormatException e) {
				info.bitrate = 0;
			}
		}
		return info;
	}

	/**
	 * Frees the retriever's native side; from API 29 release() also declares an IOException.
	 */
	protected static void release(final MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
