/*
 * Decides whether a kernel log message passes a severity ceiling and an optional regular
 * expression, and counts matches among new messages as unread. The text is trimmed and compiled
 * once in the constructor, and an empty or invalid pattern leaves only the level check.
 */
package com.jalrarel.gat.kernellog.view;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class KernelLogFilter {
	private final String mText;
	private final KernelLogLevel mLogLevel;
	private int mUnreadCount;
	private boolean mTransient;
	private Pattern mTextPattern;
	private boolean mCheckText;

	public KernelLogFilter(String text, KernelLogLevel logLevel) {
		mText = text.trim();
		mLogLevel = logLevel;
		mUnreadCount = 0;
		mTransient = false;

		if (mText.length() == 0) {
			return;
		}

		try {
			int flags = getPatternCompileFlags(mText);
			mTextPattern = Pattern.compile(mText, flags);
			mCheckText = true;
		} catch (PatternSyntaxException ex) {
			mCheckText = false;
		}
	}

	/**
	 * All-lowercase text matches case-insensitively, while any uppercase letter makes the match
	 * exact, so "usb" finds "USB" but "Usb" does not.
	 */
	private int getPatternCompileFlags(String text) {
		for (char c : text.toCharArray()) {
			if (Character.isUpperCase(c)) {
				return 0;
			}
		}

		return Pattern.CASE_INSENSITIVE;
	}

	public static KernelLogFilter fromString(String query, KernelLogLevel ll) {
		return new KernelLogFilter(query, ll);
	}

	public String getText() {
		return mText;
	}

	public KernelLogLevel getLogLevel() {
		return mLogLevel;
	}

	public boolean matches(KernelLogMessage m) {
		// Lower numbers are more severe, so a WARNING (4) filter keeps ERR (3) and drops INFO (6).
		if (m.getLogLevel().getPriority() > mLogLevel.getPriority()) {
			return false;
		}

		if (mCheckText) {
			Matcher matcher = mTextPattern.matcher(m.getMessage());
			// find accepts the pattern anywhere in the message, not only as the whole message.
			if (!matcher.find()) {
				return false;
			}
		}

		return true;
	}

	public void updateUnreadCount(List<KernelLogMessage> messages) {
		for (KernelLogMessage m : messages) {
			if (matches(m)) {
				mUnreadCount++;
			}
		}
	}

	public void resetUnreadCount() {
		mUnreadCount = 0;
	}

	public int getUnreadCount() {
		return mUnreadCount;
	}

	public void setTransient() {
		mTransient = true;
	}

	public boolean isTransient() {
		return mTransient;
	}
}
