/*
 * Menu action with an icon that records a usage event and then sends one fixed shell command to
 * the device through the command object from getGatAdbCommand().
 */
package com.jalrarel.gat.actions;

import com.mediatek.utils.uat.UATAdapter;
import com.mediatek.utils.uat.UATConstant;
import com.jalrarel.gat.common.lib.GatAction;
import com.jalrarel.gat.common.lib.ImageLoader;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;

/**
 * This action is to do clear red screen operation.
 */
public class ClearRedScreen extends GatAction {
    private static final String CLEAR_RED_SCREEN_COMMAND = "aee -c dal";

    /**
     * Construct of clear red screen action.
     */
    public ClearRedScreen() {
        super("&Clear Red Screen", "gat.clear.red.screen.action");
        setImageDescriptor(ImageLoader.getDdmUiLibLoader().loadDescriptor("clear_red_screen.png"));
    }

    @Override
    public void run() {
        UATAdapter.send(UATAdapter.createNewFeedBack(UATConstant.key.action_clearredscreen.toString()));
        GatAdbCommand gatAdbCommand = getGatAdbCommand();
        // When getGatAdbCommand() returns null, the action does nothing beyond sending the usage
        // event.
        if (gatAdbCommand != null) {
            gatAdbCommand.executeShellCommand(CLEAR_RED_SCREEN_COMMAND);
        }
    }
}
