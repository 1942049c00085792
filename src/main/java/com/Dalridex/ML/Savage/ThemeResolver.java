/*
 * Looks up the app's theme resource in its ApplicationInfo and its display label through the
 * package manager.
 */
package com.Dalridex.ML.Savage;

import android.content.Context;

/**
 * Finds the app's theme and the names that go with it.
 */
public class ThemeResolver
{
	/**
	 * @return	The app's theme resource, or -1 when it has none
	 */
	public static int getThemeIndex(Context context)
	{
		int theme = context.getApplicationInfo().theme;
		// ApplicationInfo gives 0 when the manifest sets no theme, and that case is reported as
		// -1.
		return theme != 0 ? theme : -1;
	}

	/**
	 * @return	The app's name; every theme of this app shows the same one
	 */
	public static String getAppName(Context context, int themeIndex)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
