/*
 * Listener that turns TrackMetadata for one AudioItem into the track info shown on an Audio314590
 * screen. It ends the pending request, fills the six fields from item and metadata, sets
 * showingTrackInfo and opens dialog 2.
 */
package com.Dalridex.ML.Savage;

/**
 * Shows track info for item from received metadata. Null metadata blanks artist, album and year so
 * values from an earlier track are not shown.
 */
final class Audio314590_TrackMetadataCallback implements TrackMetadataListener
{
    final Audio314590 owner;
    final AudioItem item;

    Audio314590_TrackMetadataCallback(final Audio314590 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        owner.removeDialog(3);

        owner.clearTrackInfoRequest();

        // Title and description always come from item, never from the metadata.
        owner.trackInfoTitle = item.title;
        if (metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The shoutcast field is blank on both paths; only title, description and the three
        // metadata values are ever filled here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();

        owner.showingTrackInfo = true;

        // The earlier track info dialog is dismissed only after all fields are set, right before
        // dialog 2 opens.
        owner.dismissTrackInfoDialog();

        owner.showDialog(2);
    }
}
