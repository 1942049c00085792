/*
 * Reads the tags of a URL or path off the main thread and hands them, or null, to the listener on
 * the main thread.
 */
package com.Dalridex.ML.Savage;

/**
 * Reads the tags of a file at a URL or path.
 */
public class StreamTrackInfoTask extends TrackInfoLoader<String, TrackMetadata>
{
	private final TrackMetadataListener listener;

	public StreamTrackInfoTask(TrackMetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris)
	{
		// Only the first argument is read.
		return TrackMetadata.read(uris[0]);
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata)
	{
		listener.onMetadata(metadata);
	}
}
