/*
 * Menu action that, when an adb command object is available, starts launch-time measurement on the
 * shared AppLaunchTimeFeature instance with it and the inherited shell; otherwise it does nothing.
 */
package com.jalrarel.gat.profile.applaunch;

import com.jalrarel.gat.common.lib.GatAction;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;

/**
 * Action for start App Launch Time
 */
public class AppLaunchStart extends GatAction {

    public AppLaunchStart () {
        super("Start &App Launch","gat.app.launch.start.action");
    }

    public void run() {

        GatAdbCommand gatAdbCommand = getGatAdbCommand();
        if (gatAdbCommand != null) {
            AppLaunchTimeFeature appLaunchTimeFeature = AppLaunchTimeFeature.getInstance();
            appLaunchTimeFeature.startAppLauchTime(gatAdbCommand, mShell);
        }

    }

}
