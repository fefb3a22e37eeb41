/*
 * Holds only four int constants, so callers compare ad states by value rather than through an
 * enum.
 */
package com.melnedex.pbdsmguiyw;

/**
 * Stand-in for the ad service's ad states, which no registry serves: the values
 * {@link InterstitialHelperBase#getState()} returns.
 */
public final class AdState {
	public static final int IDLE = 0;
	public static final int LOADED = 1;
	public static final int SHOWING = 2;
	public static final int FAILED = 3;
}
