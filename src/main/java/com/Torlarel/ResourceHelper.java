package com.Torlarel;

import android.content.Context;

/**
 * The share "theme" of the app: the name shares fall back to when no track gives any text.
 * Its index is the string resource id of the app's label.
 */
public class ResourceHelper
{
	/**
	 * Returns the string resource id of the app's label, or 0 when the label is plain text.
	 */
	public static int getThemeIndex(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * Returns the name for a theme index from getThemeIndex; 0 or -1 reads the app's label.
	 */
	public static String getThemeName(Context context, int themeIndex)
	{
		if (themeIndex > 0)
		{
			return context.getString(themeIndex);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
