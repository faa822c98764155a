/*
 * Plain JUnit checks of TimeFormatter's m:ss and h:mm:ss output and of IdGenerator returning
 * distinct values.
 */
package com.Torlarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TimeAndIdTest
{
	@Test
	public void formatsMinutesAndSecondsThenHours()
	{
		// 999 ms truncates to 0:00; 3725000 ms is 1 h 2 min 5 s.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("59:59", TimeFormatter.format(3599000));
		assertEquals("1:02:05", TimeFormatter.format(3725000));
	}

	@Test
	public void idsDifferFromCallToCall()
	{
		assertNotEquals(IdGenerator.next(), IdGenerator.next());
	}
}
