package com.jalrarel.gat.profile.shutdowntime;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.Log;
import com.android.ddmlib.MultiLineReceiver;

/**
 * Helper class <br>
 * A ShutdownTimeReceiver - starts a thread that redirects the logcat output
 * of a device to an output receiver
 */

public class ShutdownTimeReceiver {

	private IDevice mCurrentDevice;
	private LogOutputReceiver mCurrentLogOutputReceiver;
	private static final int DEVICE_POLL_INTERVAL_MSEC = 1000;
	

	private String shutDownInfo = "start shutdown";

	/**
	 * constructor
	 * 
	 * @param device
	 *            : the device to read the logcat output from
	 */
	public ShutdownTimeReceiver(IDevice device) {

		
		mCurrentDevice = device;
		startReceiverThread();
	}


	/**
	 * The cancel flag ends the logcat command. Clearing the device also ends the wait loop in the
	 * reader thread.
	 */
	public void stop() {
		if (mCurrentLogOutputReceiver != null) {
            mCurrentLogOutputReceiver.mIsCancelled = true;
            mCurrentLogOutputReceiver = null;
        }
		mCurrentDevice = null;
	}

	public String getShutdownInfo() {
		return shutDownInfo;
	}


	private void startReceiverThread() {
        mCurrentLogOutputReceiver = new LogOutputReceiver();
  
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                // if we have a device that's not online, wait for it to come
                // online.
                IDevice device;
                while ((device = mCurrentDevice) != null && !device.isOnline()) {
                    try {
                        Thread.sleep(DEVICE_POLL_INTERVAL_MSEC);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                try {
                    if (mCurrentDevice != null)
                        mCurrentDevice.executeShellCommand("logcat -v time",
                        		mCurrentLogOutputReceiver, 0);
                } catch (Exception e) {
                    Log.e("Unexpected error while launching mainlog. Try reselecting the device.", e);
                }
            }
        });
        t.setName("MainLog output receiver for " + 
        		mCurrentDevice.getSerialNumber());
        t.start();
    }
	
	private class LogOutputReceiver extends MultiLineReceiver {

		private boolean mIsCancelled;
		public LogOutputReceiver() {
			setTrimLine(false);
			
		}
		public boolean isCancelled() {
			return mIsCancelled;
		}
		/**
		 * Lines are discarded, so getShutdownInfo always returns "start shutdown".
		 */
		public void processNewLines(String[] lines) {
		}
	}


}
