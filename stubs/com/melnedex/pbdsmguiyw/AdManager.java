package com.melnedex.pbdsmguiyw;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service behind the screens' content ads, which no registry serves.
 * It loads and shows no ad: the ad container stays empty.
 */
public final class AdManager {

	/** Would load a content ad into the container; shows none. */
	public static void attach(Activity activity, LinearLayout adContainer) {
	}

	/** Would refresh the ads when a screen comes back; does nothing. */
	public static void refresh() {
	}

	/** Would reset the ad flow after an interstitial; does nothing. */
	public static void reset() {
	}
}
