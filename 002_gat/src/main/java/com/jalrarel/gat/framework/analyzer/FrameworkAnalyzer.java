/*
 * Captures framework state from a device across a start/stop pair. start reads the five preference
 * switches and then, on a background thread, applies debug zones and turns on SurfaceFlinger and
 * ViewRoot logging properties. The zone settings come from the device list, merged with a
 * DebugZones.ini kept in ~/GAT_TEMP. stop runs on another thread that joins the previous one; it
 * writes the zone list and dumpsys output into the given folder, switches the properties back off
 * and pulls SurfaceFlinger layer dumps. mLastThread chains these threads so they run in call
 * order, and stop uses the enable flags read by the last start.
 */
package com.jalrarel.gat.framework.analyzer;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.MultiLineReceiver;
import com.android.ide.eclipse.ddms.DdmsPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FrameworkAnalyzer {

	/**
	 * Used both for the saved settings in GAT_TEMP and for the copy written into each capture
	 * folder.
	 */
	public static final String DEBUG_ZONES_INI_FILE = "DebugZones.ini";
	
	/**
	 * Created eagerly when the class loads; getInstance returns this one object.
	 */
	private static FrameworkAnalyzer instance = new FrameworkAnalyzer();
	
	private IDevice mCurrentDevice;
	private FAShellCommand mFAShellCommand;
	/** The last start or stop thread; each such thread waits for the one before it. */
	private Thread mLastThread;
	/**
	 * Matches a device list line: digits, spaces, ".", then an uppercase name, " = " and
	 * true/false. For example "12  . SOME_ZONE = true" yields id "12", name "SOME_ZONE" and
	 * enabled true.
	 */
	private static final String DEBUG_ZONE_REGEX = "^(\\d+)\\s+\\.\\s([A-Z_]+)\\s=\\s(true|false)$";
	/**
	 * Same form with ":" in place of ".", which is what DebugZone.toString writes, so a written
	 * file parses back.
	 */
	private static final String DEBUG_ZONE_INI = "^(\\d+)\\s+:\\s([A-Z_]+)\\s=\\s(true|false)$";
	
	/**
	 * Filled in device order; the ini file is matched against it by index, so the order matters.
	 */
	private List<DebugZone> mAllDebugZones;
	
	private boolean mIsFAEnable = false;
	private boolean mIsWMSEnable = false;
	private boolean mIsAMSEnable = false;
	private boolean mIsSurfaceFlingerEnable = false;
	private boolean mIsViewRootEnable = false;
	
	class DebugZone {
		private String id;
		private String name;
		private boolean enable;
		
		public DebugZone(String id, String name, boolean enable) {
			this.id = id;
			this.name = name;
			this.enable = enable;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isEnable() {
			return enable;
		}

		public void setEnable(boolean enable) {
			this.enable = enable;
		}

		@Override
		public String toString() {
			// A one-digit id gets a trailing space: id "5" gives "5  : NAME = true", which still
			// matches DEBUG_ZONE_INI because of its \s+.
			return (id.length() == 1 ? (id + " ") : id) + " : " + name + " = " + enable;
		}
		
	}
	
	private FrameworkAnalyzer() {
	}
	
	public static synchronized FrameworkAnalyzer getInstance() {
		if (instance == null) {
			instance = new FrameworkAnalyzer();
		}
		return instance;
	}
	
	/**
	 * Only start calls this, so stop sees the flags from the most recent start; before any start
	 * they are all false and stop returns at once.
	 */
	private void setEnable() {
		mIsFAEnable = DdmsPlugin.getDefault().getPreferenceStore().getBoolean(FAPreferencePage.FAPREFS_MAIN);
		mIsWMSEnable = DdmsPlugin.getDefault().getPreferenceStore().getBoolean(FAPreferencePage.FAPREFS_WMS);
		mIsAMSEnable = DdmsPlugin.getDefault().getPreferenceStore().getBoolean(FAPreferencePage.FAPREFS_AMS);
		mIsSurfaceFlingerEnable = DdmsPlugin.getDefault().getPreferenceStore().getBoolean(FAPreferencePage.FAPREFS_SURFACE_FLINGER);
		mIsViewRootEnable = DdmsPlugin.getDefault().getPreferenceStore().getBoolean(FAPreferencePage.FAPREFS_VIEW_ROOT);
	}
	
	public void start(IDevice currentDevice) {
		setEnable();
		
		if (!mIsFAEnable) {
			return;
		}
		if (!mIsWMSEnable && !mIsAMSEnable && !mIsSurfaceFlingerEnable && !mIsViewRootEnable) {
			return;
		}

		// The device is stored before the null check, so init on the background thread reads the
		// same value.
		this.mCurrentDevice = currentDevice;
		if (this.mCurrentDevice == null) {
			return;
		}
		
		// The new thread joins the previous start or stop thread before doing its own work.
		final Thread previous = mLastThread;
		mLastThread = new Thread("Save Started") {

			@Override
			public void run() {
				waitFor(previous);
				init();
			}
			
		};
		mLastThread.start();
	}
	
	/**
	 * Uses mFAShellCommand, which init() creates on the thread started by start(); the stop
	 * thread waits for that thread.
	 */
	public void stop(IDevice currentDevice, final String filePath) {
		if (!mIsFAEnable) {
			return;
		}
		if (!mIsWMSEnable && !mIsAMSEnable && !mIsSurfaceFlingerEnable && !mIsViewRootEnable) {
			return;
		}
		if (currentDevice == null) {
			return;
		}
		
		final Thread previous = mLastThread;
		// All device commands here go through the mFAShellCommand created by the preceding start
		// thread's init.
		mLastThread = new Thread("Save Stopped") {

			@Override
			public void run() {
				waitFor(previous);
				recordDebugZones(filePath);
				if (mIsWMSEnable) {
					mFAShellCommand.executeShellCommand("dumpsys window -a", new DumpsysFileReceiver(filePath, "WindowStack.txt"));
				}
				if (mIsAMSEnable) {
					mFAShellCommand.executeShellCommand("dumpsys activity", new DumpsysFileReceiver(filePath, "ActivityStack.txt"));
				}
				if (mIsSurfaceFlingerEnable) {
					mFAShellCommand.executeShellCommand("dumpsys SurfaceFlinger", new DumpsysFileReceiver(filePath, "SurfaceFlinger.txt"));
					// Logging properties are switched off only after the dumpsys output has been
					// taken.
					mFAShellCommand.executeShellCommand("setprop debug.sf.log_transaction 0");
					mFAShellCommand.executeShellCommand("setprop debug.sf.log_buffer 0");
					mFAShellCommand.executeShellCommand("setprop debug.sf.log_repaint 0");
					pullSurfaceFlingerFiles(filePath);
				}
				if (mIsViewRootEnable) {
					mFAShellCommand.executeShellCommand("setprop debug.viewroot.enable 0");
				}
			}
			
		};
		mLastThread.start();
	}

	/**
	 * An interrupt only prints the stack trace; the caller then goes on without the earlier thread
	 * having finished.
	 */
	private static void waitFor(Thread thread) {
		try {
			if (thread != null) {
				thread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void init() {
		if (this.mCurrentDevice == null) {
			return;
		}
		
		// A new command object is created on every start, bound to the device stored by start.
		mFAShellCommand = new FAShellCommand(this.mCurrentDevice);
		initDebugZones();
		
		if (mIsSurfaceFlingerEnable) {
			mFAShellCommand.executeShellCommand("setprop debug.sf.log_transaction 1");
			mFAShellCommand.executeShellCommand("setprop debug.sf.log_buffer 1");
			mFAShellCommand.executeShellCommand("setprop debug.sf.log_repaint 1");
		}
		
		if (mIsViewRootEnable) {
			mFAShellCommand.executeShellCommand("setprop debug.viewroot.enable 1");
		}
	}

	/**
	 * Sends one disable command with every disabled id, then one enable command with every enabled
	 * id.
	 */
	private void initDebugZones() {
		this.getAllDebugZones();
		
		List<String> disableDZID = new ArrayList<String>();
		List<String> enableDZID = new ArrayList<String>();
		for (DebugZone dz : mAllDebugZones) {
			if (dz.isEnable()) {
				enableDZID.add(dz.getId());
			} else {
				disableDZID.add(dz.getId());
			}
		}
		
		mFAShellCommand.disableDebugZones(disableDZID);
		mFAShellCommand.enableDebugZones(enableDZID);
	}

	private List<DebugZone> getAllDebugZones() {
		this.getDebugZonesFromMobile();
		
		String gatPath = System.getProperty("user.home") + File.separator + "GAT_TEMP";
		File zonesIni = new File(gatPath + File.separator + DEBUG_ZONES_INI_FILE);
		
		// A saved file is applied only when it has the same number of zones with the same names in
		// the same order (ignoring case). For example, if the device lists 20 zones and the file
		// holds 19, the file is deleted and defaults are written instead.
		if (zonesIni.exists()) {
			List<DebugZone> dzFromFileList = this.getDebugZonesFromIniFile(zonesIni);
			boolean isFitVersion = false;
			
			if (dzFromFileList.size() == mAllDebugZones.size()) {
				isFitVersion = true;
				for (int i=0; i<dzFromFileList.size(); i++) {
					if (!dzFromFileList.get(i).getName().equalsIgnoreCase(mAllDebugZones.get(i).getName())) {
						isFitVersion = false;
						break;
					}
				}
			}
			
			if (isFitVersion) {
				for (int i=0; i<dzFromFileList.size(); i++) {
					mAllDebugZones.get(i).setEnable(dzFromFileList.get(i).isEnable());
				}
				return mAllDebugZones;
			} else {
				// Deleting is needed because recordDebugZones writes only when createNewFile makes
				// a new file.
				zonesIni.delete();
			}
		}
		
		// Every zone except id 18 is enabled by default
		for (int i=0; i<mAllDebugZones.size(); i++) {
			mAllDebugZones.get(i).setEnable(!mAllDebugZones.get(i).getId().equals("18"));
		}
		// If GAT_TEMP does not exist, createNewFile throws and the exception is only printed, so
		// no defaults file is saved.
		this.recordDebugZones(gatPath);
		return mAllDebugZones;
	}

	private List<DebugZone> getDebugZonesFromMobile() {
		mAllDebugZones = new ArrayList<DebugZone>();
		final Pattern pattern = Pattern.compile(DEBUG_ZONE_REGEX);
		
		mFAShellCommand.getAllDebugZones(new MultiLineReceiver() {

			@Override
			public boolean isCancelled() {
				return false;
			}

			@Override
			public void processNewLines(String[] lines) {
				for (String line : lines) {
					Matcher matcher = pattern.matcher(line);

					// Lines that are not zone entries, such as headers, are skipped.
					if (matcher.matches()) {
						String id = matcher.group(1);
						String name = matcher.group(2);
						boolean enable = matcher.group(3).equalsIgnoreCase("true");
						mAllDebugZones.add(new DebugZone(id, name, enable));
					}
				}
			}
			
		});
		
		return mAllDebugZones;
	}
	
	private List<DebugZone> getDebugZonesFromIniFile(File debugZonesIni) {
		List<DebugZone> debugZones = new ArrayList<DebugZone>();
		
		FileReader fr = null;
		BufferedReader br = null;

		try {
			Pattern pattern = Pattern.compile(DEBUG_ZONE_INI);
			fr = new FileReader(debugZonesIni);
			br = new BufferedReader(fr);
			
			String line;
			while (br.ready()) {
				line = br.readLine();
				Matcher matcher = pattern.matcher(line);

				if (matcher.matches()) {
					String id = matcher.group(1);
					String name = matcher.group(2);
					boolean enable = matcher.group(3).equalsIgnoreCase("true");
					debugZones.add(new DebugZone(id, name, enable));
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (fr != null) {
					fr.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return debugZones;
	}
	
	private void recordDebugZones(String filePath) {
		FileWriter fw = null;
		
		try {
			File file = new File(filePath + File.separator + DEBUG_ZONES_INI_FILE);
			// An existing DebugZones.ini in the target folder is left as it is and nothing is
			// written.
			if (file.createNewFile()) {
				fw = new FileWriter(file);
				
				for (DebugZone debugZone : mAllDebugZones) {
					fw.write(debugZone.toString());
					fw.write("\r\n");
					fw.flush();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fw != null) {
				try {
					fw.close();
					fw = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Opens the target file in append mode for each chunk, so repeating a capture into the same
	 * folder adds to the existing text files.
	 */
	class DumpsysFileReceiver extends MultiLineReceiver {

		private String mFilePath;
		private String mFileName;
		
		public DumpsysFileReceiver(String filePath, String fileName) {
			this.mFilePath = filePath;
			this.mFileName = fileName;
		}
		
		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public void processNewLines(String[] lines) {
			FileWriter fw = null;
			
			try {
				File file = new File(mFilePath + File.separator + mFileName);
				// ddmlib hands the output over in chunks, so each chunk is appended.
				fw = new FileWriter(file, true);
				
				for (String line : lines) {
					fw.write(line);
					fw.write("\r\n");
					fw.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fw != null) {
					try {
						fw.close();
						fw = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private void pullSurfaceFlingerFiles(String filePath) {
		// Sets the layer dump properties before collecting the dumped image files.
		mFAShellCommand.executeShellCommand("setprop debug.sf.layerdump.raw 0 ");
		mFAShellCommand.executeShellCommand("setprop debug.sf.layerdump -1");
		
		File sfFile = new File(filePath + File.separator + "SF_layerdump_all");
		String sfFilePath = sfFile.getPath() + File.separator;
		
		// mkdir returns false if the folder already exists or its parent is missing; in that case
		// no device files are moved or pulled.
		if (sfFile.mkdir()) {
			// Recreates /data/SF_dump, moves the dumped image files into it, then copies the whole
			// folder to the host.
			mFAShellCommand.executeShellCommand("rm -r /data/SF_dump/");
			mFAShellCommand.executeShellCommand("mkdir /data/SF_dump/");
			mFAShellCommand.executeShellCommand("mv /data/*.png /data/SF_dump/");
			mFAShellCommand.executeShellCommand("mv /data/*.i420 /data/SF_dump/");
			mFAShellCommand.executeShellCommand("mv /data/*.yv12 /data/SF_dump/");
			mFAShellCommand.executeShellCommand("mv /data/*.RGBA /data/SF_dump/");
			mFAShellCommand.executeShellCommand("mv /data/*.RGB565 /data/SF_dump/");
			mFAShellCommand.pullFolder("/data/SF_dump/", sfFilePath);
		}
	}
	
}
