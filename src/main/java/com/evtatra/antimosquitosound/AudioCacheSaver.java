package com.evtatra.antimosquitosound;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: its issue writes it.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
	}
}
