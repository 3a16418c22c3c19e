package com.jalrarel.gat.actions.dbpuller;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Describes one db folder: its name and full path plus the fields read from its comma-separated
 * ZZ_INTERNAL file. Any field the file lacks becomes "N/A".
 */
public class DBInfo {

    private String name;
    private String type;
    private String pid;
    private String tidmx;
    private String fault;
    private String module;
    private String time;
    private String path;


    /**
     * Every field starts as an empty string, so getters on a default instance never return null.
     */
    public DBInfo() {
        name = new String();
        type = new String();
        pid  = new String();
        tidmx   = new String();
        module  = new String();
        fault   = new String();
        time    = new String();
        path    = new String();
    }

    /**
     * Any exception while reading is only printed. Name and path are always set; the fields read
     * from the file stay null when it cannot be read.
     */
    public DBInfo(String internalFilePath, String dbName, String dbRootPath) {

        String  internalContent = new String();
        String[] internalParsed = new String[12];
        name = dbName;
        // Plain concatenation, so dbRootPath must end with "/". For example, "/data/aee_exp/"
        // + "db.01" gives "/data/aee_exp/db.01".
        path = dbRootPath + dbName;
        try {
            FileReader fr = new FileReader(internalFilePath);
            BufferedReader br = new BufferedReader(fr);

            String readLine = new String();
            // readLine drops line endings, so lines are joined with nothing between them. For
            // example, "a,b" followed by "c" becomes "a,bc".
            while (br.ready()) {
                readLine += br.readLine();
            }

            internalContent = readLine.replaceAll("[\\n\\r]+"," "); //remove \n \r
            internalParsed = internalContent.split(",");
            br.close();
            fr.close();

            // the internal file is a comma separated list of fields
            if (internalParsed.length > 0) {
                type = internalParsed[0];
            } else {
                type = "N/A";
            }

            // A negative or non-numeric pid becomes "N/A".
            if (internalParsed.length > 1 && internalParsed[1].matches("\\d+")) {
                pid = internalParsed[1];
            } else {
                pid = "N/A";
            }

            if (internalParsed.length > 2) {
                tidmx = internalParsed[2];
            } else {
                tidmx = "N/A";
            }

            // Fields at index 3, 4 and 6 are not stored.
            if (internalParsed.length > 5) {
                fault = internalParsed[5];
            } else {
                fault = "N/A";
            }

            if (internalParsed.length > 7) {
                module = internalParsed[7];
            } else {
                module = "N/A";
            }

            if (internalParsed.length > 8) {
                time = internalParsed[8];
            } else {
                time = "N/A";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the db name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the db name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the db type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the db type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the db pid
     */
    public String getPid() {
        return pid;
    }

    /**
     * @param pid the db pid to set
     */
    public void setPid(String pid) {
        this.pid = pid;
    }

    /**
     * @return the db thread id or mx
     */
    public String getTidmx() {
        return tidmx;
    }

    /**
     * @param tidmx sets thread id or mx
     */
    public void setTidmx(String tidmx) {
        this.tidmx = tidmx;
    }

    /**
     * @return fault place
     */
    public String getFault() {
        return fault;
    }

    /**
     * @param fault sets the fault place
     */
    public void setFault(String fault) {
        this.fault = fault;
    }

    /**
     * @return the module name
     */
    public String getModule() {
        return module;
    }

    /**
     * @param module sets the module name
     */
    public void setModule(String module) {
        this.module = module;
    }

    /**
     * @return fault time
     */
    public String getTime() {
        return time;
    }

    /**
     * @param time sets fault time
     */
    public void setTime(String time) {
        this.time = time;
    }

    /**
     * @return db full path
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path sets db full path
     */
    public void setPath(String path) {
        this.path = path;
    }

}
