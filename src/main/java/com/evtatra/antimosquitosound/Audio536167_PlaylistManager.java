package com.evtatra.antimosquitosound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand instead. Progress is mirrored to shared preferences and results go out as
 * local broadcasts.
 */
public class Audio536167_PlaylistManager extends IntentService {

	private static final String PREFIX =
		"com.evtatra.antimosquitosound.Audio536167.PlaylistManager.";

	private static final String BROADCAST_PREFIX =
		"com.evtatra.antimosquitosound.Audio536167.PlaylistManager.broadcast.";

	/** Action to load a playlist in the background. */
	private static final String ACTION_LOAD =
		PREFIX + "action.LOAD";
	/** Action to expand a playlist in the background. */
	private static final String ACTION_EXPAND =
		PREFIX + "action.EXPAND";
	/** Action to save the playlist in the background. */
	private static final String ACTION_SAVE =
		PREFIX + "action.SAVE";
	/** Action to cancel any background operations. */
	private static final String ACTION_CANCEL =
		PREFIX + "action.CANCEL";

	/** Broadcast event indicating the playlist has been loaded into memory. */
	private static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/** Broadcast event indicating the playlist could not be loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/** Broadcast event indicating the playlist has been saved to storage. */
	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";

	/**
	 * Different from PREFIX, so clients must use these constants for extra keys.
	 */
	private static final String EXTRA_PREFIX =
		"com.evtatra.antimosquitosound.PlaylistManager.extra.";

	/** Name of the file the playlist is loaded from or saved to. */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/** Extra containing how old a stored playlist can be before it's ignored. */
	private static final String EXTRA_MAX_AGE_MILLISECS=
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/** Status of the playlist loading/expanding etc. */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFS_NAME =
		"com.evtatra.antimosquitosound.Audio536167.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";

	/** In-memory copy of the current playlist. */
	private static Playlist loadedPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, never cleared, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save and cancelled from the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/** For broadcasting messages to clients. */
	private LocalBroadcastManager broadcastManager;

	public Audio536167_PlaylistManager() {
		super("Audio536167_PlaylistManager");
	}

	/** Build an intent that loads the given playlist file regardless of its age. */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio536167_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns the age check off in loadPlaylist (0 >= maxAgeMillis), so the file loads however
		// old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless the file loaded, was not cancelled and passed the age check. The status
	 * then says why: NOT_FOUND, ERROR_LOADING or STALE. On a FAILED or cancelled loader the status
	 * is left as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		Playlist pl = null;
		this.loader = new Playlist.PlaylistLoader();

