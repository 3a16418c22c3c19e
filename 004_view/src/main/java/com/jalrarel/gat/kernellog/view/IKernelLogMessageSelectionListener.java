/*
 * Callback that receives the single kernel log message double-clicked.
 */
package com.jalrarel.gat.kernellog.view;

public interface IKernelLogMessageSelectionListener {
	public void messageDoubleClicked(KernelLogMessage message);
}
