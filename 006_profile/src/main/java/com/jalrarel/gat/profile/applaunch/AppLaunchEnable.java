/*
 * Menu action that, when an adb command object is available, asks the shared AppLaunchTimeFeature
 * instance to enable launch-time logging through it; with no command it does nothing.
 */
package com.jalrarel.gat.profile.applaunch;

import com.jalrarel.gat.common.lib.GatAction;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;

/**
 * Action for enable App Launch Time
 */
public class AppLaunchEnable extends GatAction {

    public AppLaunchEnable () {
        super("&Enable App Launch","gat.app.launch.enable.action");
    }

    public void run() {

        GatAdbCommand gatAdbCommand = getGatAdbCommand();
        if (gatAdbCommand != null) {
            AppLaunchTimeFeature appLaunchTimeFeature = AppLaunchTimeFeature.getInstance();
            appLaunchTimeFeature.enableAppLaunchTime(gatAdbCommand);
        }


    }

}
