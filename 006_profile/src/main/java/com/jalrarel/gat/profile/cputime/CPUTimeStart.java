/*
 * Action labelled Start that, when run, sends a start feedback event through UATAdapter. Then, if
 * an adb command object is available, it asks the CPUTimeFeature singleton to start CPU time
 * collection with it.
 */
package com.jalrarel.gat.profile.cputime;

import com.mediatek.utils.uat.UATAdapter;
import com.mediatek.utils.uat.UATConstant;
import com.jalrarel.gat.common.lib.GatAction;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;

public class CPUTimeStart extends GatAction {
    public CPUTimeStart() {
        super("Start", "gat.cpu.time.start.action");
    }

    public void run() {
    	UATAdapter.send(UATAdapter.createNewFeedBack(UATConstant.key.action_cuptimestart.toString()));
        GatAdbCommand gatAdbCommand = getGatAdbCommand();
        // With no adb command available, only the feedback is sent and nothing starts.
        if (gatAdbCommand != null) {
            CPUTimeFeature.getInstance().startCPUTime(gatAdbCommand);
        }
    }
}
