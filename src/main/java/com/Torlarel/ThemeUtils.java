package com.Torlarel;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and theme overlays from the current theme.
 */
public class ThemeUtils
{
	/**
	 * Returns the resource id the theme attribute refers to, or 0 when the theme does not set it.
	 */
	public static int resolveThemeAttr(Context context, int attrResId)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attrResId, value, false)
				&& value.type == TypedValue.TYPE_REFERENCE)
		{
			return value.data;
		}
		return 0;
	}

	/**
	 * Returns the context's theme with the given theme overlay applied on top.
	 */
	public static Resources.Theme getThemeForId(Context context, int themeResId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/**
	 * The theme's primary text colour, used for the active icons.
	 */
	public static int getPrimaryColor(Resources.Theme theme)
	{
		return getColor(theme, android.R.attr.textColorPrimary, 0xFFFFFFFF);
	}

	/**
	 * The theme's secondary text colour, used for the inactive icons; fallback when unset.
	 */
	public static int getInactiveColor(Resources.Theme theme, int fallback)
	{
		return getColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * The colour of a colour attribute of the context's theme, 0 when unset.
	 */
	public static int resolveColorAttr(Context context, int attrResId)
	{
		return getColor(context.getTheme(), attrResId, 0);
	}

	private static int getColor(Resources.Theme theme, int attrResId, int fallback)
	{
		TypedArray a = theme.obtainStyledAttributes(new int[] { attrResId });
		try
		{
			return a.getColor(0, fallback);
		}
		finally
		{
			a.recycle();
		}
	}
}
