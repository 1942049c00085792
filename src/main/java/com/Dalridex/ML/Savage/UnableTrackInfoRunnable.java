package com.Dalridex.ML.Savage;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a toast saying the track info could not be retrieved.
 */
final class UnableTrackInfoRunnable implements Runnable {
    final Audio314604 audio;
    
    UnableTrackInfoRunnable(Audio314604 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast; no track info field is touched.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
} // end UnableTrackInfoRunnable.
