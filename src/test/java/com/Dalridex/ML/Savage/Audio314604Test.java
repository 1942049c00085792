/*
 * Runs the shared audio-screen tests against Audio314604. It also checks that next is refused with
 * a toast before any playlist exists.
 */
package com.Dalridex.ML.Savage;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Audio314604Test extends AudioScreenTest
{
	@Override
	Class<? extends Activity> screenClass()
	{
		return Audio314604.class;
	}

	@Test
	public void movingBeforeThePlaylistIsLoadedIsRefused()
	{
		// The list is still being loaded: the manager has not been given its intent yet
		screen = Robolectric.buildActivity(Audio314604.class).setup().get();
		click(R.id.next);
		assertEquals(string(R.string.error_no_playlist), toast());
	}
}
