package com.evtatra.antimosquitosound;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, /7.html at the stream's host and port. Its body
 * holds "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
 * title". A server that does not answer, or answers something else, gives ShoutcastInfo.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

	/**
	 * @param listener Told of the stream's info on the main thread.
	 */
	public ShoutcastInfoTask(final Listener listener) {
		super(listener);
	}

	/**
	 * @param uris The stream's URI first.
	 * @return The parsed status page, or ShoutcastInfo.empty().
	 */
	@Override
	protected ShoutcastInfo doInBackground(final String... uris) {
		if (null == uris || uris.length == 0 || null == uris[0]) {
			return ShoutcastInfo.empty();
		}
		HttpURLConnection connection = null;
		try {
			final URL stream = new URL(uris[0].trim());
			final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Shoutcast servers give the status page only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return ShoutcastInfo.empty();
			}
			return parse(Playlist.readAll(connection.getInputStream()));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return ShoutcastInfo.empty();
		} finally {
			if (null != connection) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The page is HTML around one line of seven comma-separated fields; the song title, last, may
	 * itself hold commas.
	 */
	private static ShoutcastInfo parse(final String html) {
		final String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
		if (fields.length < 7) {
			return ShoutcastInfo.empty();
		}
		try {
			final ShoutcastInfo info = new ShoutcastInfo(fields[6].trim());
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			return info;
		} catch (NumberFormatException e) {
			return ShoutcastInfo.empty();
		}
	}
}
