package com.Torlarel;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt in this project: it loads and shows no ads.
 * The screens call it where they place their ads.
 */
public class AdLoader
{
	/** Would load an ad into the screen's ad container (may be null); the stand-in leaves it empty. */
	static void load(Activity activity, LinearLayout container)
	{
	}

	/** Would resume the ads after the screen restarts; the stand-in does nothing. */
	static void resume()
	{
	}
}
