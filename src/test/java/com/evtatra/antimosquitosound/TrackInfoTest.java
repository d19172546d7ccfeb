/*
 * Robolectric tests for the track info dialog. Each test builds a playlist, broadcasts it into the
 * launched screen, and picks the info entry (menu group 6) for a track. It then waits for the
 * resulting AlertDialog and reads its title, status and description views. Streams are served by a
 * local HTTP server kept in the server field and stopped after each test. A latch can hold the
 * server's reply so a test can cancel the fetch or recreate the screen while it is still running.
 */
package com.evtatra.antimosquitosound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Set only by serve and stopped after each test, so every test gets a fresh server on a fresh
	 * port.
	 */
	private HttpServer server;

	@After
	public void stop() {
		// Tests that never call serve leave the field null.
		if (null != this.server) {
			this.server.stop(0);
		}
	}

	/** Serves body as /7.html on 127.0.0.1 after the latch opens; returns the port. */
	private int serve(final String body, final CountDownLatch gate) throws Exception {
		// Port 0 lets the system pick a free port, which serve reads back and returns.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/7.html", ex -> {
			try {
				// A latch of zero lets the reply go out at once. A latch of one holds it until the
				// test counts down.
				gate.await();
			} catch (InterruptedException e) {
				// The handler may throw only IOException, so the interruption is wrapped.
				throw new RuntimeException(e);
			}
			final byte[] bytes = body.getBytes("UTF-8");
			// The length is the byte count, not the string length, so non-ASCII bodies are sized
			// right.
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		this.server.start();
		return this.server.getAddress().getPort();
	}

	/** Hands the screen a list through the manager's PLAYLIST_LOADED broadcast. */
	static void load(final String[] files, final String[] types) {
		final Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander("Audio536167/playlist_977226_856181_536167", "Sounds");
		ex.ownerClassName = "com.evtatra.antimosquitosound.Audio536167";
		// Files and types are parallel arrays of the same length. Track i gets title Ti and
		// description Di, which the tests assert.
		ex.setTracks(files, new String[] {"T0", "T1"}, new String[] {"D0", "D1"}, types);
		Audio536167_PlaylistManager.setLoadedPlaylist(ex.build());
		final Intent intent = new Intent("com.evtatra.antimosquitosound.Audio536167.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
		Host.idle();
	}

	static void select(final Audio536167 activity, final int group, final int position) {
		// The item id is the track's position; the group id picks the menu action, and 6 is the
		// info action in every test here.
		final RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		Host.idle();
	}

	/** Waits, bounded, for the info dialog; returns it. */
	private static Dialog infoDialog() throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 seconds, while the fetch finishes on another
		// thread.
		for (int i = 0; i < 500; i++) {
			Host.idle();
			final Dialog dialog = ShadowDialog.getLatestDialog();
			// The type check skips the progress dialog shown during the fetch, which is not an
			// AlertDialog.
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				return dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no info dialog");
	}

	private static String text(final Dialog dialog, final int id) {
		final TextView view = (TextView) dialog.findViewById(id);
		// Hidden views read as null, so tests can assert that a section is absent.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static Dialog info(final Audio536167 activity, final int position) throws InterruptedException {
		// Robolectric prepares a managed dialog only when it creates it; Android on every show.
		activity.removeDialog(2);
		// Without the reset, an info dialog left from an earlier call would be returned at once.
		ShadowDialog.reset();
		select(activity, 6, position);
		return infoDialog();
	}

	@Test
	public void liveStreamShowsItsShoutcastStatus() throws Exception {
		// Status fields as the asserts read them: 5 listeners, 1 online, peak 9, maximum 100, 4
		// unique, 128 kbps. Everything after the sixth comma, commas included, is the song.
		final int port = serve("<html><body>5,1,9,100,4,128,Artist - Song, live</body></html>", new CountDownLatch(0));
		final Audio536167 activity = Host.launch();
		load(new String[] {"http://127.0.0.1:" + port + "/stream"}, new String[] {"stream"});

		final Dialog dialog = info(activity, 0);

		// The playlist title and the song are joined by a blank line.
		assertEquals("T0\n\nArtist - Song, live", text(dialog, R.id.title_text));
		assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps",
			text(dialog, R.id.shoutcast_text));
		assertEquals("D0", text(dialog, R.id.description_text));
	}

	@Test
	public void streamWithoutStatusPageShowsTitleAndDescription() throws Exception {
		final int port = serve("<html><body>Not a status page</body></html>", new CountDownLatch(0));
		final Audio536167 activity = Host.launch();
		// The first server answers something else; nothing listens on the second port.
		load(new String[] {"http://127.0.0.1:" + port + "/", "http://127.0.0.1:1/"}, new String[] {"stream", "stream"});

		// Both the wrong page and the refused connection must hide the status section.
		for (int i = 0; i < 2; i++) {
			final Dialog dialog = info(activity, i);
			assertEquals("T" + i, text(dialog, R.id.title_text));
			assertEquals(null, text(dialog, R.id.shoutcast_text));
			assertEquals("D" + i, text(dialog, R.id.description_text));
		}
	}

	@Test
	public void assetAndRemoteFileShowTheirEmbeddedTags() throws Exception {
		// Asset descriptors are named by their offset, so the test can name the asset's data source.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		final long offset = RuntimeEnvironment.getApplication().getAssets().openFd("tone_15khz.wav").getStartOffset();
		// Keys 7 and 20 are MediaMetadataRetriever's title and bitrate keys.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), 7, "Buzz");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), 20, "320000");
		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:1/a.mp3", 7, "Remote tag");
		final Audio536167 activity = Host.launch();

		// In the default list, position 1 is the 15 kHz asset and position 0 the 12 kHz one.
		Dialog dialog = info(activity, 1);
		assertEquals("15 kHz tone\n\nBuzz", text(dialog, R.id.title_text));
		// 320000 bits per second is shown as 320 kbps.
		assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 320 kbps"));
		assertEquals("A steady high tone at 15 kHz.", text(dialog, R.id.description_text));
		// An asset with no tags gives the empty info.
		dialog = info(activity, 0);
		assertEquals("12 kHz tone", text(dialog, R.id.title_text));
		assertEquals(null, text(dialog, R.id.shoutcast_text));

		// A remote file is read by URL, so the tag registered for that URL appears.
		load(new String[] {"http://127.0.0.1:1/a.mp3"}, new String[] {"file"});
		dialog = info(activity, 0);
		assertEquals("T0\n\nRemote tag", text(dialog, R.id.title_text));
		assertEquals("D0", text(dialog, R.id.description_text));
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
		final CountDownLatch gate = new CountDownLatch(1);
		final int port = serve("1,1,1,1,1,1,x", gate);
		final Audio536167 activity = Host.launch();
		load(new String[] {"http://127.0.0.1:" + port + "/"}, new String[] {"stream"});
		// The task is captured before the cancel, because the test checks this same task
		// afterwards.
		select(activity, 6, 0);
		final TrackInfoTask task = activity.trackInfoTask;

		ShadowDialog.getLatestDialog().cancel();
		// The reply is released only after the cancel, so the cancel reaches the task while it is
		// still waiting.
		gate.countDown();
		// Same 5-second bound as infoDialog, polling the task's status instead.
		for (int i = 0; i < 500 && task.getStatus() != android.os.AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
		}
		Host.idle();

		assertTrue(task.isCancelled());
		// A cancelled fetch must not go on to show the info dialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	@Test
	public void rotationDuringTheFetchKeepsIt() throws Exception {
		final CountDownLatch gate = new CountDownLatch(1);
		final int port = serve("1,1,1,1,1,1,Kept", gate);
		Host.bindServices();
		final ActivityController<Audio536167> controller = Robolectric.buildActivity(Audio536167.class).setup();
		Host.idle();
		load(new String[] {"http://127.0.0.1:" + port + "/"}, new String[] {"stream"});
		select(controller.get(), 6, 0);

		// Recreating stands in for a rotation while the server still holds the reply.
		controller.recreate();
		// Android restores the open managed dialog, which Robolectric's showDialog does not track.
		controller.get().showDialog(3);
		// The reply arrives only after recreation, so the new screen must receive the result.
		gate.countDown();

		assertEquals("T0\n\nKept", text(infoDialog(), R.id.title_text));
	}

	@Test
	public void assetFetchRestoredWhileTheListLoadsGoesOn() throws Exception {
		// Rotated during an asset's fetch while the expandable list is still loading.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.evtatra.antimosquitosound.Audio536167.PlaylistManager", 0)
			.edit().putString("STATUS", "LOADING").commit();
		// This bundle acts as the saved state: the track whose info was being fetched and a flag
		// that the list is expandable.
		final Bundle state = new Bundle();
		state.putParcelable("GettingTrackInfo", new AudioItem("tone_15khz.wav", "15 kHz tone", "", AudioItem.TrackType.FILE));
		state.putBoolean("PlaylistIsExpandable", true);
		Host.bindServices();
		final Audio536167 activity = Robolectric.buildActivity(Audio536167.class).setup(state).get();
		activity.showDialog(3);

		// No tags are registered for the asset in this test, so only the item's own title is
		// shown.
		assertEquals("15 kHz tone", text(infoDialog(), R.id.title_text));
	}
}
