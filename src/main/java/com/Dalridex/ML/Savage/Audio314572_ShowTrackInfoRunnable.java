/*
 * Fills the owner's track-info fields from the item's title and description alone, blanks the
 * other fields, removes dialog 3 and shows dialog 2.
 */
package com.Dalridex.ML.Savage;

final class Audio314572_ShowTrackInfoRunnable implements Runnable {

	Audio314572_ShowTrackInfoRunnable(Audio314572 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.dismissTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// Writing blanks overwrites any artist, album, year or shoutcast values left from an
		// earlier track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
	final Audio314572 owner;
	final AudioItem item;
}
