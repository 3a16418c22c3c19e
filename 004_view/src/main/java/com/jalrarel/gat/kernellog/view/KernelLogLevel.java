/*
 * The eight kernel log severities, each with its numeric priority (0 most severe, 7 least), its
 * lowercase name and the digit that prefixes kernel log lines. The lookups scan values() and
 * return null when nothing matches.
 */
package com.jalrarel.gat.kernellog.view;

public enum KernelLogLevel {
	EMERG(0, "emerg", '0'), ALERT(1, "alert", '1'), CRIT(2, "crit", '2'), ERR(
			3, "err", '3'), WARNING(4, "warning", '4'), NOTICE(5, "notice", '5'), INFO(
			6, "info", '6'), DEBUG(7, "debug", '7');

	private int mPriorityLevel;
	private String mStringValue;
	private char mPriorityLetter;

	private KernelLogLevel(int intPriority, String stringValue,
			char priorityChar) {
		mPriorityLevel = intPriority;
		mStringValue = stringValue;
		mPriorityLetter = priorityChar;
	}

	public static KernelLogLevel getByString(String value) {
		for (KernelLogLevel mode : values()) {
			// Matching is exact and case-sensitive, so "ERR" or "Err" yields null.
			if (mode.mStringValue.equals(value))
				return mode;
		}

		return null;
	}

	public static KernelLogLevel getByLetter(char letter) {
		for (KernelLogLevel mode : values()) {
			if (mode.mPriorityLetter == letter)
				return mode;
		}

		return null;
	}

	public static KernelLogLevel getByLetterString(String letter) {
		// Only the first character counts, so "3x" gives ERR; an empty string gives null.
		if (letter.length() > 0) {
			return getByLetter(letter.charAt(0));
		}

		return null;
	}

	public char getPriorityLetter() {
		return mPriorityLetter;
	}

	public int getPriority() {
		return mPriorityLevel;
	}

	public String getStringValue() {
		return mStringValue;
	}
}
