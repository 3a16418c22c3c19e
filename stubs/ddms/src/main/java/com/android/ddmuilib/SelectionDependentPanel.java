/*
 * Stand-in for ddmuilib's SelectionDependentPanel (Android DDMS UI library, not served by any
 * registry): a Panel that keeps the selected device and is told when it changes.
 */
package com.android.ddmuilib;

import com.android.ddmlib.IDevice;

public abstract class SelectionDependentPanel extends Panel {

	private IDevice mCurrentDevice;

	public final IDevice getCurrentDevice() {
		return mCurrentDevice;
	}

	@Override
	public final void deviceSelected(IDevice device) {
		if (device != mCurrentDevice) {
			mCurrentDevice = device;
			// ddmuilib's panel also tracks a selected Client; this one keeps none.
			deviceSelected();
			// A new device has no client selected yet.
			clientSelected();
		}
	}

	public abstract void deviceSelected();

	public abstract void clientSelected();
}
