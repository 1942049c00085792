/*
 * Listener that receives TrackMetadata for one AudioItem and shows it on an Audio314578 screen. It
 * ends the pending request, sets the track info fields from the item and the metadata, then opens
 * dialog 2.
 */
package com.Dalridex.ML.Savage;

final class Audio314578_TrackMetadataCallback implements TrackMetadataListener {
	final Audio314578 audio;
	final AudioItem item;

	Audio314578_TrackMetadataCallback(Audio314578 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata result) {
		// Closes dialog 3 and clears the request before filling in the fields and showing
		// dialog 2.
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoRequest();
		// Title and description always come from the item; only artist, album and year come from
		// the result.
		this.audio.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (result != null) {
			this.audio.trackInfoArtist = result.artist;
			this.audio.trackInfoAlbum = result.album;
			this.audio.trackInfoYear = result.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.resetTrackInfoScroll();
		this.audio.showingTrackInfo = true;
		// The earlier track info dialog is dismissed only after every field is set, just before
		// dialog 2 is shown.
		this.audio.dismissTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
