package com.jalrarel.gat.actions.dbpuller;

import com.jalrarel.gat.common.lib.Utils;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;
import com.jalrarel.gat.common.lib.commands.GatOutputReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All device queries run in the constructor, so building one instance issues many adb shell
 * commands and pulls one ZZ_INTERNAL file per db folder.
 */
public class DataPuller {

    private ArrayList<DBInfo>   mDbList;
    private ArrayList<LogInfo>  mLogList;
    private GatAdbCommand mGatAdbCommand;

    //DB path
    private static final String DB_DATA_PATH        = "/data/aee_exp/";
    /**
     * Roots end with "/" because entry names are appended directly.
     */
    private static final String DB_DATA_TMPFS_PATH  = "/data/aee_exp/tmpfs_db/";
    /** supported log type of mtklog folder */
    private static final String[] MTKLOG_LOG_TYPES = { "aplog", "mobilelog", "netlog", "mdlog", "c2kmdlog", "extmdlog",
            "metlog", "gpsdbglog", "taglog", "whatstemp" };

    private List<String> mMtklogPathList = new ArrayList<String>();
    private List<String> mDbPathList = new ArrayList<String>();
    private List<String> mDbTempPathList = new ArrayList<String>();

    /**
     * Data puller constructor
     * @param gatAdbCommand the adb command
     */
    public DataPuller(GatAdbCommand gatAdbCommand) {
        mGatAdbCommand = gatAdbCommand;
        mDbList = new ArrayList<DBInfo>();
        mLogList = new ArrayList<LogInfo>();
        // Must run before the db paths are built, because each mtklog folder adds its own aee_exp/
        // root.
        mMtklogPathList = getAllMtklogFolder();
        mDbPathList.add(DB_DATA_PATH);
        mDbPathList.add(DB_DATA_TMPFS_PATH);
        mDbTempPathList.add(DB_DATA_PATH + "temp/");
        for (String mtklogPath : mMtklogPathList) {
            mDbPathList.add(mtklogPath + "aee_exp/");
            mDbTempPathList.add(mtklogPath + "aee_exp/temp/");
        }
        updateDbList(mDbPathList);
        setAllLogFolder(mMtklogPathList);
    }

    /**
     * Get all /sdcard/mtklog Folder path.
     * Step 1: get all mount points.
     * Step 2: find whether mtklog exists in mount point.
     * @return the mtklog folder paths
     */
    private List<String> getAllMtklogFolder() {
        List<String> mtklogPathList = new ArrayList<String>();
        GatOutputReceiver dumpsysReceiver = GatOutputReceiver.getInstance();
        mGatAdbCommand.executeShellCommand("dumpsys mount", dumpsysReceiver);
        List<String> dumpsysAdbResult = dumpsysReceiver.getResults();
        List<Map<String, String>> volumeInfoList = getVolumeInfoList(dumpsysAdbResult);
        List<String> volumePathList = new ArrayList<String>();
        for (Map<String, String> attributes : volumeInfoList) {
            String state = attributes.get("state");
            String path = attributes.get("path");
            // The two dumpsys formats name the attributes differently: VolumeInfo uses state/path,
            // StorageVolume uses mState/mPath.
            if (state == null) {// StorageVolume style attribute names
                state = attributes.get("mState");
                path = attributes.get("mPath");
            }
            System.out.println("state = " + state + " path = " + path);
            // Only mounted volumes are searched. A null state never matches.
            if ("MOUNTED".equalsIgnoreCase(state)) {
                volumePathList.add(path);
            }
        }
        for (String volumePath : volumePathList) {
            String mtklogPath = findMTKLogFoder(volumePath, false);
            if(!"".equals(mtklogPath)){
                mtklogPathList.add(mtklogPath);
            }
        }
        return mtklogPathList;
    }

