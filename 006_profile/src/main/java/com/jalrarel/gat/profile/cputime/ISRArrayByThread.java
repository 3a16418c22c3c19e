/*
 * Groups ISRInfo records under one thread id: callers set the id, append records, and read back
 * the same live list.
 */
package com.jalrarel.gat.profile.cputime;

import java.util.ArrayList;

public class ISRArrayByThread {
    /**
     * -1 means no thread id has been set yet.
     */
    private int thread_id = -1;

    private ArrayList<ISRInfo> isrInfos = new ArrayList<ISRInfo>();

    public ISRArrayByThread() {
        this.isrInfos.clear();
    }

    public void addISRInfo(ISRInfo isrInfo) {
        this.isrInfos.add(isrInfo);
    }

    public ArrayList<ISRInfo> getISRInfoArray() {
        return this.isrInfos;
    }

    public void setTheadID(int id) {
        this.thread_id = id;
    }

    public int getTheadID() {
        return this.thread_id;
    }

}
