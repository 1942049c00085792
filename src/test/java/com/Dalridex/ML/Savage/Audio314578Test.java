package com.Dalridex.ML.Savage;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

public class Audio314578Test extends AudioScreenTest
{
	@Override
	Class<? extends Activity> screenClass()
	{
		return Audio314578.class;
	}

	@Test
	public void trackInfoThatCannotBeReadShowsWhatIsKnownOrFails()
	{
		// An asset that can't be opened: its title and description only
		((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(ASSET).uri = "missing.wav";
		pick(ASSET, 6);
		assertEquals("Tone One", infoField(R.id.title_text).getText().toString());
		assertEquals(View.VISIBLE, infoField(R.id.description_text).getVisibility());

		// The wait dialog with no track pending, as restored after a rotation
		screen.showDialog(3);
		driver.settle();
		assertEquals(string(R.string.unable_to_get_track_info), toast());
	}
}
