package com.Dalridex.ML.Savage;

/*
	Interface TrackMetadataListener
		Abstract Method Summary
			void	onMetadata(TrackMetadata trackmetadata)
*/

final class Audio314572$17 implements TrackMetadataListener {

	Audio314572$17(Audio314572 audio314572, AudioItem audioitem) {
		owner = audio314572;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata track) {
		// Dialog 3 is closed before the fields are filled and dialog 2 is opened.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null metadata result still opens the dialog, with blank artist, album and year.
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}
	
	final Audio314572 owner;
	final AudioItem item;
}
