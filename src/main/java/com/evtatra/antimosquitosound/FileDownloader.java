package com.evtatra.antimosquitosound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP in the background, one request at a time, and broadcasts its
 * progress. A CANCEL request for the same uri stops it, whether it is running or still queued.
 */
public class FileDownloader extends IntentService {

	private static final String EXTRA_FROM_URI = "com.evtatra.antimosquitosound.extra.FROM_URI";

	/** Progress is broadcast at most this often, in milliseconds. */
	private static final long PROGRESS_INTERVAL = 500;

	/**
	 * Cancel signals by uri. Static, because a CANCEL request may reach another instance than the
	 * one that runs the download.
	 */
	private static final Map<String, CancelSignal> cancelSignals = new ConcurrentHashMap<>();

	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Gets the broadcaster the results go through.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Sets a download's cancel signal at once, since the CANCEL request would otherwise wait
	 * behind the download it is meant to stop.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (null != intent) {
			final String uri = intent.getStringExtra(EXTRA_FROM_URI);
			if (null != uri) {
				if ("com.evtatra.antimosquitosound.FileDownloader.action.CANCEL".equals(intent.getAction())) {
					this.signalFor(uri).cancel();
				} else {
					// A new request drops the cancel of an earlier one for the same uri.
					cancelSignals.put(uri, new CancelFlag());
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs one request on the worker thread.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null == intent || "com.evtatra.antimosquitosound.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		final String uri = intent.getStringExtra(EXTRA_FROM_URI);
		final String path = intent.getStringExtra("com.evtatra.antimosquitosound.extra.TO_PATH");
		final CancelSignal cancelSignal = this.signalFor(uri);
		if (cancelSignal.isCancelled()) {
			cancelSignals.remove(uri, cancelSignal);
			this.broadcast(intent, "com.evtatra.antimosquitosound.FileDownloader.broadcast.CANCELLED", null);
			return;
		}
		this.broadcast(intent, "com.evtatra.antimosquitosound.FileDownloader.broadcast.DOWNLOADING", null);
		// The file is written beside its target and only renamed when complete, so a failed or
		// cancelled download never leaves a partial file under the cached path.
		final File target = new File(path);
		final File part = new File(path + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			final String accept = intent.getStringExtra("com.evtatra.antimosquitosound.extra.ACCEPT_HEADER");
			if (null != accept) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				this.broadcast(intent, "com.evtatra.antimosquitosound.FileDownloader.broadcast.ERROR", this.getString(R.string.cache_error_http, code));
				return;
			}
			final String type = mimeType(connection.getContentType());
			final ArrayList<String> refused = intent.getStringArrayListExtra("com.evtatra.antimosquitosound.extra.UNACCEPTABLE_MIME_TYPES");
			if (null != refused && refused.contains(type)) {
				this.broadcast(intent, "com.evtatra.antimosquitosound.FileDownloader.broadcast.ERROR", this.getString(R.string.cache_error_mime_type, type));
				return;
			}
			final long total = connection.getContentLength();
			long bytes = 0;
			long lastProgress = 0;
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(part);
			try {
				final byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n >= 0 && !cancelSignal.isCancelled(); n = in.read(buffer)) {
					out.write(buffer, 0, n);
					bytes += n;
					final long now = System.currentTimeMillis();
					if (now - lastProgress >= PROGRESS_INTERVAL) {
						lastProgress = now;
						this.broadcastProgress(intent, bytes, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelSignal.isCancelled()) {
				part.delete();
				this.broadcast(intent, "com.evtatra.antimosquitosound.FileDownloader.broadcast.CANCELLED", null);
				return;
			}
			this.broadcastProgress(intent, bytes, total);
			target.delete();
			if (!part.renameTo(target)) {
				throw new IOException(this.getString(R.string.cache_error_write, path));
			}
			this.broadcast(intent, "com.evtatra.antimosquitosound.FileDownloader.broadcast.DOWNLOADED", null);
		} catch (IOException e) {
			part.delete();
			this.broadcast(intent, "com.evtatra.antimosquitosound.FileDownloader.broadcast.ERROR", String.valueOf(e.getMessage()));
		} finally {
			if (null != connection) {
				connection.disconnect();
			}
			cancelSignals.remove(uri, cancelSignal);
		}
	}

	/**
	 * @return The uri's cancel signal, made if there is none yet.
	 */
	private CancelSignal signalFor(final String uri) {
		CancelSignal signal = cancelSignals.get(uri);
		if (null == signal) {
			cancelSignals.putIfAbsent(uri, new CancelFlag());
			signal = cancelSignals.get(uri);
		}
		return signal;
	}

	/**
	 * @return The media type without its parameters, in lower case; "" for none.
	 */
	private static String mimeType(final String contentType) {
		if (null == contentType) {
			return "";
		}
		return contentType.split(";", 2)[0].trim().toLowerCase();
	}

	/**
	 * Broadcasts the bytes received so far and the total, -1 when the server gives none.
	 */
	private void broadcastProgress(final Intent request, final long bytes, final long total) {
		final Intent intent = this.result(request, "com.evtatra.antimosquitosound.FileDownloader.broadcast.PROGRESS");
		intent.putExtra("com.evtatra.antimosquitosound.extra.PROGRESS_BYTES", bytes);
		intent.putExtra("com.evtatra.antimosquitosound.extra.TOTAL_BYTES", total);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts a result, with an error message when there is one.
	 */
	private void broadcast(final Intent request, final String action, final String errorMessage) {
		final Intent intent = this.result(request, action);
		if (null != errorMessage) {
			intent.putExtra("com.evtatra.antimosquitosound.extra.ERROR_MESSAGE", errorMessage);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return A broadcast carrying every extra of the request, so FROM_URI, TO_PATH,
	 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT reach the receivers.
	 */
	private Intent result(final Intent request, final String action) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (null != request.getExtras()) {
			intent.putExtras(request.getExtras());
		}
		return intent;
	}
}
