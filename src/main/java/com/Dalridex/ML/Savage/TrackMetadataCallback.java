/*
 * Called with looked-up metadata, it fills the activity's track info fields from the item and that
 * metadata, always blanking shoutcast. It then removes dialog 3 and shows dialog 2.
 */
package com.Dalridex.ML.Savage;

/**
 * Shows the track info dialog for an item once its metadata has been looked up.
 */
final class TrackMetadataCallback implements TrackMetadataListener {
    final Audio314604 audio;
    final AudioItem item;
    
    TrackMetadataCallback(Audio314604 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        // When metadata is null, the artist, album and year fields are blanked so that values set
        // on the activity for an earlier item are not shown.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.dismissTrackInfoDialog();
        audio.showDialog(2);
    }
} // end TrackMetadataCallback.
