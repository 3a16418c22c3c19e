/*
 * Builds "dumpsys window -d" shell commands that list, enable or disable window debug zones, and
 * runs them through the inherited executeShellCommand. Enable and disable output goes to the
 * shared GatOutputReceiver, while the zone list goes to the caller's receiver.
 */
package com.jalrarel.gat.framework.analyzer;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.IShellOutputReceiver;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;
import com.jalrarel.gat.common.lib.commands.GatOutputReceiver;

import java.util.List;

public class FAShellCommand extends GatAdbCommand {
	
	public FAShellCommand(IDevice currentDevice) {
		super(currentDevice);
	}
	
	/**
	 * Zone ids are appended separated by spaces; an empty list sends the bare command with no ids.
	 */
	public void disableDebugZones(List<String> zones) {
		String cmd = "dumpsys window -d disable";
		
		for (String zone : zones) {
			cmd += " " + zone;
		}
		
		this.executeShellCommand(cmd, GatOutputReceiver.getInstance());
	}
	
	public void enableDebugZones(List<String> zones) {
		String cmd = "dumpsys window -d enable";
		
		for (String zone : zones) {
			cmd += " " + zone;
		}
		
		this.executeShellCommand(cmd, GatOutputReceiver.getInstance());
	}
	
	public void getAllDebugZones(IShellOutputReceiver receiver) {
		String cmd = "dumpsys window -d list";
		this.executeShellCommand(cmd, receiver);
	}
	
}
