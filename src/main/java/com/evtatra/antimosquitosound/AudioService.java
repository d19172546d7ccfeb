package com.evtatra.antimosquitosound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays a playlist's tracks with MediaPlayer: an asset through its file descriptor, a remote file
 * from the file the audio cache downloaded for it, else a remote file or a live stream by its URL. A screen binds it and drives it with direct calls and with the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; the service tells its state, track, now-playing
 * text, position and errors with local broadcasts, and keeps a foreground notification while it
 * plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	public enum State { Preparing, Playing, Paused, Stopped }

	/** A stream that fails is prepared again this many times before ERROR. */
	private static final int MAX_RETRIES = 3;
	private static final int NOTIFICATION_ID = 536167;
	private static final String CHANNEL_ID = "com.evtatra.antimosquitosound.audio.PLAYBACK";

	/** Failed attempts on the current stream; the screen sets it to 0 to start the count anew. */
	public int retryCount;
	private Playlist playlist;
	/** The player of the current track; null while none is set up. */
	MediaPlayer player;
	private State state = State.Stopped;
	private boolean prepared;
	private boolean streaming;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/** Set when a transient loss of audio focus paused playback; the next gain resumes then. */
	private boolean resumePlayback;
	/** A PLAY that waits for its list to be loaded and registered. */
	private Intent pendingPlay;
	private BroadcastReceiver playlistLoadedReceiver;
	private LocalBroadcastManager broadcastManager;
	private AudioManager audioManager;

	/** Lists by id, for a PLAY that names its list; shared by every instance. */
	private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

	/** Registers a list under its id, so a PLAY that names the id can play it. */
	public static void registerPlaylist(final Playlist playlist) {
		if (null != playlist && null != playlist.id) {
			playlists.put(playlist.id, playlist);
		}
	}

	/** The service while it runs, so that a replaced list reaches the list it holds. */
	private static AudioService running;

	/**
	 * Puts the list in place of the one registered under its id, and of the one the running
	 * service holds under that id. The held list changes on the main thread, where it is read.
	 */
	public static void replacePlaylist(final Playlist playlist) {
		registerPlaylist(playlist);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final AudioService service = running;
				if (null != service && null != service.playlist && null != playlist
						&& ObjectUtils.equal(playlist.id, service.playlist.id)) {
					service.setPlaylist(playlist);
				}
			}
		});
	}

	/** @return The list registered under the id, null when there is none. */
	static Playlist getRegisteredPlaylist(final String id) {
		return null != id ? playlists.get(id) : null;
	}

	/** Gets the broadcast manager and the audio manager. */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		running = this;
	}

	/** @return A binder that hands the client this service. */
	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	/** Acts on PLAY, PAUSE, STOP, PREVIOUS and NEXT; the START of a bind needs nothing. */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = null != intent ? intent.getAction() : null;
		if (this.getPlayAction().equals(action)) {
			this.play(intent);
		} else if (this.getPauseAction().equals(action)) {
			// The user's pause wins over a resume that a focus loss left pending.
			this.resumePlayback = false;
			this.pause();
		} else if (this.getStopAction().equals(action)) {
			this.stop();
		} else if (this.getPreviousAction().equals(action)) {
			if (null != this.playlist && this.playlist.previous()) {
				this.startTrack(this.playlist.getCurrentItem(), null);
			}
		} else if (this.getNextAction().equals(action)) {
			if (null != this.playlist && this.playlist.next(Playlist.AdvanceReason.MANUAL)) {
				this.startTrack(this.playlist.getCurrentItem(), null);
			}
		}
		return START_NOT_STICKY;
	}

	/** Lets go of the player, the focus, the notification and the wait for a list. */
	@Override
	public void onDestroy() {
		this.releasePlayer();
		this.unregisterPlaylistLoaded();
		this.audioManager.abandonAudioFocus(this);
		this.stopForeground(true);
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	/**
	 * Plays TRACK_INDEX. A PLAYLIST_ID that names another list than the one held switches to the
	 * registered list; one not registered yet is loaded first with PLAYLIST_LOAD_INTENT.
	 */
	private void play(final Intent intent) {
		this.pendingPlay = null;
		final String id = intent.getStringExtra("com.evtatra.antimosquitosound.extra.PLAYLIST_ID");
		final String title = intent.getStringExtra("com.evtatra.antimosquitosound.extra.TITLE");
		if (null != id && (null == this.playlist || !id.equals(this.playlist.id))) {
			final Playlist registered = getRegisteredPlaylist(id);
			if (null == registered) {
				this.awaitPlaylist(intent, title);
				return;
			}
			this.setPlaylist(registered);
		}
		if (null == this.playlist || 0 == this.playlist.size()) {
			return;
		}
		int index = intent.getIntExtra("com.evtatra.antimosquitosound.extra.TRACK_INDEX", -1);
		if (!this.playlist.isValidIndex(index)) {
			// No track chosen yet: the list's current one, else the first.
			index = this.playlist.isValidIndex(this.playlist.getCurrentIndex()) ? this.playlist.getCurrentIndex() : 0;
		}
		this.playlist.setCurrentIndex(index);
		final AudioItem item = this.playlist.getItem(index);
		if (State.Stopped != this.state && AudioItem.same(item, this.currentItem)) {
			// The track is already on: a paused one goes on where it was.
			if (State.Paused == this.state) {
				this.resume();
			}
			return;
		}
		this.startTrack(item, title);
	}

	/** Sends the list's LOAD and plays the intent once the manager tells that the list is loaded. */
	private void awaitPlaylist(final Intent intent, final String title) {
		this.pendingPlay = intent;
		if (null != title && title.length() > 0) {
			this.setNowPlayingText(title);
		}
		final String prefix = intent.getStringExtra("com.evtatra.antimosquitosound.extra.PLAYLIST_MANAGER_PREFIX");
		if (null != prefix && null == this.playlistLoadedReceiver) {
			this.playlistLoadedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent loaded) {
					final Intent waiting = AudioService.this.pendingPlay;
					if (null != waiting && null != getRegisteredPlaylist(
							waiting.getStringExtra("com.evtatra.antimosquitosound.extra.PLAYLIST_ID"))) {
						AudioService.this.unregisterPlaylistLoaded();
						AudioService.this.play(waiting);
					}
				}
			};
			final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.broadcastManager.registerReceiver(this.playlistLoadedReceiver, filter);
		}
		final PendingIntent load = intent.getParcelableExtra("com.evtatra.antimosquitosound.extra.PLAYLIST_LOAD_INTENT");
		if (null != load) {
			try {
				load.send();
			} catch (PendingIntent.CanceledException e) {
				this.pendingPlay = null;
				this.unregisterPlaylistLoaded();
				this.broadcastError(this.getString(R.string.audio_error_playing, null != title ? title : ""));
			}
		}
	}

	/** Stops waiting for PLAYLIST_LOADED. */
	private void unregisterPlaylistLoaded() {
		if (null != this.playlistLoadedReceiver) {
			this.broadcastManager.unregisterReceiver(this.playlistLoadedReceiver);
			this.playlistLoadedReceiver = null;
		}
	}

	/**
	 * Sets up a new player for the item and prepares it; it starts once prepared. The title stands
	 * in as the now-playing text when the item has none of its own.
	 */
	private void startTrack(final AudioItem item, final String title) {
		if (null == item) {
			return;
		}
		this.releasePlayer();
		this.currentItem = item;
		final String downloaded = item.isAsset() ? null : getDownloadedFile(item.uri);
		this.streaming = !item.isAsset() && null == downloaded;
		if (null != item.title && item.title.length() > 0) {
			this.setNowPlayingText(item.title);
		} else if (null != title && title.length() > 0) {
			this.setNowPlayingText(title);
		} else {
			this.setNowPlayingText(item.uri);
		}
		this.broadcast(new Intent("com.evtatra.antimosquitosound.broadcast.TRACK_CHANGED"));
		this.player = new MediaPlayer();
		this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				final String folder = null != this.playlist ? this.playlist.folder : null;
				final String path = null != folder && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
				final AssetFileDescriptor descriptor = this.getAssets().openFd(path);
				try {
					this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					descriptor.close();
				}
			} else {
				this.player.setDataSource(null != downloaded ? downloaded : item.uri);
			}
			this.setState(State.Preparing);
			this.player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			this.fail();
		}
	}

	/**
	 * @return The file that the screen's audio cache downloaded for the uri, null when it holds
	 * none or the file is gone from storage.
	 */
	private static String getDownloadedFile(final String uri) {
		final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		if (null != cache && cache.isCached(uri)) {
			final String path = cache.getFilePath(uri);
			if (new File(path).isFile()) {
				return path;
			}
		}
		return null;
	}

	/** Starts the prepared player, holding audio focus and the notification while it plays. */
	private void startPlayer() {
		this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		this.player.start();
		this.setState(State.Playing);
		this.showNotification();
	}

	/** Pauses a playing track, or one still preparing. */
	private void pause() {
		if (State.Playing == this.state) {
			this.player.pause();
			this.setState(State.Paused);
		} else if (State.Preparing == this.state) {
			// onPrepared then leaves it paused.
			this.setState(State.Paused);
		}
	}

	/** Goes on with the paused track. */
	private void resume() {
		if (this.prepared) {
			this.startPlayer();
		} else {
			this.setState(State.Preparing);
		}
	}

	/** Ends playback: no player, no focus, no notification, no waiting PLAY. */
	private void stop() {
		this.pendingPlay = null;
		this.unregisterPlaylistLoaded();
		this.releasePlayer();
		this.audioManager.abandonAudioFocus(this);
		this.stopForeground(true);
		this.setState(State.Stopped);
		this.stopSelf();
	}

	/** Releases the current player. */
	private void releasePlayer() {
		if (null != this.player) {
			this.player.release();
			this.player = null;
		}
		this.prepared = false;
	}

	/** A stream is tried again while retries are left; otherwise playback stops with ERROR. */
	private void fail() {
		if (this.streaming && this.retryCount < MAX_RETRIES && null != this.currentItem) {
			this.retryCount++;
			this.startTrack(this.currentItem, null);
			return;
		}
		final String message = this.getString(R.string.audio_error_playing, this.nowPlayingText);
		this.stop();
		this.broadcastError(message);
	}

	/** Sends ERROR with the message. */
	private void broadcastError(final String message) {
		final Intent intent = new Intent("com.evtatra.antimosquitosound.broadcast.ERROR");
		intent.putExtra("com.evtatra.antimosquitosound.extra.ERROR_MESSAGE", message);
		this.broadcast(intent);
	}

	/** Starts the track once prepared, unless it was paused meanwhile. */
	@Override
	public void onPrepared(final MediaPlayer mp) {
		if (mp != this.player) {
			return;
		}
		this.prepared = true;
		if (State.Preparing == this.state) {
			this.startPlayer();
		}
	}

	/** Moves on under the list's repeat and shuffle modes; stops when the list has ended. */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		if (mp != this.player) {
			return;
		}
		if (null != this.playlist && this.playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
			this.startTrack(this.playlist.getCurrentItem(), null);
		} else {
			this.stop();
		}
	}

	/** @return True: the error is handled here, so no completion follows. */
	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		if (mp == this.player) {
			this.fail();
		}
		return true;
	}

	/** A transient loss pauses and marks a resume; the gain resumes only while it is marked. */
	@Override
	public void onAudioFocusChange(final int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (State.Playing == this.state) {
					this.pause();
					this.resumePlayback = true;
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				this.resumePlayback = false;
				this.pause();
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				if (this.resumePlayback && State.Paused == this.state) {
					this.resume();
				}
				this.resumePlayback = false;
				break;
			default:
				break;
		}
	}

	/** Shows the track's title; a tap opens the list's screen. */
	private void showNotification() {
		final NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && null != manager) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				this.getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
		}
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(R.drawable.ic_play)
			.setContentTitle(this.nowPlayingText)
			.setOngoing(true);
		if (null != this.playlist && null != this.playlist.ownerClassName && this.playlist.ownerClassName.length() > 0) {
			final Intent open = new Intent();
			open.setClassName(this, this.playlist.ownerClassName);
			open.putExtra("fromNotification", true);
			open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			final int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | immutable));
		}
		final Notification notification = builder.build();
		this.startForeground(NOTIFICATION_ID, notification);
	}

	/** Sets the state, on the held list too, and sends STATE_CHANGED. */
	private void setState(final State newState) {
		this.state = newState;
		if (null != this.playlist) {
			this.playlist.playerState = newState;
		}
		final Intent intent = new Intent("com.evtatra.antimosquitosound.broadcast.STATE_CHANGED");
		intent.putExtra("com.evtatra.antimosquitosound.extra.STATE", newState.name());
		intent.putExtra("com.evtatra.antimosquitosound.extra.PLAYER_TYPE", PodcastPreferences.getPlayerType(this).ordinal());
		this.broadcast(intent);
	}

	/** Sets the text and sends NOW_PLAYING_TEXT_CHANGED when it changes. */
	private void setNowPlayingText(final String text) {
		if (!ObjectUtils.equal(text, this.nowPlayingText)) {
			this.nowPlayingText = text;
			final Intent intent = new Intent("com.evtatra.antimosquitosound.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intent.putExtra("com.evtatra.antimosquitosound.extra.NOW_PLAYING_TEXT", text);
			this.broadcast(intent);
		}
	}

	/** Sends the intent locally, in category DEFAULT. */
	private void broadcast(final Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		this.broadcastManager.sendBroadcast(intent);
	}

	/** @return The player's state. */
	public State getState() {
		return this.state;
	}

	/** @return True while a track plays. */
	public boolean isPlaying() {
		return State.Playing == this.state;
	}

	/** @return True while a track is paused. */
	public boolean isPaused() {
		return State.Paused == this.state;
	}

	/** @return True when nothing plays or waits to play. */
	public boolean isStopped() {
		return State.Stopped == this.state;
	}

	/** @return True while the current track's player is prepared. */
	public boolean isPrepared() {
		return this.prepared && null != this.player;
	}

	/** @return True when the current track plays from its URL rather than from the assets or its download. */
	public boolean isStreaming() {
		return this.streaming;
	}

	/** @return The position in milliseconds, -1 when unknown. */
	public int getCurrentPosition() {
		return this.isPrepared() ? this.player.getCurrentPosition() : -1;
	}

	/** @return The track's length in milliseconds, -1 when unknown. */
	public int getDuration() {
		return this.isPrepared() ? this.player.getDuration() : -1;
	}

	/** @return The current track's title, or what stands in for it. */
	public String getNowPlayingText() {
		return this.nowPlayingText;
	}

	/** @return The track last set up, null before any. */
	public AudioItem getCurrentItem() {
		return this.currentItem;
	}

	/** Moves the prepared track to the position and tells it with POSITION_CHANGED. */
	public void seekTo(final int ms) {
		if (this.isPrepared()) {
			this.player.seekTo(ms);
			final Intent intent = new Intent("com.evtatra.antimosquitosound.broadcast.POSITION_CHANGED");
			intent.putExtra("com.evtatra.antimosquitosound.extra.SEEK_POSITION", ms);
			this.broadcast(intent);
		}
	}

	/** @return The list that PLAY, PREVIOUS, NEXT and a track's end work on. */
	public Playlist getPlaylist() {
		return this.playlist;
	}

	/** Holds the list; the track that plays goes on until the next PLAY. */
	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
	}

	/** False drops a resume that a transient loss of audio focus left pending. */
	public void setResumePlayback(final boolean resume) {
		this.resumePlayback = resume;
	}

	/** @return The action that plays TRACK_INDEX of the list. */
	public String getPlayAction() {
		return "com.evtatra.antimosquitosound.audio.action.PLAY";
	}

	/** @return The action that pauses. */
	public String getPauseAction() {
		return "com.evtatra.antimosquitosound.audio.action.PAUSE";
	}

	/** @return The action that stops. */
	public String getStopAction() {
		return "com.evtatra.antimosquitosound.audio.action.STOP";
	}

	/** @return The action that plays the previous track. */
	public String getPreviousAction() {
		return "com.evtatra.antimosquitosound.audio.action.PREVIOUS";
	}

	/** @return The action that plays the next track. */
	public String getNextAction() {
		return "com.evtatra.antimosquitosound.audio.action.NEXT";
	}

	/** Sets the held list's repeat mode, which decides what follows a track's end. */
	public void setRepeatMode(final Playlist.RepeatMode mode) {
		if (null != this.playlist) {
			this.playlist.repeatMode = mode;
		}
	}

	/** @return The held list's repeat mode, OFF without a list. */
	public Playlist.RepeatMode getRepeatMode() {
		return null != this.playlist ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/** @return The held list's shuffle mode, SEQUENTIAL without a list. */
	public Playlist.ShuffleMode getShuffleMode() {
		return null != this.playlist ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
