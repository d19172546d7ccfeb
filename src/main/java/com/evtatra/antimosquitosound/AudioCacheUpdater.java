package com.evtatra.antimosquitosound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the one in use, and saves that file.
 * Broadcasts SAVED, CANCELLED or ERROR with the extras it was given, KEY and PATH among them.
 */
public class AudioCacheUpdater extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/** Set when the service is destroyed, to stop a running update. */
	private CancelSignal cancelSignal;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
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
	 * Enters the foreground at once, since the cache service starts the updater with
	 * startForegroundService, which needs startForeground soon after.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		this.startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Cancels a running job, as the service is going away.
	 */
	@Override
	public void onDestroy() {
		if (null != this.cancelSignal) {
			this.cancelSignal.cancel();
			this.cancelSignal = null;
		}
		super.onDestroy();
	}

	/**
	 * Runs one request on the worker thread.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (!"com.evtatra.antimosquitosound.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra("com.evtatra.antimosquitosound.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.evtatra.antimosquitosound.extra.KEY");
		final String path = intent.getStringExtra("com.evtatra.antimosquitosound.extra.PATH");
		this.cancelSignal = new CancelFlag();
		String action = "com.evtatra.antimosquitosound.AudioCacheUpdater.broadcast.ERROR";
		try {
			// A map still registered under the name may hold changes its file lacks, so it is
			// preferred to the file.
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (null == cache) {
				cache = new AudioCacheMap(null);
				try {
					cache.load(this, filename, this.cancelSignal);
				} catch (FileNotFoundException e) {
					// Not saved yet: the record starts a new file.
				}
			}
			cache.setFilePath(key, path);
			cache.setAvailable(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			if (!this.cancelSignal.isCancelled() && cache.save(this, filename, this.cancelSignal)) {
				action = "com.evtatra.antimosquitosound.AudioCacheUpdater.broadcast.SAVED";
			} else {
				action = "com.evtatra.antimosquitosound.AudioCacheUpdater.broadcast.CANCELLED";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		final Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
}
