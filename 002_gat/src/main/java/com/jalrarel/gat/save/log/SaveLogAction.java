/*
 * Defines a toolbar check-box action that starts or stops saving logs, and also listens for adb
 * device events. run() sets the icon from the checked state and starts or stops the GATSaveLog
 * session. A connect while checked restarts the session on the new current device, and a
 * disconnect that leaves no current device stops it. Every handler is synchronized on the action,
 * so clicks and device events cannot overlap.
 */
package com.jalrarel.gat.save.log;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.jalrarel.gat.common.lib.ImageLoader;
import com.jalrarel.gat.common.lib.Utils;
import com.jalrarel.gat.common.lib.statusline.GATStatusLineContributionItem;

import org.eclipse.jface.action.Action;

public class SaveLogAction extends Action implements AndroidDebugBridge.IDeviceChangeListener {

    private static final String GAT_SAVELOG_COMMAND_ID = "gat.save.log.action";

    private static final String STOPPING_PNG_NAME = "stopping.png"; //$NON-NLS-1$
    
    private static final String SAVING_PNG_NAME = "saving.png"; //$NON-NLS-1$

    private static final String SAVE_LOG_TOOLTIP = "Save Log";

    private static final String SAVING_LOG_STATUS_LINE = "Saving log ...";

    public SaveLogAction() {
        super(SAVE_LOG_TOOLTIP, AS_CHECK_BOX);
        setId(GAT_SAVELOG_COMMAND_ID);
        setActionDefinitionId(GAT_SAVELOG_COMMAND_ID);
        // The action starts in the stopped state and stays registered as a device listener for its
        // whole lifetime.
        setImageDescriptor(ImageLoader.getDdmUiLibLoader().loadDescriptor(STOPPING_PNG_NAME));
        AndroidDebugBridge.addDeviceChangeListener(this);
    }

    @Override
    public synchronized void run() {
        setImageDescriptor(ImageLoader.getDdmUiLibLoader()
                .loadDescriptor(isChecked() ? SAVING_PNG_NAME : STOPPING_PNG_NAME));
        if (isChecked()) {
            if (GATSaveLog.getInstance().startSaveLog()) {
                updateStatusLine(SAVING_LOG_STATUS_LINE);
            }
        } else {
            GATSaveLog.getInstance().stopSavingLog();
            updateStatusLine("");
        }
    }

    private void updateStatusLine(String msg) {
        GATStatusLineContributionItem.getInstance().setText(msg);
    }

    @Override
    public void deviceChanged(IDevice device, int changeMask) {

    }

    @Override
    public synchronized void deviceConnected(IDevice device) {
        if (isChecked()) {
            // startSaveLog stops any running session first, so each connection begins a fresh
            // folder.
            GATSaveLog.getInstance().startSaveLog();
        }
    }

    @Override
    public synchronized void deviceDisconnected(IDevice device) {
        // Only the current device, the one being saved, is cleared by its disconnect; another
        // device's disconnect leaves the session running.
        if (isChecked() && Utils.getCurrentDevice() == null) {
            GATSaveLog.getInstance().stopSavingLog();
        }
    }
}
