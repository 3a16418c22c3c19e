package com.jalrarel.gat.common.lib;

import com.android.ddmlib.AndroidDebugBridge;
import com.mediatek.utils.uat.UATAdapter;
import com.mediatek.utils.uat.UATConstant;

import java.io.File;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "gatcommonlib"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/**
	 * The shared instance is set before init() so getDefault() is usable during startup.
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		
		// Registers the device listener, which makes Utils.getCurrentDevice() track connections.
		init();
		
		//user tracking
		JSONObject obj = UATAdapter.createNewFeedBack(UATConstant.key.launch.toString());
		UATAdapter.send(obj);
	}

	private void init() {
		new File(Utils.GATWORKSPACE).mkdirs();
		AndroidDebugBridge.addDeviceChangeListener(DeviceSelectionListener.getInstance());
	}

	public void stop(BundleContext context) throws Exception {
		//user tracking
		JSONObject obj = UATAdapter.createNewFeedBack(UATConstant.key.exit.toString());
		// The exit event goes out before the shared instance is cleared and the plug-in stops.
		UATAdapter.send(obj);
		
		AndroidDebugBridge.removeDeviceChangeListener(DeviceSelectionListener.getInstance());
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

}
