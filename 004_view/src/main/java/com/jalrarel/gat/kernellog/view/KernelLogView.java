/*
 * An Eclipse view holding one KernelLogPanel, published in the static field so other code can
 * reach the open panel, for example for Save Log. Disposing the view stops the panel's receiver
 * and clears the field, so callers must check it for null.
 */
package com.jalrarel.gat.kernellog.view;

import com.android.ide.eclipse.ddms.views.SelectionDependentViewPart;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows the kernel log of the selected device. While the view is open, Save Log writes the kernel
 * log through its panel.
 */
public class KernelLogView extends SelectionDependentViewPart {

	/** The open view's panel; null when the view is not open. */
	public static KernelLogPanel mKernelLogPanel;

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		mKernelLogPanel = new KernelLogPanel();
		mKernelLogPanel.createPanel(parent);
		setSelectionDependentPanel(mKernelLogPanel);
	}

	@Override
	public void setFocus() {
		mKernelLogPanel.setFocus();
	}

	@Override
	public void dispose() {
		super.dispose();
		if (mKernelLogPanel != null) {
			mKernelLogPanel.dispose();
			mKernelLogPanel = null;
		}
	}
}
