package com.evtatra.antimosquitosound;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound. The track's audio (an
 * asset under the playlist folder, or the file the audio cache downloaded for a remote track) is
 * copied into shared storage through MediaStore, marked for its use, and made the default of its
 * type. Broadcasts RINGTONE_SET when done, ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	/**
	 * Takes AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's asset folder) and
	 * RINGTONE_TYPE (RingtoneManager's TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 or TYPE_ALARM 4).
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null == intent) {
			return;
		}
		final AudioItem item = intent.getParcelableExtra("com.evtatra.antimosquitosound.SetRingtoneService.AUDIO_ITEM");
		final String folder = intent.getStringExtra("com.evtatra.antimosquitosound.SetRingtoneService.AUDIO_FOLDER");
		final int type = intent.getIntExtra("com.evtatra.antimosquitosound.SetRingtoneService.RINGTONE_TYPE", 0);
		Uri uri = null;
		try {
			uri = this.copyToMediaStore(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			this.broadcast("com.evtatra.antimosquitosound.SetRingtoneService.RINGTONE_SET");
		} catch (IOException | RuntimeException e) {
			// RuntimeException covers a missing item, an unknown type and a SecurityException
			// when the WRITE_SETTINGS grant was withdrawn meanwhile.
			e.printStackTrace();
			if (null != uri) {
				// A copy that is not the default of its type is of no use to the user.
				this.getContentResolver().delete(uri, null, null);
			}
			this.broadcast("com.evtatra.antimosquitosound.SetRingtoneService.ERROR");
		}
	}

	/**
	 * Inserts the audio into MediaStore's audio collection, marked as the given type, and copies
	 * the bytes in.
	 *
	 * @return The content URI of the new entry.
	 */
	private Uri copyToMediaStore(final AudioItem item, final String folder, final int type) throws IOException {
		final String column;
		final String directory;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				column = MediaStore.Audio.AudioColumns.IS_ALARM;
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				throw new IllegalArgumentException("Invalid ringtone type: " + type);
		}
		final String name = Uri.parse(item.uri).getLastPathSegment();
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		final String mimeType = URLConnection.guessContentTypeFromName(name);
		if (null != mimeType) {
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		values.put(column, true);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			// Hidden from other apps until the copy is complete.
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		} else {
			// Before Android 10 the entry names its file, in the public folder of its type.
			final File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
		}
		final ContentResolver resolver = this.getContentResolver();
		final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (null == uri) {
			throw new IOException("MediaStore refused " + name);
		}
		try {
			final InputStream in = this.openAudio(item, folder);
			try {
				final OutputStream out = resolver.openOutputStream(uri);
				if (null == out) {
					throw new FileNotFoundException("No output for " + uri);
				}
				try {
					final byte[] buffer = new byte[8192];
					for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				final ContentValues done = new ContentValues();
				done.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(uri, done, null, null);
			}
		} catch (IOException | RuntimeException e) {
			resolver.delete(uri, null, null);
			throw e;
		}
		return uri;
	}

	/**
	 * An asset is read under the playlist folder, as the screen reads it; a remote track from the
	 * file the audio cache downloaded for it.
	 */
	private InputStream openAudio(final AudioItem item, final String folder) throws IOException {
		if (item.isAsset()) {
			return this.getAssets().open(null != folder && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		final String path = null != cache ? cache.getFilePath(item.uri) : null;
		if (null == path || path.length() == 0) {
			throw new FileNotFoundException("No downloaded file for " + item.uri);
		}
		return new FileInputStream(path);
	}

	/**
	 * Tells the screen the outcome.
	 */
	private void broadcast(final String action) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
