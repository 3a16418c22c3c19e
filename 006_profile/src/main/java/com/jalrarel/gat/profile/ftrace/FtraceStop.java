/*
 * Menu action that sends a UATAdapter feedback entry for action_stopftrace, then has the shared
 * FtraceFeature pull, convert and show the device trace; without an adb command it stops after the
 * feedback.
 */
package com.jalrarel.gat.profile.ftrace;

import com.mediatek.utils.uat.UATAdapter;
import com.mediatek.utils.uat.UATConstant;
import com.jalrarel.gat.common.lib.GatAction;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;

public class FtraceStop extends GatAction {

    public FtraceStop() {
        super("Stop Ftrace", "gat.ftrace.stop.action");
    }

    @Override
    public void run() {
        UATAdapter.send(UATAdapter.createNewFeedBack((UATConstant.key.action_stopftrace).toString()));
        GatAdbCommand gatadbCmd = getGatAdbCommand();
        if (gatadbCmd == null) {
            return;
        }
        FtraceFeature.getInstance().stopFtrace(gatadbCmd);

    }

}
