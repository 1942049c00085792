/*
 * Runnable that holds one Audio314587 screen and one AudioItem. When run, it ends any pending
 * track info request, overwrites the screen's track fields from the item and opens dialog 2.
 */
package com.Dalridex.ML.Savage;

final class Audio314587_ShowTrackInfoRunnable implements Runnable {
	final Audio314587 audio;
	final AudioItem item;

	Audio314587_ShowTrackInfoRunnable(Audio314587 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the track info dialog with only the item's title and description, and the other
		// fields cleared.
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoRequest();
		this.audio.dismissTrackInfoDialog();
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		this.audio.resetTrackInfoScroll();
		// The flag is set before showDialog(2), so it already reads true while dialog 2 is being
		// shown.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
