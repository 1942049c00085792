package com.Dalridex.ML.Savage;

/*
	Interface Runnable
		Abstract Method Summary
			void	run()
			              Starts executing the active part of the class' code. 
*/

final class Audio314572$18 implements Runnable {

	/**
	 * Shows the track dialog with only the item's title and description; every other field is
	 * blank.
	 */
	Audio314572$18(Audio314572 audio314572, AudioItem audioitem) {
		owner = audio314572;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.refreshTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
	final Audio314572 owner;
	final AudioItem item;
}
