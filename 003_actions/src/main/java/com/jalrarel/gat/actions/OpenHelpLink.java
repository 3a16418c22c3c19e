/*
 * Records a usage event and opens the help documents through the desktop, choosing the customer or
 * internal location from Configuration.CUSTOMER_RELEASE.
 */
package com.jalrarel.gat.actions;

import com.mediatek.utils.uat.UATAdapter;
import com.mediatek.utils.uat.UATConstant;
import com.jalrarel.gat.common.lib.Configuration;
import com.jalrarel.gat.common.lib.GatAction;
import com.jalrarel.gat.common.lib.Utils;

import java.io.IOException;
import java.util.ArrayList;

public class OpenHelpLink extends GatAction {

    public OpenHelpLink() {
        super("Help &Document", "gat.open.help.link");
    }

    @Override
    public void run() {
        UATAdapter.send(UATAdapter.createNewFeedBack(UATConstant.key.action_helpdoc.toString()));
        ArrayList<String> command = new ArrayList<String>();
        String urlMtk = "http://teams.example/sites/tools/Shared%20Documents"
                + "/Forms/All%20Documents.aspx?RootFolder=%2fsites%2ftools%2fShared%20Documents%2fGAT";
        String urlCustomer = "http://dms.example/webtop/drl/objectId/0000000000000000";
        // Windows starts the URL through cmd.exe. Every other platform uses gnome-open.
        if (Utils.CURRENT_PLATFORM == Utils.PLATFORM_WINDOWS) {
            command.add("cmd.exe");
            command.add("/c");
            command.add("start");
            // start hands the URL to Windows, which opens it with the default handler for that
            // scheme.
            command.add(Configuration.CUSTOMER_RELEASE ? urlCustomer : urlMtk);
        } else {
            // gnome-open must be on the PATH; if it cannot be started, exec throws IOException,
            // which is only printed.
            command.add("gnome-open");
            command.add(Configuration.CUSTOMER_RELEASE ? urlCustomer : urlMtk);
        }

        try {
            Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
}
