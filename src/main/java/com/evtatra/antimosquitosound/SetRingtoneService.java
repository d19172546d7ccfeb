package com.evtatra.antimosquitosound;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: its issue writes it.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
	}
}
