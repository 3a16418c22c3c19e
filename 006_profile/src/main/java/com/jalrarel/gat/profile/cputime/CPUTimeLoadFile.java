/*
 * A "Load File" action that sends a feedback event for the action, then hands its shell to the
 * singleton's loadFile.
 */
package com.jalrarel.gat.profile.cputime;

import com.mediatek.utils.uat.UATAdapter;
import com.mediatek.utils.uat.UATConstant;
import com.jalrarel.gat.common.lib.GatAction;

public class CPUTimeLoadFile extends GatAction {

	public CPUTimeLoadFile() {
		super("Load File", "gat.cpu.time.load.file.action");
	}

	@Override
	public void run() {
		UATAdapter.send(UATAdapter.createNewFeedBack(UATConstant.key.action_cuptimeloadfile.toString()));
		CPUTimeFeature.getInstance().loadFile(mShell);
	}
}
