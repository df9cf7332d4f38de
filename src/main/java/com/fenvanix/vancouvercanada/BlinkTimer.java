package com.fenvanix.vancouvercanada;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main looper every half second between start and stop; the activities blink the
 * elapsed time with it while playback is paused.
 */
public class BlinkTimer {
	/**
	 * The first tick comes one interval after start, not at once.
	 */
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Posting itself again keeps the tick going every 500 ms until stop removes the
			// pending run.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; a timer already running goes on as it is. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
