/*
 * Receives track metadata and fills the owner's track-info fields: title and description from the
 * item, and artist, album and year from the metadata. It then removes dialog 3 and shows dialog 2.
 */
package com.Dalridex.ML.Savage;

final class Audio314572_TrackMetadataCallback implements TrackMetadataListener {

	Audio314572_TrackMetadataCallback(Audio314572 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		// Null metadata blanks the three fields, so values from an earlier track do not carry
		// over.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.dismissTrackInfoDialog();
		owner.showDialog(2);
	}
	
	final Audio314572 owner;
	final AudioItem item;
}
