package com.Dalridex.ML.Savage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;

public class Audio314572Test extends AudioScreenTest
{
	@Override
	Class<? extends Activity> screenClass()
	{
		return Audio314572.class;
	}

	@Test
	public void aRingtoneIsOfferedOnlyOnAPhone()
	{
		assertNotNull(item(contextMenu(ASSET), 1));
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(item(contextMenu(ASSET), 1));
		assertNotNull(item(contextMenu(ASSET), 2));
	}

	@Test
	public void anUnreadableAssetShowsTitleAndDescriptionOnly()
	{
		((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(ASSET).uri =
				"missing.wav";
		pick(ASSET, 6);
		assertEquals("Tone One", infoField(R.id.title_text).getText().toString());
		assertEquals(View.VISIBLE, infoField(R.id.description_text).getVisibility());
	}
}
