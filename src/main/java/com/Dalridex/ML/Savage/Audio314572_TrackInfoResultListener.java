package com.Dalridex.ML.Savage;

final class Audio314572_TrackInfoResultListener implements HttpTrackInfoTask.TrackInfoListener {

	/**
	 * Track info callback bound to one AudioItem; on success the stats are shown for that item.
	 */
	Audio314572_TrackInfoResultListener(Audio314572 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastStats stats) {
		owner.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String page, int errorCode) {
		// remember the stream whose status page was bad for these error codes
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadStatsUri = item.uri;
			break;
		default:
			break;
		}
	}
	
	final Audio314572 owner;
	final AudioItem item;
}
