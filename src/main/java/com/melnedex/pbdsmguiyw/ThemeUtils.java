/*
 * Each lookup wraps one attribute in a one-element array, reads index 0 of the obtained TypedArray
 * with a fallback, and recycles the array before returning, because TypedArrays are pooled and
 * must be released.
 */
package com.melnedex.pbdsmguiyw;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads the screens' colours from theme attributes: the toolbar theme a screen's attribute points
 * to, and that theme's text colours for the player bar.
 */
public class ThemeUtils {

	/** The resource id that the theme attribute points to, or 0 when the theme leaves it unset. */
	public static int resolveResourceId(Context ctx, int attr) {
		TypedArray a = ctx.obtainStyledAttributes(new int[] {attr});
		int id = a.getResourceId(0, 0);
		a.recycle();
		return id;
	}

	/** The context seen through the given theme. */
	public static Context getThemedContext(Context ctx, int themeResId) {
		// The wrapper lays the theme over ctx's own, so attributes resolved on it give that
		// theme's values; this is the context that getTextColor expects.
		return new ContextThemeWrapper(ctx, themeResId);
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or activeColor when the theme gives none. */
	public static int getSecondaryTextColor(Context themed, int activeColor) {
		TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		// getColor also resolves a colour-state-list attribute to that list's default colour.
		int color = a.getColor(0, activeColor);
		a.recycle();
		return color;
	}

	/** The colour value of a colour attribute of the theme, 0 when unset. */
	public static int resolveColor(Context ctx, int attr) {
		TypedArray a = ctx.obtainStyledAttributes(new int[] {attr});
		// 0 is transparent black, so an unset attribute cannot be told apart from a transparent
		// colour.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
