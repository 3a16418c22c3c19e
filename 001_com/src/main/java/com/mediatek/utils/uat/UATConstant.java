/*
 * Lists the names used as JSON field keys and as event values in tracking feedback; toString on a
 * constant yields its name.
 */
package com.mediatek.utils.uat;

public final class UATConstant {
	public enum key {
		event, toolname, 
		action_clearredscreen, action_debugsetting, action_dbpull, action_bugreport, action_savelog, action_xlogfilter, action_adb, action_helpdoc,
		action_cuptimestart, action_cuptimeend, action_cuptimeautorun, action_cuptimeloadfile,
		action_shutdowntime,
		action_startftrace, action_stopftrace,
		gattoolsmenu, gattoolsmenu_cmdurlvalue,
		launch, exit,
		dbpullerror
	}
}
