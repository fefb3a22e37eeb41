/*
 * Keeps one Prefs object per process; the JVM initialises Holder's static field once, on its first
 * access.
 */
package com.melnedex.pbdsmguiyw;

/**
 * The app's shared preferences object, created once per process.
 */
public class Prefs {

	/**
	 * Holds the single instance; the class loader creates it on first use.
	 */
	public static final class Holder {
		public static final Prefs INSTANCE = new Prefs();
	}
}
