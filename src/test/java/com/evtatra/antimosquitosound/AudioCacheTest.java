/*
 * Drives the audio cache through a local HTTP server and Robolectric. The screen's context-menu
 * entries start downloads, cancels and deletes; the test then pumps the started intents through
 * Host, waits for AsyncTasks and checks the captured local broadcasts, the cache state and the
 * files. setUp resets the shared LocalBroadcastManager, serves every path as 20000 bytes in two
 * halves and records the cache services' broadcasts. tearDown clears the static cache registry.
 * Further tests cover saving and reloading the cache file, a cancel during a load, the updater,
 * merging an old cache file and the map's rules.
 */
package com.evtatra.antimosquitosound;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Prefix of every extra key read from the broadcasts and started intents.
	 */
	private static final String X = "com.evtatra.antimosquitosound.extra.";
	/**
	 * Prefix of the downloader's broadcast actions, completed by DOWNLOADING, PROGRESS,
	 * DOWNLOADED, ERROR or CANCELLED.
	 */
	private static final String FD = "com.evtatra.antimosquitosound.FileDownloader.broadcast.";
	private static final String LOADER_CANCELLED = "com.evtatra.antimosquitosound.AudioCacheLoader.broadcast.CANCELLED";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver registered in setUp; a copy-on-write list lets last() iterate it
	 * while another broadcast is being added.
	 */
	private final List<Intent> sent = new CopyOnWriteArrayList<>();
	/**
	 * Zeroed payload served for every request, 10000 bytes per half.
	 */
	private final byte[] body = new byte[20000];
	private HttpServer server;
	/**
	 * Accept header of the latest request; it is written on the server's thread and read on the
	 * test's, hence volatile.
	 */
	private volatile String accept;
	/**
	 * Runs between the two halves of a /slow response; only the cancel test sets it.
	 */
	private Runnable halfWay;

	@Before
	public void setUp() throws Exception {
		// LocalBroadcastManager is a static singleton: receivers of earlier tests' services and
		// screens would still hear this test's broadcasts.
		final java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// With the static field nulled, the next getInstance builds a manager with no receivers.
		instance.set(null, null);
		// Port 0 lets the system pick a free port, which url() reads back.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", ex -> {
			this.accept = ex.getRequestHeaders().getFirst("Accept");
			// Paths ending in .html are served as text/html, so the downloader can be shown
			// refusing them; all other paths are served as audio/mpeg.
			final boolean html = ex.getRequestURI().getPath().endsWith(".html");
			ex.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			// The length is announced up front, and the PROGRESS broadcast reports it as
			// TOTAL_BYTES 20000.
			ex.sendResponseHeaders(200, this.body.length);
			final OutputStream out = ex.getResponseBody();
			out.write(this.body, 0, 10000);
			// Flushing pushes the first half to the client before the /slow hook runs.
			out.flush();
			// Half way through the slow track, the test's cancel arrives.
			if (ex.getRequestURI().getPath().startsWith("/slow")) {
				this.halfWay.run();
			}
			out.write(this.body, 10000, 10000);
			ex.close();
		});
		this.server.start();
		final IntentFilter filter = new IntentFilter();
		// These are the actions the tests look up with last(); a broadcast with any other action
		// is not recorded.
		for (String a : new String[] {FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED", FD + "ERROR", FD + "CANCELLED",
			"com.evtatra.antimosquitosound.AudioCache.broadcast.ALREADY_IN_CACHE", "com.evtatra.antimosquitosound.AudioCache.broadcast.DELETED",
			"com.evtatra.antimosquitosound.AudioCache.broadcast.SAVED", "com.evtatra.antimosquitosound.AudioCacheUpdater.broadcast.SAVED", LOADER_CANCELLED}) {
			filter.addAction(a);
		}
		// An IntentFilter matches an intent only if it lists every category the intent carries, so
		// broadcasts sent with CATEGORY_DEFAULT are recorded too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				AudioCacheTest.this.sent.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Stops at once, without waiting for open exchanges.
		this.server.stop(0);
		// The registry is static: maps this test left must not serve the next one.
		for (String name : new String[] {"audio_cache.dat", "Audio536167_cache.dat", "other.dat"}) {
			AudioCacheService.registerCache(name, null);
		}
	}

	private String url(final String path) {
		// Every URL points at this test's server, on the port it was given.
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
	}

	/** The screen with one remote track, handed over as the playlist manager does. */
	private Audio536167 screenWith(final String uri) {
		final Audio536167 activity = Host.launch();
		final Playlist playlist = new Playlist();
		playlist.id = "Audio536167/playlist_977226_856181_536167";
		playlist.ownerClassName = "com.evtatra.antimosquitosound.Audio536167";
		playlist.items.add(new AudioItem(uri, "Remote", "", AudioItem.TrackType.FILE));
		// The playlist is handed to the manager before the PLAYLIST_LOADED broadcast that the
		// screen answers.
		Audio536167_PlaylistManager.setLoadedPlaylist(playlist);
		final Intent loaded = new Intent("com.evtatra.antimosquitosound.Audio536167.PlaylistManager.broadcast.PLAYLIST_LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.app).sendBroadcast(loaded);
		// LocalBroadcastManager posts the broadcast to the main looper, so idling is what delivers
		// it.
		Host.idle();
		return activity;
	}

	/** Delivers started intents until one has the action (returned, not delivered), or all. */
	private Intent runUntil(final String action) {
		// Intents that a delivery starts join the queue and are taken on later rounds, so the loop
		// ends only once nothing new was started.
		for (Intent i = shadowOf(this.app).getNextStartedService(); null != i; i = shadowOf(this.app).getNextStartedService()) {
			if (i.getAction() != null && i.getAction().equals(action)) {
				return i;
			}
			// Robolectric lists the screen's bind too; a bind is no start.
			if (!i.filterEquals(new Intent(this.app, AudioCacheService.class))) {
				Host.deliver(i);
			}
			// Idling after each delivery runs what it posted to the main thread before the next
			// intent is taken.
			Host.idle();
		}
		// With a null action no intent matches, since equals(null) is false, so runUntil(null)
		// delivers everything.
		return null;
	}

	/** Waits for the AsyncTasks started so far, then for their results on the main thread. */
	private static void waitBackground() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks in order, so the countdown runs only after every
		// AsyncTask queued before it; the wait is bounded at five seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		Host.idle();
	}

	private Intent last(final String action) {
		// Scans all recorded broadcasts so that the latest one with the action wins; the result is
		// null if none was sent.
		Intent found = null;
		for (Intent i : this.sent) {
			if (action.equals(i.getAction())) {
				found = i;
			}
		}
		return found;
	}

	/** Puts the device on Wi-Fi, or off every network. */
	private void setConnected(final boolean connected) {
		final ConnectivityManager cm = (ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi type, subtype 0, marked available; only the state differs between the two cases.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
			connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
			0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	private static void select(final Audio536167 activity, final int group) {
		// Item id 0 is the row position, the only track in these screens; the group picks the
		// action, e.g. 12 downloads, 13 cancels and 19 deletes.
		final RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		Host.idle();
	}

	private Audio536167 downloaded(final String uri) {
		final Audio536167 activity = this.screenWith(uri);
		select(activity, 12);
		// A null action delivers every started intent, so the download runs to its end.
		this.runUntil(null);
		return activity;
	}

	@Test
	public void downloadFromTheMenuCachesTheTrack() {
		final String uri = this.url("/a.mp3");
		final Audio536167 activity = this.downloaded(uri);

		final AudioCacheService cache = Host.cacheService;
		assertTrue(cache.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
		assertEquals("audio/*", this.accept);
		final Intent done = this.last(FD + "DOWNLOADED");
		assertEquals(uri, done.getStringExtra(X + "FROM_URI"));
		assertEquals(cache.getFilePath(uri), done.getStringExtra(X + "TO_PATH"));
		assertEquals("audio_cache.dat", done.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
		assertNotNull(this.last(FD + "DOWNLOADING"));
		// Both totals equal the body length, so the last PROGRESS was sent with the whole body
		// received.
		assertEquals(20000, this.last(FD + "PROGRESS").getLongExtra(X + "TOTAL_BYTES", 0));
		assertEquals(20000, this.last(FD + "PROGRESS").getLongExtra(X + "PROGRESS_BYTES", 0));
		assertEquals(20000, new File(cache.getFilePath(uri)).length());

		// A second download of the cached track is answered with ALREADY_IN_CACHE, and the service
		// leaves the foreground.
		select(activity, 12);
		assertNotNull(this.last("com.evtatra.antimosquitosound.AudioCache.broadcast.ALREADY_IN_CACHE"));
		assertTrue(shadowOf(Host.cacheService).isForegroundStopped());
	}

	@Test
	public void downloadAndPlayStartsThePlayIntentWhenDone() {
		final Audio536167 activity = this.screenWith(this.url("/a.mp3"));
		select(activity, 11);

		// Group 11 downloads and then starts PLAY; runUntil returns that intent undelivered, so
		// the media info can be set first.
		final Intent play = this.runUntil("com.evtatra.antimosquitosound.audio.action.PLAY");
		assertNotNull(this.last(FD + "DOWNLOADED"));
		// TRACK_INDEX 0 and the title Remote come from the one-track playlist.
		assertEquals(0, play.getIntExtra(X + "TRACK_INDEX", -1));
		assertEquals("Remote", play.getStringExtra(X + "TITLE"));
		// The player is handed the downloaded file, not the URL.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		Host.deliver(play);
		assertEquals(DataSource.toDataSource(Host.cacheService.getFilePath(this.url("/a.mp3"))),
			shadowOf(Host.audioService.player).getDataSource());
		// A local file is not played as a stream.
		assertFalse(Host.audioService.isStreaming());
	}

	@Test
	public void deleteFromTheMenuRemovesTheFile() throws InterruptedException {
		final String uri = this.url("/a.mp3");
		final Audio536167 activity = this.downloaded(uri);
		final String path = Host.cacheService.getFilePath(uri);
		// A delete needs no network.
		this.setConnected(false);

		// Group 19 is the delete entry.
		select(activity, 19);
		// Drains the queued AsyncTasks and then the main looper before the file is checked.
		waitBackground();
		assertFalse(new File(path).exists());
		assertFalse(Host.cacheService.isCached(uri));
		// The entry stays in the map with READY status; only its file and its cached flag go.
		assertEquals(CacheItem.Status.READY, Host.cacheService.getItem(uri).status);
		assertEquals(uri, this.last("com.evtatra.antimosquitosound.AudioCache.broadcast.DELETED").getStringExtra(X + "FROM_URI"));
	}

	@Test
	public void cancelFromTheMenuStopsARunningDownload() {
		final String uri = this.url("/slow.mp3");
		final Audio536167 activity = this.screenWith(uri);
		// Drains the screen's startup intents, so the next two started intents are the download
		// and the cancel.
		this.runUntil(null);
		select(activity, 12);
		// Taken off the queue undelivered, so each can be delivered at a chosen moment.
		final Intent download = shadowOf(this.app).getNextStartedService();
		select(activity, 13);
		final Intent cancel = shadowOf(this.app).getNextStartedService();
		// The screen's cancel reaches the downloader while the server holds the rest of the file.
		final FileDownloader other = Robolectric.buildService(FileDownloader.class).create().get();
		// The cancel goes to a second FileDownloader instance and runs on the server's thread
		// after the first 10000 bytes.
		this.halfWay = () -> other.onStartCommand(cancel, 0, 1);
		Host.deliver(download);
		Host.idle();

		assertNotNull(this.last(FD + "CANCELLED"));
		assertNull(this.last(FD + "DOWNLOADED"));
		// The cancel leaves the item CANCELLED and no partial file behind.
		assertEquals(CacheItem.Status.CANCELLED, Host.cacheService.getItem(uri).status);
		assertFalse(new File(Host.cacheService.getFilePath(uri)).exists());
	}

	@Test
	public void refusedTypeAndNoNetworkFail() {
		final String uri = this.url("/page.html");
		this.downloaded(uri);
		// The refused .html response fails with a message naming its content type and leaves the
		// item at ERROR.
		assertTrue(this.last(FD + "ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, Host.cacheService.getItem(uri).status);

		this.setConnected(false);
		assertFalse(ConnectivityChecker.isConnected());
		// With no network the download is not queued, and the service leaves the foreground.
		assertFalse(Host.cacheService.enqueueDownload(this.url("/b.mp3")));
		assertTrue(shadowOf(Host.cacheService).isForegroundStopped());
		this.setConnected(true);
		assertTrue(ConnectivityChecker.isConnected());
	}

	@Test
	public void savedCacheIsLoadedOnTheNextStart() {
		Host.bindServices();
		final AudioCacheService first = Host.cacheService;
		// Each field gets a value that the reload must bring back: PAUSED, available, progress 42
		// and path /p.
		first.setStatus("u", CacheItem.Status.PAUSED);
		first.setAvailable("u", true);
		first.setProgress("u", 42);
		first.currentCache.setFilePath("u", "/p");
		final Intent save = new Intent("com.evtatra.antimosquitosound.AudioCache.action.SAVE_CACHE");
		// SAVE_CACHE names the file through the FILENAME extra; runUntil then delivers what it
		// starts.
		first.onStartCommand(save.putExtra(X + "FILENAME", "audio_cache.dat"), 0, 1);
		this.runUntil(null);
		assertNotNull(this.last("com.evtatra.antimosquitosound.AudioCache.broadcast.SAVED"));
		final NotificationManager nm = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The save also posts a notification under audio_cache_save_notification.
		assertNotNull(shadowOf(nm).getNotification(R.id.audio_cache_save_notification));

		// The app restarts.
		first.onDestroy();
		// Clearing the static registry makes the next service read the file instead of reusing the
		// map in memory.
		AudioCacheService.registerCache("audio_cache.dat", null);
		Host.launch();
		this.runUntil(null);
		final CacheItem item = Host.cacheService.getItem("u");
		assertNotSame(first, Host.cacheService);
		assertEquals("/p", item.fileName);
		assertEquals(CacheItem.Status.PAUSED, item.status);
		// setAvailable(true) comes back as downloaded.
		assertTrue(item.downloaded);
		assertEquals(42, item.progress);
	}

	@Test
	public void cancelWhileTheCacheLoadsIsReported() throws Exception {
		// The cache file is a pipe, so the load runs until the test writes it.
		final File pipe = this.app.getFileStreamPath("pipe.dat");
		pipe.getParentFile().mkdirs();
		// mkfifo must exit with 0; on a system without it the test fails here.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		final AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
		// The loader starts reading the pipe, which blocks until data arrives.
		loader.onStartCommand(new Intent(this.app, AudioCacheLoader.class).putExtra(X + "FILENAME", "pipe.dat"), 0, 1);
		// Opening a FIFO for writing waits until a reader has it open, so the loader is already
		// reading when the cancel comes.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pipe))) {
			// The cancel stops the service, and Android destroys it.
			loader.onStartCommand(new Intent("com.evtatra.antimosquitosound.AudioCacheLoader.action.CANCEL"), 0, 2);
			loader.onDestroy();
			// The four bytes unblock the read, and the load then meets the cancel.
			out.writeInt(0);
		}
		// Polls up to 500 times at 10 ms, about five seconds, idling each time so that the posted
		// broadcast reaches the receiver.
		for (int i = 0; i < 500 && null == this.last(LOADER_CANCELLED); i++) {
			Thread.sleep(10);
			Host.idle();
		}
		assertNotNull(this.last(LOADER_CANCELLED));
	}

	@Test
	public void downloadForAnotherCacheFileIsSavedThereByTheUpdater() throws IOException {
		Host.bindServices();
		final AudioCacheService cache = Host.cacheService;
		final String uri = this.url("/a.mp3");
		cache.selectFile("other.dat", false);
		// The download is queued while other.dat is selected.
		cache.download(uri, false, true, null);
		// The screen switches files while the download runs.
		cache.selectFile("audio_cache.dat", false);
		// Its result belongs to other.dat, which is no longer in memory, so the updater saves it
		// to that file.
		this.runUntil(null);

		final Intent saved = this.last("com.evtatra.antimosquitosound.AudioCacheUpdater.broadcast.SAVED");
		assertEquals(uri, saved.getStringExtra(X + "KEY"));
		assertTrue(saved.getBooleanExtra(X + "AUTOPLAY", false));
		// A fresh map loaded from disk proves that the entry reached other.dat itself.
		final AudioCacheMap other = new AudioCacheMap(null);
		other.load(this.app, "other.dat", new CancelFlag());
		assertTrue(other.isCached(uri));
		assertEquals(saved.getStringExtra(X + "PATH"), other.getFilePath(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(uri));
		// The selected map got nothing from this download.
		assertFalse(cache.hasFile(uri));
	}

	@Test
	public void screenSelectsTheCacheMergesTheOldFileAndKeepsDownloadedFiles() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final AudioCacheMap old = new AudioCacheMap(null);
		// An old-named cache file holding a QUEUED entry under the key old.
		old.setStatus("old", CacheItem.Status.QUEUED);
		old.save(this.app, "Audio536167_cache.dat", new CancelFlag());
		final File file = File.createTempFile("tone", ".wav");
		final AudioCacheMap current = new AudioCacheMap(null);
		// The current map gets an entry backed by a real temp file and is registered as
		// audio_cache.dat.
		current.setFilePath("tone_12khz.wav", file.getPath());
		current.setAvailable("tone_12khz.wav", true);
		AudioCacheService.registerCache("audio_cache.dat", current);

		Host.launch();
		// Background work, then the intents it started, then background work again: each step can
		// queue the next.
		waitBackground();
		this.runUntil(null);
		waitBackground();
		final AudioCacheService cache = Host.cacheService;
		// The screen keeps audio_cache.dat selected; the old file's entry is merged in, and the
		// old file is deleted and recorded as not found.
		assertEquals("audio_cache.dat", cache.currentFilename);
		assertTrue(cache.isCached("tone_12khz.wav"));
		assertTrue(cache.hasFile("old"));
		assertFalse(this.app.getFileStreamPath("Audio536167_cache.dat").exists());
		assertTrue(AudioCacheService.isNotFound(this.app, "Audio536167_cache.dat"));
	}

	@Test
	public void mapRules() throws IOException {
		final AudioCacheMap a = new AudioCacheMap(null);
		final AudioCacheMap b = new AudioCacheMap(null);
		a.setStatus("x", CacheItem.Status.QUEUED);
		a.setStatus("y", CacheItem.Status.ERROR);
		b.setStatus("x", CacheItem.Status.DOWNLOADED);
		// The merge takes DOWNLOADED from b for x and keeps y, which b lacks.
		a.mergeFrom(b);
		assertEquals(CacheItem.Status.DOWNLOADED, a.getStatus("x"));
		assertEquals(CacheItem.Status.ERROR, a.getStatus("y"));
		// EMPTY ignores both setStatus and mergeFrom, so it never gains an entry.
		AudioCacheMap.EMPTY.setStatus("x", CacheItem.Status.QUEUED);
		AudioCacheMap.EMPTY.mergeFrom(a);
		assertFalse(AudioCacheMap.EMPTY.hasFile("x"));
		try {
			// Loading a missing file throws FileNotFoundException rather than giving an empty map.
			a.load(this.app, "none.dat", new CancelFlag());
			fail();
		} catch (FileNotFoundException expected) {
		}
	}
}
