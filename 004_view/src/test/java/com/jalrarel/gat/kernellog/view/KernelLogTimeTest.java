/*
 * Checks how KernelLogMessageParser derives each message's android time. A reference line pairs a
 * wall-clock time with its kernel time, and later lines get that time plus their kernel offset,
 * shown to the millisecond. Lines before any reference get the unknown pattern. Each check uses a
 * fresh parser, so each parser keeps its own reference.
 */
package com.jalrarel.gat.kernellog.view;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/** The android time the parser gives each kernel line from the last time reference line. */
public class KernelLogTimeTest {

	private static final String UNKNOWN = "??-?? ??:??:??.???";

	@BeforeClass
	public static void fixZone() {
		// Pins the default zone to UTC so the formatted times do not depend on the machine running
		// the tests.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	private static String[] androidTimes(KernelLogMessageParser parser, String... lines) {
		List<KernelLogMessage> messages = parser.processLogLines(lines);
		String[] times = new String[messages.size()];
		for (int i = 0; i < times.length; i++) {
			times[i] = messages.get(i).getAndroidTime();
		}
		return times;
	}

	@Test
	public void kernelTimeIsAddedExactlyToTheAndroidTimeReference() {
		String[] times = androidTimes(new KernelLogMessageParser(),
				"<6>[    2.000000] before any reference",
				"<5>[  200.000000] (0)[1:swapper]android time 2012-01-01 10:00:00.250",
				"<6>[  201.100000] 1.1 s later",
				"<6>[  200.000500] half a millisecond later",
				"<6>[  199.000000] before the reference",
				"<6>[ 2792000.000000] 32 days later");
		assertEquals(UNKNOWN, times[0]);
		assertEquals("01-01 10:00:00.250", times[1]);
		// 201.1 − 200 = 1.1 s, so 10:00:00.250 plus 1.1 s gives 10:00:01.350.
		assertEquals("01-01 10:00:01.350", times[2]);
		assertEquals("01-01 10:00:00.250", times[3]);
		// A kernel time earlier than the reference yields the reference time itself, not an
		// earlier one.
		assertEquals("01-01 10:00:00.250", times[4]);
		// 2792000 − 200 = 2791800 s, which is 32 days plus 27000 s (7 h 30 min), so January 1
		// 10:00 becomes February 2 17:30.
		assertEquals("02-02 17:30:00.250", times[5]);

		times = androidTimes(new KernelLogMessageParser(),
				"<6>[  100.000000] android time 2012-01-01 10:00:00.000",
				"<6>[  100.000500] a",
				"<6>[  101.100000] b");
		assertEquals("01-01 10:00:00.000", times[1]);
		assertEquals("01-01 10:00:01.100", times[2]);
	}

	@Test
	public void utcLinesAreReferencesToo() {
		String[] times = androidTimes(new KernelLogMessageParser(),
				"<6>[  300.000000] 2012-01-02 03:04:05.123456789 UTC",
				"<6>[  301.000000] a",
				"<6>[  400.000000] suspend: exit suspend, ret = 0 (2012-01-03 01:02:03.5 UTC)",
				"<6>[  400.200000] b");
		// The nanosecond fraction .123456789 keeps only its first three digits.
		assertEquals("01-02 03:04:05.123", times[0]);
		assertEquals("01-02 03:04:06.123", times[1]);
		assertEquals("01-03 01:02:03.500", times[2]);
		assertEquals("01-03 01:02:03.700", times[3]);
	}

	@Test
	public void aNewStreamDoesNotUseTheReferenceOfTheLastOne() {
		androidTimes(new KernelLogMessageParser(), "<6>[  200.000000] android time 2012-01-01 10:00:00.250");
		// the device rebooted: its kernel time starts again
		assertEquals(UNKNOWN, androidTimes(new KernelLogMessageParser(), "<6>[    2.000000] hello")[0]);
	}
}
