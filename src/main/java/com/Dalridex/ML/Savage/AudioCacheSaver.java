/*
 * IntentService counterpart of AudioCacheLoader. On its worker thread it takes the map from the
 * AUDIO_CACHE extra and writes it with AudioCacheMap.write to a private file under the FILENAME
 * extra. It always answers with exactly one broadcast.
 */
package com.Dalridex.ML.Savage;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to the named file in the app's files folder, then
 * broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.Dalridex.ML.Savage.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.Dalridex.ML.Savage.extra.AUDIO_CACHE");
		// The result stays ERROR when the map or the file name is missing, or when any write
		// fails.
		String result = "ERROR";
		if (map != null && filename != null)
		{
			try
			{
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				try
				{
					map.write(out);
				}
				finally
				{
					out.close();
				}
				// Set only after close returns, so buffered bytes that fail to flush still give
				// ERROR.
				result = "SAVED";
			}
			catch (IOException e)
			{
				// reported as ERROR below
			}
		}
		// The action is the fixed prefix plus SAVED or ERROR.
		Intent local = new Intent("com.Dalridex.ML.Savage.AudioCacheSaver.broadcast." + result);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name may be null here when the extra was missing.
		local.putExtra("com.Dalridex.ML.Savage.extra.FILENAME", filename);
		sendBroadcast(local);
	}
}
