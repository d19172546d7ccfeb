package com.evtatra.antimosquitosound;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a registered audio cache map to its private file in the background, and broadcasts
 * SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/** Set when the service is destroyed, to stop a running save. */
	private CancelSignal cancelSignal;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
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
	 * Enters the foreground at once, since the cache service starts the saver with
	 * startForegroundService, which needs startForeground soon after.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		this.startForeground(R.id.audio_cache_save_notification, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @return The notification that the saver and the updater show while they write a cache file.
	 */
	static Notification buildNotification(final Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.cache_saving))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setShowWhen(false)
			.build();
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
		final String filename = intent.getStringExtra("com.evtatra.antimosquitosound.extra.FILENAME");
		// The cache service registers the map under its filename before it starts the saver.
		final AudioCacheMap cache = AudioCacheService.getCache(filename);
		String action = "com.evtatra.antimosquitosound.AudioCacheSaver.broadcast.ERROR";
		if (null != cache) {
			this.cancelSignal = new CancelFlag();
			try {
				if (cache.save(this, filename, this.cancelSignal)) {
					action = "com.evtatra.antimosquitosound.AudioCacheSaver.broadcast.SAVED";
				} else {
					action = "com.evtatra.antimosquitosound.AudioCacheSaver.broadcast.CANCELLED";
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
}
