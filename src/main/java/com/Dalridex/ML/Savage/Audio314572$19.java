package com.Dalridex.ML.Savage;

import android.widget.Toast;

/*
	Interface Runnable
		Abstract Method Summary
			void	run()
			              Starts executing the active part of the class' code. 
*/

final class Audio314572$19 implements Runnable {

	Audio314572$19(Audio314572 audio314572) {
		owner = audio314572;
	}

	/**
	 * Failure path: closes dialog 3 and shows a long toast instead of the track dialog.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio314572 owner;
}
