/*
 * Turns milliseconds into clock text, always with US digits.
 */
package com.melnedex.pbdsmguiyw;

import java.util.Locale;

/**
 * Formats track positions and durations for the player bar.
 */
public class TimeFormatter {

	/** "m:ss", or "h:mm:ss" from one hour up; a negative time gives "0:00". */
	public static String format(int millis) {
		// Division truncates. For example, 3725000 ms is 3725 s, which is 1 hour, giving
		// "1:02:05"; 59999 ms is 59 s, giving "0:59".
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		return hours > 0
				? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
				: String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
