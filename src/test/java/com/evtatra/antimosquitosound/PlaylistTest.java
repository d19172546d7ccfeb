/*
 * Tests the playlist manager service, the Playlist model and the screen's handling of its list
 * under Robolectric. A receiver registered before each test turns the manager's local broadcasts
 * into short strings, and run() feeds intents to a fresh manager, then returns those strings
 * followed by the status the manager stored, so most checks compare one string. Host launches the
 * screen, binds the services, delivers started intents and runs the main looper. Tests share the
 * app's private playlist file and the manager's static loaded playlist, so many first delete the
 * file or set the loaded list.
 */
package com.evtatra.antimosquitosound;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The playlist, its file and its expansion, through the manager's intents and the screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Prefix of the manager's actions and broadcasts, which are A + "action." + name and A +
	 * "broadcast." + name.
	 */
	private static final String A = "com.evtatra.antimosquitosound.Audio536167.PlaylistManager.";
	private static final String X = "com.evtatra.antimosquitosound.PlaylistManager.extra.";
	/**
	 * Private app file that SAVE and EXPAND write and LOAD reads.
	 */
	private static final String FILE = "Audio536167_playlist.json";
	/**
	 * Playlist id; loaded lists and lists registered with AudioService are checked against it.
	 */
	private static final String ID = "Audio536167/playlist_977226_856181_536167";

	private Application app;
	/** The manager's broadcasts, as "NAME" or "NAME STATUS". */
	private final List<String> got = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String status = intent.getStringExtra(X + "STATUS");
			// The offset of 10 skips "broadcast.", so an ERROR broadcast with status
			// CANCELLED_LOADING is recorded as "ERROR CANCELLED_LOADING".
			PlaylistTest.this.got.add(intent.getAction().substring(A.length() + 10) + (null != status ? " " + status : ""));
		}
	};

	@Before
	public void listen() {
		this.app = RuntimeEnvironment.getApplication();
		final IntentFilter filter = new IntentFilter();
		for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(A + "broadcast." + name);
		}
		// A filter with categories still matches intents that carry no category, and adding the
		// default one also admits broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);
	}

	@After
	public void stopListening() {
		// LocalBroadcastManager keeps one instance per context, so the receiver is removed to keep
		// its list from growing across tests.
		LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);
	}

	/** A manager intent as the screen builds it. */
	private Intent intent(final String action, final long maxAge) {
		// The explicit component makes the intent start the manager; the extras name the file, the
		// allowed age in milliseconds (tests use 86400000, one day, or 0) and the string arrays of
		// the static tracks.
		final Intent intent = new Intent(A + "action." + action, null, this.app, Audio536167_PlaylistManager.class);
		intent.putExtra(X + "FILENAME", FILE);
		intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
		intent.putExtra(X + "FILES_RES_ID", R.array.Audio536167_track_files);
		intent.putExtra(X + "TITLES_RES_ID", R.array.Audio536167_track_titles);
		intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio536167_track_descriptions);
		intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio536167_track_types);
		// Because of this flag an EXPAND is followed by a save, which is why it yields both
		// PLAYLIST_EXPANDED and PLAYLIST_SAVED.
		intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	/** Runs the intents on one manager, CANCEL through onStartCommand; returns its broadcasts and status. */
	private String run(final Intent... intents) {
		this.got.clear();
		// A new manager per call, created but never started, so no state carries over inside the
		// service instance itself.
		final Audio536167_PlaylistManager manager = Robolectric.buildService(Audio536167_PlaylistManager.class).create().get();
		for (final Intent intent : intents) {
			// CANCEL goes through onStartCommand so it takes effect before the intents after it,
			// which are handled synchronously on the test thread; the cancel tests pass it first.
			if (intent.getAction().endsWith("CANCEL")) {
				manager.onStartCommand(intent, 0, 1);
			} else {
				manager.onHandleIntent(intent);
			}
		}
		// Local broadcasts are posted to the main looper, so got stays empty until it is run.
		Host.idle();
		// For example "[PLAYLIST_SAVED] SAVED": the broadcast list, a space, then the stored
		// status.
		return this.got + " " + Audio536167_PlaylistManager.readStatus(this.app);
	}

	/** Delivers the manager intents that the screen started, as Android would. */
	private void deliverToManager() {
		// Drains every started service; intents for other services are taken off the queue and
		// dropped.
		for (Intent intent; null != (intent = shadowOf(this.app).getNextStartedService());) {
			if (intent.getComponent().getClassName().equals(Audio536167_PlaylistManager.class.getName())) {
				Host.deliver(intent);
				// Running the looper after each delivery lets the screen react, and perhaps start
				// the next manager intent, before the loop asks again.
				Host.idle();
			}
		}
	}

	/** A list of the files, the first titled "One" and typed a stream. */
	private static Playlist list(final String... files) {
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Tones");
		// Fewer titles, descriptions and types than files: only the first file gets "One" and the
		// stream type.
		expander.setTracks(files, new String[] {"One"}, new String[0], new String[] {"stream"});
		return expander.build();
	}

	/** @return The list that the screen shows, null for none. */
	private static Playlist shown(final Audio536167 activity) {
		// The recycler has no adapter until the screen has a list to show.
		final RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		return null != adapter ? ((TrackListAdapter) adapter).playlist : null;
	}

	@Test
	public void screenListsTheStaticTracksAsItSetThem() {
		// The screen takes the repeat mode from these preferences when it builds its list, so it
		// is stored before launch.
		this.app.getSharedPreferences("com.evtatra.antimosquitosound.AudioActivity", 0).edit()
			.putString("REPEAT_MODE", "ALL_TRACKS").commit();
		final Playlist playlist = shown(Host.launch());

		assertEquals(3, playlist.size());
		assertEquals(ID, playlist.id);
		assertEquals(Audio536167.class.getName(), playlist.ownerClassName);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertEquals(AudioService.State.Stopped, playlist.playerState);
		final AudioItem item = playlist.getItem(1);
		// Item 1 is the second of the three static tracks from the resource arrays, held as an
		// asset.
		assertEquals("tone_15khz.wav 15 kHz tone A steady high tone at 15 kHz.",
			item.uri + " " + item.title + " " + item.description);
		assertTrue(item.isAsset() && !item.isRemote() && !item.trackType.isLiveStream());
		// The screen keeps an item in its saved state.
		final Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		parcel.setDataPosition(0);
		assertEquals(item, parcel.readParcelable(AudioItem.class.getClassLoader()));
	}

	@Test
	public void remoteFilesAreCacheableButNotStreams() {
		// The first URI has an upper-case scheme and a trailing slash.
		final Playlist playlist = list("HTTPS://h/a.mp3/", "/sdcard/a.mp3");

		final AudioItem file = new AudioItem("https://h/a.mp3", "", "", null);
		assertTrue(file.isRemote() && file.isCacheable() && !file.isAsset());
		// same matches it with the lower-case URI without the slash, while equals does not.
		assertTrue(AudioItem.same(file, playlist.getItem(0)));
		assertFalse(file.equals(playlist.getItem(0)));
		assertTrue(playlist.getItem(0).trackType.isLiveStream());
		assertFalse(playlist.getItem(0).isCacheable());
		// A plain device path is neither an asset nor remote.
		assertFalse(playlist.getItem(1).isAsset() || playlist.getItem(1).isRemote());
	}

	@Test
	public void nextAndPreviousFollowTheModes() {
		final Audio536167 activity = Host.launch();
		// The service plays another list, so the buttons move the screen's own list.
		Host.audioService.setPlaylist(new Playlist.PlaylistExpander("other", "").build());
		final Playlist playlist = shown(activity);
		assertFalse(playlist.isSameAs(Host.audioService.getPlaylist()));
		final StringBuilder seen = new StringBuilder();
		// Indices after each click: four nexts give 0, 1, 2, 2; the two repeat clicks change only
		// the mode and leave 2; next then goes to 0 and prev back to 2.
		for (final int button : new int[] {R.id.next, R.id.next, R.id.next, R.id.next, R.id.indicator_repeat,
				R.id.indicator_repeat, R.id.next, R.id.prev}) {
			activity.findViewById(button).performClick();
			seen.append(playlist.getCurrentIndex());
		}
		// OFF ends after the last track; ALL_TRACKS wraps both ways.
		assertEquals("01222202", seen.toString());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// In ONE_TRACK an automatic advance reports true and stays on track 2, while a manual next
		// from the last track reports false.
		assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));

		activity.findViewById(R.id.indicator_shuffle).performClick();
		// The shuffle click builds shuffleOrder; next and previous then walk that order instead of
		// index order.
		final List<Integer> order = playlist.shuffleOrder;
		playlist.setCurrentIndex(order.get(0));
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(order.get(1).intValue(), playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(order.get(0).intValue(), playlist.getCurrentIndex());
	}

	@Test
	public void savedFileLoadsBackFreshAndRegistered() throws Exception {
		// SAVE writes the manager's static loaded playlist.
		Audio536167_PlaylistManager.setLoadedPlaylist(list("http://h/live", "tone_12khz.wav"));
		assertEquals("[PLAYLIST_SAVED] SAVED", this.run(this.intent("SAVE", 0)));
		final String json = Playlist.readAll(this.app.openFileInput(FILE));
		// The saved JSON carries a numeric timestamp, which LOAD compares with its maximum age.
		assertTrue(json, json.matches("\\{.*\"timestamp\":\\d+.*\"tone_12khz.wav\".*\\}"));

		// Clearing the loaded list makes the following LOAD read the file.
		Audio536167_PlaylistManager.setLoadedPlaylist(null);
		assertEquals("[PLAYLIST_LOADED] FRESH", this.run(this.intent("LOAD", 86400000L)));
		final Playlist loaded = Audio536167_PlaylistManager.getLoadedPlaylist();
		assertEquals(2, loaded.size());
		assertTrue(loaded.getItem(0).trackType.isLiveStream());
		assertEquals("One", loaded.getItem(0).title);
		// Loading registers the very same object with AudioService under the id.
		assertSame(loaded, AudioService.getRegisteredPlaylist(ID));
	}

	@Test
	public void loadTellsStaleMissingAndUnreadableFiles() throws Exception {
		this.app.deleteFile(FILE);
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND] NOT_FOUND", this.run(this.intent("LOAD", 86400000L)));
		try {
			// The loader itself throws for a missing file; the manager turns this into NOT_FOUND.
			new Playlist.PlaylistLoader().load(this.app, FILE);
			fail();
		} catch (FileNotFoundException expected) {
		}

		// Two days is 172800000 ms, past the one-day limit of 86400000, so the next load reports
		// STALE.
		final long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		this.write("{\"timestamp\":" + twoDaysAgo + ",\"id\":\"" + ID + "\",\"items\":[{\"uri\":\"a.wav\"}]}");
		assertEquals("[PLAYLIST_NOT_LOADED STALE] STALE", this.run(this.intent("LOAD", 86400000L)));
		// Max age 0 takes any age.
		assertEquals("[PLAYLIST_LOADED] FRESH", this.run(this.intent("LOAD", 0)));

		this.write("not a playlist");
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Text that is not a playlist leaves the loader in FAILED rather than throwing.
		loader.load(this.app, FILE);
		assertEquals(Playlist.PlaylistLoader.LoaderState.FAILED, loader.state);
		assertEquals("[PLAYLIST_NOT_LOADED LOADING] LOADING", this.run(this.intent("LOAD", 0)));
	}

	private void write(final String text) throws Exception {
		// Mode 0 is private and replaces any earlier content.
		try (OutputStream out = this.app.openFileOutput(FILE, 0)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	@Test
	public void expandRegistersAndSavesTheExpandedList() throws Exception {
		this.app.deleteFile(FILE);
		Audio536167_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander(ID, "").build());
		// The running service holds the list as loaded.
		Host.bindServices();
		// Both the manager and the running service start out holding the same empty list with the
		// id.
		Host.audioService.setPlaylist(Audio536167_PlaylistManager.getLoadedPlaylist());

		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED] SAVED", this.run(this.intent("EXPAND", 0)));
		assertEquals(3, AudioService.getRegisteredPlaylist(ID).size());
		assertEquals(3, Audio536167_PlaylistManager.getLoadedPlaylist().size());
		// After expansion the service holds the same object as the manager's loaded list, not a
		// copy.
		assertSame(Audio536167_PlaylistManager.getLoadedPlaylist(), Host.audioService.getPlaylist());
		// The expanded tracks reach the file because of SAVE_AFTER_EXPANDING.
		assertTrue(Playlist.readAll(this.app.openFileInput(FILE)).contains("tone_17khz.wav"));
	}

	@Test
	public void cancelStopsALoadAndAnExpansion() {
		// One cancel intent is reused; each run() builds a new manager, so it cancels only the
		// intents after it in that call.
		final Intent cancel = this.intent("CANCEL", 0);
		assertEquals("[ERROR CANCELLED_LOADING] CANCELLED_LOADING", this.run(cancel, this.intent("LOAD", 0)));
		Audio536167_PlaylistManager.setLoadedPlaylist(list());
		final String expand = this.run(cancel, this.intent("EXPAND", 0));
		// A cancelled expansion broadcasts only the error: neither expanded nor saved.
		assertTrue(expand, expand.startsWith("[ERROR CANCELLED_EXPANDING") && !expand.contains("PLAYLIST_"));
	}

	@Test
	public void expanderFetchesRemotePlaylistsAndStopsOnCancel() throws Exception {
		assertFalse(Playlist.isExpandable(this.app));
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "");
		// Port 0 lets the system pick a free port, read back below.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			// Paths ending in .pls get a PLS body with one titled entry; any other path gets an
			// M3U body whose first URI has an #EXTINF title and whose second has none.
			final byte[] body = (path.endsWith(".pls") ? "[playlist]\nFile1=http://h/c\nTitle1=Cee\nNumberOfEntries=1\n"
				: "#EXTM3U\n#EXTINF:-1,Ay\nhttp://h/a\nhttp://h/b\n").getBytes("UTF-8");
			if (path.startsWith("/cancel")) {
				// Cancels while the first entry is being fetched.
				expander.cancel();
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			final String[] titles = {"List", "Tone", "Pls"};
			final Playlist playlist = expander.expand(new String[] {base + "/list.m3u", "tone_12khz.wav", base + "/list.pls"},
				titles, titles, new String[0]).build();
			final StringBuilder seen = new StringBuilder();
			for (final AudioItem item : playlist.items) {
				seen.append(item.uri).append('=').append(item.title).append(' ');
			}
			// Titles from the fetched lists win ("Ay", "Cee"); the untitled M3U entry takes its
			// source entry's title "List", and the local file stays one item titled "Tone".
			assertEquals("http://h/a=Ay http://h/b=List tone_12khz.wav=Tone http://h/c=Cee ", seen.toString());

			// A cancel during the first entry leaves the rest out.
			assertEquals(2, expander.expand(new String[] {base + "/cancel.m3u", "tone_12khz.wav"}, titles, titles,
				titles).build().size());
			assertTrue(expander.isCancelled());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void screenExpandsRefreshesAndReloadsOnRestart() {
		this.app.deleteFile(FILE);
		// The manager is busy loading, as after a rotation of an expandable screen.
		this.app.getSharedPreferences("com.evtatra.antimosquitosound.Audio536167.PlaylistManager", 0).edit()
			.putString("STATUS", "LOADING").commit();
		final Bundle state = new Bundle();
		state.putBoolean("PlaylistIsExpandable", true);
		state.putBoolean("NeedRefreshAction", true);
		Host.bindServices();
		// setup passes the bundle as saved instance state, marking the list expandable and a
		// refresh pending.
		final ActivityController<Audio536167> controller = Robolectric.buildActivity(Audio536167.class).setup(state);
		final Audio536167 activity = controller.get();
		Host.idle();
		assertNull(shown(activity));

		// Nothing loaded: the screen expands.
		this.run(this.intent("LOAD", 86400000L));
		this.deliverToManager();
		assertEquals(3, shown(activity).size());

		final MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		activity.onOptionsItemSelected(refresh);
		// While a refresh runs, its menu item shows an action view as a spinner; the result
		// removes it.
		assertNotNull(refresh.getActionView());
		this.deliverToManager();
		assertNull(refresh.getActionView());
		// An expansion error stops the spinner too.
		activity.onOptionsItemSelected(refresh);
		// With no loaded list the expansion fails.
		Audio536167_PlaylistManager.setLoadedPlaylist(null);
		this.deliverToManager();
		assertNull(refresh.getActionView());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio536167_PlaylistManager.readStatus(this.app));
		// A further refresh expands again so the screen ends with a list.
		activity.onOptionsItemSelected(refresh);
		this.deliverToManager();

		controller.pause().stop();
		this.deliverToManager();
		this.app.deleteFile(FILE);
		controller.restart();
		// A restart without the file makes the screen start a LOAD with the one-day maximum age.
		final Intent load = shadowOf(this.app).getNextStartedService();
		assertEquals(86400000L, load.getLongExtra(X + "MAX_AGE_MILLISECS", 0));
	}
}
