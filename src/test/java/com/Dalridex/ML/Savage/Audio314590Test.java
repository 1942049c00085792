/*
 * Runs every shared audio-screen test against Audio314590.
 */
package com.Dalridex.ML.Savage;

import android.app.Activity;

public class Audio314590Test extends AudioScreenTest
{
	@Override
	Class<? extends Activity> screenClass()
	{
		return Audio314590.class;
	}
}
