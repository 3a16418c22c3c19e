/*
 * Opens an interactive terminal in the adb folder so the user can type adb commands by hand. It
 * records a usage event, builds a platform-specific command list and launches it without waiting
 * for the new window to close.
 */
package com.jalrarel.gat.actions;

import com.mediatek.utils.uat.UATAdapter;
import com.mediatek.utils.uat.UATConstant;
import com.jalrarel.gat.common.lib.GatAction;
import com.jalrarel.gat.common.lib.ImageLoader;
import com.jalrarel.gat.common.lib.Utils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Open ADB command window class.
 *
 */
public class OpenADBCommandWindow extends GatAction {
    /**
     * Constructor.
     */
    public OpenADBCommandWindow() {
        super("&Open Command Window", "gat.open.command.window.action");
        setImageDescriptor(ImageLoader.getDdmUiLibLoader().loadDescriptor("adb_cmd.png"));
    }

    @Override
    public void run() {
        UATAdapter.send(UATAdapter.createNewFeedBack(UATConstant.key.action_adb.toString()));
        String adbPath = Utils.getAdbFolderPath();
        ArrayList<String> command = new ArrayList<String>();
        // Windows opens a cmd.exe window in the adb folder. Linux opens an xterm that
        // changes into it and keeps bash open. Any other platform only logs.
        if (Utils.CURRENT_PLATFORM == Utils.PLATFORM_WINDOWS) {
            command.add("cmd.exe");
            command.add("/c");
            command.add("start");
            // start runs "cd /d path" in the new window; the /d switch lets cd also change the
            // drive letter when the adb folder is on another drive.
            command.add("cd");
            command.add("/d");
            command.add(adbPath);
        } else if (Utils.CURRENT_PLATFORM == Utils.PLATFORM_LINUX) {
            command.add("xterm");
            command.add("-title");
            command.add("Please don't change directory if use adb.(command format:./adb shell)");
            command.add("-e");
            // The quotes let the adb folder path contain spaces inside the single -e argument.
            command.add("cd \"" + adbPath + "\"" + ";bash");
        } else {
            System.out.println("The platform : " + Utils.CURRENT_PLATFORM + " is unknown!");
            return;
        }
        try {
            // exec returns as soon as the process starts; a failure to start it is only printed,
            // and no message reaches the user.
            Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
}