    /**
     * Get mtklog path
     * @param volumePath Start search the mtklog from the volumePath
     * @param isSubPath  If isSubPath is true, search sub path. Else search all the sub path of volumePath.
     * @return mtklog path. return "" if mtklog not exists.
     */
    private String findMTKLogFoder(String volumePath, boolean isSubPath){
        String mtklogPath = ""; // "" indicates mtklog not exists
        GatOutputReceiver lsReceiver = GatOutputReceiver.getInstance();
        mGatAdbCommand.executeShellCommand("ls -1 " + volumePath, lsReceiver);
        List<String> lsAdbResult = lsReceiver.getResults();
        // Some ls versions reject -1. When the first output line says so, the listing is retried
        // with plain ls.
        if (lsAdbResult.size() != 0 &&
                lsAdbResult.get(0).indexOf("Unknown option") != -1) {
            lsReceiver = GatOutputReceiver.getInstance();
            mGatAdbCommand.executeShellCommand("ls " + volumePath, lsReceiver);
            lsAdbResult = lsReceiver.getResults();
        }
        boolean isMtklogFind = false;
        if (lsAdbResult.size() != 0
                && lsAdbResult.get(0).indexOf("No such file") == -1) {
            // An emulated root that cannot be listed is probed by user number. For example,
            // "/storage/emulated" is tried as "/storage/emulated/0" through "/storage/emulated/9".
            if (lsAdbResult.get(0).indexOf("Permission denied") != -1
                    && (volumePath.endsWith("emulated") ||
                        volumePath.endsWith("emulated/"))){
                String endStr = "";
                if (volumePath.endsWith("emulated")){
                    endStr = "/";
                }
                // search 0~9
                for (int i = 0; i < 10; i++) {
                    mtklogPath = findMTKLogFoder(volumePath + endStr + i, true);
                    if(!"".equals(mtklogPath)){
                        break;
                    }
                }
            } else {
                for (String subFolder : lsAdbResult) {
                    if ("mtklog".equals(subFolder)) {
                        isMtklogFind = true;
                        break;
                    }
                }
            }
        }
        if (isMtklogFind){
            // The result ends with "/" because callers append "aee_exp/" and entry names directly.
            mtklogPath = volumePath + "/" + "mtklog" + "/";
        } else {
            // At most one level below the volume is searched, since the recursive calls pass
            // isSubPath true. The first child that holds mtklog wins.
            if (!isSubPath && "".equals(mtklogPath)) {// get sub folder and get mtklog recursively
                for (String subFolder : lsAdbResult) {
                    String subFolderPath = volumePath + "/" + subFolder;
                    mtklogPath = findMTKLogFoder(subFolderPath, true);
                    if(!"".equals(mtklogPath)){
                        break;
                    }
                }
            }
        }
        return mtklogPath;
    }

    /**
     * Get the volume info list
     * @param dumpsysAdbResult the return value of "adb shell dumpsys mount"
     * @return the list of volume info which contains specified attributes such as path and state.
     * The map contains the attributes.
     */
    private List<Map<String, String>> getVolumeInfoList(
            List<String> dumpsysAdbResult) {
        List<Map<String, String>> volumeInfoList = new ArrayList<Map<String, String>>();
        boolean isVolumeInfoBlock = false;
        Map<String, String> attributeMap = null;
        for (String rsLine : dumpsysAdbResult) {
            // A block opens at a line starting with VolumeInfo or StorageVolume and closes at a
            // line starting with "path" or "Current state". A block that never closes is dropped.
            if (isVolumeInfoBlock) {
                String[] attributes = rsLine.split(" ");
                for (String attribute : attributes) {
                    // Only tokens with exactly one "=" are kept. For example, "a=b=c" is ignored,
                    // and a value containing spaces is cut at the first space.
                    String[] keyAndValue = attribute.split("=");
                    if (keyAndValue != null && keyAndValue.length == 2) {
                        attributeMap.put(keyAndValue[0], keyAndValue[1]);
                    }
                }
                if (rsLine.trim().startsWith("path")
                        || rsLine.trim().startsWith("Current state")) {
                    isVolumeInfoBlock = false;
                    volumeInfoList.add(attributeMap);
                }
            } else if (rsLine.trim().startsWith("VolumeInfo")
                    || rsLine.trim().startsWith("StorageVolume")) {
                isVolumeInfoBlock = true;
                attributeMap = new HashMap<String, String>();
            }
        }
        return volumeInfoList;
    }

    /**
     * Set Log List
     * @param mtklogPaths all mtklog folders path
     */
    private void setAllLogFolder(List<String> mtklogPaths) {
        for (String mtklogPath : mtklogPaths) {
            GatOutputReceiver lsReceiver = GatOutputReceiver.getInstance();
            mGatAdbCommand.executeShellCommand("ls -1 " + mtklogPath, lsReceiver);
            List<String> lsAdbResult = lsReceiver.getResults();
            if (lsAdbResult.size() != 0 &&
                    lsAdbResult.get(0).indexOf("Unknown option") != -1) {
                lsReceiver = GatOutputReceiver.getInstance();
                mGatAdbCommand.executeShellCommand("ls " + mtklogPath, lsReceiver);
                lsAdbResult = lsReceiver.getResults();
            }
            if (lsAdbResult.size() != 0
                    && lsAdbResult.get(0).indexOf("No such file") == -1) {
                for (String deviceLog : lsAdbResult) {
                    for (String logtype : MTKLOG_LOG_TYPES) {
                        // This is a case-insensitive prefix match, so "MDLog_1" is filed under
                        // "mdlog".
                        if (deviceLog.trim().toLowerCase().startsWith(logtype.toLowerCase())) {
                            setLogList(mtklogPath + deviceLog.trim(), logtype);
                        }
                    }
                }
            }
        }
    }

