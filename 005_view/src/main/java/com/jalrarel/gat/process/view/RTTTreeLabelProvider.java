/*
 * Gives the tree-table viewer the text for each cell. A device row fills only column 0, with its
 * name. A process row fills columns 0 to 6 with name, PID, PPID, VSS, RSS, CPU and user. No images
 * are supplied and listener registration does nothing.
 */
package com.jalrarel.gat.process.view;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class RTTTreeLabelProvider implements ITableLabelProvider {
	
	//Subcolumn of Device
	private static final int RTT_COL_DEVICE_NAME = 0;

	//Subcolumn of Pid
	private static final int RTT_COL_PID_NAME = 0;
	private static final int RTT_COL_PID = 1;
	private static final int RTT_COL_PPID = 2;
	private static final int RTT_COL_PID_VSS =3;
	private static final int RTT_COL_PID_RSS = 4;
	private static final int RTT_COL_PID_CPU = 5;
	private static final int RTT_COL_USER = 6;

	public void addListener(ILabelProviderListener arg0) {
	}

	public void dispose() {
	}

	public boolean isLabelProperty(Object arg0, String arg1) {
		return false;
	}

	public void removeListener(ILabelProviderListener arg0) {
	}

	public Image getColumnImage(Object arg0, int arg1) {
		return null;
	}

	/**
	 * Any other element type or column index falls through to null; for example, a device row
	 * asked for column 1 gets null.
	 */
	public String getColumnText(Object arg0, int columnIndex) {
		if(arg0 instanceof RTTDevice) {
			RTTDevice rttdevice = (RTTDevice) arg0;
			switch (columnIndex) {
			case RTT_COL_DEVICE_NAME:
				return rttdevice.getName();
			}
		} else if (arg0 instanceof RTTPid) {
			RTTPid rttPid = (RTTPid) arg0;
			switch (columnIndex) {
			case RTT_COL_PID_NAME:
				return rttPid.getName();
			case RTT_COL_PID:
				return rttPid.getPid();
			case RTT_COL_PPID:
				return rttPid.getPPid();	
			case RTT_COL_PID_VSS:
				return rttPid.getVSS();	
			case RTT_COL_PID_RSS:
				return rttPid.getRSS();	
			case RTT_COL_PID_CPU:
				return rttPid.getCPU();	
			case RTT_COL_USER:
				return rttPid.getUser();		
			}
		}
		return null;
	}
}
