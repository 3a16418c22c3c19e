/*
 * Opens the Xlog filter dialog for the connected device through one shared instance. getInstance
 * stores the adb command, preference store and shell in static fields, replacing those from any
 * earlier call, and startXlog uses whatever was stored last.
 */
package com.jalrarel.gat.actions.xlogsettings;

import com.jalrarel.gat.common.lib.commands.IGatAdbCommand;

import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class GATXlog {
    private static GATXlog mInstance = null;
    private static IGatAdbCommand mGatAdbCommand;
    private static IPreferenceStore mPrefStore = null;
    private static Shell mShell;

    private GATXlog() {

    }

    public synchronized static GATXlog getInstance(IGatAdbCommand gatAdbCommand,
            IPreferenceStore prefs, Shell shell) {
        if (mInstance == null) {
            mInstance = new GATXlog();
        }
        mGatAdbCommand = gatAdbCommand;
        mPrefStore = prefs;
        mShell = shell;
        return mInstance;
    }

    /**
     * Does nothing when no adb command was supplied; an unsupported "xlog version" reply ends with
     * a warning box.
     */
    public void startXlog() {
        if (mGatAdbCommand != null) {

            MTKXlogFilter mLogFilter = new MTKXlogFilter(mGatAdbCommand);
            if (mLogFilter.isXlogVersionSupport() == false) {
                // show message to user and return
                MessageBox warningBox = new MessageBox(mShell, SWT.ICON_WARNING | SWT.OK);
                warningBox.setMessage("The version of Xlog is not supported.");
                warningBox.open();
                System.out.println("The version of Xlog is not supported.");
                return;
            }

            List<String> logFilterData = mLogFilter.getXLogFilter();

            // getXLogFilter must run first, because parsing its output records the version. Only
            // the exact string "2" selects the new dialog; an empty version (no marker line found)
            // or any other text opens the older dialog.
            if (mLogFilter.getXlogVersion().equals("2") == false) {
                MTKLogFilterDialog dlg = new MTKLogFilterDialog(mShell, logFilterData, mLogFilter,
                        mGatAdbCommand, mPrefStore);
                dlg.open();
            }
            else {

                MTKNewLogFilterDialog dlg = new MTKNewLogFilterDialog(mShell, logFilterData,
                        mLogFilter, mGatAdbCommand, mPrefStore);
                dlg.open();

            }

        }
    }
}
