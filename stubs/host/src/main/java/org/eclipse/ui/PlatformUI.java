/*
 * Stand-in for the workbench's PlatformUI, part of the host stand-in (stubs/host): the Eclipse
 * workbench itself cannot run outside its OSGi runtime, so this class, ahead of the workbench jar
 * on the host's class path, hands out the host's workbench and a file-backed dialog settings
 * store. Only the members the parts and AbstractUIPlugin call.
 */
package org.eclipse.ui;

import com.android.ide.eclipse.ddms.DdmsPlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IDialogSettingsProvider;
import org.osgi.framework.Bundle;

public final class PlatformUI {

	private static IWorkbench sWorkbench;
	private static final Map<String, IDialogSettingsProvider> sDialogSettings = new HashMap<String, IDialogSettingsProvider>();

	private PlatformUI() {
	}

	public static IWorkbench getWorkbench() {
		if (sWorkbench == null) {
			throw new IllegalStateException("Workbench has not been created yet."); //$NON-NLS-1$
		}
		return sWorkbench;
	}

	/** Called by the host when its window is up, and with null when it closes. */
	public static void setWorkbench(IWorkbench workbench) {
		sWorkbench = workbench;
	}

	/**
	 * Dialog settings kept in a file named after the bundle, beside the DDMS preference file; the
	 * host saves them when it closes.
	 */
	public static synchronized IDialogSettingsProvider getDialogSettingsProvider(Bundle bundle) {
		IDialogSettingsProvider provider = sDialogSettings.get(bundle.getSymbolicName());
		if (provider == null) {
			provider = newDialogSettingsProvider(bundle.getSymbolicName());
			sDialogSettings.put(bundle.getSymbolicName(), provider);
		}
		return provider;
	}

	private static IDialogSettingsProvider newDialogSettingsProvider(String name) {
		File home = new File(System.getProperty(DdmsPlugin.PREFS_FILE_PROPERTY,
				System.getProperty("user.home") + "/.gat-ddms/ddms.prefs")).getParentFile(); //$NON-NLS-1$ //$NON-NLS-2$
		// The workbench keeps a bundle's dialog settings as dialog_settings.xml in that bundle's
		// state location. This stub instead writes <symbolic name>_dialog_settings.xml in the
		// folder of the DDMS preference file.
		final File file = new File(home, name + "_dialog_settings.xml"); //$NON-NLS-1$
		return new IDialogSettingsProvider() {
			private IDialogSettings mSettings;

			@Override
			public IDialogSettings loadDialogSettings() {
				mSettings = new DialogSettings("Workbench"); //$NON-NLS-1$
				if (file.exists()) {
					try {
						mSettings.load(file.getPath());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return mSettings;
			}

			@Override
			public IDialogSettings getDialogSettings() {
				return mSettings != null ? mSettings : loadDialogSettings();
			}

			@Override
			public void saveDialogSettings() {
				try {
					file.getParentFile().mkdirs();
					getDialogSettings().save(file.getPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
	}
}
