/*
 * Removes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.Dalridex.ML.Savage;

import android.widget.Toast;

final class Audio314572_UnableTrackInfoRunnable implements Runnable {

	Audio314572_UnableTrackInfoRunnable(Audio314572 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio314572 owner;
}
