/*
 * Exercises AudioService and the Audio536167 screen under Robolectric. Tests either call
 * onStartCommand on the bound service directly through send(), or click the screen and let Host
 * deliver the intents it starts. A receiver from listen() records the player's local broadcasts,
 * so extras() can list one extra per broadcast in order. The shadow player reports 5000 ms for
 * every source, and complete() and the shadow's error listener simulate a track ending or failing.
 * The tests cover sources, state broadcasts, repeat and shuffle, stream retries, audio focus,
 * loading by playlist id, the notification, screen controls and the context menu.
 */
package com.evtatra.antimosquitosound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * Prefix of the extra keys.
	 */
	private static final String X = "com.evtatra.antimosquitosound.extra.";
	/**
	 * Prefix of the player's broadcast actions.
	 */
	private static final String B = "com.evtatra.antimosquitosound.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Appended by the receiver from listen(), on the main looper, in delivery order.
	 */
	private final List<Intent> got = new ArrayList<>();

	@Before
	public void media() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	/**
	 * Titles are T plus the position, so the first track is T0.
	 */
	private static Playlist list(final String... uris) {
		final Playlist pl = new Playlist();
		pl.id = "pb";
		for (final String uri : uris) {
			pl.items.add(new AudioItem(uri, "T" + pl.items.size(), "", AudioItem.TrackType.FILE));
		}
		return pl;
	}

	private static Intent play(final int index) {
		return new Intent("com.evtatra.antimosquitosound.audio.action.PLAY").putExtra(X + "TRACK_INDEX", index);
	}

	private static AudioService send(final Intent intent) {
		// Calls the bound service the way Android would, then idles so its posted work and
		// broadcasts run.
		Host.audioService.onStartCommand(intent, 0, 1);
		Host.idle();
		return Host.audioService;
	}

	private static AudioService complete() {
		// Fires the player's completion listener as if the track had played to its end.
		shadowOf(Host.audioService.player).invokeCompletionListener();
		Host.idle();
		return Host.audioService;
	}

	private void listen() {
		final IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
		for (final String name : new String[] {"TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
			filter.addAction(B + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				PlaybackTest.this.got.add(intent);
			}
		}, filter);
	}

	private List<String> extras(final String action, final String extra) {
		final List<String> values = new ArrayList<>();
		for (final Intent intent : this.got) {
			if ((B + action).equals(intent.getAction())) {
				// A broadcast without the extra still adds an entry, the string null, so the list
				// keeps one value per broadcast.
				values.add(String.valueOf(intent.hasExtra(X + extra) ? intent.getExtras().get(X + extra) : null));
			}
		}
		return values;
	}

	/**
	 * Robolectric records the screen's bind intents as started; Android never hands a bind to
	 * onStartCommand, so they are dropped.
	 */
	private Audio536167 launch() {
		final Audio536167 a = Host.launch();
		shadowOf(this.app).clearStartedServices();
		return a;
	}

	private static String text(final Audio536167 a, final int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(final Audio536167 a, final int id) {
		a.findViewById(id).performClick();
		// Delivers what the click started, so the service has acted before the test checks.
		Host.deliverStarted();
	}

	@Test
	public void boundFromStartAndPlaysAssetsUnderFolderAndUrls() {
		this.launch();
		final AudioService s = Host.audioService;
		// The screen's launch left the three shipped tones in the service.
		assertEquals(3, s.getPlaylist().size());
		s.setPlaylist(list("tone_12khz.wav", "http://127.0.0.1:9/live"));
		assertTrue(send(play(0)).isPlaying());
		// A bare file name plays without streaming; the http URL below is played as a stream.
		assertFalse(s.isStreaming());
		send(play(1));
		// The URL goes to the player as its data source unchanged.
		assertEquals(DataSource.toDataSource("http://127.0.0.1:9/live"), shadowOf(s.player).getDataSource());
		assertTrue(s.isPlaying() && s.isStreaming());
		final Playlist other = list("tone_12khz.wav");
		other.folder = "nofolder";
		s.setPlaylist(other);
		// Under the folder nofolder the same name cannot be opened, and the player ends stopped.
		assertTrue(send(play(0)).isStopped());
	}

	@Test
	public void broadcastsAndReportsStateTextAndPosition() {
		Host.bindServices();
		this.listen();
		final AudioService s = Host.audioService;
		s.setPlaylist(list("tone_12khz.wav"));
		// Before anything is prepared, the duration reads -1.
		assertEquals(-1, s.getDuration());
		send(play(0));
		assertTrue(s.isPlaying() && s.isPrepared());
		assertEquals(5000, s.getDuration());
		assertEquals("T0", s.getNowPlayingText());
		assertEquals("tone_12khz.wav", s.getCurrentItem().uri);
		assertTrue(send(new Intent(s.getPauseAction())).isPaused());
		// Seeking while paused sends one POSITION_CHANGED with SEEK_POSITION 1500.
		s.seekTo(1500);
		Host.idle();
		assertEquals(1500, s.getCurrentPosition());
		assertEquals(Arrays.asList("1500"), this.extras("POSITION_CHANGED", "SEEK_POSITION"));
		assertTrue(send(new Intent(s.getStopAction())).isStopped());
		// After a stop, the position reads -1.
		assertEquals(-1, s.getCurrentPosition());
		// Preparing comes before Playing, and every state broadcast carries PLAYER_TYPE 0.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), this.extras("STATE_CHANGED", "STATE"));
		assertEquals(Arrays.asList("0", "0", "0", "0"), this.extras("STATE_CHANGED", "PLAYER_TYPE"));
		assertEquals(Arrays.asList("T0"), this.extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertEquals(1, this.extras("TRACK_CHANGED", "STATE").size());
	}

	@Test
	public void trackEndFollowsRepeatAndShuffle() {
		Host.bindServices();
		final AudioService s = Host.audioService;
		final Playlist pl = list("tone_12khz.wav", "tone_15khz.wav", "tone_17khz.wav");
		s.setPlaylist(pl);
		send(play(2));
		// With repeat off, the end of the last track stops the player.
		assertTrue(complete().isStopped());
		s.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(play(1));
		// ONE_TRACK replays index 1 when it ends.
		assertTrue(complete().isPlaying());
		assertEquals(1, pl.getCurrentIndex());
		s.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(play(2));
		complete();
		// ALL_TRACKS wraps from index 2 to the first track.
		assertEquals("tone_12khz.wav", s.getCurrentItem().uri);
		s.setRepeatMode(Playlist.RepeatMode.OFF);
		pl.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With the order 2, 0, 1, track 0 comes after track 2; track 1 is last in the order, so
		// with repeat off its end stops playback.
		pl.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		send(play(2));
		assertEquals(0, complete().getPlaylist().getCurrentIndex());
		send(play(1));
		assertTrue(complete().isStopped());
	}

	@Test
	public void streamRetriesBeforeErrorAndFocusResumesOnlyWhenMarked() {
		Host.bindServices();
		this.listen();
		final AudioService s = Host.audioService;
		s.setPlaylist(list("http://127.0.0.1:9/stream"));
		send(play(0));
		// The first three errors are retried and playback goes on; the fourth gives up and
		// broadcasts one ERROR.
		for (int i = 0; i < 4; i++) {
			shadowOf(s.player).invokeErrorListener(1, 0);
			Host.idle();
			assertEquals(i < 3, s.isPlaying());
		}
		assertEquals(Arrays.asList("Unable to play T0"), this.extras("ERROR", "ERROR_MESSAGE"));
		// Resetting the retry counter lets the next error be retried again.
		s.retryCount = 0;
		send(play(0));
		shadowOf(s.player).invokeErrorListener(1, 0);
		Host.idle();
		assertTrue(s.isPlaying());

		final AudioManager.OnAudioFocusChangeListener focus = shadowOf(
			(AudioManager) this.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		// A transient loss pauses, and a gain resumes.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(s.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(s.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// With resume turned off, a gain leaves the player paused.
		s.setResumePlayback(false);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(s.isPaused());
	}

	@Test
	public void playByIdUsesRegistryOrLoadsTheList() throws Exception {
		Host.bindServices();
		final AudioService s = Host.audioService;
		s.setPlaylist(list("tone_12khz.wav"));
		final Playlist registered = list("tone_15khz.wav");
		registered.id = "pb-registered";
		AudioService.registerPlaylist(registered);
		// A registered id is used as is, and the listed track plays at once.
		send(play(0).putExtra(X + "PLAYLIST_ID", "pb-registered"));
		assertTrue(s.getPlaylist() == registered && s.isPlaying());

		final Playlist saved = list("tone_12khz.wav", "tone_17khz.wav");
		saved.id = "pb-saved";
		try (DataOutputStream out = new DataOutputStream(this.app.openFileOutput("Audio536167_playlist.json", 0))) {
			// The saved list is written to the file that the load intent names.
			new Playlist.PlaylistLoader(saved).write(out);
		}
		// Wraps the manager's load intent in an immutable PendingIntent with request code 7.
		final PendingIntent load = PendingIntent.getService(this.app, 7, Audio536167_PlaylistManager.createLoadIntent(
			this.app, "Audio536167_playlist.json"), PendingIntent.FLAG_IMMUTABLE);
		// The id is not registered, so the title Waiting shows and the old list stays until the
		// load runs.
		send(play(1).putExtra(X + "PLAYLIST_ID", "pb-saved").putExtra(X + "TITLE", "Waiting")
			.putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio536167_PlaylistManager.getActionPrefix())
			.putExtra(X + "PLAYLIST_LOAD_INTENT", load));
		assertEquals("Waiting", s.getNowPlayingText());
		assertTrue(s.getPlaylist() == registered);
		// Runs the load and what it starts; the saved list then becomes current and its track 1
		// plays.
		Host.deliverStarted();
		assertEquals("pb-saved", s.getPlaylist().id);
		assertEquals("tone_17khz.wav", s.getCurrentItem().uri);
		assertTrue(s.isPlaying());
	}

	@Test
	public void notificationWhilePlayingOpensOwner() {
		final Audio536167 a = this.launch();
		((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(0).performClick();
		// Delivers the PLAY that the row tap started, which puts the service in the foreground
		// with a notification.
		Host.deliverStarted();
		final Notification n = shadowOf(Host.audioService).getLastForegroundNotification();
		assertEquals("12 kHz tone", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The notification opens the screen with fromNotification set.
		final Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Audio536167.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
		assertFalse(shadowOf(Host.audioService).isForegroundStopped());
		// Stop from the options menu takes the service out of the foreground.
		shadowOf(a).clickMenuItem(R.id.stop);
		Host.deliverStarted();
		assertTrue(shadowOf(Host.audioService).isForegroundStopped());
	}

	@Test
	public void screenControlsDriveThePlayer() {
		final Audio536167 a = this.launch();
		final AudioService s = Host.audioService;
		((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(1).performClick();
		Host.deliverStarted();
		assertEquals("15 kHz tone", text(a, R.id.track_title));
		// 5000 ms shows as 0:05.
		assertEquals("0:05", text(a, R.id.time_total));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		click(a, R.id.pause);
		assertTrue(s.isPaused());
		// After 500 ms paused, the current time is hidden; playing shows it again.
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
		click(a, R.id.play);
		assertTrue(s.isPlaying());
		assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
		// Next from track 1 goes to the 17 kHz tone, and prev goes back to the 15 kHz one.
		click(a, R.id.next);
		assertEquals("17 kHz tone", text(a, R.id.track_title));
		click(a, R.id.prev);
		assertEquals("tone_15khz.wav", s.getCurrentItem().uri);
		final SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
		// A user seek to 3000 ms moves the player and shows 0:03.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		Host.idle();
		assertEquals(3000, s.getCurrentPosition());
		assertEquals("0:03", text(a, R.id.time_current));
		shadowOf(a).clickMenuItem(R.id.stop);
		Host.deliverStarted();
		assertTrue(s.isStopped());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void screenModesShareAndContextMenu() {
		final Audio536167 a = this.launch();
		final AudioService s = Host.audioService;
		// Each indicator click changes the service's mode and shows a toast.
		click(a, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
		click(a, R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, s.getRepeatMode());
		shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.getRepeatMode());
		// The sequential shuffle mode is kept in the screen's preferences under PLAYLIST_MODE.
		assertEquals("SEQUENTIAL", a.getSharedPreferences("com.evtatra.antimosquitosound.AudioActivity", 0)
			.getString("PLAYLIST_MODE", null));

		final ContextMenuBuilder menu = new ContextMenuBuilder(a);
		((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(2).createContextMenu(menu);
		// Groups 14, 16, 18 and 17 play, pause, restart and stop; restart returns the player to
		// position 0.
		select(a, menu, 14);
		assertTrue(s.isPlaying());
		select(a, menu, 16);
		assertTrue(s.isPaused());
		s.seekTo(2000);
		select(a, menu, 18);
		assertEquals(0, s.getCurrentPosition());
		shadowOf(a).clickMenuItem(R.id.share);
		assertEquals("Listening to 17 kHz tone", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// Group 4, one of the screen's own entries, shares the same text as the menu's share item.
		select(a, menu, 4);
		assertEquals("Listening to 17 kHz tone", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		select(a, menu, 17);
		assertTrue(s.isStopped());
	}

	private static void select(final Audio536167 a, final ContextMenuBuilder menu, final int group) {
		// Every entry in the group is fired; the adapter adds one entry per group.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				a.onContextItemSelected(menu.getItem(i));
			}
		}
		Host.deliverStarted();
		Host.idle();
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() {
		Host.bindServices();
		// AutoPlayTrack 2 picks the third track.
		Robolectric.buildActivity(Audio536167.class, new Intent(this.app, Audio536167.class)
			.putExtra("AutoPlayTrack", 2)).setup();
		// Only PLAY intents are delivered; the screen's binds are dropped.
		for (Intent i = shadowOf(this.app).getNextStartedService(); null != i; i = shadowOf(this.app).getNextStartedService()) {
			if ("com.evtatra.antimosquitosound.audio.action.PLAY".equals(i.getAction())) {
				Host.deliver(i);
			}
		}
		Host.idle();
		assertEquals("tone_17khz.wav", Host.audioService.getCurrentItem().uri);
		// No toast is shown along the way.
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
