package com.Torlarel;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). start() on a
 * running controller and stop() on a stopped one do nothing.
 */
public class BlinkController
{
	private static final long TICK_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			handler.postDelayed(this, TICK_MILLIS);
		}
	};

	public BlinkController(Runnable tick)
	{
		this.tick = tick;
	}

	public void start()
	{
		if (!running)
		{
			running = true;
			handler.postDelayed(loop, TICK_MILLIS);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(loop);
	}
}
