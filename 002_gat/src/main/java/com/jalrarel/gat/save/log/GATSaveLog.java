/*
 * Runs save-log sessions for the current device as a singleton. getInstance reads the current
 * device on every call and loads the DDMS preference store on the first call. startSaveLog stops
 * any running session, starts FrameworkAnalyzer, creates a time-stamped folder under the
 * configured path and starts one APLogReceiver per log type. The kernel log is the exception when
 * a KernelLogPanel is open, because that panel saves it itself. stopSavingLog undoes all of this
 * and clears the receiver map, so a non-empty map marks a running session.
 */
package com.jalrarel.gat.save.log;

import com.android.ddmlib.IDevice;
import com.android.ide.eclipse.ddms.DdmsPlugin;
import com.mediatek.utils.uat.UATAdapter;
import com.mediatek.utils.uat.UATConstant;
import com.jalrarel.gat.common.lib.Utils;
import com.jalrarel.gat.framework.analyzer.FrameworkAnalyzer;
import com.jalrarel.gat.kernellog.view.KernelLogPanel;
import com.jalrarel.gat.kernellog.view.KernelLogView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;

public class GATSaveLog {

    private static GATSaveLog mInstance;

    /**
     * Static and overwritten by each getInstance call, so start and stop act on whichever device
     * was current when the singleton was last fetched.
     */
    private static IDevice mCurrentDevice = null;

    public static final String LOG_SAVE_PATH_PREFKEY = "log.save.path";

    private String mSaveLogPath;

    private static IPreferenceStore mPrefStore = null;

    /**
     * Receivers keyed by log type; the key is absent for the kernel type while the panel saves
     * that log.
     */
    private Map<Integer, APLogReceiver> mLogReceiverMap = new HashMap<Integer, APLogReceiver>();

    private KernelLogPanel mKernelLogPanel;

    IDevice currentDevice = Utils.getCurrentDevice();

    private GATSaveLog() {
    }

    public static synchronized GATSaveLog getInstance() {
        if (mInstance == null) {
            mInstance = new GATSaveLog();
            mPrefStore = DdmsPlugin.getDefault().getPreferenceStore();
        }
        // Refreshed on every call, not only the first, so a device change is picked up before each
        // start or stop.
        mCurrentDevice = Utils.getCurrentDevice();
        return mInstance;
    }

    public boolean startSaveLog() {
        if (mCurrentDevice == null) {
            return false;
        }
        
        // A device connected while saving replaces the running session, as it replaces the
        // current device, so that session is stopped first.
        if (!mLogReceiverMap.isEmpty()) {
            stopSavingLog();
        }

        // Sends a feedback record keyed by the save-log action before the session begins.
        UATAdapter.send(UATAdapter.createNewFeedBack(UATConstant.key.action_savelog.toString()));
        
        FrameworkAnalyzer.getInstance().start(mCurrentDevice);

        // Returns null on any failure; the check also rejects an empty path.
        mSaveLogPath = createGATAPlogPath();
        if (mSaveLogPath != null && !"".equals(mSaveLogPath)) {
            for (Integer logType : SaveLogUtils.LOG_TYPE_SET) {
                if (logType == SaveLogUtils.KERNEL_LOG_TYPE) {
                    // the kernel log is saved by the KernelLogPanel when it is open
                    mKernelLogPanel = KernelLogView.mKernelLogPanel;
                    // With no open panel, control falls through and the kernel log gets its own
                    // receiver running cat /proc/kmsg.
                    if (mKernelLogPanel != null) {
                        mKernelLogPanel.updateSaveLogStatus(true, mSaveLogPath);
                        continue;
                    }
                }
                // Each constructor starts its own thread, so all log types stream at the same time
                // into the same folder.
                mLogReceiverMap.put(logType, new APLogReceiver(mCurrentDevice, mSaveLogPath, logType));
            }

            // create the file that marks the folder as a GAT save log
            File gatFile = new File(mSaveLogPath + File.separator + "gat");
            if (!gatFile.exists()) {
                try {
                    gatFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A start from a device connect runs on the adb thread, so the dialog goes to the UI
            // thread.
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    MessageDialog.openError(Display.getDefault().getActiveShell(),
                            "Save Log Path Error", "There is something wrong with save log path, please check!");
                }
            });
            return false;
        }

        return true;
    }

    /**
     * Always returns true. The analyzer is stopped whenever a device is known, even when no
     * session is running, and it receives the save path so it can write into the session folder.
     */
    public boolean stopSavingLog() {
        if (mCurrentDevice != null) {
            FrameworkAnalyzer.getInstance().stop(mCurrentDevice, mSaveLogPath);
        }
        if (!mLogReceiverMap.isEmpty()) {
            for (Integer logType : SaveLogUtils.LOG_TYPE_SET) {
                // The panel reference is kept from the last start, so the same panel that took
                // over the kernel log is told to stop saving it.
                if (logType == SaveLogUtils.KERNEL_LOG_TYPE && mKernelLogPanel != null) {
                    mKernelLogPanel.updateSaveLogStatus(false, mSaveLogPath);
                    continue;
                }
                APLogReceiver logReceiver = mLogReceiverMap.get(logType);
                if (logReceiver != null) {
                    // Passing the current device, which is null after a disconnect, makes each
                    // receiver append the disconnect line before closing.
                    logReceiver.stop(mCurrentDevice);
                    logReceiver = null;
                }
            }
            mLogReceiverMap.clear();
        }
        return true;
    }

    public String getSaveLogPath() {
        return mSaveLogPath;
    }

    private String createGATAPlogPath() {
        // An unset or empty preference falls back to the user's home directory and is stored, so
        // later starts reuse it.
        String logSavePath = mPrefStore.getString(LOG_SAVE_PATH_PREFKEY);
        if (logSavePath == null || logSavePath.equals("")) {
            logSavePath = System.getProperty("user.home");
            mPrefStore.setValue(LOG_SAVE_PATH_PREFKEY, logSavePath);
        }

        // check log path exists or not
        File file = new File(logSavePath);
        String gatLogSaveFolder;
        String path;
        // The base folder must already exist; only the per-session subfolder is created here.
        if (!file.exists()) {
            System.out.println("Directory path does not exist:" + logSavePath);
            return null;
        }

        // The stamp resolves to whole seconds, so two starts within the same second would produce
        // the same folder name, such as APLog_yyyy_MMdd_HHmmss with identical digits.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MMdd_HHmmss");
        String strTime = sdf.format(new Date());
        gatLogSaveFolder = File.separator + "APLog" + '_' + strTime;
        path = logSavePath + gatLogSaveFolder;

        file = new File(path);

        // check folder exists or not and then regenerate a new one
        if (file.exists()) { // already exists
            System.out.println("Directory path" + path + "do exist. Add one second to the time.");
            try {
                // Waiting one second moves the stamp to the next second; there is one retry only,
                // and null is returned if that name also exists.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            strTime = sdf.format(new Date());
            gatLogSaveFolder = File.separator + "APLog" + '_' + strTime;
            path = logSavePath + gatLogSaveFolder;
            file = new File(path);
            if (!file.exists()) { // do not exist
                if (!file.mkdirs()) { // mkdir fail
                    System.out.println("Create directory failed:" + path);
                    return null;
                }
            } else { // still exists now
                System.out.println("Directory path" + path + "do exist.");
                return null; // return null to quit
            }
        } else { // do not exists
            if (!file.mkdirs()) {
                System.out.println("Create directory failed:" + path);
                return null;
            }
        }
        return path;
    }
}
