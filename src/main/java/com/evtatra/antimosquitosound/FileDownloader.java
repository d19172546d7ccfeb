package com.evtatra.antimosquitosound;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: its issue writes it.
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
	}
}
