/*
 * Checks that TimeFormatter.format turns milliseconds into m:ss below one hour and into h:mm:ss
 * from one hour on.
 */
package com.DJ.Slo.Gelanggang;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

	@Test
	public void minutesAndSecondsThenHoursFromOneHourOn() {
		assertEquals("0:00", TimeFormatter.format(0));
		// Partial seconds are dropped, so 59999 ms gives 0:59 rather than 1:00.
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("1:01", TimeFormatter.format(61000));
		assertEquals("59:59", TimeFormatter.format(3599999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("12:02:03", TimeFormatter.format(43323000));
	}
}
