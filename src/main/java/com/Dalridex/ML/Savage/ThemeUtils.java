/*
 * Resolves single attributes against a context's theme, each through a one-entry TypedArray that
 * is recycled before returning. It derives the active control colour and a half-transparent
 * inactive colour from them. getThemedContext gives a context whose theme those reads use.
 */
package com.Dalridex.ML.Savage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public class ThemeUtils
{
	/**
	 * @return	The colour the theme gives the attribute, or Color.WHITE (-1) when it gives none
	 */
	public static int getColorAttribute(Context context, int attr)
	{
		// The array asks for just this attribute, so index 0 reads it.
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, Color.WHITE);
		// Recycled at once, because a TypedArray must not be used after recycle and holds
		// framework resources until then.
		values.recycle();
		return color;
	}

	/**
	 * @return	The resource id the theme gives the attribute, or 0 when it gives none
	 */
	public static int getResourceAttribute(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int resId = values.getResourceId(0, 0);
		values.recycle();
		return resId;
	}

	public static Context getThemedContext(Context context, int themeRes)
	{
		// The wrapper applies the given theme over the context, so attributes read through it
		// resolve against that theme.
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * @return	The theme's colour for active controls: its accent
	 */
	public static int getControlColor(Context context)
	{
		return getColorAttribute(context, R.attr.colorAccent);
	}

	/**
	 * @return	The theme's normal control colour at half its opacity, so that an inactive control
	 * 			stands apart from an active one; the accent at half opacity when the theme has none
	 */
	public static int getInactiveColor(Context context, int accentColor)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { R.attr.colorControlNormal });
		int color = values.getColor(0, accentColor);
		values.recycle();
		// Keeps the RGB bits and halves the alpha byte: 0xFF757575 becomes 0x7F757575, since 255 /
		// 2 = 127.
		return (color & 0x00FFFFFF) | ((Color.alpha(color) / 2) << 24);
	}
}
