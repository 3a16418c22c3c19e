/*
 * A GatAction labelled "End". When run, it sends a UAT feedback record for its end-action key. If
 * getGatAdbCommand returns a command, it asks the CPUTimeFeature singleton to end the CPU time
 * measurement, passing that command and the action's shell.
 */
package com.jalrarel.gat.profile.cputime;

import com.mediatek.utils.uat.UATAdapter;
import com.mediatek.utils.uat.UATConstant;
import com.jalrarel.gat.common.lib.GatAction;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;

public class CPUTimeEnd extends GatAction {

    public CPUTimeEnd() {
        super("End", "gat.cpu.time.stop.action");
    }

    @Override
    public void run() {
        UATAdapter.send(UATAdapter.createNewFeedBack(UATConstant.key.action_cuptimeend.toString()));
        GatAdbCommand gatAdbCommand = getGatAdbCommand();
        if (gatAdbCommand != null) {
            CPUTimeFeature.getInstance().endCPUTime(gatAdbCommand, mShell);
        }

    }
}
