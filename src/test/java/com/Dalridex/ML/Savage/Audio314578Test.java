/*
 * Runs every shared audio-screen test against Audio314578.
 */
package com.Dalridex.ML.Savage;

import android.app.Activity;

public class Audio314578Test extends AudioScreenTest
{
	@Override
	Class<? extends Activity> screenClass()
	{
		return Audio314578.class;
	}
}
