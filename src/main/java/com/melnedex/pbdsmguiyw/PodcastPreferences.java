/*
 * Gives the screens a fixed player type, whatever the context.
 */
package com.melnedex.pbdsmguiyw;

import android.content.Context;

/**
 * The screens' podcast player settings.
 */
public class PodcastPreferences {

	/** The kind of player the screens use; streaming is the only one. */
	public static PlayerType getPlayerType(Context ctx) {
		return PlayerType.STREAM;
	}
}
