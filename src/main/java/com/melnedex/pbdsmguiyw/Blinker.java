/*
 * Runs the caller's tick on the main looper: the posted runnable runs the tick and then posts
 * itself again, until stop removes it.
 */
package com.melnedex.pbdsmguiyw;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread between {@link #start()} and {@link #stop()}; the
 * screens blink the current time with it while paused.
 */
public class Blinker {

	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;

	public Blinker(final Runnable tick) {
		loop = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, PERIOD_MS);
			}
		};
	}

	/** Starts ticking; a second call restarts the period rather than adding a second tick. */
	public void start() {
		handler.removeCallbacks(loop);
		// The first tick comes a full period after start, not at once. Each later tick is posted
		// after the previous one ends.
		handler.postDelayed(loop, PERIOD_MS);
	}

	/** Stops ticking. */
	public void stop() {
		handler.removeCallbacks(loop);
	}
}
