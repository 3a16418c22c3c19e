package com.jalrarel.gat.process.view;

import com.android.ddmlib.IDevice;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;
import com.jalrarel.gat.common.lib.commands.GatOutputReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * The class work to fill data to tree.
 */
public class FillTreeData {

    /**
     * function work to get RTTDevice item which relate with
     * IDevice
     */
    public RTTDevice getRttDevice(IDevice device) {
        // one RTTDevice item include it's properties Name and it's Pid items.
        RTTDevice rttDevice = new RTTDevice();

        // The device node is labelled with the serial number, so two devices never share a label.
        rttDevice.setName(device.getSerialNumber());
        rttDevice.setChildren(getDevicePID(device));

        return rttDevice;
    }

    /**
     * function work to get RTTDevice Pid item properties item list
     * which relate with IDevice
     */
    public List<RTTPid> getDevicePID(IDevice device) {
        List<RTTPid> rttPIDs;

        // create new list to load data
        rttPIDs = new ArrayList<RTTPid>();

        // create the command object that will work.
        GatAdbCommand gatAdbCommand = new GatAdbCommand(device);

        // use Gat Output receiver to capture the result
        GatOutputReceiver devicePIDReceiver = GatOutputReceiver.getInstance();
        String psCommand = "ps";
        // The process list comes from running "ps" in the device shell; each output line becomes
        // one candidate RTTPid.
        gatAdbCommand.executeShellCommand(psCommand, devicePIDReceiver);

        // get the results
        List<String> pids = devicePIDReceiver.getResults();

        // use data to fill the pid list
        RTTPid rttPid;

        for (String processStr : pids) {
            rttPid = new RTTPid(processStr, false);

            // Rows for "top", the shell and the "ps" run just above are dropped, matched
            // case-insensitively, so the tree lists only other processes.
            if (!"top".equalsIgnoreCase(rttPid.getName())) {
                if (!"/system/bin/sh".equalsIgnoreCase(rttPid.getName())) {
                    if (!psCommand.equalsIgnoreCase(rttPid.getName())) {
                        // Rows that yield no pid cannot be selected as a process and are skipped.
                        if (rttPid.getPid() != null && !"".equals(rttPid.getPid())) {
                            rttPIDs.add(rttPid);
                        }
                    }
                }
            }
        }

        return rttPIDs;
    }
}
