/*
 * Turns a kernel timestamp into wall-clock text of the form "MM-dd HH:mm:ss.mmm" by offsetting a
 * reference that pairs a date with a kernel time. ParseDateFromString parses the reference date
 * and adds the whole seconds that calculateKernerlTime counts from it. It then appends the
 * millisecond digits that the same call leaves in mMircoSecond, so the calculation must run before
 * that suffix is read.
 */
package com.jalrarel.gat.kernellog.view;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateWithTimeZome {
	private final int mSecond = 1000;
	private static DateWithTimeZome sThis = null;
	/**
	 * Millisecond digits left by the last calculateKernerlTime call, at most three; null means no
	 * fraction is appended.
	 */
	private String mMircoSecond = null;
	private static Pattern sKernelTimePattern = Pattern
			.compile("^(\\d+)\\.(\\d+)$");
	private String oldTimeZoneID = null;
	private int oldTimeZoneOffSet = 0;
	private TimeZone oldTZ = null;

	private DateWithTimeZome() {

	}

	public static DateWithTimeZome getInstance() {
		return ((DateWithTimeZome.sThis != null) ? DateWithTimeZome.sThis
				: new DateWithTimeZome());
	}

	/**
	 * Returns the placeholder text when timeStandard is null or its text fails to parse as
	 * "yyyy-MM-dd HH:mm:ss".
	 */
	public String ParseDateFromString(KernelTimeConverse.AndroidTimeStandard timeStandard,
			String timeZoneID, String newKernelTime) {
		// yyyy-MM-dd HH:mm:ss
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		int timeZoneOffSet = 0;
		TimeZone tz = null;
		long ts = 0;
		String retString;
		String ret = "??-?? ??:??:??.???";
		if (null == timeStandard) {
			System.out.println(" *****  timeStandard = null  ****");
			return ret;
		}
		try {
			java.util.Date date = null;
			if (timeZoneID != oldTimeZoneID) {
				tz = TimeZone.getTimeZone(timeZoneID);
				timeZoneOffSet = tz.getRawOffset();

				this.oldTimeZoneID = timeZoneID;
				this.oldTimeZoneOffSet = timeZoneOffSet;
				this.oldTZ = tz;
			} else {
				timeZoneOffSet = this.oldTimeZoneOffSet;
				tz = this.oldTZ;
			}
			date = sdf.parse(timeStandard.toString());
			ts = date.getTime();
			// Only whole seconds move the date, so an offset of 2.095678 s adds 2000 ms; the
			// ".095" is appended as text below.
			ts = ts
					+ calculateKernerlTime(timeStandard,
							newKernelTime) * (long) mSecond;
			sdf = new java.text.SimpleDateFormat("MM-dd HH:mm:ss");
			retString = sdf.format(new java.util.Date(ts)).toString();
			if (mMircoSecond != null) {
				if (mMircoSecond.length() >= 3) {
					retString = retString + "."
							+ mMircoSecond.substring(0, 3);
				} else {
					retString = retString + "." + mMircoSecond;
				}
			}

			ret = retString;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns the whole seconds of newKernelTime minus the reference kernel time plus the
	 * reference fraction, and stores the first three fraction digits in mMircoSecond; new
	 * "12.345678" against "10.500000" with fraction "250" gives 2.095678, so it returns 2 and
	 * stores "095".
	 */
	private int calculateKernerlTime(KernelTimeConverse.AndroidTimeStandard timeStandard,
			String newKernelTime) {
		int ret = 0;
		if ((timeStandard == null) || (newKernelTime == null)) {
			mMircoSecond = null;
			return 0;
		}
		// Decimal arithmetic keeps the kernel times' digits exact, so the milliseconds are not cut
		// from a value such as 1.0999999999999943 and the text never takes an exponent.
		BigDecimal temp = new BigDecimal(newKernelTime)
				.subtract(new BigDecimal(timeStandard.mKernelTime))
				.add(new BigDecimal("0." + timeStandard.mMicroSecond));
		// A kernel time at or before the reference keeps the reference date and fraction.
		if (temp.signum() <= 0) {
			if (timeStandard.mMicroSecond.length() > 3) {
				mMircoSecond = timeStandard.mMicroSecond.substring(0, 3);
			} else {
				mMircoSecond = timeStandard.mMicroSecond;
			}
			return 0;
		}
		mMircoSecond = temp.toPlainString();
		Matcher kernelTimeMatcher = sKernelTimePattern.matcher(mMircoSecond);

		if (kernelTimeMatcher.matches()) {
			ret = Integer.parseInt(kernelTimeMatcher.group(1));
			mMircoSecond = kernelTimeMatcher.group(2);
			if (mMircoSecond.length() > 3) {
				mMircoSecond = mMircoSecond.substring(0, 3);
			}
			return ret;
		}
		// An offset with no fractional part adds no seconds and no suffix.
		mMircoSecond = null;
		return 0;
	}
}
