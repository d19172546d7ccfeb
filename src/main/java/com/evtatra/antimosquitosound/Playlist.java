package com.evtatra.antimosquitosound;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with the current track, the shuffle order and the repeat and
 * shuffle modes that the player follows.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** AUTOMATIC: the list is built anew from its source whenever the screen refreshes it. */
	public enum RefreshMode { MANUAL, AUTOMATIC }

	/** Why the player moves on: the user asked (MANUAL) or a track ended (AUTOMATIC). */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	/** Shared by every list's shuffle; made by ensureInitialized. */
	private static Random random;

	public String id = "";
	public String name = "";
	public String title = "";
	/** Folder of the assets that the tracks name, "" for the assets' root. */
	public String folder = "";
	/** The screen that owns the list, opened from the player's notification. */
	public String ownerClassName = "";
	public RefreshMode refreshMode = RefreshMode.MANUAL;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String settings = "";
	public String options = "";
	public int flags;
	public String extras = "";
	public int currentIndex = -1;
	public List<AudioItem> items = new ArrayList<>();
	/** The play order in SHUFFLE mode: every index once. */
	public List<Integer> shuffleOrder = new ArrayList<>();
	/** The player's state on this list; never null. */
	public AudioService.State playerState = AudioService.State.Stopped;

	Playlist() {
	}

	/** Makes the list that the loader read from its file. */
	public Playlist(final PlaylistLoader loader, final Context context) {
		if (null != loader.playlist) {
			this.copyFrom(loader.playlist);
		}
	}

	/** Takes every field of the other list but the player's state. */
	private void copyFrom(final Playlist other) {
		this.id = other.id;
		this.name = other.name;
		this.title = other.title;
		this.folder = other.folder;
		this.ownerClassName = other.ownerClassName;
		this.refreshMode = other.refreshMode;
		this.shuffleMode = other.shuffleMode;
		this.repeatMode = other.repeatMode;
		this.settings = other.settings;
		this.options = other.options;
		this.flags = other.flags;
		this.extras = other.extras;
		this.currentIndex = other.currentIndex;
		this.items = new ArrayList<>(other.items);
		this.shuffleOrder = new ArrayList<>(other.shuffleOrder);
	}

	/** Makes the shared state that shuffling uses. */
	public static synchronized void ensureInitialized() {
		if (null == random) {
			random = new Random();
		}
	}

	/**
	 * @return True when the screen's track list names a remote playlist file (.m3u or .pls over
	 * http), whose entries are only known once it is fetched.
	 */
	public static boolean isExpandable(final Context context) {
		for (final String file : context.getResources().getStringArray(R.array.Audio536167_track_files)) {
			if (PlaylistExpander.isPlaylistFile(file)) {
				return true;
			}
		}
		return false;
	}

	/** @return The number of tracks. */
	public int size() {
		return this.items.size();
	}

	/** @return True when the index names a track of the list. */
	public boolean isValidIndex(final int index) {
		return index >= 0 && index < this.items.size();
	}

	/** @return The item at the index, null for an invalid index. */
	public AudioItem getItem(final int index) {
		return this.isValidIndex(index) ? this.items.get(index) : null;
	}

	/** @return The uri of the item at the index, null for an invalid index. */
	public String getUri(final int index) {
		final AudioItem item = this.getItem(index);
		return null != item ? item.uri : null;
	}

	/** @return The index of the current track, -1 for none. */
	public int getCurrentIndex() {
		return this.currentIndex;
	}

	/** Makes the track at the index the current one. */
	public void setCurrentIndex(final int index) {
		this.currentIndex = index;
	}

	/** @return The current track, null for none. */
	public AudioItem getCurrentItem() {
		return this.getItem(this.currentIndex);
	}

	/** @return True when the index is valid and names the current track. */
	public boolean isCurrentIndex(final int index) {
		return this.isValidIndex(index) && index == this.currentIndex;
	}

	/** @return True for the same list, by id and owner; the content may differ. */
	public boolean isSameAs(final Playlist other) {
		return null != other && ObjectUtils.equal(this.id, other.id)
			&& ObjectUtils.equal(this.ownerClassName, other.ownerClassName);
	}

	/** Makes a new shuffle order. */
	public void shuffle() {
		ensureInitialized();
		final List<Integer> order = new ArrayList<>();
		for (int i = 0; i < this.items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order, random);
		this.shuffleOrder = order;
	}

	/** @return The play order: the shuffle order in SHUFFLE mode, else the list's order. */
	private List<Integer> playOrder() {
		if (this.shuffleMode == ShuffleMode.SHUFFLE) {
			if (this.shuffleOrder.size() != this.items.size()) {
				this.shuffle();
			}
			return this.shuffleOrder;
		}
		final List<Integer> order = new ArrayList<>();
		for (int i = 0; i < this.items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Moves to the next track in play order. A track that ended (AUTOMATIC) is played again in
	 * ONE_TRACK mode; ALL_TRACKS wraps after the last track; otherwise the list ends there.
	 *
	 * @return False when there is no next track; the current index is then unchanged.
	 */
	public boolean next(final AdvanceReason reason) {
		if (this.items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK
				&& this.isValidIndex(this.currentIndex)) {
			return true;
		}
		final List<Integer> order = this.playOrder();
		int position = order.indexOf(this.currentIndex) + 1;
		if (position >= order.size()) {
			if (this.repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		this.currentIndex = order.get(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order; ALL_TRACKS wraps from the first to the last.
	 *
	 * @return False when there is no previous track.
	 */
	public boolean previous() {
		if (this.items.isEmpty()) {
			return false;
		}
		final List<Integer> order = this.playOrder();
		int position = order.indexOf(this.currentIndex) - 1;
		if (position < 0) {
			if (this.repeatMode != RepeatMode.ALL_TRACKS && this.isValidIndex(this.currentIndex)) {
				return false;
			}
			position = order.size() - 1;
		}
		this.currentIndex = order.get(position);
		return true;
	}

	/**
	 * Reads and writes a playlist file: the list and the time it was written, as JSON.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { READY, RUNNING, COMPLETED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.READY;
		/** When the file was written, in milliseconds. */
		public long timestamp;
		/** The list read, or the list to write. */
		Playlist playlist;

		/** A loader that reads a file. */
		public PlaylistLoader() {
		}

		/** A loader that writes the given list. */
		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		/** @return True once the load was cancelled. */
		public boolean isCancelled() {
			return this.state == LoaderState.CANCELLED;
		}

		/** Writes the list and the current time. */
		public void write(final DataOutputStream out) throws IOException {
			try {
				final JSONObject json = new JSONObject();
				final Playlist pl = this.playlist;
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", pl.id);
				json.put("name", pl.name);
				json.put("title", pl.title);
				json.put("folder", pl.folder);
				json.put("ownerClassName", pl.ownerClassName);
				json.put("refreshMode", pl.refreshMode.name());
				json.put("shuffleMode", pl.shuffleMode.name());
				json.put("repeatMode", pl.repeatMode.name());
				json.put("settings", pl.settings);
				json.put("options", pl.options);
				json.put("flags", pl.flags);
				json.put("extras", pl.extras);
				json.put("currentIndex", pl.currentIndex);
				final JSONArray items = new JSONArray();
				for (final AudioItem item : pl.items) {
					final JSONObject o = new JSONObject();
					o.put("uri", item.uri);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("trackType", item.trackType.name());
					o.put("artist", item.artist);
					o.put("album", item.album);
					o.put("genre", item.genre);
					items.put(o);
				}
				json.put("items", items);
				json.put("shuffleOrder", new JSONArray(pl.shuffleOrder));
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Reads the app's private file. A file that can't be read as a playlist leaves the state
		 * FAILED; a cancel during the read leaves it CANCELLED.
		 *
		 * @throws java.io.FileNotFoundException When there is no such file.
		 */
		public void load(final Context context, final String filename) throws IOException {
			if (this.isCancelled()) {
				return;
			}
			this.state = LoaderState.RUNNING;
			final InputStream in = context.openFileInput(filename);
			final String text;
			try {
				text = readAll(in);
			} finally {
				in.close();
			}
			if (this.isCancelled()) {
				return;
			}
			try {
				final JSONObject json = new JSONObject(text);
				final Playlist pl = new Playlist();
				pl.id = json.getString("id");
				pl.name = json.optString("name");
				pl.title = json.optString("title");
				pl.folder = json.optString("folder");
				pl.ownerClassName = json.optString("ownerClassName");
				pl.refreshMode = RefreshMode.valueOf(json.optString("refreshMode", RefreshMode.MANUAL.name()));
				pl.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				pl.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				pl.settings = json.optString("settings");
				pl.options = json.optString("options");
				pl.flags = json.optInt("flags");
				pl.extras = json.optString("extras");
				pl.currentIndex = json.optInt("currentIndex", -1);
				final JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					final JSONObject o = items.getJSONObject(i);
					final AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"),
						o.optString("description"), AudioItem.TrackType.valueOf(o.optString("trackType", "FILE")));
					item.artist = o.optString("artist");
					item.album = o.optString("album");
					item.genre = o.optString("genre");
					pl.items.add(item);
				}
				final JSONArray order = json.optJSONArray("shuffleOrder");
				for (int i = 0; null != order && i < order.length(); i++) {
					pl.shuffleOrder.add(order.getInt(i));
				}
				this.timestamp = json.getLong("timestamp");
				this.playlist = pl;
				this.state = LoaderState.COMPLETED;
			} catch (JSONException | IllegalArgumentException e) {
				this.state = LoaderState.FAILED;
			}
		}
	}

	/**
	 * Builds a list from the screen's resource arrays. Entries that are remote playlist files
	 * (.m3u or .pls over http) are fetched and give a track per entry in them.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState { READY, RUNNING, STATIC, COMPLETED, CANCELLED }

		public volatile ExpanderState state = ExpanderState.READY;
		public String id = "";
		public String name = "";
		public String folder = "";
		public String ownerClassName = "";
		public RefreshMode refreshMode = RefreshMode.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String settings = "";
		public String options = "";
		public int flags;
		public String extras = "";
		private final List<AudioItem> items = new ArrayList<>();

		/** An expander for the given screen, which owns the list by default. */
		public PlaylistExpander(final Context context) {
			this.ownerClassName = context.getClass().getName();
		}

		/** An expander for the list with the given id and name. */
		public PlaylistExpander(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		/** @return True for a remote .m3u or .pls file. */
		static boolean isPlaylistFile(final String file) {
			if (null == file) {
				return false;
			}
			String path = file.trim().toLowerCase();
			if (!path.startsWith("http://") && !path.startsWith("https://")) {
				return false;
			}
			final int query = path.indexOf('?');
			if (query >= 0) {
				path = path.substring(0, query);
			}
			return path.endsWith(".m3u") || path.endsWith(".pls");
		}

		/** Takes the tracks as they are, without fetching anything. */
		public void setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			this.items.clear();
			for (int i = 0; i < files.length; i++) {
				this.items.add(makeItem(files[i], titles, descriptions, types, i));
			}
		}

		/** @return The track of entry i, with "" for a missing title or description. */
		private static AudioItem makeItem(final String file, final String[] titles, final String[] descriptions,
				final String[] types, final int i) {
			return new AudioItem(file, i < titles.length ? titles[i] : "",
				i < descriptions.length ? descriptions[i] : "",
				AudioItem.TrackType.fromString(i < types.length ? types[i] : null));
		}

		/**
		 * Takes the tracks, fetching each remote playlist file for its entries. A cancel stops it
		 * between entries.
		 */
		public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			// A cancel that came before the start stays in force.
			if (!this.isCancelled()) {
				this.state = ExpanderState.RUNNING;
			}
			this.items.clear();
			for (int i = 0; i < files.length && !this.isCancelled(); i++) {
				final AudioItem entry = makeItem(files[i], titles, descriptions, types, i);
				if (isPlaylistFile(entry.uri)) {
					try {
						this.items.addAll(fetchEntries(entry));
					} catch (IOException e) {
						// A playlist file that can't be fetched gives no tracks.
						e.printStackTrace();
					}
				} else {
					this.items.add(entry);
				}
			}
			if (!this.isCancelled()) {
				this.state = ExpanderState.COMPLETED;
			}
			return this;
		}

		/** Fetches a playlist file; each of its entries becomes a track of the entry's type. */
		private static List<AudioItem> fetchEntries(final AudioItem entry) throws IOException {
			final HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri.trim()).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			final String text;
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
				}
				text = readAll(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
			final List<String> uris = new ArrayList<>();
			final List<String> titles = new ArrayList<>();
			final boolean pls = entry.uri.toLowerCase().contains(".pls");
			String pendingTitle = null;
			final BufferedReader reader = new BufferedReader(new java.io.StringReader(text));
			for (String line = reader.readLine(); null != line; line = reader.readLine()) {
				line = line.trim();
				if (pls) {
					// FileN=uri and TitleN=title, matched by N.
					final int eq = line.indexOf('=');
					if (eq > 0) {
						final String key = line.substring(0, eq).toLowerCase();
						final String value = line.substring(eq + 1).trim();
						if (key.startsWith("file")) {
							set(uris, parseIndex(key.substring(4)), value);
						} else if (key.startsWith("title")) {
							set(titles, parseIndex(key.substring(5)), value);
						}
					}
				} else if (line.startsWith("#EXTINF:")) {
					final int comma = line.indexOf(',');
					pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
				} else if (line.length() > 0 && !line.startsWith("#")) {
					uris.add(line);
					titles.add(pendingTitle);
					pendingTitle = null;
				}
			}
			final List<AudioItem> result = new ArrayList<>();
			for (int i = 0; i < uris.size(); i++) {
				if (null != uris.get(i) && uris.get(i).length() > 0) {
					final String title = i < titles.size() && null != titles.get(i) && titles.get(i).length() > 0 ?
						titles.get(i) : entry.title;
					result.add(new AudioItem(uris.get(i), title, entry.description, entry.trackType));
				}
			}
			return result;
		}

		/** @return The 0-based index of a .pls key's number, -1 for none. */
		private static int parseIndex(final String text) {
			try {
				return Integer.parseInt(text.trim()) - 1;
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		/** Puts the value at the index, growing the list as needed. */
		private static void set(final List<String> list, final int index, final String value) {
			if (index < 0) {
				return;
			}
			while (list.size() <= index) {
				list.add(null);
			}
			list.set(index, value);
		}

		/** @return The list of the tracks taken so far, with the expander's settings. */
		public Playlist build() {
			final Playlist pl = new Playlist();
			pl.id = this.id;
			pl.name = this.name;
			pl.title = this.name;
			pl.folder = this.folder;
			pl.ownerClassName = this.ownerClassName;
			pl.refreshMode = this.refreshMode;
			pl.shuffleMode = this.shuffleMode;
			pl.repeatMode = this.repeatMode;
			pl.settings = this.settings;
			pl.options = this.options;
			pl.flags = this.flags;
			pl.extras = this.extras;
			pl.items = new ArrayList<>(this.items);
			if (pl.shuffleMode == ShuffleMode.SHUFFLE) {
				pl.shuffle();
			}
			return pl;
		}

		/** Stops the expansion before its next entry. */
		public void cancel() {
			this.state = ExpanderState.CANCELLED;
		}

		/** @return True once the expansion was cancelled. */
		public boolean isCancelled() {
			return this.state == ExpanderState.CANCELLED;
		}
	}

	/** @return The stream's content as UTF-8 text. */
	static String readAll(final InputStream in) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}
}
