/*
 * Two compile-time constants, both true, are returned by the static getters, so caching and
 * automatic downloads are always on.
 */
package com.Dalridex.ML.Savage;

/**
 * The user's cache settings. The app offers no screen to change them, so both are on.
 */
public class CacheSettings
{
	private static final boolean cacheEnabled = true;
	private static final boolean autoDownloadEnabled = true;

	/** Downloads are kept in the cache. */
	public static boolean isCacheEnabled()
	{
		return cacheEnabled;
	}

	/** Queued downloads are started without asking. */
	public static boolean isAutoDownloadEnabled()
	{
		return autoDownloadEnabled;
	}
}
