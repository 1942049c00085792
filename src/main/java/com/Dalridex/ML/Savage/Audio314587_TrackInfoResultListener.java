/*
 * Listener for one HttpTrackInfoTask about one stream item: stats go to Audio314587.showTrackInfo
 * together with that item, and some error codes mark the item's URI in lastBadStatsUri.
 */
package com.Dalridex.ML.Savage;

final class Audio314587_TrackInfoResultListener implements HttpTrackInfoTask.TrackInfoListener {
	final Audio314587 audio;
	final AudioItem item;

	Audio314587_TrackInfoResultListener(Audio314587 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -1 and -3 store the stream's URI in lastBadStatsUri; every other code is
		// ignored.
		switch (errorCode) {
			case -1:
			case -3:
				this.audio.lastBadStatsUri = this.item.uri;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onResult(ShoutcastStats stats) {
		// The item passed on is the one the listener was built with, not anything read from the
		// stats.
		this.audio.showTrackInfo(this.item,
				stats);
	}
}
