/*
 * Runnable for an Audio314578 screen that ends the wait for track info with a failure message in
 * place of a dialog.
 */
package com.Dalridex.ML.Savage;

import android.widget.Toast;

final class Audio314578_UnableTrackInfoRunnable implements Runnable {
	final Audio314578 audio;

	Audio314578_UnableTrackInfoRunnable(Audio314578 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast saying track info is unavailable.
		this.audio.removeDialog(3);
		// The screen itself serves as the Toast's context.
		Toast.makeText(this.audio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
