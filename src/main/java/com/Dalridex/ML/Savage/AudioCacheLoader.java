/*
 * IntentService that loads the saved audio cache on its worker thread. It reads the file named by
 * the FILENAME extra with AudioCacheMap.read and answers with one broadcast that always carries
 * that file name. The reply starts as ERROR and becomes LOADED only once a map is in hand.
 */
package com.Dalridex.ML.Savage;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the named file in the app's files folder and broadcasts LOADED with
 * it, or ERROR when the file cannot be read. A file that does not exist yet is an empty cache.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.Dalridex.ML.Savage.extra.FILENAME");
		// The reply is built as ERROR first, so any failure below leaves that action unchanged.
		Intent local = new Intent("com.Dalridex.ML.Savage.AudioCacheLoader.broadcast.ERROR");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("com.Dalridex.ML.Savage.extra.FILENAME", filename);
		try
		{
			AudioCacheMap map = new AudioCacheMap();
			File file = getFileStreamPath(filename);
			if (file.exists())
			{
				// The finally block closes the stream even when read throws.
				DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
				try
				{
					map = AudioCacheMap.read(in);
				}
				finally
				{
					in.close();
				}
			}
			// Reached only after a missing file (empty map) or a complete read.
			local.setAction("com.Dalridex.ML.Savage.AudioCacheLoader.broadcast.LOADED");
			local.putExtra("com.Dalridex.ML.Savage.extra.AUDIO_CACHE", map);
		}
		catch (IOException | IllegalArgumentException e)
		{
			// a broken file stays reported as ERROR
		}
		// IllegalArgumentException comes from AudioCacheMap.read when a stored state name is no
		// CacheState value. Both kinds of failure arrive here as ERROR without a map.
		sendBroadcast(local);
	}
}
