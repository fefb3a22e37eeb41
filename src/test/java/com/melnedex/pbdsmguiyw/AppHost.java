/*
 * Stands in for the system under Robolectric. start resets the service registry, makes every
 * MediaPlayer source report a fixed duration, registers the playback service's binder and starts
 * the HTTP server. Services live as ServiceControllers keyed by class name, so the intents
 * delivered by pump and the binder from start reach one object per class. Tests move time forward
 * by calling pump or await. The server runs on daemon threads and reads a map kept in the system
 * properties, so it outlives each test and sandbox.
 */
package com.melnedex.pbdsmguiyw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of running the app under Robolectric, and no more: it acts as the system for the
 * app's services (Robolectric only records startService and bindService) and as the device for
 * media playback. The start class and every job test run the app through it.
 */
public final class AppHost {

	/** The port of the local HTTP server; the playlists' remote and live tracks point at it. */
	public static final int PORT = 18321;

	/** The duration every media source plays for, in ms. */
	public static final int DURATION = 60000;

	/**
	 * One controller per class name, so repeated starts and binds reach the same instance; start
	 * clears it.
	 */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Only ever increases and is never reset, so every delivered start gets a new id.
	 */
	private static int startId;

	private AppHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Readies the host for a new test: forgets the services of an earlier one, hands the playback
	 * service's binder to bindService, and lets every media source play for {@link #DURATION}.
	 * Robolectric gives one binder to every bindService call, and the screens bind only that service.
	 */
	public static void start() throws Exception {
		services.clear();
		// Every data source, whatever it is, gets DURATION ms and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// The binder comes from onBind of the same controller that pump delivers starts to, so
		// bound calls and started calls reach one service object.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class),
				service(AudioService.class).onBind(new Intent(app(), AudioService.class)));
		server();
	}

	/** The one instance of a service class, created on first use as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> type) {
		return (T) controller(type.getName()).get();
	}

	private static ServiceController<? extends Service> controller(String className) {
		ServiceController<? extends Service> controller = services.get(className);
		if (controller == null) {
			try {
				// create() runs onCreate once, as the system would before the first start or bind.
				controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, controller);
		}
		return controller;
	}

	/** Runs the main looper and delivers the recorded startService intents until none is left. */
	public static void pump() {
		// The limit of 1000 rounds stops a service that keeps starting services from looping
		// forever; after it, pump returns even if intents are left.
		for (int i = 0; i < 1000; i++) {
			// The looper is idled before each delivery, so posted work, which may itself start
			// services, runs first.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app()).getNextStartedService();
			if (intent == null) {
				return;
			}
			ComponentName component = intent.getComponent();
			String className = component != null ? component.getClassName()
					: app().getPackageManager().resolveService(intent, 0).serviceInfo.name;
			// onStartCommand is called directly with flags 0, on the test thread.
			controller(className).get().onStartCommand(intent, 0, ++startId);
		}
	}

	/** Pumps until the condition holds, failing after the timeout. */
	public static void await(String what, BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			pump();
			// The condition is tested after every pump, so one that already holds returns after a
			// single pump.
			if (condition.getAsBoolean()) {
				return;
			}
			// The timeout is checked only between pumps, so a slow pump can run past it.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				// The pause gives worker threads, such as the IntentService's and the HTTP
				// server's, time to progress between pumps.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Records the broadcasts of the given actions that the app sends. */
	public static final class Broadcasts extends BroadcastReceiver {
		public final List<Intent> intents = new ArrayList<>();

		public Broadcasts(String... actions) {
			IntentFilter filter = new IntentFilter();
			for (String action : actions) {
				filter.addAction(action);
			}
			// The app's broadcasts carry CATEGORY_DEFAULT, and a filter matches only if it lists
			// every category of the intent.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			app().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts arrive on the main looper, so they are recorded only while pump idles it.
			intents.add(intent);
		}

		/** Waits for the next broadcast of the action that this recorder has not yet returned. */
		public Intent await(String action, long timeoutMs) {
			// Earlier matches come back first, in order of arrival.
			AppHost.await(action, () -> find(action) != null, timeoutMs);
			Intent found = find(action);
			// Removed so that a second await for the same action waits for a new broadcast.
			intents.remove(found);
			return found;
		}

		private Intent find(String action) {
			for (Intent intent : intents) {
				if (action.equals(intent.getAction())) {
					return intent;
				}
			}
			return null;
		}
	}

	/** The local URL of a path on the test server. */
	public static String url(String path) {
		return "http://localhost:" + PORT + path;
	}

	/** Serves the body with the content type at the path until it is served otherwise. */
	public static void serve(String path, String contentType, byte[] body) {
		// A later serve of the same path replaces the entry. The map is concurrent, so this works
		// while server threads read it, and even while serverLock is held.
		served().put(path, new Object[] {contentType, body});
	}

	/** The server answers no request while a caller holds this lock. */
	public static Object serverLock() {
		// The handler looks up each request inside a block synchronized on this same map, so
		// holding it stalls every response until it is released.
		return served();
	}

	/**
	 * What the server serves, by path. Each Robolectric sandbox loads this class anew, so the map is kept
	 * in the system properties, where every sandbox of the JVM finds the same one.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object[]> served() {
		return (Map<String, Object[]>) System.getProperties().get("AppHost.served");
	}

	/**
	 * Starts the local HTTP server once per run. It serves the bundled track as a remote file and
	 * as a live stream, a SHOUTCAST-style status page and an RSS podcast feed, and 404 elsewhere.
	 */
	public static void server() throws IOException {
		// Checking for the map and creating it happen as one step under the properties' lock, so
		// only the first caller in the JVM goes on to bind the port.
		synchronized (System.getProperties()) {
			if (served() != null) {
				return;
			}
			System.getProperties().put("AppHost.served", new java.util.concurrent.ConcurrentHashMap<String, Object[]>());
		}
		byte[] track;
		// Read from the app's own assets, so the remote and live tracks carry the same bytes as
		// the local one.
		try (InputStream in = app().getAssets().open("track.wav")) {
			track = in.readAllBytes();
		}
		serve("/track.wav", "audio/wav", track);
		serve("/live", "audio/mpeg", track);
		serve("/7.html", "text/html", "<html><body>3,1,7,100,5,128,Local Song</body></html>".getBytes("UTF-8"));
		// The two enclosures differ only in their query, which the handler ignores, so both
		// episodes fetch /track.wav.
		serve("/feed.xml", "application/rss+xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
				+ "<title>Local Feed</title><description>A feed served here</description>"
				+ "<item><title>Episode 1</title><description>First</description>"
				+ "<enclosure url=\"" + url("/track.wav?1") + "\" type=\"audio/wav\" length=\"8044\"/></item>"
				+ "<item><title>Episode 2</title><description>Second</description>"
				+ "<enclosure url=\"" + url("/track.wav?2") + "\" type=\"audio/wav\" length=\"8044\"/></item>"
				+ "</channel></rss>").getBytes("UTF-8"));
		// Listens only on localhost, with a backlog of 16 pending connections.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 16);
		server.createContext("/", exchange -> {
			Object[] served;
			synchronized (served()) {
				// getPath leaves out the query string, so "/track.wav?1" finds the "/track.wav"
				// entry.
				served = served().get(exchange.getRequestURI().getPath());
			}
			if (served == null) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = (byte[]) served[1];
				exchange.getResponseHeaders().add("Content-Type", (String) served[0]);
				// The exact length is sent, so the body goes out in one fixed-length response
				// rather than chunked.
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		// Daemon threads let the JVM exit while the server, which is never stopped, is still
		// running; the cached pool handles requests on parallel threads.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "local-http");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
	}
}
