/*
 * Keeps one static Application and a map of ServiceControllers keyed by class name, and app()
 * clears both whenever Robolectric supplies a new application. deliver, start and service all go
 * through controller, which creates and binds each service at first use. idle steps each
 * IntentService's worker looper and removes self-stopped services. It then idles the main looper
 * and runs one queued AsyncTask job, repeating until none is left. Every entry point calls app()
 * first, so callers need no setup order.
 */
package com.fenvanix.vancouvercanada;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android for the tests and the start: creates the app's real services, hands them the intents
 * that the app starts them with, runs their worker threads and the main looper until idle, and destroys the services
 * that stopped themselves. It registers the binders of the services that are bound, and tells MediaPlayer's shadow
 * what a data source is: a live stream unless playsFile says otherwise.
 */
final class Host {
	/**
	 * The application last seen; compared by identity to detect that a new test has begun.
	 */
	private static Application app;
	/**
	 * Insertion-ordered, so idle visits services in the order they were created.
	 */
	private static final Map<String, ServiceController<? extends Service>> running =
			new LinkedHashMap<String, ServiceController<? extends Service>>();
	/**
	 * Never reset, not even by app(), so start ids keep rising across tests.
	 */
	private static int startId;
	/** The AsyncTasks' background work, run by idle. */
	private static final List<Runnable> tasks = new ArrayList<Runnable>();
	/** How long a data source takes to prepare. */
	private static final int PREPARE_MILLIS = 0;

	private Host() {
	}

	/** The application of the running test; a new one forgets the services of the last, and their receivers. */
	static Application app() {
		if (app != RuntimeEnvironment.getApplication()) {
			app = RuntimeEnvironment.getApplication();
			running.clear();
			tasks.clear();
			// Dropping the static instance makes getInstance build one for the new app, so
			// receivers registered by earlier tests get nothing.
			ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
			// Background work is only queued here and runs when idle takes it.
			ShadowPausedAsyncTask.overrideExecutor(tasks::add);
			// Every source not added by playsFile gets an endless duration, so it plays as a
			// stream that never completes.
			ShadowMediaPlayer.setMediaInfoProvider(source ->
					new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, PREPARE_MILLIS));
		}
		return app;
	}

	/** As startService(intent): hands the intent to its service, then runs until idle. */
	static <T extends Service> T start(Intent intent) {
		T service = deliver(intent);
		idle();
		return service;
	}

	/** Hands the intent to the service it names, created at first use, and returns at once. */
	static <T extends Service> T deliver(Intent intent) {
		ServiceController<T> controller = controller(intent.getComponent().getClassName());
		// Flags 0 with a fresh start id each time, as the system would pass.
		controller.withIntent(intent).startCommand(0, ++startId);
		return controller.get();
	}

	/** The running service of this class, created at first use; a service that binds is bindable from then on. */
	static <T extends Service> T service(Class<T> cls) {
		return Host.<T>controller(cls.getName()).get();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Service> ServiceController<T> controller(String name) {
		app();
		ServiceController<T> controller = (ServiceController<T>) running.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<T>) Class.forName(name)).create();
			} catch (ClassNotFoundException e) {
				// Thrown when the intent names a class that does not exist.
				throw new IllegalArgumentException(e);
			}
			running.put(name, controller);
			// onBind is called once at creation, and a non-null binder is registered so later
			// bindService calls connect to this instance.
			IBinder binder = controller.get().onBind(controller.getIntent());
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, name), binder);
			}
		}
		return controller;
	}

	/** Hands every intent that the app passed to startService (directly or through a PendingIntent) to its service, until none is left. */
	static void run() {
		idle();
		// Each start may start more services, which this loop picks up until the queue is empty.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
			start(intent);
		}
	}

	/** Tells MediaPlayer's shadow that the uri is a file that plays for the given time. */
	static void playsFile(String uri, int millis) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(millis, PREPARE_MILLIS));
	}

	/**
	 * Runs the services' worker threads, then the main looper, then the AsyncTasks' background work, until idle;
	 * destroys the services that stopped.
	 */
	static void idle() {
		for (Iterator<ServiceController<? extends Service>> i = running.values().iterator(); i.hasNext(); ) {
			ServiceController<? extends Service> controller = i.next();
			Service service = controller.get();
			if (service instanceof IntentService) {
				// IntentService keeps its worker looper in this private field, read here by
				// reflection.
				Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
				shadowOf(worker).idle();
			}
			if (shadowOf(service).isStoppedBySelf()) {
				controller.destroy();
				// Removed from the map, so the next controller() call builds a new instance.
				i.remove();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!tasks.isEmpty()) {
			// One task per pass, then recursion: with two tasks, A runs, then the loopers idle,
			// then B runs, so work that A posts runs before B.
			tasks.remove(0).run();
			idle();
		}
	}

	/** Records the local broadcasts of these actions (in category DEFAULT or none), as the activities get them. */
	static List<Intent> listen(String... actions) {
		final List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		// Broadcasts that carry category DEFAULT match, and so do those with no category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}
}
