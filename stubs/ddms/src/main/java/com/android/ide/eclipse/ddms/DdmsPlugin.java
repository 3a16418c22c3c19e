/*
 * Stand-in for the Android DDMS Eclipse plug-in, which no registry serves: only the members the
 * GAT parts and the host call. The preference store is a plain file-backed JFace PreferenceStore,
 * the adb location is a setting, and the device selected in the host is handed on to the views.
 */
package com.android.ide.eclipse.ddms;

import com.android.ddmlib.IDevice;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

public class DdmsPlugin {

	/** System property naming the preference file; default ~/.gat-ddms/ddms.prefs. */
	public static final String PREFS_FILE_PROPERTY = "ddms.prefs.file";
	/** Preference (or system property) holding the adb location. */
	public static final String ADB_LOCATION = "ddms.adb.location";

	/** Told of each device the host selects. */
	public interface ISelectionListener {
		/**
		 * The DDMS plug-in's listener also has selectionChanged(Client); here only device changes
		 * are passed on.
		 */
		void selectionChanged(IDevice selectedDevice);
	}

	private static DdmsPlugin sPlugin;

	private final PreferenceStore mPreferenceStore;
	private final List<ISelectionListener> mListeners = new CopyOnWriteArrayList<ISelectionListener>();
	private IDevice mCurrentDevice;

	private DdmsPlugin() {
		File file = new File(System.getProperty(PREFS_FILE_PROPERTY,
				System.getProperty("user.home") + File.separator + ".gat-ddms" + File.separator + "ddms.prefs"));
		file.getParentFile().mkdirs();
		mPreferenceStore = new PreferenceStore(file.getPath());
		if (file.exists()) {
			try {
				mPreferenceStore.load();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Every change is written at once, as the workbench does for instance preferences.
		mPreferenceStore.addPropertyChangeListener(event -> save());
	}

	/**
	 * Here the instance is made on the first call; in Eclipse the platform creates the plug-in
	 * when its bundle starts.
	 */
	public static synchronized DdmsPlugin getDefault() {
		if (sPlugin == null) {
			sPlugin = new DdmsPlugin();
		}
		return sPlugin;
	}

	public IPreferenceStore getPreferenceStore() {
		return mPreferenceStore;
	}

	private void save() {
		try {
			mPreferenceStore.save();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The adb location: the system property, else the stored setting, else the adb on PATH. */
	public static String getAdb() {
		String adb = System.getProperty(ADB_LOCATION);
		if (adb == null || adb.isEmpty()) {
			adb = getDefault().getPreferenceStore().getString(ADB_LOCATION);
		}
		if (adb == null || adb.isEmpty()) {
			adb = "adb";
			for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
				File candidate = new File(dir, "adb");
				if (candidate.canExecute()) {
					adb = candidate.getAbsolutePath();
					break;
				}
			}
		}
		return adb;
	}

	public void addSelectionListener(ISelectionListener listener) {
		mListeners.add(listener);
	}

	public void removeSelectionListener(ISelectionListener listener) {
		mListeners.remove(listener);
	}

	public IDevice getCurrentDevice() {
		return mCurrentDevice;
	}

	/** Called by the host when the device selection changes; hands it to every listener. */
	public void selectDevice(IDevice device) {
		mCurrentDevice = device;
		for (ISelectionListener listener : mListeners) {
			listener.selectionChanged(device);
		}
	}
}
