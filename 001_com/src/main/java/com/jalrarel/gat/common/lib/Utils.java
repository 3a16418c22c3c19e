/*
 * Gathers static helpers and paths for the tool: it finds the Eclipse install root, builds script,
 * prebuilt, Python, SDK and addr2line paths from it, and reads the tool version from a file beside
 * it. It also exposes the current device held by DeviceSelectionListener. Static fields initialise
 * in textual order, so fields built from ECLIPSEROOT must stay below it.
 */
package com.jalrarel.gat.common.lib;

import com.android.SdkConstants;
import com.android.ddmlib.IDevice;
import com.android.ide.eclipse.ddms.DdmsPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class Utils {
	/**
	 * Returns the folder that holds the adb binary reported by DdmsPlugin, or an empty string when
	 * that file doesn't exist.
	 */
	public static String getAdbFolderPath() {
		String adbFolder = "";
		File adbFile = new File(DdmsPlugin.getAdb());
		if (adbFile.exists()) {
			adbFolder = adbFile.getParent();
		}
		return adbFolder;
	}

    public static final int PLATFORM_UNKNOWN = 0;
    /** Platform id for the linux platform. */
    public final static int PLATFORM_LINUX = 1;
    /** Platform id for the Windows platform. */
    public final static int PLATFORM_WINDOWS = 2;
    /** Platform id for the Mac OS platform. */
    public final static int PLATFORM_DARWIN = 3;
    
	/**
	 * Compared with the PLATFORM_ ids above to choose ".exe" names on Windows; it is declared
	 * above ECLIPSEROOT because getEclipseRoot reads it during static initialisation.
	 */
	public static final int CURRENT_PLATFORM = SdkConstants.CURRENT_PLATFORM;
	
	public static IDevice getCurrentDevice(){
		return DeviceSelectionListener.getInstance().getCurrentDevice();
	}
	
    public static String ECLIPSEROOT = getEclipseRoot().toOSString();
    public static String GATWORKSPACE = System.getProperty("user.home") + File.separator + "GAT_TEMP";

	/**
	 * E.g. with ECLIPSEROOT "/opt/gat/modules/eclipse/", this resolves to
	 * "/opt/gat/plugin-scripts/"; the concatenation relies on ECLIPSEROOT ending with a separator.
	 */
	public static final String GAT_SCRIPT_PATH = Utils.ECLIPSEROOT + ".." + File.separator +".."+ File.separator + "plugin-scripts" + File.separator;
	public static final String GAT_PREBUILT_PATH = Utils.ECLIPSEROOT + ".." + File.separator +".."+ File.separator + "prebuilt" +
	File.separator;
	public static final String GAT_PYTHON_PATH = GAT_PREBUILT_PATH + "python" + File.separator + "bin" + File.separator +
	((Utils.CURRENT_PLATFORM == Utils.PLATFORM_WINDOWS) ? "python.exe": "python");
	public static final String GAT_SDK_PATH = GAT_PREBUILT_PATH + "android-sdk"  + File.separator;
	public static final String ADDR2LINE_PATH = GAT_SDK_PATH + "bin" + File.separator +
	((Utils.CURRENT_PLATFORM == Utils.PLATFORM_WINDOWS) ? "arm-linux-androideabi-addr2line.exe": "arm-linux-androideabi-addr2line");
	public static final String ADDR2LINE_64_PATH = GAT_SDK_PATH + "bin" + File.separator +
	((Utils.CURRENT_PLATFORM == Utils.PLATFORM_WINDOWS) ? "aarch64-linux-android-addr2line.exe": "aarch64-linux-android-addr2line");
	

    public static final String MENU_DEBUG_ID = "mtk.gat.menu.debug"; //$NON-NLS-1$

    public static final String MENU_PROFILE_ID = "mtk.gat.menu.profile";
    
    public static final String MENU_TOOLS_ID = "mtk.gat.menu.tools"; //$NON-NLS-1$

	public static final String GAT_TOOLS_MENU_XML = "GAT_tools_menu.xml";

    /**
     * Returns the Eclipse Folder.
     *
     * @return A {@link IPath} object corresponding to the Eclipse installation
     *         path
     */
    private static IPath getEclipseRoot() {
        // Install locations are URLs, so the scheme prefix is stripped ("file:/" on Windows to
        // leave "C:/..."). A candidate is accepted when its second-to-last segment is "modules",
        // e.g. "/opt/gat/modules/eclipse/".
        IPath eclipsePath = new Path(System.getProperty("osgi.install.area").replace(
                CURRENT_PLATFORM == Utils.PLATFORM_WINDOWS ? "file:/" : "file:", ""));
        if (eclipsePath.segment(eclipsePath.segmentCount() - 2).equals("modules")) {
            return eclipsePath;
        }
        // The same test is applied to the Eclipse home location, which is tried only when the
        // install area doesn't match.
        eclipsePath = new Path(System.getProperty("eclipse.home.location").replace(
                CURRENT_PLATFORM == Utils.PLATFORM_WINDOWS ? "file:/" : "file:", ""));
        if (eclipsePath.segment(eclipsePath.segmentCount() - 2).equals("modules")) {
            return eclipsePath;
        }
        eclipsePath = new Path(System.getProperty("java.class.path"));
        // E.g. ".../modules/eclipse/plugins/x.jar" has "modules" fourth from the end; dropping two
        // segments gives ".../modules/eclipse/".
        if (eclipsePath.segment(eclipsePath.segmentCount() - 4).equals("modules")) {
            return eclipsePath.removeLastSegments(2).addTrailingSeparator();
        }
        eclipsePath = new Path(System.getProperty("eclipse.launcher"));
        // E.g. ".../modules/eclipse/eclipse"; dropping the launcher name leaves
        // ".../modules/eclipse/".
        if (eclipsePath.segment(eclipsePath.segmentCount() - 3).equals("modules")) {
            return eclipsePath.removeLastSegments(1).addTrailingSeparator();
        }
        // E.g. ".../modules/eclipse/plugins" has "modules" third from the end; dropping the last
        // segment leaves ".../modules/eclipse/".
        eclipsePath = new Path(System.getProperty("osgi.syspath"));
        if (eclipsePath.segment(eclipsePath.segmentCount() - 3).equals("modules")) {
            return eclipsePath.removeLastSegments(1).addTrailingSeparator();
        }
        // Falls back to the working directory when no property matched the "modules" layout.
        eclipsePath = new Path(System.getProperty("user.dir") + File.separator);

        return eclipsePath;
    }
    
	/**
	 * Declared after ECLIPSEROOT, so the version file path is built from an initialised root.
	 */
	public static String GAT_VERSION = getVersion();
	
	private static String getVersion() {
		String strGat = "";
		try {
			// The version file sits one level above the Eclipse root, e.g.
			// "/opt/gat/modules/version". The method returns the first line starting with "gat";
			// if no line does, it returns the last line read, and an empty string when the file
			// can't be opened.
			FileReader fileReader = new FileReader(ECLIPSEROOT + ".." + File.separator + "version");
			BufferedReader reader = new BufferedReader(fileReader);
			while (reader.ready()) {
				strGat = reader.readLine();
				if (strGat.startsWith("gat")) {
					System.out.println(strGat);
					break;
				}
			}
			reader.close();
			fileReader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return strGat;
	}
}
