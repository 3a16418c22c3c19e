/*
 * Tracks which Android device is current by listening to debug-bridge connect and disconnect
 * events through one shared listener, and re-initialises SymbolPath with that device after each of
 * those events.
 */
package com.jalrarel.gat.common.lib;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.jalrarel.gat.common.lib.symbol.SymbolPath;

import java.util.Objects;

public class DeviceSelectionListener implements AndroidDebugBridge.IDeviceChangeListener {

	private static DeviceSelectionListener mInstance;
	private static IDevice mCurrentDevice;
	
	private DeviceSelectionListener() {
		
	}
	
	public synchronized static DeviceSelectionListener getInstance() {
		if(mInstance == null) {
			mInstance =  new DeviceSelectionListener();
		}
		return mInstance;
	}
	
	public IDevice getCurrentDevice() {
		return mCurrentDevice;
	}
	
	/**
	 * The most recently connected device becomes current, even when another device is already
	 * connected.
	 */
	public void deviceConnected(IDevice device) {
		mCurrentDevice = device;
		SymbolPath.getInstance().initSymbolPath(device);
	}

	public void deviceDisconnected(IDevice device) {
		// Only a disconnect of the current device, matched by serial number, clears it; SymbolPath
		// is then re-initialised with whatever remains current, which may be null.
		if (mCurrentDevice != null
				&& Objects.equals(mCurrentDevice.getSerialNumber(), device.getSerialNumber())) {
			mCurrentDevice = null;
		}
		SymbolPath.getInstance().initSymbolPath(mCurrentDevice);
	}

	public void deviceChanged(IDevice device, int changeMask) {
	}
}
