package com.melnedex.pbdsmguiyw;

/**
 * The app's process-wide state object, created once per process.
 */
public class AppState {

	/**
	 * Holds the single instance; the class loader creates it on first use.
	 */
	public static final class Holder {
		public static final AppState INSTANCE = new AppState();
	}
}
