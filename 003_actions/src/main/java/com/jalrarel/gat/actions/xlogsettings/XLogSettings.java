package com.jalrarel.gat.actions.xlogsettings;

import com.android.ide.eclipse.ddms.DdmsPlugin;
import com.mediatek.utils.uat.UATAdapter;
import com.mediatek.utils.uat.UATConstant;
import com.jalrarel.gat.common.lib.GatAction;
import com.jalrarel.gat.common.lib.ImageLoader;

public class XLogSettings extends GatAction {

    public XLogSettings() {
        // The & makes X the mnemonic.
        super("&Xlog Filter", "gat.xlog.settings.action"); //$NON-NLS-1$
        // Set the icons.
        setImageDescriptor(ImageLoader.getDdmUiLibLoader().loadDescriptor("xlog_settings.png")); //$NON-NLS-1$
    }

    /**
     * Feedback is sent first, then the GATXlog singleton gets this action's adb command, DDMS
     * preference store and shell, replacing those from any earlier run.
     */
    @Override
    public void run() {

        // for UAT log begin
        UATAdapter.send(UATAdapter.createNewFeedBack(UATConstant.key.action_xlogfilter.toString()));
        // for UAT log end

        // just call GAT singleton create GATXlogsettings
        GATXlog.getInstance(getGatAdbCommand(), DdmsPlugin.getDefault().getPreferenceStore(),
                mShell).startXlog();
    }

}
