/*
 * Listener that receives TrackMetadata for one AudioItem and shows it on an Audio314587 screen. It
 * ends the pending request, sets the track fields from the item and the metadata, then opens
 * dialog 2.
 */
package com.Dalridex.ML.Savage;

final class Audio314587_TrackMetadataCallback implements TrackMetadataListener {
	final Audio314587 audio;
	final AudioItem item;

	Audio314587_TrackMetadataCallback(Audio314587 audio, AudioItem item) {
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
		this.audio.trackTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (result != null) {
			this.audio.trackArtist = result.artist;
			this.audio.trackAlbum = result.album;
			this.audio.trackYear = result.year;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		this.audio.resetTrackInfoScroll();
		this.audio.showingTrackInfo = true;
		// The earlier track info dialog is dismissed only after every field is set, just before
		// dialog 2 is shown.
		this.audio.dismissTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
