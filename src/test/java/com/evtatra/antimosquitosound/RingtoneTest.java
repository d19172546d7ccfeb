/*
 * Tests setting the app's tracks as ringtone, notification sound and alarm sound through
 * SetRingtoneService under Robolectric. Before each test the screen is launched, the service's two
 * local broadcasts are recorded, and the shadow content resolver is set up so that the first
 * MediaStore insert and its output stream are captured in copied. A test picks a menu entry
 * through TrackInfoTest.select, settles any permission step (the write-settings screen or the
 * storage request), then deliver() hands the started service intents over. assertSet then checks
 * the stored setting URI, the copied bytes against the tone_12khz.wav asset and the flag column of
 * the insert.
 */
package com.evtatra.antimosquitosound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	private static final String SET = "com.evtatra.antimosquitosound.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.evtatra.antimosquitosound.SetRingtoneService.ERROR";
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = this.app.getContentResolver();
	private final List<String> broadcasts = new ArrayList<>();
	/**
	 * Receives the bytes the service writes into the new MediaStore entry.
	 */
	private final ByteArrayOutputStream copied = new ByteArrayOutputStream();
	private Audio536167 activity;

	@Before
	public void start() {
		this.activity = Host.launch();
		final IntentFilter filter = new IntentFilter(SET);
		filter.addAction(ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				RingtoneTest.this.broadcasts.add(intent.getAction());
			}
		}, filter);
		// MediaStore has no provider here: the first insert gets id 1, whose stream the test keeps.
		shadowOf(this.resolver).setNextDatabaseIdForInserts(0);
		shadowOf(this.resolver).registerOutputStream(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), this.copied);
		// These three steps grant everything, so a test withdraws only the one it checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		canWrite(true);
		shadowOf(this.app).grantPermissions(STORAGE);
	}

	/** Settings.System.canWrite follows the app op. */
	private void canWrite(final boolean grant) {
		// MODE_ERRORED makes Settings.System.canWrite report false.
		shadowOf((AppOpsManager) this.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
			android.os.Process.myUid(), this.app.getPackageName(), grant ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Delivers the ringtone intents the screen started; returns how many. */
	private int deliver() {
		int count = 0;
		// Drains every started service and counts only those for SetRingtoneService.
		for (Intent intent = shadowOf(this.app).getNextStartedService(); null != intent; intent = shadowOf(this.app).getNextStartedService()) {
			if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
				Host.deliver(intent);
				count++;
			}
		}
		Host.idle();
		return count;
	}

	private void assertSet(final String setting, final String column) throws Exception {
		// Exactly one service intent, and only the success broadcast with no ERROR.
		assertEquals(1, deliver());
		assertEquals(Arrays.asList(SET), this.broadcasts);
		// The setting holds the URI of the inserted entry, whose id is 1.
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", Settings.System.getString(this.resolver, setting));
		final ByteArrayOutputStream asset = new ByteArrayOutputStream();
		this.app.getAssets().open("tone_12khz.wav").transferTo(asset);
		assertArrayEquals(asset.toByteArray(), this.copied.toByteArray());
		// The first insert marks the entry with the column for the sound being set.
		assertTrue(shadowOf(this.resolver).getInsertStatements().get(0).getContentValues().getAsBoolean(column));
	}

	@Test
	public void ringtoneIsSetDirectly() throws Exception {
		// In these tests the first number picks ringtone, notification or alarm as 1, 2 or 3, and
		// the second picks the track.
		TrackInfoTest.select(this.activity, 1, 0);
		assertSet("ringtone", MediaStore.Audio.AudioColumns.IS_RINGTONE);
	}

	@Test
	public void notificationSoundIsSetThroughTheSettingsScreen() throws Exception {
		// Without write access the screen first asks in a dialog, then opens the system screen for
		// a result.
		canWrite(false);
		TrackInfoTest.select(this.activity, 2, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		final Intent settings = shadowOf(this.activity).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

		canWrite(true);
		// The result is handled only after access is granted again, and the service is then
		// started.
		shadowOf(this.activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		assertSet("notification_sound", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
	}

	@Test
	public void alarmSoundIsSetThroughThePermissionRequest() throws Exception {
		shadowOf(this.app).denyPermissions(STORAGE);
		TrackInfoTest.select(this.activity, 3, 0);
		// The permission request reuses the menu number 3 as its request code.
		assertEquals(3, shadowOf(this.activity).getLastRequestedPermission().requestCode);

		shadowOf(this.app).grantPermissions(STORAGE);
		// A result of 0 is PERMISSION_GRANTED, which lets the screen go on and start the service.
		this.activity.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {0});
		assertSet("alarm_alert", MediaStore.Audio.AudioColumns.IS_ALARM);
	}

	@Test
	public void remoteTrackIsCopiedFromItsDownload() throws Exception {
		final File download = new File(this.app.getFilesDir(), "downloaded.wav");
		try (InputStream in = this.app.getAssets().open("tone_12khz.wav")) {
			Files.copy(in, download.toPath());
		}
		TrackInfoTest.load(new String[] {"http://127.0.0.1:1/downloaded.wav"}, new String[] {"file"});
		// The cache maps the remote URI to the local file, so the copied bytes come from that
		// file.
		AudioCacheService.getCache("audio_cache.dat").setFilePath("http://127.0.0.1:1/downloaded.wav", download.getPath());
		TrackInfoTest.select(this.activity, 2, 0);
		assertSet("notification_sound", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
	}

	@Test
	public void refusalsAndAMissingDownload() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		TrackInfoTest.select(this.activity, 2, 0);
		// Unmounted storage is refused on the screen with a toast, before any service starts.
		assertEquals("Unable to set the notification sound: no external storage is available.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TrackInfoTest.load(new String[] {"http://127.0.0.1:1/live", "http://127.0.0.1:1/a.mp3"}, new String[] {"stream", "file"});
		TrackInfoTest.select(this.activity, 3, 0);
		assertEquals("Unable to set a live stream as the alarm sound.", ShadowToast.getTextOfLatestToast());
		// PHONE_TYPE_NONE counts as a device without telephony, which refuses only the ringtone.
		shadowOf((TelephonyManager) this.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		TrackInfoTest.select(this.activity, 1, 1);
		assertEquals("Unable to set a ringtone on a device without telephony.", ShadowToast.getTextOfLatestToast());
		// None of the three refusals started the service.
		assertEquals(0, deliver());

		// A remote track the cache has not downloaded cannot be copied.
		TrackInfoTest.select(this.activity, 2, 1);
		// This case does reach the service, which broadcasts ERROR and leaves the setting unset.
		assertEquals(1, deliver());
		assertEquals(Arrays.asList(ERROR), this.broadcasts);
		assertNull(Settings.System.getString(this.resolver, "notification_sound"));
	}
}
