/*
 * A GatAction labelled "Atuo Run". When run, it sends a UAT feedback record for its auto-run key.
 * If getGatAdbCommand returns a command, it asks the CPUTimeFeature singleton to start an
 * automatic CPU time run with that command and the action's shell.
 */
package com.jalrarel.gat.profile.cputime;

import com.mediatek.utils.uat.UATAdapter;
import com.mediatek.utils.uat.UATConstant;
import com.jalrarel.gat.common.lib.GatAction;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;

public class CPUTimeAutoRun extends GatAction {

    public CPUTimeAutoRun() {
        super("Atuo Run", "gat.cpu.time.atuo.run.action");
    }

    @Override
    public void run() {
        UATAdapter.send(UATAdapter.createNewFeedBack(UATConstant.key.action_cuptimeautorun.toString()));
        GatAdbCommand gatAdbCommand = getGatAdbCommand();
        if (gatAdbCommand != null) {
            CPUTimeFeature.getInstance().startAutoRunCPUTime(gatAdbCommand, mShell);
        }
    }
}
