/*
 * Listener for one HttpTrackInfoTask run about one stream item of an Audio314590 screen. A result
 * goes straight to showTrackInfo with that item, and an error may mark the item's URI.
 */
package com.Dalridex.ML.Savage;

/**
 * Shows the stats returned for item.
 */
final class Audio314590_TrackInfoResultListener implements HttpTrackInfoTask.TrackInfoListener
{
    final Audio314590 owner;
    final AudioItem item;

    Audio314590_TrackInfoResultListener(final Audio314590 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastStats stats)
    {
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(final String error, final int errorCode)
    {
        // Only codes -3 and -1 keep the stream's URI in lastBadStatsUri; other codes are ignored.
        switch (errorCode)
        {
            case -3:
            case -1:
                owner.lastBadStatsUri = item.uri;
            // Case -1 falls through into default, which only breaks, so it ends exactly like case
            // -3 with no further effect.
            default:
                break;
        }
    }
}
