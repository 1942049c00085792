/*
 * Runnable that holds one Audio314578 screen and one AudioItem. When run, it ends any pending
 * track info request, overwrites the screen's track info fields from the item and opens dialog 2.
 */
package com.Dalridex.ML.Savage;

final class Audio314578_ShowTrackInfoRunnable implements Runnable {
	final Audio314578 audio;
	final AudioItem item;

	Audio314578_ShowTrackInfoRunnable(Audio314578 audio, AudioItem item) {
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
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.resetTrackInfoScroll();
		// The flag is set before showDialog(2), so it already reads true while dialog 2 is being
		// shown.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
