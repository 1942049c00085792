package com.Dalridex.ML.Savage;

import java.io.IOException;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset file, which it closes afterwards.
 */
public class AssetTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackMetadata>
{
	private final TrackMetadataListener listener;

	public AssetTrackInfoTask(TrackMetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files)
	{
		try
		{
			return TrackMetadata.read(files[0]);
		}
		finally
		{
			try
			{
				files[0].close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata)
	{
		listener.onMetadata(metadata);
	}
}
