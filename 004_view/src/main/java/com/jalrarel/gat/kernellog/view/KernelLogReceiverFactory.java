/*
 * Keeps one KernelLogReceiver per device serial number, and stops and removes it when ddmlib
 * reports that the device has disconnected. The shared INSTANCE registers its device listener
 * once, when the class is first used.
 */
package com.jalrarel.gat.kernellog.view;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;

public class KernelLogReceiverFactory {
	public static final KernelLogReceiverFactory INSTANCE = new KernelLogReceiverFactory();
	private Map<String, KernelLogReceiver> mReceiverCache = new HashMap<String, KernelLogReceiver>();

	private KernelLogReceiverFactory() {
		AndroidDebugBridge.addDeviceChangeListener(new AndroidDebugBridge.IDeviceChangeListener() {
			@Override
			public void deviceConnected(IDevice device) {

			}

			@Override
			public void deviceDisconnected(final IDevice device) {
				// Removal runs on a thread of its own rather than inside the bridge's callback.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						removeReceiverFor(device);
					}
				}, "Remove kernellog receiver for " + device.getSerialNumber());
				t.start();
			}

			@Override
			public void deviceChanged(IDevice device, int changeMask) {

			}
		});
	}

	/**
	 * Synchronized with newReceiver so that the two never change the cache at once; a serial with
	 * no cached receiver is ignored.
	 */
	private synchronized void removeReceiverFor(IDevice device) {
		KernelLogReceiver r = mReceiverCache.get(device.getSerialNumber());
		if (r != null) {
			r.stop();
			mReceiverCache.remove(device.getSerialNumber());
		}
	}

	public synchronized KernelLogReceiver newReceiver(IDevice device,
			IPreferenceStore prefs) {
		KernelLogReceiver r = mReceiverCache.get(device.getSerialNumber());
		if (r != null) {
			mReceiverCache.remove(device.getSerialNumber());
		}

		// Each call builds a fresh receiver, which starts its own reading thread, and gives it the
		// serial's cache slot.
		r = new KernelLogReceiver(device, prefs);
		mReceiverCache.put(device.getSerialNumber(), r);
		return r;
	}
}
