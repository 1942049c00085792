package com.Dalridex.ML.Savage;

/**
 * Receives the track information for an audio item, or the error that occurred while retrieving it.
 */
final class TrackInfoResultListener implements HttpTrackInfoTask.TrackInfoListener {
    final Audio314604 audio;
    final AudioItem item;
    
    TrackInfoResultListener(Audio314604 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(ShoutcastStats stats) {
        audio.showTrackInfo(item, stats);
    }
    
    @Override
    public final void onError(final String page, int errorCode) {
        // Only codes -3 and -1 store the stream's URI on the activity as lastBadStatsUri; any other
        // error code leaves that field unchanged and does nothing else.
        switch (errorCode) {
        case -3:
        case -1:
            audio.lastBadStatsUri = item.uri;
            break;
        default:
            break;
        }
    }
} // end TrackInfoResultListener.
