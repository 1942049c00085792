package com.Dalridex.ML.Savage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays the screen out through its setContentView() hook, shows the title it
 * sets, hands the toolbar theme's colours to onToolbarSwatchReady, offers the other screens of
 * R.array.activity_000_classes in the options menu and goes Up to the parent screen, the first of
 * that array.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen can go Up to its parent.
	 */
	public static class ActivityHelper
	{
		/**
		 * @param activity		The screen
		 * @param themeFamily	The screen's theme family; every family goes Up alike
		 * @return	True when the screen's parent is another screen
		 */
		public boolean isParentReachable(Activity activity, String themeFamily)
		{
			if (!(activity instanceof AndromoActivity))
				return false;
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			return parents != null && parents.length > 0 && !parents[0].equals(activity.getClass().getName());
		}
	}

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	/**
	 * Sets the screen's layout; called from onCreate.
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called once the screen is built with the toolbar theme's bar and control colours.
	 */
	protected abstract void onToolbarSwatchReady(int primaryColor, int accentColor);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isParentReachable() && getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled())
		{
			int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				onToolbarSwatchReady(ThemeUtils.getColorAttribute(toolbarContext, R.attr.colorPrimary),
						ThemeUtils.getControlColor(toolbarContext));
			}
		}
	}

	protected void setToolbarTitle(int titleRes)
	{
		setTitle(titleRes);
	}

	/**
	 * Adds an item for each other screen of the app that is in the build.
	 * @param superCalled	True when the caller already ran Activity.onCreateOptionsMenu
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean superCalled)
	{
		boolean show = superCalled || super.onCreateOptionsMenu(menu);
		String[] classNames = getParentClassNamesArray();
		for (int i = 0; i < classNames.length; i++)
		{
			if (classNames[i].equals(getClass().getName()))
				continue;
			try
			{
				Intent intent = new Intent(this, Class.forName(classNames[i]));
				String name = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
				int titleRes = getResources().getIdentifier(name + "_activity_title", "string", getPackageName());
				menu.add(Menu.NONE, Menu.FIRST + i, Menu.CATEGORY_SECONDARY, titleRes != 0 ? getString(titleRes) : name)
						.setIntent(intent);
			}
			catch (ClassNotFoundException e)
			{
				// That screen is not in this build
			}
		}
		return show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			try
			{
				Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
			catch (ClassNotFoundException e)
			{
				return false;
			}
		}
		if (item.getIntent() != null)
		{
			startActivity(item.getIntent());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
