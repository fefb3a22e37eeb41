package com.flurry.android;

/**
 * Stand-in for the Flurry analytics agent, under the names the app calls; no registry serves it.
 * It sends nothing: both calls are no-ops.
 */
public class a {

	/** Sets the version name reported with the sessions. */
	public static void a(String versionName) {
	}

	/** Starts the agent with the builder's settings and the API key. */
	public static void a(Object listener, boolean logEnabled, int logLevel, Object d, Object e,
			Object f, Object g, Object h, android.content.Context context, String apiKey) {
	}

	/** The agent's settings builder. */
	public static class a_2 {
		/** The session listener. */
		public static Object a;
		public boolean b;
		public int c;
		public Object d, e, f, g, h;
	}
}
