/*
 * Converts raw kernel log lines into KernelLogMessage objects and drops every line that is not in
 * the "<level>[time] text" form. The wall-clock time of each kept line comes from the reference
 * shared through KernelTimeConverse, converted by DateWithTimeZome. Until a reference exists, the
 * placeholder text is used. The mCur fields hold the values of the last kept line.
 */
package com.jalrarel.gat.kernellog.view;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class KernelLogMessageParser {
	private KernelLogLevel mCurLogLevel;
	private String mCurKernelTime;
	private String mCurAndroidTime;
	private String mCurMsg;

	// Kernel log format: <0>[   2.000000] hello
	private static Pattern sKernelLogPattern = Pattern
			.compile("^\\<(\\d)\\>\\[\\s*(\\d+.\\d+)\\]\\s*(.*)$");

	public KernelLogMessageParser() {
		mCurLogLevel = KernelLogLevel.WARNING;
		mCurKernelTime = "?.?";
		mCurAndroidTime = "??-?? ??:??:??.???";
		mCurMsg = "?";
		// A new stream (another device, or the device after a reboot) starts without the time
		// reference of an earlier one.
		KernelTimeConverse.getInstance().setRefindStardard();
	}

	// Convert kernellog lines into KernelLogMessages
	public List<KernelLogMessage> processLogLines(String lines[]) {
		List<KernelLogMessage> messages = new ArrayList<KernelLogMessage>(
				lines.length);

		for (String line : lines) {
			// empty line?
			if (line.length() == 0) {
				continue;
			}

			// keep only lines in the kernel log format

			Matcher m = sKernelLogPattern.matcher(line);
			if (m.matches()) {
				mCurLogLevel = KernelLogLevel
						.getByLetterString(m.group(1));
				mCurKernelTime = m.group(2);
				mCurMsg = m.group(3).trim();

				mCurAndroidTime = getAndroidTime(mCurMsg, mCurKernelTime);

				KernelLogMessage logMessage = new KernelLogMessage(
						mCurLogLevel, mCurKernelTime, mCurAndroidTime, mCurMsg);
				messages.add(logMessage);
			} 
		}

		return messages;
	}

	private String getAndroidTime(String line, String kernelTime) {
		String androidTime = "??-?? ??:??:??.???";
		KernelTimeConverse.getInstance()
				.findUTCTimeInfo(line, kernelTime);
		KernelTimeConverse.AndroidTimeStandard utcStand = KernelTimeConverse
				.getInstance().getAndroidTimeStandard();
		if (utcStand != null) {
			String timeStamp = DateWithTimeZome.getInstance()
					.ParseDateFromString(utcStand, "Asia/Hong_Kong",
							kernelTime);
			if (timeStamp != null) {
				androidTime = timeStamp;
			}
		}
		return androidTime;
	}
}
