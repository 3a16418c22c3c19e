/*
 * Callback that receives each batch of added and evicted log messages.
 */
package com.jalrarel.gat.kernellog.view;

import java.util.List;

public interface IKernelLogBufferChangeListener {
	public void bufferChanged(List<KernelLogMessage> newMessages,
			List<KernelLogMessage> deletedMessages);
}
