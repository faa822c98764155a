package com.Torlarel;

/**
 * The largest bitmap the hardware-accelerated canvas can draw, as recorded by
 * MaxTextureSizeLinearLayout; 0 until one has been drawn.
 */
public class MaxBitmapSize
{
	public static int width;
	public static int height;
}
