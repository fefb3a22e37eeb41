package com.melnedex.pbdsmguiyw;

/**
 * The activity lifecycle recorder the application starts once, at startup. The app keeps no record of
 * its activities' lifecycles, so {@link #start()} has nothing to set up.
 */
public class ActivityLifecycleRecorder {

	public static void start() {
	}
}
