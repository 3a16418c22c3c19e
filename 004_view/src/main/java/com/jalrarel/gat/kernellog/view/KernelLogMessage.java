/*
 * Immutable record of one parsed kernel log line: its severity, raw kernel time text, converted
 * wall-clock text and message body.
 */
package com.jalrarel.gat.kernellog.view;

public final class KernelLogMessage {
	private final KernelLogLevel mLogLevel;
	private final String mKernelTime;
	private final String mAndroidTime;
	private final String mMessage;

	public KernelLogMessage(KernelLogLevel logLevel, String kerneltime,
			String androidTime, String msg) {
		mLogLevel = logLevel;
		mKernelTime = kerneltime;
		mAndroidTime = androidTime;
		mMessage = msg;
	}

	public KernelLogLevel getLogLevel() {
		return mLogLevel;
	}

	public String getKernelTime() {
		return mKernelTime;
	}

	public String getAndroidTime() {
		return mAndroidTime;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * Produces "<wall-clock time>: <priority digit>: <message>", so an ERR line shows ": 3: "
	 * between time and text.
	 */
	@Override
	public String toString() {
		return mAndroidTime + ": " + mLogLevel.getPriorityLetter() + ": "
				+ mMessage;
	}
}
