/*
 * Plain mutable static fields, one pair per process; readers must treat 0 as not yet known.
 */
package com.melnedex.pbdsmguiyw;

/**
 * The largest bitmap size of a hardware-accelerated canvas, recorded by
 * {@link MaxTextureSizeLinearLayout} on its first draw; 0 until then.
 */
public class TextureLimits {
	public static int maxWidth;
	public static int maxHeight;
}
