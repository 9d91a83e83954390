package com.mivorio.dev654108.app649972;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread on a steady beat, from start() until stop().
 */
public class ProgressBlinker {
	/** Time between two runs, in milliseconds. */
	public static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			// Reposting only after the task runs keeps one pending tick; if the task throws, the
			// beat ends.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public ProgressBlinker(final Runnable task) {
		this.task = task;
	}

	/**
	 * Starts the beat; a second start while running does not add a second beat.
	 */
	public void start() {
		handler.removeCallbacks(tick);
		// The first run comes one interval after start, not at once.
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
