package com.melnedex.pbdsmguiyw;

/**
 * Started by the application at startup. It records nothing yet.
 */
public class ActivityLifecycleRecorder {

	public static void start() {
	}
}
