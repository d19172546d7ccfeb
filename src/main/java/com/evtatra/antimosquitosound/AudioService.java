package com.evtatra.antimosquitosound;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist's tracks. SKELETON: the Playback issue writes it.
 */
public class AudioService extends Service {

	public enum State { Preparing, Playing, Paused, Stopped }

	public int retryCount;
	private Playlist playlist;

	public static void registerPlaylist(final Playlist playlist) {
	}

	public static void replacePlaylist(final Playlist playlist) {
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
