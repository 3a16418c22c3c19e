/*
 * Checks a shared release folder for a newer build and, when one exists for the running Windows
 * architecture, launches an update script and closes the workbench. run() takes the active shell
 * on the UI thread, scans the folder on a background thread through isNeedUpdate(), and hands the
 * result back to the UI thread with asyncExec, where doUpdate() starts the script. A marker file
 * beside the installation forces the update path and passes the marker name to the script in place
 * of a version.
 */
package com.jalrarel.gat.actions;

import com.jalrarel.gat.common.lib.Configuration;
import com.jalrarel.gat.common.lib.GatAction;
import com.jalrarel.gat.common.lib.Utils;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class CheckForUpdate extends GatAction {
    /**
     * Read once from the JVM and used to build both the server path and the versioned folder
     * paths.
     */
    private static String FILE_SEPARATOR = System.getProperty("file.separator");
    /**
     * It starts with two separators, so on Windows it forms a network share path, and it ends with
     * a separator so folder names can be appended directly.
     */
    private static String SERVER_DIR = FILE_SEPARATOR + FILE_SEPARATOR + "fileserver.example" + FILE_SEPARATOR
            + "sw_releases" + FILE_SEPARATOR + "Wireless_Global_Tools" + FILE_SEPARATOR + "Tool_Release"
            + FILE_SEPARATOR + "Debugging Tool" + FILE_SEPARATOR + "GAT" + FILE_SEPARATOR;
    /**
     * Created lazily by getInstance(), so the same object and its mLatestVersion are reused for
     * every check.
     */
    private static CheckForUpdate mInstance = null;
    /**
     * Highest GATv suffix seen so far; it is never reset, so a later scan can only raise it.
     */
    private String mLatestVersion = "";
    private static final String LOCAL_TEST_FILE = "GAT_local_test";
    /**
     * Evaluated once when the class loads, so adding or removing the marker file takes effect only
     * after a restart.
     */
    private static boolean IS_LOCAL_TEST = new File(Utils.ECLIPSEROOT + ".." + File.separator
            + LOCAL_TEST_FILE).exists();
    /**
     * constructor.
     */
    private CheckForUpdate() {
        super("Check for &Update", "gat.check.for.update.action");
    }

    /**
     * get instance method.
     * @return instance
     */
    public static synchronized CheckForUpdate getInstance() {
        // The method is synchronized so two callers cannot create separate instances.
        if (null == mInstance) {
            mInstance = new CheckForUpdate();
        }
        return mInstance;
    }

    @Override
    public void run() {
        // Display.getCurrent() is non-null only on a UI thread, so run() expects to be called from
        // one; with no active shell the check is skipped.
        mShell = Display.getCurrent().getActiveShell();
        if (mShell == null) {
            return;
        }
        // The folder scan runs off the UI thread so the window stays responsive while the file
        // system is read.
        new Thread() {
            @Override
            public void run() {
                final boolean needUpdate = isNeedUpdate();
                try {
                    // asyncExec queues the follow-up on the UI thread, where doUpdate() can close
                    // the workbench; it throws SWTException if the display is already disposed,
                    // and that is only printed.
                    mShell.getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            // The local test marker forces the update even when the scan found
                            // nothing newer.
                            if (needUpdate || IS_LOCAL_TEST) {
                                doUpdate();
                            }
                        }
                    });
                } catch (SWTException swte) {
                    swte.printStackTrace();
                }
            }
        }.start();
    }
    private void doUpdate() {
        try {
            String updatePath = Utils.ECLIPSEROOT + File.separator + ".." + File.separator + "update.bat";
            // The empty title keeps start from taking a quoted path as the window title.
            String[] cmdStr;
            // The script argument is the marker name in local test mode, nothing when no version
            // is known, or else the same slice of GAT_VERSION that isNeedUpdate() compares.
            if (IS_LOCAL_TEST) {
                cmdStr = new String[] {"cmd.exe", "/c", "start", "", updatePath, LOCAL_TEST_FILE};
            } else if (Utils.GAT_VERSION == null || "".equals(Utils.GAT_VERSION)) {
                cmdStr = new String[] {"cmd.exe", "/c", "start", "", updatePath};
            } else {
                // GAT_VERSION needs at least ten characters; for a 20-character value the slice is
                // indexes 10 to 17, eight characters, dropping the last two.
                cmdStr = new String[] {"cmd.exe", "/c", "start", "", updatePath,
                        Utils.GAT_VERSION.substring(Utils.GAT_VERSION.length() - 10,
                                Utils.GAT_VERSION.length() - 2)};
            }
            Runtime.getRuntime().exec(cmdStr);
        } catch (IOException e) {
            e.printStackTrace();
            // After a failed launch the workbench stays open.
            return;
        }
        // The workbench closes only once the script has started.
        PlatformUI.getWorkbench().close();
    }

    /**
     * Only non-customer builds on Windows are checked. Returns true when no current
     * version is known.
     */
    private boolean isNeedUpdate() {
        if (Configuration.CUSTOMER_RELEASE
                || Utils.CURRENT_PLATFORM != Utils.PLATFORM_WINDOWS) {
            return false;
        }
        boolean needUpdate = false;

        File serverDir = new File(SERVER_DIR);
        // Returns false when the share is unreachable, and again below when it is not a directory,
        // because listFiles() then gives null.
        if (!serverDir.exists()) {
            return false;
        }
        File[] files = serverDir.listFiles();
        if (files == null) {
            return false;
        }
        // Each entry named GATv followed by a suffix is a candidate; suffixes are compared as
        // text, ignoring case, not as numbers, and the largest is kept.
        for (File file : files) {
            String tempVersion = "";
            String fileName = file.getName();
            if (fileName.startsWith("GATv")) {
                tempVersion = fileName.substring(4);
                if (mLatestVersion.compareToIgnoreCase(tempVersion) < 0) {
                    mLatestVersion = tempVersion;
                }
            }
        }
        // With no known current version, any reachable share counts as an update, even one holding
        // no GATv folders.
        if (Utils.GAT_VERSION == null || "".equals(Utils.GAT_VERSION)) {
            return true;
        }
        String versionFolder = mLatestVersion;
        String currentVersion = Utils.GAT_VERSION.substring(Utils.GAT_VERSION.length() - 10,
                Utils.GAT_VERSION.length() - 2);
        // Only a strictly larger suffix goes on to the zip check; an equal one returns false.
        if (versionFolder.compareToIgnoreCase(currentVersion) > 0) {
            String versionedFolder = SERVER_DIR + "GATv" + versionFolder + FILE_SEPARATOR;
            String osArch = System.getProperty("os.arch"); 
            String zipFileName = "";
            System.out.println("osArch : " + osArch);
            // For suffix V, x86 looks for gat-win32-x86-V.m.zip and then gat-win32-V.m.zip; any
            // arch containing 64 needs gat-win32-x86_64-V.m.zip; any other arch never updates.
            if ("x86".equalsIgnoreCase(osArch)) {
                zipFileName = "gat-win32-x86-" + versionFolder + ".m.zip";
                if (new File(versionedFolder + zipFileName).exists()) {
                    needUpdate = true;
                } else {
                    zipFileName = "gat-win32-" + versionFolder + ".m.zip";
                    if (new File(versionedFolder + zipFileName).exists()) {
                        needUpdate = true;
                    }
                }
            } else if (osArch.indexOf("64") != -1) {
                zipFileName = "gat-win32-x86_64-" + versionFolder + ".m.zip";
                System.out.println("zipFileName : " + zipFileName);
                if (new File(versionedFolder + zipFileName).exists()) {
                    needUpdate = true;
                }
            }
        }
        return needUpdate;
    }
}
