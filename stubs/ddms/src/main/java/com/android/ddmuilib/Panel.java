/*
 * Stand-in for ddmuilib's Panel (Android DDMS UI library, not served by any registry): a piece
 * of UI that creates its control and then finishes its set-up.
 */
package com.android.ddmuilib;

import com.android.ddmlib.IDevice;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class Panel {

	public final Control createPanel(Composite parent) {
		Control control = createControl(parent);
		postCreation();
		return control;
	}

	protected abstract Control createControl(Composite parent);

	protected abstract void postCreation();

	public abstract void setFocus();

	/** Tells the panel which device is now selected. */
	public void deviceSelected(IDevice device) {
	}
}
