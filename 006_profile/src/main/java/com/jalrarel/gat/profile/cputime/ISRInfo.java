/*
 * Plain holder for one interrupt service routine's statistics, filled through setters and read by
 * the sorter's ISR columns.
 */
package com.jalrarel.gat.profile.cputime;

public class ISRInfo {
    /**
     * Stays null until setISRName is called, while the numeric fields below default to zero.
     */
    private String isrName = null;

    private int isrNumber = 0;

    private int isrCount = 0;

    private double isrTotalTime = 0;

    public void setISRTotalTime(double total_time) {
        this.isrTotalTime = total_time;
    }

    public double getISRTotalTime() {
        return this.isrTotalTime;
    }

    public void setISRCount(int count) {
        this.isrCount = count;
    }

    public int getISRCount() {
        return this.isrCount;
    }

    public void setISRNumber(int isr_num) {
        this.isrNumber = isr_num;
    }

    public int getISRNumber() {
        return this.isrNumber;
    }

    public void setISRName(String isrName) {
        this.isrName = isrName;
    }

    public String getISRName() {
        return this.isrName;
    }

}
