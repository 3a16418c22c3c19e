/*
 * Menu action that sends a UATAdapter feedback entry for action_startftrace, then starts tracing
 * through the shared FtraceFeature. The feedback is sent before the adb check, so it goes out even
 * when no adb command is available.
 */
package com.jalrarel.gat.profile.ftrace;

import com.mediatek.utils.uat.UATAdapter;
import com.mediatek.utils.uat.UATConstant;
import com.jalrarel.gat.common.lib.GatAction;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;

public class FtraceStart extends GatAction {

    public FtraceStart() {
        super("Start &Ftrace", "gat.ftrace.start.action");
    }

    @Override
    public void run() {
        UATAdapter.send(UATAdapter.createNewFeedBack((UATConstant.key.action_startftrace).toString()));
        GatAdbCommand gatadbCmd = getGatAdbCommand();
        if (gatadbCmd == null) {
            return;
        }
        FtraceFeature.getInstance().startFtrace(gatadbCmd);
    }

}
