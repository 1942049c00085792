/*
 * Runs every shared audio-screen test against Audio314572.
 */
package com.Dalridex.ML.Savage;

import android.app.Activity;

public class Audio314572Test extends AudioScreenTest
{
	@Override
	Class<? extends Activity> screenClass()
	{
		return Audio314572.class;
	}
}