		try {
			if (this.loader != null) {
				// Taken before the load, so the time spent loading is not counted in the age.
				final long currentTimeMillis = System.currentTimeMillis();
				// Load playlist(s) synchronously.
				this.loader.load(this, filename);

				// Has the load been cancelled?
				if (!this.loader.isCancelled()) {

					// Check expiry.
					if (this.loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
						// An error occurred during load.
						// pl = null here.
					} else {

						// Negative when the stored timestamp is later than the current clock; with
						// a positive max age that counts as STALE. Example: maxAgeMillis 86400000
						// and a file saved 90000000 ms ago gives STALE.
						final long deltaMillis = currentTimeMillis - this.loader.timestamp;
						// Only apply max age check if required.
						if (0 >= maxAgeMillis ||
								(deltaMillis >= 0 && deltaMillis <= maxAgeMillis)) {
							// Create the playlist from the loaded data.
							pl = new Playlist(this.loader, this);
							this.setStatus(PlaylistStatus.FRESH);
						} else {
							this.setStatus(PlaylistStatus.STALE);
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return pl;
	}

	/** Read the current status from the shared prefs. */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// A missing preferences file or missing key both give UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPrefs = context.getSharedPreferences(
			Audio536167_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (null != sharedPrefs &&
				sharedPrefs.contains(Audio536167_PlaylistManager.SHARED_PREF_STATUS)) {

			final String value = sharedPrefs.getString(
				Audio536167_PlaylistManager.SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());

			// valueOf throws if the stored name matches no PlaylistStatus constant, so renaming a
			// constant breaks reading a value written earlier.
			status = PlaylistStatus.valueOf(value);
		}

		return status;
	}

	/**
	 * @return All {@link Audio536167_PlaylistManager} actions begin with this prefix.
	 */
	public static String getActionPrefix() {
		return Audio536167_PlaylistManager.PREFIX;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Write the playlist to the given private file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		// Check the filename is valid.
		if (null == playlist || null == filename || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);

		// Create a loader holding the playlist to save.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {
			// Store to private app storage.
			try {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
				DataOutputStream oStream = null;
				try {
					oStream = new DataOutputStream(
						new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
					this.loader.write(oStream);
					this.loader.state = Playlist.PlaylistLoader.LoaderState.COMPLETED;
				} catch (IOException e) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
					throw e;
				} finally {
					// Flushes and closes even after a failed write, so the file handle is
					// released.
					if (oStream != null) {
						try {
							oStream.flush();
						} finally {
							oStream.close();
						}
					}
				}
				// SAVED is only set once the stream has been closed without error.
				this.setStatus(PlaylistStatus.SAVED);

				// Broadcast a message indicating that the playlist has been saved.
				final Intent saved = new Intent();
				saved.setAction(BROADCAST_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(saved);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}

			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/** Set the current state. */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;

		// Record the status in the shared preferences so that clients can read it.
		final SharedPreferences sharedPrefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != sharedPrefs) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (null != editor) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows. readStatus callers then see it when they react.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must call setStatus before this method.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast a message indicating an error occurred.
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the stored status, not the instance field, so it works without a running service. The
	 * value persists, so it keeps the last status written even after the process ends.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return Audio536167_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio536167_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio536167_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any load or expansion operation.
		if (this.status != PlaylistStatus.SAVING && null != this.loader) {
			if (this.loader.state == Playlist.PlaylistLoader.LoaderState.READY ||
					this.loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != this.expander) {
			if (this.expander.state== Playlist.PlaylistExpander.ExpanderState.READY ||
					this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null == intent) {
			return;
		}

		final String action = intent.getAction();
		Intent broadcastIntent = null;

		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day.
			final long maxAgeMillis = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if (null == filename || "".equals(filename)) {
				// Nothing to load from.
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);

			} else {
				Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

				// Checked after the load returns, so a cancel wins over a successful load. The
				// whole LOAD is reported as CANCELLED_LOADING.
				if (this.cancelled || (null != this.loader && this.loader.isCancelled()) ||
						(null != this.expander && this.expander.isCancelled())) {
					// Loading/expansion was cancelled.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					playlist = null;

				} else if (null != playlist) {
					// Broadcast a message indicating that the playlist has been loaded.
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only on success; a failed or stale load keeps the previous
					// playlist.
					Audio536167_PlaylistManager.loadedPlaylist = playlist;
					// Registered with the audio service only once no cancel discarded it.
					AudioService.registerPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);

				} else {
					// We broadcast the fact that we were unable to load the playlist.
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			}

		} else if (ACTION_EXPAND.equals(action)) {
			// Expand the currently loaded playlist.
			this.setStatus(PlaylistStatus.EXPANDING);

			final Playlist loadedPlaylist = Audio536167_PlaylistManager.loadedPlaylist;
			boolean shouldSave = false;

			Playlist playlist = null;
			if (null == loadedPlaylist) {
				// Cannot expand.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);

			} else {
				final String playlistId = loadedPlaylist.id;
				// All four resource ids must be supplied. A missing extra gives 0, which is never
				// a valid resource id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename passes here and is rejected
				// by savePlaylist with ERROR_SAVING.
				shouldSave = !("".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (this.cancelled) {
					// Expansion was cancelled.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, loadedPlaylist.id);
					playlist = null;

				} else {
					// Expand synchronously.
					if (null != loadedPlaylist) {
						final Resources res = this.getResources();
						if (null != res) {
							this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (null != this.expander) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Expand the filenames into tracks.
								this.expander.settings = loadedPlaylist.settings;
								this.expander.options = loadedPlaylist.options;
								this.expander.flags = loadedPlaylist.flags;
								this.expander.extras = loadedPlaylist.extras;
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// Cancellation takes precedence over a playlist the expander already built.
				if (null != this.expander && this.expander.isCancelled()) {
					// Expansion has been cancelled, notify listeners.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);

				} else if (null != playlist) {
					this.setStatus(PlaylistStatus.EXPANDED);

					// Replace the registered playlist.
					AudioService.replacePlaylist(playlist);

					// Broadcast a message indicating that the playlist has been expanded.
					if (null != playlist) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared reference moves to the expanded playlist only after the
						// status is EXPANDED.
						Audio536167_PlaylistManager.loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Save the playlist?
					if (shouldSave) {
						this.savePlaylist(playlist, filename);
					}

				} else {
					// Couldn't expand the playlist.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}

		} else if (ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);

			this.savePlaylist(
				Audio536167_PlaylistManager.loadedPlaylist,
				intent.getStringExtra(EXTRA_FILENAME)
				);

		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling the actual work is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (null != intent) {
			// The command to cancel is sent directly rather than via the work queue.
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent runs on the worker.
				// These flags let the running job see the cancel without waiting in the queue.
				this.cancelled = true;
				// If we're loading then we need to know to cancel the load operation.
				if (null != this.loader) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// If we're expanding then we need to cancel too.
				if (null != this.expander) {
					this.expander.cancel();
				}

				// The cancel intent still goes through super and reaches onHandleIntent, where it
				// does nothing.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
