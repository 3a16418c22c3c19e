/*
 * Menu action that sends a usage-feedback event and then opens a modal debug-settings dialog for
 * the current device. The customer dialog is chosen when Configuration.CUSTOMER_RELEASE is set;
 * otherwise the full dialog is used.
 */
package com.jalrarel.gat.actions.debugsettings;

import com.mediatek.utils.uat.UATAdapter;
import com.mediatek.utils.uat.UATConstant;
import com.jalrarel.gat.common.lib.Configuration;
import com.jalrarel.gat.common.lib.GatAction;
import com.jalrarel.gat.common.lib.ImageLoader;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;

/**
 * 
 * The Action Class of Debug Settings Widget.
 *
 */
public class DebugSettingsAction extends GatAction {
    public DebugSettingsAction() {
        super("&Debug Settings", "gat.debug.settings.action");
        setImageDescriptor(ImageLoader.getDdmUiLibLoader().loadDescriptor("debug_settings.png"));
    }
    
    /**
     * The feedback event is sent before the device check, so it is recorded even when no dialog
     * opens.
     */
    public void run() {
        UATAdapter.send(UATAdapter.createNewFeedBack(UATConstant.key.action_debugsetting.toString()));
        GatAdbCommand gatAdbCommand = getGatAdbCommand();
        
        // With no adb command handle, no dialog opens, since both dialogs issue their device
        // commands through it.
        if (gatAdbCommand != null) {
            if (Configuration.CUSTOMER_RELEASE) {
                DebugSettingsCustomerDialog debugSettingsCustomerDialog = new DebugSettingsCustomerDialog(mShell, gatAdbCommand);
                debugSettingsCustomerDialog.open();
            }
            else {
                DebugSettingsDialog debugSettingsDialog = new DebugSettingsDialog(mShell, gatAdbCommand);
                debugSettingsDialog.open();
            }
        }
    }
}
