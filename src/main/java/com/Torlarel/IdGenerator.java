package com.Torlarel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. The counter starts from the clock, so a new process does not
 * hand out the codes of PendingIntents left by an earlier one.
 */
public class IdGenerator
{
	private static final AtomicInteger counter =
			new AtomicInteger((int) System.currentTimeMillis());

	public static int next()
	{
		return counter.incrementAndGet();
	}
}
