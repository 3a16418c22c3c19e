/*
 * Stand-in for DDMS's SelectionDependentViewPart (Android DDMS Eclipse plug-in, not served by any
 * registry): a ViewPart whose panel follows the device selected in the host.
 */
package com.android.ide.eclipse.ddms.views;

import com.android.ddmlib.IDevice;
import com.android.ddmuilib.SelectionDependentPanel;
import com.android.ide.eclipse.ddms.DdmsPlugin;

import org.eclipse.ui.part.ViewPart;

public abstract class SelectionDependentViewPart extends ViewPart implements DdmsPlugin.ISelectionListener {

	private SelectionDependentPanel mPanel;

	protected final void setSelectionDependentPanel(SelectionDependentPanel panel) {
		mPanel = panel;
		DdmsPlugin plugin = DdmsPlugin.getDefault();
		plugin.addSelectionListener(this);
		selectionChanged(plugin.getCurrentDevice());
	}

	@Override
	public void selectionChanged(IDevice selectedDevice) {
		if (mPanel != null) {
			mPanel.deviceSelected(selectedDevice);
		}
	}

	@Override
	public void dispose() {
		DdmsPlugin.getDefault().removeSelectionListener(this);
		super.dispose();
	}
}
