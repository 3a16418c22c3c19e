/*
 * Lets the user pull data from the device through a dialog and remembers the last chosen folder
 * between runs. The menu action reads the folder from the DDMS preference store, falls back to the
 * user's home folder, passes it to the dialog, and stores whatever folder the dialog returns.
 */
package com.jalrarel.gat.actions.dbpuller;

import com.android.ide.eclipse.ddms.DdmsPlugin;
import com.mediatek.utils.uat.UATAdapter;
import com.mediatek.utils.uat.UATConstant;
import com.jalrarel.gat.common.lib.GatAction;
import com.jalrarel.gat.common.lib.ImageLoader;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The Db puller action class, open db puller dialog
 *
 */
public class DBPullerAction extends GatAction {
    /**
     * The preference page edits this same key as a string literal, so the two values must stay
     * equal.
     */
    public static final String DB_PULLER_PATH_KEY = "db.puller.path";

    /**
     * Default constructor, it add DB Puller item to "gat" top menu
     */
    public DBPullerAction() {
        super("DB &Puller", "gat.db.puller.action");
        setImageDescriptor(ImageLoader.getDdmUiLibLoader().loadDescriptor("db_puller.png"));
    }

    @Override
    public void run() {
        UATAdapter.send(UATAdapter.createNewFeedBack(UATConstant.key.action_dbpull.toString()));
        GatAdbCommand gatAdbCommand = getGatAdbCommand();
        // Without an adb command the action does nothing beyond sending the feedback event.
        if (gatAdbCommand != null) {
            IPreferenceStore prefStore = DdmsPlugin.getDefault().getPreferenceStore();
            String dbPullerPath = prefStore.getString(DB_PULLER_PATH_KEY);
            // An unset string key reads back from the store as an empty string, which is why empty
            // is treated like null.
            if (dbPullerPath == null || "".equals(dbPullerPath)) {
                dbPullerPath = System.getProperty("user.home");
            }
            DBPullerDialog dlg = new DBPullerDialog(gatAdbCommand,
                    dbPullerPath);
            // A null result leaves the stored folder unchanged.
            dbPullerPath = dlg.open();
            if (dbPullerPath != null) {
                prefStore.setValue(DB_PULLER_PATH_KEY, dbPullerPath);
            }
        }
    }

}
