package com.Torlarel;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen sizes for laying out columns.
 */
public class ScreenUtils
{
	/**
	 * True in landscape, where the columns are refitted to keep the portrait column width.
	 */
	public static boolean shouldFitColumns(Context context)
	{
		return context.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The screen's width in pixels when held upright, the shorter side.
	 */
	public static int getScreenWidth(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
