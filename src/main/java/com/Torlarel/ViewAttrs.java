package com.Torlarel;

/**
 * Attribute sets read by the app's custom views.
 */
public class ViewAttrs
{
	public static class Styleable
	{
		/**
		 * adjustBy (0), heightRatio (1), parentId (2), widthRatio (3).
		 */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
