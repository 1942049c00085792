/*
 * Fills the activity's track info fields from the item's title and description alone, and blanks
 * artist, album, year and shoutcast. It then clears the pending request, removes dialog 3 and
 * shows dialog 2.
 */
package com.Dalridex.ML.Savage;

/**
 * Shows the track info dialog for an item with only its title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio314604 audio;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio314604 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        audio.dismissTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
} // end ShowTrackInfoRunnable.
