/*
 * Supplies a two-level tree. The viewer input, a List, gives the top elements, and each RTTDevice
 * gives its RTTPid list as children; anything else is a leaf. Arrays are copied while holding the
 * list's monitor, which only excludes writers that synchronize on the same list.
 */
package com.jalrarel.gat.process.view;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content over the panel's device list: each RTTDevice holds its RTTPid children. The lists
 * are copied under their lock, since the refresh thread replaces the processes.
 */
public class RTTTreeContentProvider implements ITreeContentProvider {

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof List) {
			List<?> devices = (List<?>) inputElement;
			synchronized (devices) {
				return devices.toArray();
			}
		}
		return new Object[0];
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof RTTDevice) {
			List<RTTPid> pids = ((RTTDevice) parentElement).getChildren();
			if (pids != null) {
				synchronized (pids) {
					return pids.toArray();
				}
			}
		}
		return new Object[0];
	}

	public Object getParent(Object element) {
		return null;
	}

	public boolean hasChildren(Object element) {
		// This builds the same array copy as getChildren just to test for emptiness.
		return getChildren(element).length > 0;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
