/*
 * Holds a live stream's listener counts, bitrate, on-air flag and song title. One shared empty
 * instance means that no statistics were read.
 */
package com.Dalridex.ML.Savage;

/**
 * A live stream's statistics as its SHOUTcast server's 7.html page reports them.
 */
public class ShoutcastStats
{
	/**
	 * Every count is 0 and the title is empty; since every caller shares this object, writing to
	 * its public fields would change what all of them see.
	 */
	private static final ShoutcastStats EMPTY = new ShoutcastStats();

	public int currentListeners;
	/** The page's STREAMSTATUS: non-zero while the stream is on the air. */
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	String songTitle = "";

	/**
	 * The one instance that stands for "no statistics"; callers compare with it by reference.
	 */
	public static ShoutcastStats empty()
	{
		return EMPTY;
	}

	/**
	 * The song the stream is playing, empty when the server names none.
	 */
	public String getSongTitle()
	{
		return songTitle;
	}
}
