/*
 * Launches a log viewer program from a folder beside the installation, with that folder as its
 * working directory; any failure to start it is only printed.
 */
package com.jalrarel.gat.actions;

import com.jalrarel.gat.common.lib.GatAction;
import com.jalrarel.gat.common.lib.Utils;

import java.io.File;

public class OpenLogViewer extends GatAction {

    public OpenLogViewer() {
        super("Open LogViewer", "gat.open.logviewer.action");
    }

    @Override
    public void run() {
        try {
            // Relies on ECLIPSEROOT ending with a separator, since ".." is appended to it
            // directly.
            String command = Utils.ECLIPSEROOT + ".." + File.separator + "MediatekLogView" + File.separator
                    + "MediatekLogView";
            Runtime.getRuntime().exec(new String[] {command}, null,
                    new File(Utils.ECLIPSEROOT + ".." + File.separator + "MediatekLogView"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
