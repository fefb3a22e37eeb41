package com.melnedex.pbdsmguiyw;

/**
 * The listener that the application hands to the analytics agent.
 */
public class FlurryListener {
}
