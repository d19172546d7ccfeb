package com.evtatra.antimosquitosound;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays a playlist's tracks. SKELETON: the Playback issue writes it.
 */
public class AudioService extends Service {

	public enum State { Preparing, Playing, Paused, Stopped }

	public int retryCount;
	private Playlist playlist;

	/** Lists by id, for a PLAY that names its list; shared by every instance. */
	private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

	/** Registers a list under its id, so a PLAY that names the id can play it. */
	public static void registerPlaylist(final Playlist playlist) {
		if (null != playlist && null != playlist.id) {
			playlists.put(playlist.id, playlist);
		}
	}

	/** Puts the list in place of the one registered under its id. */
	public static void replacePlaylist(final Playlist playlist) {
		registerPlaylist(playlist);
	}

	/** @return The list registered under the id, null when there is none. */
	static Playlist getRegisteredPlaylist(final String id) {
		return null != id ? playlists.get(id) : null;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	public State getState() { return State.Stopped; }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isStopped() { return true; }
	public boolean isPrepared() { return false; }
	public boolean isStreaming() { return false; }
	public int getCurrentPosition() { return -1; }
	public int getDuration() { return -1; }
	public String getNowPlayingText() { return ""; }
	public AudioItem getCurrentItem() { return null; }
	public void seekTo(final int ms) { }
	public Playlist getPlaylist() { return this.playlist; }
	public void setPlaylist(final Playlist playlist) { this.playlist = playlist; }
	public void setResumePlayback(final boolean resume) { }
	public String getPlayAction() { return "com.evtatra.antimosquitosound.audio.action.PLAY"; }
	public String getPauseAction() { return "com.evtatra.antimosquitosound.audio.action.PAUSE"; }
	public String getStopAction() { return "com.evtatra.antimosquitosound.audio.action.STOP"; }
	public String getPreviousAction() { return "com.evtatra.antimosquitosound.audio.action.PREVIOUS"; }
	public String getNextAction() { return "com.evtatra.antimosquitosound.audio.action.NEXT"; }
	public void setRepeatMode(final Playlist.RepeatMode mode) { }
	public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
}
