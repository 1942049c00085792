/*
 * Turns a millisecond count into "m:ss" text.
 */
package com.Dalridex.ML.Savage;

import java.util.Locale;

/**
 * Formats a playback time.
 */
public class TimeFormatter
{
	/**
	 * @param milliseconds	A time of 0 or more
	 * @return	The time as minutes and seconds, "m:ss"
	 */
	public static String format(int milliseconds)
	{
		// Truncates to whole seconds: 75,900 ms gives 75 s, shown as "1:15"; minutes don't wrap at
		// 60.
		int seconds = milliseconds / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
