package com.evtatra.antimosquitosound;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a record per remote uri, kept in a private file. Its methods are synchronized
 * because the loader, saver and updater read and write maps from their own threads.
 */
public class AudioCacheMap {

	/** Told when a cached file has been removed, or could not be. */
	public interface FileRemovalListener {
		void onRemoved(String uri, String path, boolean success);
	}

	/** A map that stands for no cache; it never takes items. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** The application context, for the cache directory; the service hands it over. */
	private static Context appContext;

	public StatusListener statusListener;
	public FileRemovalListener removalListener;

	/** Records by uri, in the order they were added. */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	/**
	 * @param removalListener Told of removed files; may be null.
	 */
	public AudioCacheMap(final FileRemovalListener removalListener) {
		this.removalListener = removalListener;
	}

	/**
	 * Keeps the application context, whose external files dir holds the downloaded files.
	 */
	static void init(final Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * Reads the records of a private file into this map, stopping between records once cancelled.
	 *
	 * @throws java.io.FileNotFoundException When there is no such file.
	 */
	public void load(final Context context, final String filename, final CancelSignal cancelSignal) throws IOException {
		final InputStream file = context.openFileInput(filename);
		try {
			final DataInputStream in = new DataInputStream(file);
			final int count = in.readInt();
			for (int i = 0; i < count && !cancelSignal.isCancelled(); i++) {
				final CacheItem item = new CacheItem(in.readUTF());
				item.fileName = in.readUTF();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.downloaded = in.readBoolean();
				item.progress = in.readInt();
				this.put(item);
			}
		} finally {
			file.close();
		}
	}

	/**
	 * Writes the records to a private file. A cancelled save leaves the file as it was.
	 *
	 * @return False when cancelled.
	 */
	public boolean save(final Context context, final String filename, final CancelSignal cancelSignal) throws IOException {
		// Written to memory first, so a cancel part way leaves no half-written file.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		synchronized (this) {
			out.writeInt(this.items.size());
			for (final CacheItem item : this.items.values()) {
				if (cancelSignal.isCancelled()) {
					return false;
				}
				out.writeUTF(item.uri);
				out.writeUTF(item.fileName);
				out.writeUTF(item.status.name());
				out.writeBoolean(item.downloaded);
				out.writeInt(item.progress);
			}
		}
		final FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			bytes.writeTo(file);
		} finally {
			file.close();
		}
		return true;
	}

	/**
	 * @return True when the uri's file has been downloaded and is marked available.
	 */
	public synchronized boolean isCached(final String uri) {
		final CacheItem item = this.items.get(uri);
		return null != item && item.downloaded;
	}

	/**
	 * @return True when the map holds a record for the uri.
	 */
	public synchronized boolean hasFile(final String uri) {
		return this.items.containsKey(uri);
	}

	/**
	 * @return The local path recorded for the uri, "" when there is none.
	 */
	public synchronized String getFilePath(final String uri) {
		final CacheItem item = this.items.get(uri);
		return null != item ? item.fileName : "";
	}

	/**
	 * @return The uri's record, the empty record when there is none.
	 */
	public synchronized CacheItem getItem(final String uri) {
		final CacheItem item = this.items.get(uri);
		return null != item ? item : CacheItem.empty();
	}

	/**
	 * @return The uri's status, NONE when there is no record.
	 */
	public synchronized CacheItem.Status getStatus(final String uri) {
		return this.getItem(uri).status;
	}

	/**
	 * Sets the uri's status, adding a record if needed, and tells the status listener of a change.
	 */
	public void setStatus(final String uri, final CacheItem.Status status) {
		final boolean changed;
		synchronized (this) {
			final CacheItem item = this.itemFor(uri);
			if (null == item) {
				return;
			}
			changed = item.status != status;
			item.status = status;
		}
		final StatusListener listener = this.statusListener;
		if (changed && null != listener) {
			listener.onStatusChanged(uri, status);
		}
	}

	/**
	 * Marks whether the uri's downloaded file is there to play.
	 */
	public synchronized void setAvailable(final String uri, final boolean available) {
		final CacheItem item = this.itemFor(uri);
		if (null != item) {
			item.downloaded = available;
		}
	}

	/**
	 * Records the uri's playback progress.
	 */
	public synchronized void setProgress(final String uri, final int progress) {
		final CacheItem item = this.itemFor(uri);
		if (null != item) {
			item.progress = progress;
		}
	}

	/**
	 * Records the local path the uri's file is downloaded to.
	 */
	public synchronized void setFilePath(final String uri, final String path) {
		final CacheItem item = this.itemFor(uri);
		if (null != item) {
			item.fileName = path;
		}
	}

	/**
	 * @return The directory downloads go to, under the app's external files dir.
	 */
	public String getDirectory() {
		return new File(appContext.getExternalFilesDir(null), "audio_cache").getAbsolutePath();
	}

	/**
	 * @return A path in the cache directory for the uri: its last segment, prefixed by a hash of
	 * the whole uri so that equal names from different places do not collide.
	 */
	public String generatePath(final String uri) {
		String name = uri.split("[?#]", 2)[0];
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(this.getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
	}

	/**
	 * Joins the other map's records into this one; where both hold a uri, the other's record wins,
	 * since the callers pass the map that is newer.
	 */
	public void mergeFrom(final AudioCacheMap other) {
		if (this == EMPTY || this == other) {
			return;
		}
		synchronized (other) {
			for (final CacheItem item : other.items.values()) {
				this.put(item.copy());
			}
		}
	}

	/**
	 * Adds or replaces a record, except in the EMPTY map.
	 */
	private synchronized void put(final CacheItem item) {
		if (this != EMPTY) {
			this.items.put(item.uri, item);
		}
	}

	/**
	 * @return The uri's record, added if missing; null for the EMPTY map.
	 */
	private CacheItem itemFor(final String uri) {
		if (this == EMPTY) {
			return null;
		}
		CacheItem item = this.items.get(uri);
		if (null == item) {
			item = new CacheItem(uri);
			this.items.put(uri, item);
		}
		return item;
	}
}
