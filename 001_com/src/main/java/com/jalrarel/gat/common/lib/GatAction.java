/*
 * Menu action base class that gives subclasses an ADB command wrapper for the selected device, or
 * shows a warning dialog when no device is selected.
 */
package com.jalrarel.gat.common.lib;

import com.android.ddmlib.IDevice;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class GatAction extends Action {
	protected Shell mShell;
	private String mText;

	public GatAction(String text, String cmdKey) {
		mText = text;
		setText(mText);
		setId(cmdKey);
	}

	/**
	 * Must run on the SWT UI thread, because Display.getCurrent() has a display only there; after
	 * showing the warning it returns null, so callers must check for null.
	 */
	protected GatAdbCommand getGatAdbCommand() {
		mShell = Display.getCurrent().getActiveShell();
		GatAdbCommand gatAdbCommand = null;
		IDevice device = Utils.getCurrentDevice();
		if (device == null) {
			MessageBox msgBox = new MessageBox(mShell, SWT.ICON_WARNING);
			// Removing "&" drops the menu mnemonic markers, so a "&Pull" action titles the box
			// "Pull Warning".
			msgBox.setText(mText.replaceAll("&", "") + " Warning");
			msgBox.setMessage("Please select a device first!");
			msgBox.open();
		} else {
			gatAdbCommand = new GatAdbCommand(device);
		}
		return gatAdbCommand;
	}
}
