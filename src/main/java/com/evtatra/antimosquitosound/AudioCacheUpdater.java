package com.evtatra.antimosquitosound;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: its issue writes it.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
	}
}
