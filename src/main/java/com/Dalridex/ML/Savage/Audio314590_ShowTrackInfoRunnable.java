/*
 * Runnable kept with one Audio314590 screen and one AudioItem. Each run overwrites all six track
 * info fields of that screen, so nothing from an earlier track is left, and then opens dialog 2.
 */
package com.Dalridex.ML.Savage;

/**
 * Shows track info from the item alone, leaving artist, album, year and shoutcast fields blank.
 */
final class Audio314590_ShowTrackInfoRunnable implements Runnable
{
    final Audio314590 owner;
    final AudioItem item;

    Audio314590_ShowTrackInfoRunnable(final Audio314590 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and the pending request cleared before any field changes, the same
        // order the metadata callback follows.
        owner.removeDialog(3);

        owner.clearTrackInfoRequest();

        owner.dismissTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();

        // The flag is already true when showDialog(2) is called.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
