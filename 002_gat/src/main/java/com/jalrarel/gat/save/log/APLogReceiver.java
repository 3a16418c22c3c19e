/*
 * Streams the output of one shell command on a device into a file, with one instance per log type.
 * The constructor opens a writer at parentPath plus the type's file name and starts a background
 * thread that waits for the device to come online and then runs the type's command. The inner
 * MultiLineReceiver hands each batch of output lines to saveLogToFile. stop() cancels the receiver
 * and closes the writer. Writing and closing both lock the instance and the writer, so a close
 * cannot land in the middle of a batch, and a null writer turns every later write into a no-op.
 */
package com.jalrarel.gat.save.log;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.Log;
import com.android.ddmlib.MultiLineReceiver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class APLogReceiver {
    // length of time to wait between device polls.
    private static final int DEVICE_POLL_INTERVAL_MSEC = 1000;
    private static String DEVICE_DISCONNECTED_MESSAGE = "Device disconnected";
    private IDevice mCurrentDevice;
    private String mSaveLogPath;
    /**
     * Stays -1 until the constructor sets it, and is the key into both the command map and the
     * file name map in SaveLogUtils.
     */
    private int mLogType = -1;
    private FileWriter mLogWriter;
    private LogOutputReceiver mCurrentLogOutputReceiver;

    public APLogReceiver(IDevice device, String parentPath, int logType) {
        super();
        mCurrentDevice = device;
        mSaveLogPath = parentPath;
        mLogType = logType;
        try {
            // The file name comes from LOG_NAME_MAP, so type 0 writes to parentPath/main_log. If
            // opening fails, the writer stays null and every write is skipped, although the thread
            // still starts.
            mLogWriter = new FileWriter(mSaveLogPath + File.separator + SaveLogUtils.LOG_NAME_MAP.get(mLogType));
        } catch (IOException e) {
            e.printStackTrace();
        }
        startReceiverThread();
    }

    /**
     * A null device means the device went away, so for every type except the version log a final
     * "Device disconnected" line is written. That line has to be written before the close, because
     * saveLogToFile skips a null writer.
     */
    public synchronized void stop(IDevice device) {
        mCurrentDevice = device;
        if (mCurrentLogOutputReceiver != null) {
            // The flag drops any lines still arriving and, through isCancelled, lets ddmlib end
            // the running shell command.
            mCurrentLogOutputReceiver.mIsCancelled = true;
            if (mCurrentDevice == null && mLogType != SaveLogUtils.VERSION_LOG_TYPE) {
                saveLogToFile(new String[] {
                    DEVICE_DISCONNECTED_MESSAGE
                });
            }
        }

        if (mLogWriter != null) {
            synchronized (mLogWriter) {
                try {
                    mLogWriter.close();
                    // Nulling the writer makes any later saveLogToFile call a no-op, including
                    // calls from the receiver thread.
                    mLogWriter = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void startReceiverThread() {
        mCurrentLogOutputReceiver = new LogOutputReceiver();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // A null device skips both the wait and the command. An interrupt during the wait
                // ends the thread without running anything.
                while (mCurrentDevice != null && !mCurrentDevice.isOnline()) {
                    // wait a little and try again
                    try {
                        Thread.sleep(DEVICE_POLL_INTERVAL_MSEC);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                try {
                    if (mCurrentDevice != null) {
                        // A timeout of 0 sets no output deadline, so this call blocks the thread
                        // until the command ends or the receiver reports itself cancelled.
                        mCurrentDevice.executeShellCommand(SaveLogUtils.LOG_CMD_MAP.get(mLogType),
                                mCurrentLogOutputReceiver, 0);
                    }
                } catch (Exception e) {
                    Log.e("Unexpected error while launching mainlog. Try reselecting the device.", e);
                }
            }
        });
        t.setName("MainLog output receiver for " + mCurrentDevice.getSerialNumber());
        t.start();
    }

    private class LogOutputReceiver extends MultiLineReceiver {
        // should we stop the execution
        public volatile boolean mIsCancelled;

        public LogOutputReceiver() {
            // Keeps leading and trailing whitespace exactly as the device printed it.
            setTrimLine(false);
        }

        @Override
        public boolean isCancelled() {
            return mIsCancelled;
        }

        @Override
        public void processNewLines(String[] lines) {
            if (!mIsCancelled) {
                saveLogToFile(lines);
            }
        }
    }

    /**
     * Flushes after every line, so the file stays current while a long-running command keeps
     * streaming. On a write error the writer is closed and nulled, which ends saving for this log
     * type only.
     */
    private synchronized void saveLogToFile(String[] logs) {
        if (mLogWriter != null) {
            synchronized (mLogWriter) {
                try {
                    for (String log : logs) {
                        mLogWriter.write(log);
                        mLogWriter.write('\n');
                        mLogWriter.flush();
                    }
                } catch (IOException e) {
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
