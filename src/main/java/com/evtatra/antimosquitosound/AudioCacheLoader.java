package com.evtatra.antimosquitosound;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache map in the background and informs clients when it's done.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA_FILENAME =
		"com.evtatra.antimosquitosound.extra.FILENAME";
	private static final String ACTION_CANCEL =
		"com.evtatra.antimosquitosound.AudioCacheLoader.action.CANCEL";
	private static final String BROADCAST_CANCELLED =
		"com.evtatra.antimosquitosound.AudioCacheLoader.broadcast.CANCELLED";
	private static final String BROADCAST_LOADED =
		"com.evtatra.antimosquitosound.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND =
		"com.evtatra.antimosquitosound.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_ERROR =
		"com.evtatra.antimosquitosound.AudioCacheLoader.broadcast.ERROR";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Allows the operation to be cancelled. Set on the worker thread and cancelled from the main
	 * thread, hence volatile.
	 */
	private volatile CancelSignal cancelSignal;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel load operation.
		if (null != this.cancelSignal) {
			this.cancelSignal.cancel();
			// Cleared so a second onDestroy call does not cancel again.
			this.cancelSignal = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Intent broadcastIntent;
		final String filename = intent.getStringExtra(EXTRA_FILENAME);

		// A null or empty filename skips loading and falls through to the error broadcast.
		if (null != filename && filename.length() > 0) {
			// A new signal for each request, so a cancel only affects the load that is currently
			// running. The worker reads its own reference, which onDestroy does not clear.
			final CancelSignal cancelSignal = new CancelFlag();
			this.cancelSignal = cancelSignal;

			try {
				// Load.
				final AudioCacheMap audioCacheMap = new AudioCacheMap(null);

				audioCacheMap.load(this, filename, cancelSignal);

				if (cancelSignal.isCancelled()) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_CANCELLED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					if (null != intent) {
						final Bundle bundle = intent.getExtras();
						// The request's extras are copied so receivers can match each result to
						// the request that caused it.
						broadcastIntent.putExtras(bundle);
					}
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					return;

				} else {
					// Register as loaded and broadcast a message.
					AudioCacheService.registerCache(filename, audioCacheMap);

					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					if (null != intent) {
						final Bundle bundle = intent.getExtras();
						broadcastIntent.putExtras(bundle);
					}
					this.broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

			} catch (FileNotFoundException e) {
				// Broadcast a message indicating the file wasn't found.
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_FILE_NOT_FOUND);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (null != intent) {
					final Bundle bundle = intent.getExtras();
					broadcastIntent.putExtras(bundle);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;

			} catch (IOException e) {
				// An IO error is reported with the error broadcast below.
				e.printStackTrace();
			}
		}

		// Broadcast a message indicating an error occurred while loading.
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (null != intent) {
			final Bundle bundle = intent.getExtras();
			broadcastIntent.putExtras(bundle);
			this.broadcastManager.sendBroadcast(broadcastIntent);
		} else {
			this.broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (null != action &&
				action.equals(ACTION_CANCEL)) {
				// Command to cancel.
				if (null != this.cancelSignal) {
					this.cancelSignal.cancel();
				}
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
