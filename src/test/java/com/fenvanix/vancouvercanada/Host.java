package com.fenvanix.vancouvercanada;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android host under Robolectric (decision D9), for the tests and the start: creates the real
 * services, registers their binders for bindService, hands them the intents that the app starts, and tells
 * MediaPlayer's shadow what a stream is.
 */
public final class Host {
	/** How long a data source takes to prepare. */
	private static final int PREPARE_MILLIS = 0;

	private static final Map<String, Service> services = new HashMap<String, Service>();
	private static Application app;
	private static int startId;

	private Host() {
	}

	/** This test's live instance of the service, created and made bindable on first use. */
	public static <T extends Service> T service(Class<T> cls) {
		attach();
		Service service = services.get(cls.getName());
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls.getName(), service);
			IBinder binder = service.onBind(new Intent(app, cls));
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
			}
		}
		return cls.cast(service);
	}

	/** Hands each started-service intent to its service, running its worker and the main looper, until none is left. */
	public static void run() {
		attach();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Service service;
			try {
				service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			service.onStartCommand(intent, 0, ++startId);
			if (service instanceof IntentService) {
				shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts afresh with each test's application: no services yet, and every data source a live stream. */
	private static void attach() {
		Application current = RuntimeEnvironment.getApplication();
		if (current != app) {
			app = current;
			services.clear();
			ShadowMediaPlayer.setMediaInfoProvider(source ->
					new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, PREPARE_MILLIS));
		}
	}

	/** Tells MediaPlayer's shadow that the uri is a file that plays for the given time (anything else is a live stream). */
	public static void playsFile(String uri, int millis) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(millis, PREPARE_MILLIS));
	}
}
