/*
 * A plain mutable record of one cached audio item's state, local path, saved flag and progress;
 * empty() gives a default one with state NONE and an empty path.
 */
package com.Dalridex.ML.Savage;

/**
 * One entry of the audio cache.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheState state = CacheState.NONE;
	/** The file was downloaded into the cache. */
	public boolean saved;
	public String path = "";
	public int progress;

	/** A fresh item for a key the cache does not hold. */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
