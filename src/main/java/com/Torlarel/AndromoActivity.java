package com.Torlarel;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the screen's layout through the setContentView() hook and
 * uses the platform action bar as the toolbar. Once the screen's own onCreate is done, it reports
 * the toolbar colours and starts the delayed ad load.
 */
public abstract class AndromoActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The screen sets its layout exactly once, so the toolbar exists for setToolbarTitle.
		setContentView();

		ActionBar actionBar = getActionBar();
		if (actionBar != null && !isToolbarEnabled())
		{
			actionBar.hide();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// The subclass has inflated its player bar. -1 means no swatch colour: the screen then
		// takes its colours from the toolbar theme. Reported here, before the bound services and
		// the playlist broadcasts can answer, so it never repaints the indicators they set.
		onToolbarSwatchReady(-1, -1);
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	/**
	 * Called by the screens at the end of their onCreateOptionsMenu. The base adds no items of
	 * its own; returning true shows the menu.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu,
			boolean addBaseItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad()
	{
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * Called once the player bar exists, with the toolbar background colour and the icon and text
	 * colour; -1 stands for no colour.
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

	/**
	 * Tells whether a screen can go up to a parent screen.
	 */
	public static class ParentActivityChecker
	{
		/**
		 * True when the screen names a parent screen other than itself. The style name does not
		 * change the answer.
		 */
		public boolean isReachable(Activity activity, String style)
		{
			if (activity instanceof AndromoActivity)
			{
				String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
				for (String name : parents)
				{
					if (!activity.getClass().getName().equals(name))
					{
						return true;
					}
				}
			}
			return false;
		}
	}
}
