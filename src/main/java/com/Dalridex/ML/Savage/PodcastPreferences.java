/*
 * Supplies playback settings; the stream type ignores the context and is always STREAM.
 */
package com.Dalridex.ML.Savage;

import android.content.Context;

/**
 * The user's playback settings.
 */
public class PodcastPreferences
{
	/**
	 * @return	The playback mode; this app streams every track
	 */
	public static StreamType getStreamType(Context context)
	{
		return StreamType.STREAM;
	}
}