    /**
     * Add the entries under the path to the log list
     * @param path the folder whose entries are listed
     * @param logType The log type
     */
    private void setLogList(String path, String logType) {
        GatOutputReceiver lsReceiver = GatOutputReceiver.getInstance();
        // -F marks directories with a trailing "/". The fallback output instead gives two tokens,
        // a type flag and a name.
        mGatAdbCommand.executeShellCommand("ls -1 -F " + path, lsReceiver);
        List<String> lsAdbResult = lsReceiver.getResults();
        if (lsAdbResult.size() != 0 &&
                lsAdbResult.get(0).indexOf("Unknown option") != -1) {
            lsReceiver = GatOutputReceiver.getInstance();
            mGatAdbCommand.executeShellCommand("ls -F " + path, lsReceiver);
            lsAdbResult = lsReceiver.getResults();
        }
        if (lsAdbResult.size() != 0
                && lsAdbResult.get(0).indexOf("No such file") == -1) {
            for (String rsLine : lsAdbResult) {
                // Lines shorter than two characters cannot carry a name plus a marker, so they are
                // skipped.
                if(rsLine == null || rsLine.trim().length() < 2) {
                    continue;
                }
                boolean isFile = false;
                String deviceLog = "";
                // Names containing spaces split into more than two tokens and are skipped.
                String[] rsStr = rsLine.trim().split(" ");
                if (rsStr.length == 1) {
                    isFile = !rsLine.trim().endsWith("/");
                    if (isFile) {
                        deviceLog = rsLine.trim();
                    } else {
                        deviceLog = rsLine.trim().substring(0, rsLine.trim().length() - 1);
                    }
                } else if (rsStr.length == 2) {// different from ls -1 -F
                    isFile = !(rsStr[0].equalsIgnoreCase("d") || rsStr[0]
                            .equalsIgnoreCase("ld"));
                    deviceLog = rsStr[1];
                } else {
                    continue;
                }
                LogInfo logInfo = new LogInfo();
                logInfo.setName(deviceLog);
                // path has no trailing "/", so one is inserted here.
                logInfo.setPath(path + "/" + deviceLog);
                logInfo.setType(logType);
                logInfo.setIsFile(isFile);
                mLogList.add(logInfo);
            }
        }
    }

    /**
     * Update Db list
     * @param dbRoot list of the db path
     */
    protected void updateDbList(List<String> dbRoot) {
        for (String deviceDbRoot : dbRoot) {
            GatOutputReceiver lsReceiver = GatOutputReceiver.getInstance();
            mGatAdbCommand.executeShellCommand("ls -1 " + deviceDbRoot, lsReceiver);
            List<String> lsAdbResult = lsReceiver.getResults();
            if (lsAdbResult.size() != 0 &&
                    lsAdbResult.get(0).indexOf("Unknown option") != -1) {
                lsReceiver = GatOutputReceiver.getInstance();
                mGatAdbCommand.executeShellCommand("ls " + deviceDbRoot, lsReceiver);
                lsAdbResult = lsReceiver.getResults();
            }
            if (lsAdbResult.size() != 0
                    && lsAdbResult.get(0).indexOf("No such file") == -1) {
                // One local file is reused for every db. Each DBInfo must read it before the next
                // pull overwrites it, so the pull-then-parse order is required. It is removed
                // before each pull, so a db without ZZ_INTERNAL does not show the previous db's.
                String tmpInternalFile = Utils.GATWORKSPACE + File.separator + "ZZ_INTERNAL";
                for (String deviceDb : lsAdbResult){
                    // Only entries whose names start with "db." are treated as db folders.
                    if (deviceDb.startsWith("db.")){
                        new File(tmpInternalFile).delete();
                        mGatAdbCommand.pullFile(deviceDbRoot + deviceDb + "/ZZ_INTERNAL", tmpInternalFile);
                        DBInfo dbInfo = new DBInfo(tmpInternalFile, deviceDb, deviceDbRoot);
                        mDbList.add(dbInfo);
                    }
                }
            }
        }
    }

    /**
     * Get DB list
     * @return the db list
     */
    public ArrayList<DBInfo> getDbList() {
        // Returns the internal list itself, so changes made by callers affect this puller.
        return mDbList;
    }

    /**
     * Get logs list
     * @return the logs list
     */
    public ArrayList<LogInfo> getLogList() {
        return mLogList;
    }

    /**
     * @return the db temp paths
     */
    public List<String> getDbTempPath() {
        return mDbTempPathList;
    }
}
