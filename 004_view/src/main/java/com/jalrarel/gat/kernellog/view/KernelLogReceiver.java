/*
 * Streams a device's kernel log by running "cat /proc/kmsg" through ddmlib on a background thread,
 * which first waits for the device to come online. Each batch of lines is parsed, the messages are
 * kept in a bounded list, and registered listeners are told what was added and evicted. stop sets
 * the cancel flag, posts a disconnect message and drops the device reference. Raw lines are also
 * copied to a file while saving is on.
 */
package com.jalrarel.gat.kernellog.view;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.Log;
import com.android.ddmlib.MultiLineReceiver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.jface.preference.IPreferenceStore;

public final class KernelLogReceiver {
	private IDevice mCurrentDevice; // device from which the log is read
	/**
	 * A copy-on-write set lets listeners be added or removed while the receiver thread iterates
	 * over them during dispatch.
	 */
	private Set<IKernelLogBufferChangeListener> mKernelLogMessageListeners;

	private KernelLogMessageParser mKernelLogMessageParser;

	private KernelLogMessageList mLogMessages;

	private IPreferenceStore mPrefStore;

	// Kernellog command and name
	private static final String KERNELLOG_COMMAND = "cat /proc/kmsg";
	private static final String KERNELLOG_NAME = "kernel_log";

	private KernelLogOutputReceiver mCurrentKernelLogOutputReceiver;

	// Polling interval to check if device has come back online (after it has
	// been disconnected)
	private static final int DEVICE_POLL_INTERVAL_MSEC = 1000;

	// Special error message to indicate that the device has disconnected
	// when it was in the middle of streaming kernellogcat output.
	private static KernelLogMessage DEVICE_DISCONNECTED_MESSAGE = new KernelLogMessage(
			KernelLogLevel.ERR, "", "", "Device disconnected");

	private FileWriter mLogWriter;

	public KernelLogReceiver(IDevice device, IPreferenceStore prefStore) {
		mCurrentDevice = device;
		mPrefStore = prefStore;

		mKernelLogMessageListeners = new CopyOnWriteArraySet<IKernelLogBufferChangeListener>();

		mKernelLogMessageParser = new KernelLogMessageParser();

		mLogMessages = new KernelLogMessageList(getFifoSize());

		startReceiverThread();
	}

	public void stop() {
		if (mCurrentKernelLogOutputReceiver != null) {
			// ddmlib polls isCancelled, so this flag ends the shell command from outside the
			// receiver thread.
			mCurrentKernelLogOutputReceiver.mIsCancelled = true;
			processLogMessages(Collections
					.singletonList(DEVICE_DISCONNECTED_MESSAGE));
		}
		stopSavingLog();
		// Nulling the device also ends the thread's wait loop if the device never came online.
		mCurrentDevice = null;
	}

	private int getFifoSize() {
		final String PREFS_KERNELLOG_FIFO_SIZE = "kernellog.messagelist.max.size";
		int n = mPrefStore.getInt(PREFS_KERNELLOG_FIFO_SIZE);
		// An unset or zero preference falls back to 5000 messages.
		return (n == 0) ? 5000 : n;
	}

	private void startReceiverThread() {
		mCurrentKernelLogOutputReceiver = new KernelLogOutputReceiver();

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls once a second; an interrupt ends the thread without running the command.
				while (mCurrentDevice != null && !mCurrentDevice.isOnline()) {
					try {
						Thread.sleep(DEVICE_POLL_INTERVAL_MSEC);
					} catch (InterruptedException e) {
						return;
					}
				}

				try {
					if (mCurrentDevice != null) {
						mCurrentDevice.executeShellCommand(KERNELLOG_COMMAND,
								mCurrentKernelLogOutputReceiver, 0);
					}
				} catch (Exception e) {
					Log.e("Unexpected error while launching kernellog. Try reselecting the device.",
							e);
				}
			}
		});

		t.setName("KernelLog output receiver for "
				+ mCurrentDevice.getSerialNumber());
		t.start();
	}

	private class KernelLogOutputReceiver extends MultiLineReceiver {
		public volatile boolean mIsCancelled;

		public KernelLogOutputReceiver() {
			setTrimLine(false);
		}

		public boolean isCancelled() {
			return mIsCancelled;
		}

		public void processNewLines(String[] lines) {
			if (!mIsCancelled) {
				processLogLines(lines);

				// The raw lines are saved, including the ones the parser drops.
				if (mIsSaveLog) {
					saveLogToFile(lines);
				}
			}
		}
	}

	private void processLogLines(String[] lines) {
		List<KernelLogMessage> newMessages = mKernelLogMessageParser
				.processLogLines(lines);
		processLogMessages(newMessages);
	}

	private void processLogMessages(List<KernelLogMessage> newMessages) {
		if (newMessages.size() > 0) {
			List<KernelLogMessage> deletedMessages;

			// Trying to ensure that all messages are added successfully and
			// prevents ConcurrentModificationException from being thrown
			synchronized (mLogMessages) {
				// Eviction and append share one lock, and the list returned by ensureSpace is
				// reported to listeners as deleted; listeners run after the lock is released.
				deletedMessages = mLogMessages.ensureSpace(newMessages.size());
				mLogMessages.appendMessages(newMessages);
			}

			sendLogChangedEvent(newMessages, deletedMessages);
		}
	}

	/** Retrieve a reference to the kernelLogcat message list. */
	public KernelLogMessageList getMessages() {
		return mLogMessages;
	}

	/** Clear the kernellogcat message buffer. */
	public void clearMessages() {
		mLogMessages.clear();
	}

	public void addMessageReceivedEventListener(IKernelLogBufferChangeListener l) {
		mKernelLogMessageListeners.add(l);
	}

	public void removeMessageReceivedEventListener(
			IKernelLogBufferChangeListener l) {
		mKernelLogMessageListeners.remove(l);
	}

	/** Send notification to interested listeners that the log buffer has changed. */
	private void sendLogChangedEvent(List<KernelLogMessage> newMessages,
			List<KernelLogMessage> deletedMessages) {
		for (IKernelLogBufferChangeListener l : mKernelLogMessageListeners) {
			l.bufferChanged(newMessages, deletedMessages);
		}
	}

	/** Cap the fifo to a new size. */
	public void resizeFifo(int size) {
		mLogMessages.resize(size);
	}

	private boolean mIsSaveLog = false;

	/** Start saving the log to a file */
	public void startSaveLog(String saveLogPath) {
		stopSavingLog();

		try {
			// The file is kernel_log inside saveLogPath, and FileWriter truncates any existing
			// file; if opening fails, saving stays off.
			mLogWriter = new FileWriter(saveLogPath + File.separator
					+ KERNELLOG_NAME);
			mIsSaveLog = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Stop saving logcat output to a file. */
	public void stopSavingLog() {
		mIsSaveLog = false;

		// The lock keeps the close from overlapping a write in progress, and the null writer makes
		// later saves do nothing.
		synchronized (this) {
			if (mLogWriter != null) {
				try {
					mLogWriter.close();
					mLogWriter = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void saveLogToFile(String[] logs) {
		synchronized (this) {
			if (mLogWriter != null) {
				try {
					for (String log : logs) {
						mLogWriter.write(log);
						mLogWriter.write('\n');
						mLogWriter.flush();
					}
				} catch (IOException e) {
					// After a write error the writer is closed and dropped, so later batches skip
					// writing even though mIsSaveLog stays true.
					try {
						mLogWriter.close();
						mLogWriter = null;
					} catch (IOException e1) {
						mLogWriter = null;
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
			}
		}
	}
}
