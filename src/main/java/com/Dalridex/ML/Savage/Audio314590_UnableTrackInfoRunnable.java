/*
 * Runnable for an Audio314590 screen, run when no track info could be had; it shows a failure
 * toast in place of the track info dialog.
 */
package com.Dalridex.ML.Savage;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio314590_UnableTrackInfoRunnable implements Runnable
{
    final Audio314590 owner;

    Audio314590_UnableTrackInfoRunnable(final Audio314590 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The screen is the Toast's context, and the message stays up for the long duration.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
