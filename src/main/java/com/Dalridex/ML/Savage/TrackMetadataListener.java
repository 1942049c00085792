package com.Dalridex.ML.Savage;

/**
 * Receives a file's tags from AssetTrackInfoTask or StreamTrackInfoTask, on the main thread.
 */
public interface TrackMetadataListener
{
	/**
	 * @param metadata the tags, or null when they could not be read
	 */
	void onMetadata(TrackMetadata metadata);
}
