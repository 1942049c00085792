/*
 * Reads a media source's artist, album and year with MediaMetadataRetriever, and returns null when
 * the source can't be opened. The retriever is released on every path.
 */
package com.Dalridex.ML.Savage;

import java.io.IOException;
import java.util.HashMap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * A file's tags; a tag the file doesn't hold is null.
 */
public class TrackMetadata
{
	public String artist;
	public String album;
	public String year;

	/**
	 * Reads the tags of an AssetFileDescriptor's data, or of a URL or file path.
	 * @return the tags, or null when the source holds no media that can be read
	 */
	static TrackMetadata read(Object source)
	{
		// A new retriever per call, so reads from different tasks never share one.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (source instanceof AssetFileDescriptor)
			{
				AssetFileDescriptor file = (AssetFileDescriptor) source;
				// An asset can be a slice of a larger file, so the offset and length pick out just
				// its bytes.
				retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			}
			else
				retriever.setDataSource((String) source, new HashMap<String, String>());
			TrackMetadata metadata = new TrackMetadata();
			metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return metadata;
		}
		catch (RuntimeException e)
		{
			// setDataSource throws IllegalArgumentException for a source it can't open. That
			// failure, or a source of another type failing its String cast, ends here as a null
			// result.
			e.printStackTrace();
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
