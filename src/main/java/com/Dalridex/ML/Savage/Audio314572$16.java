package com.Dalridex.ML.Savage;

/*
	Interface TrackInfoListener
		Abstract Method Summary
			void	onResult(ShoutcastStats stats)
			void	onError(String raw, int errorCode)
*/

final class Audio314572$16 implements HttpTrackInfoTask.TrackInfoListener {

	/**
	 * Track info callback bound to one AudioItem; on success the stats are shown for that item.
	 */
	Audio314572$16(Audio314572 audio314572, AudioItem audioitem) {
		owner = audio314572;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastStats shoutcasttrackinfo) {
		owner.showTrackInfo(item, shoutcasttrackinfo);
	}

	@Override
	public final void onError(String raw, int errorCode) {
		// remember the stream whose status page was bad for these error codes
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = item.uri;
			break;
		default:
			break;
		}
	}
	
	final Audio314572 owner;
	final AudioItem item;
}
