package com.evtatra.antimosquitosound;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and calls back with the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleter(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean success = true;
		for (final String path : paths) {
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		if (null != this.callback) {
			this.callback.onResult(success);
		}
	}
}
