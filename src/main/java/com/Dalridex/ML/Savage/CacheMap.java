/*
 * Declares the operations on the audio cache keyed by remote URI. Setters update an item's state,
 * path, saved flag and progress, getters read them back, and one StatusListener hears state
 * changes.
 */
package com.Dalridex.ML.Savage;

/**
 * The audio cache: one CacheItem per remote URI, with its state, local path, saved flag and
 * playback progress.
 */
public interface CacheMap
{
	interface StatusListener
	{
		/**
		 * Called with the key whose state changed and the state it now has.
		 */
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	/** Never null: an unknown key gives an empty item. */
	CacheItem getItem(String key);

	/** The folder that holds the downloaded files. */
	String getCachePath();

	void setStatusListener(StatusListener listener);

	void setProgress(String key, int progress);

	void setProgressAndStatus(String key, int progress, CacheItem.CacheState status);

	/** Adds the item when the key is unknown, and tells the status listener. */
	void setStatus(String key, CacheItem.CacheState status);

	void setPath(String key, String path);

	void setSaved(String key, boolean saved);

	/**
	 * Tells whether the key has an entry, which getItem cannot show because it never returns null.
	 */
	boolean hasItem(String key);

	/** True when the item's file has been downloaded and not deleted since. */
	boolean isReady(String key);

	/** NONE for an unknown key. */
	CacheItem.CacheState getStatus(String key);

	/** The local file of the item, empty for an unknown key. */
	String getPath(String key);

	String getDisplayName(String key);

	/** The path in the cache folder that a download of the key is written to. */
	String getTempPath(String key);
}
