package com.jalrarel.gat.actions;

import com.mediatek.utils.uat.UATAdapter;
import com.mediatek.utils.uat.UATConstant;
import com.jalrarel.gat.common.lib.GatAction;
import com.jalrarel.gat.common.lib.ImageLoader;
import com.jalrarel.gat.common.lib.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Start bug report.
 * 
 */
public class StartBugReport extends GatAction {
    /**
     * Construct function.
     */
    public StartBugReport() {
        super("Bug Report", "gat.start.bug.report.action");
        setImageDescriptor(ImageLoader.getDdmUiLibLoader().loadDescriptor("bug_report.png"));
    }

    @Override
    public void run() {
        UATAdapter.send(UATAdapter.createNewFeedBack(UATConstant.key.action_bugreport.toString()));
        // The script is found under ../tools relative to GAT_SCRIPT_PATH, which must end with a
        // separator.
        String bugReportPath = Utils.GAT_SCRIPT_PATH + ".." + File.separator + "tools" + File.separator
                + "mtkbugreport.bat";
        ArrayList<String> command = new ArrayList<String>();
        // Only Windows is handled. "start" opens the script in its own window, so run()
        // returns without waiting for it.
        if (Utils.CURRENT_PLATFORM == Utils.PLATFORM_WINDOWS) {
            command.add("cmd.exe");
            command.add("/c");
            command.add("start");
            // The empty title keeps start from taking the quoted path of a folder with spaces as
            // the window title.
            command.add("");
            command.add(bugReportPath);

            try {
                Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } else {
            System.out.println("The platform : " + Utils.CURRENT_PLATFORM + " is not support!");
        }
    }
}
