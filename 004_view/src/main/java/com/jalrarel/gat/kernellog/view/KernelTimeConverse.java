/*
 * Keeps one shared reference point that pairs a date and time read from a log line with the kernel
 * time the caller supplies. findUTCTimeInfo tries three line formats in turn and, on the first
 * match, replaces the stored reference and marks it found. getAndroidTimeStandard hands that
 * reference out only while the found flag is set. setRefindStardard clears the flag, so callers
 * get null until a later line matches again.
 */
package com.jalrarel.gat.kernellog.view;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KernelTimeConverse {

	private static KernelTimeConverse sInstance = null;

	/**
	 * Matches a line that begins with the date, such as "2020-01-02 03:04:05.678 UTC" followed by
	 * any text; group 8 is captured but never read.
	 */
	private static Pattern sUTCTimePattern = Pattern
			.compile("^(\\d+)-(\\d+)-(\\d+)\\s(\\d+):(\\d+):(\\d+).(\\d+)\\s+UTC(.*)$");
	/**
	 * Same fields as the pattern above, but the date may come after any text and an opening
	 * parenthesis.
	 */
	private static Pattern sUTCTimeWakePattern = Pattern
			.compile("^.*\\((\\d+)-(\\d+)-(\\d+)\\s(\\d+):(\\d+):(\\d+).(\\d+)\\s+UTC(.*)$");
	private static Pattern sAndroidTimeWakePattern = Pattern
			.compile("^.*android\\stime\\s+(\\d+)-(\\d+)-(\\d+)\\s(\\d+):(\\d+):(\\d+).(\\d+)$");

	public static class AndroidTimeStandard {
		public String mYear;
		public String mMonth;
		public String mDate;
		public String mHour;
		public String mMinute;
		public String mSecond;
		public String mMicroSecond;
		public String mKernelTime;

		/**
		 * Leaves out the fractional part and the kernel time, so the example above gives
		 * "2020-01-02 03:04:05".
		 */
		public String toString() {
			return mYear + "-" + mMonth + "-" + mDate + " " + mHour + ":"
					+ mMinute + ":" + mSecond;
		}
	}

	private AndroidTimeStandard androidTimeInfo = null;
	/**
	 * Set on every successful match and cleared only by setRefindStardard; a failed match keeps
	 * the earlier reference and flag.
	 */
	private boolean bFindUTCTimeStand = false;

	private KernelTimeConverse() {

	}

	public static KernelTimeConverse getInstance() {
		if (sInstance == null) {
			sInstance = new KernelTimeConverse();
		}
		return sInstance;
	}

	public void setRefindStardard() {
		bFindUTCTimeStand = false;
	}

	/**
	 * Returns false without changing stored state when no pattern matches the whole line; the
	 * android time form is tried first.
	 */
	public boolean findUTCTimeInfo(String log, String kernelTime) {
		Matcher matcher = sAndroidTimeWakePattern.matcher(log);
		if (matcher.matches()) {
			androidTimeInfo = new AndroidTimeStandard();
			androidTimeInfo.mYear = matcher.group(1);
			androidTimeInfo.mMonth = matcher.group(2);
			androidTimeInfo.mDate = matcher.group(3);

			androidTimeInfo.mHour = matcher.group(4);
			androidTimeInfo.mMinute = matcher.group(5);
			androidTimeInfo.mSecond = matcher.group(6);
			androidTimeInfo.mMicroSecond = matcher.group(7);
			androidTimeInfo.mKernelTime = kernelTime;

			bFindUTCTimeStand = true;
		} else {
			matcher = sUTCTimePattern.matcher(log);
			if (matcher.matches()) {
				androidTimeInfo = new AndroidTimeStandard();
				androidTimeInfo.mYear = matcher.group(1);
				androidTimeInfo.mMonth = matcher.group(2);
				androidTimeInfo.mDate = matcher.group(3);

				androidTimeInfo.mHour = matcher.group(4);
				androidTimeInfo.mMinute = matcher.group(5);
				androidTimeInfo.mSecond = matcher.group(6);
				androidTimeInfo.mMicroSecond = matcher.group(7);
				androidTimeInfo.mKernelTime = kernelTime;

				bFindUTCTimeStand = true;
			} else {
				matcher = sUTCTimeWakePattern.matcher(log);
				if (matcher.matches()) {
					androidTimeInfo = new AndroidTimeStandard();
					androidTimeInfo.mYear = matcher.group(1);
					androidTimeInfo.mMonth = matcher.group(2);
					androidTimeInfo.mDate = matcher.group(3);

					androidTimeInfo.mHour = matcher.group(4);
					androidTimeInfo.mMinute = matcher.group(5);
					androidTimeInfo.mSecond = matcher.group(6);
					androidTimeInfo.mMicroSecond = matcher.group(7);
					androidTimeInfo.mKernelTime = kernelTime;

					bFindUTCTimeStand = true;
				} else {
					return false;
				}
			}
		}

		return true;
	}

	public AndroidTimeStandard getAndroidTimeStandard() {
		if (bFindUTCTimeStand) {
			return androidTimeInfo;
		} else {
			return null;
		}
	}

}
