/*
 * Runs the app's startup path on the JVM. It starts AppHost, opens the launcher activity or the
 * one named by the screen property, and waits for its recycler list to fill. It then walks the
 * view tree to print the visible text and renders the decor view into a PNG. Native graphics mode
 * is what lets the final draw produce real pixels.
 */
package com.melnedex.pbdsmguiyw;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would: the application, then the launcher screen, or the screen named by
 * {@code -Dscreen=AudioNNN}. Prints what the screen shows and draws it to target/AudioNNN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		assertNotNull("application context", AndromoApplication.getContext());
		System.out.println("Application started: " + AppHost.app().getClass().getName());
		AppHost.start();
		String screen = System.getProperty("screen");
		// An unset or empty property falls back to the package's launch intent; otherwise the name
		// is taken relative to the package, so -Dscreen=Audio291120 opens
		// com.melnedex.pbdsmguiyw.Audio291120.
		Intent intent = screen == null || screen.isEmpty()
				? AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName())
				: new Intent().setClassName(AppHost.app(), AppHost.app().getPackageName() + "." + screen);
		// getLaunchIntentForPackage returns null when no activity declares a launcher entry, so
		// the run ends with a message instead of failing.
		if (intent == null) {
			System.out.println("No launcher screen declared");
			return;
		}
		// setup drives create, start and resume, and visible attaches the window so the decor view
		// is laid out with a real size before it is printed and drawn.
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().visible().get();
		// An expandable playlist reaches the list through its manager after the screen opens.
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Waits up to 10 seconds for the adapter to exist and hold at least one row, so the
		// printout and picture include the tracks.
		AppHost.await("the playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen " + activity.getClass().getSimpleName() + " shows:");
		print(root);
		// Math.max(1, …) keeps createBitmap from getting a zero size, which it rejects, if the
		// decor view had no layout size.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String file = "target/" + activity.getClass().getSimpleName() + ".png";
		// try-with-resources closes the file even if compress throws; FileOutputStream creates no
		// directories, so target/ must already exist.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drawn to " + file);
	}

	/** Prints the text of every shown TextView, in layout order. */
	private static void print(View view) {
		// Returning here also skips the whole subtree, so children of a hidden group are never
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
