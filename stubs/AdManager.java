// STAND-IN: the ad service is not rebuilt. This class lets the screens' ad calls run and shows no
// ad; the ad layout stays empty and hidden.
package com.Dalridex.ML.Savage;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager
{
	public static void loadBanner(Activity activity, LinearLayout adLayout)
	{
		if (adLayout != null)
			adLayout.setVisibility(View.GONE);
	}

	public static void onRestart()
	{
	}
}
