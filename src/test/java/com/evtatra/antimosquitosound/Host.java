package com.evtatra.antimosquitosound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Plays Android's part for the tests and the launcher: creates the bound services and hands
 * their binders to bindService, and delivers started intents to their services.
 */
final class Host {

	static AudioService audioService;
	static AudioCacheService cacheService;

	private Host() {
	}

	/** Creates AudioService and AudioCacheService and registers their binders. */
	static void bindServices() {
		final Application app = RuntimeEnvironment.getApplication();
		audioService = Robolectric.buildService(AudioService.class).create().get();
		final ComponentName audioName = new ComponentName(app, AudioService.class);
		// Any other bind (a play intent before the service is bound) reaches AudioService too.
		shadowOf(app).setComponentNameAndServiceForBindService(audioName, audioService.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
			new Intent("com.evtatra.antimosquitosound.audio.action.START", null, app, AudioService.class),
			audioName, audioService.onBind(null));
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
			new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	/** Starts the screen as the launcher does, with the services bound. */
	static Audio536167 launch() {
		bindServices();
		final Audio536167 activity = Robolectric.buildActivity(Audio536167.class).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Delivers every intent started so far, and those they start in turn: the bound services get
	 * onStartCommand; an IntentService is created and
	 * handles the intent on its worker thread before this returns.
	 */
	static void deliverStarted() {
		final Application app = RuntimeEnvironment.getApplication();
		for (Intent intent = shadowOf(app).getNextStartedService(); null != intent;
				intent = shadowOf(app).getNextStartedService()) {
			deliver(intent);
			idle();
		}
	}

	static void deliver(final Intent intent) {
		final String className = intent.getComponent().getClassName();
		try {
			final Class<?> serviceClass = Class.forName(className);
			if (isBind(intent, serviceClass)) {
				// Robolectric records a bind among the started intents; Android starts nothing.
				return;
			} else if (serviceClass == AudioService.class && null != audioService) {
				audioService.onStartCommand(intent, 0, 1);
			} else if (serviceClass == AudioCacheService.class && null != cacheService) {
				cacheService.onStartCommand(intent, 0, 1);
			} else if (IntentService.class.isAssignableFrom(serviceClass)) {
				final IntentService service = (IntentService) Robolectric.buildService(
					serviceClass.asSubclass(Service.class), intent).create().get();
				service.onStartCommand(intent, 0, 1);
				// Waits until the service's worker thread has handled the intent.
				final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
				looper.setAccessible(true);
				shadowOf((Looper) looper.get(service)).idle();
				service.onDestroy();
			} else {
				Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create()
					.startCommand(0, 1);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** @return True for the intents the screen binds with in onStart. */
	private static boolean isBind(final Intent intent, final Class<?> serviceClass) {
		return (serviceClass == AudioCacheService.class && null == intent.getAction())
			|| (serviceClass == AudioService.class
				&& "com.evtatra.antimosquitosound.audio.action.START".equals(intent.getAction()));
	}
}
