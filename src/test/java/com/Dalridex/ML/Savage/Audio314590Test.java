package com.Dalridex.ML.Savage;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;

public class Audio314590Test extends AudioScreenTest
{
	@Override
	Class<? extends Activity> screenClass()
	{
		return Audio314590.class;
	}

	@Test
	public void theRingtoneIsNotOfferedWithoutAPhone()
	{
		assertNotNull(item(contextMenu(ASSET), 1));
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(item(contextMenu(ASSET), 1));
		assertNotNull(item(contextMenu(ASSET), 3));
	}
}
