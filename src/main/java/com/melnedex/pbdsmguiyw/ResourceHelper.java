/*
 * Looks up the app name's string id and turns an id into text; a non-positive id gives an empty
 * string and getString is not called.
 */
package com.melnedex.pbdsmguiyw;

import android.content.Context;

/**
 * The app's name, which the screens share when nothing is playing.
 */
public class ResourceHelper {

	/** The string resource of the app's name. */
	public static int getAppNameResId(Context ctx) {
		return R.string.app_name;
	}

	/** The string with the given id, or "" when the id is not a resource (0 or -1). */
	public static String getAppName(Context ctx, int id) {
		return id <= 0 ? "" : ctx.getString(id);
	}
}
