/*
 * Gives the analytics agent a listener whose session-start callback does nothing.
 */
package com.melnedex.pbdsmguiyw;

import com.flurry.android.FlurryAgentListener;

/**
 * The listener that the application hands to the analytics agent.
 */
public class FlurryListener implements FlurryAgentListener {
	@Override
	public void onSessionStarted() {
	}
}
