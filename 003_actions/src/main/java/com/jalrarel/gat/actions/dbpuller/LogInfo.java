/*
 * Plain holder for one log entry found on the device: its name, full path, log type and whether it
 * is a file.
 */
package com.jalrarel.gat.actions.dbpuller;

/**
 * Describes one log file or folder found on the device: its name, full path, log type and
 * whether it is a file.
 */
public class LogInfo {

    /**
     * Every field stays null until set, and isFile defaults to false.
     */
    private String name;
    private String path;
    private String type;
    private boolean isFile;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isFile() {
        return isFile;
    }

    /**
     * Named setIsFile to pair with the isFile getter.
     */
    public void setIsFile(boolean isFile) {
        this.isFile = isFile;
    }
}
