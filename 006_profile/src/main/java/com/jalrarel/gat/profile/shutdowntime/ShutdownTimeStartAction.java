/*
 * Menu action that sends a UATAdapter feedback entry for action_shutdowntime, then opens a new
 * ShutdownDialog for the current adb command; the dialog requests the shutdown and times it. A new
 * dialog for each run means marker lines from an earlier run are never reused.
 */
package com.jalrarel.gat.profile.shutdowntime;

import com.mediatek.utils.uat.UATAdapter;
import com.mediatek.utils.uat.UATConstant;
import com.jalrarel.gat.common.lib.GatAction;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;

import org.eclipse.swt.SWT;

/**
 * An action that opens the shutdown time dialog.
 */
 public class ShutdownTimeStartAction extends GatAction {

    /**
     * Create the action.
     */
    public ShutdownTimeStartAction() {

        super("Start" , "gat.shutdown.time.start.action");

    }    

    @Override
    public void run() {

    	UATAdapter.send(UATAdapter.createNewFeedBack((UATConstant.key.action_shutdowntime).toString()));
    	GatAdbCommand gatadbCmd = getGatAdbCommand();
    	if (gatadbCmd == null) {
    		return;
    	}	    	
    	
    	ShutdownDialog dlg = new ShutdownDialog(mShell, SWT.NONE);
    	// open blocks until the dialog window is closed.
    	dlg.open(gatadbCmd);
     }

}
