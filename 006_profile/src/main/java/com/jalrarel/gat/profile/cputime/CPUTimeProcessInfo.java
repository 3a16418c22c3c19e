/*
 * Holds one row of the process table. The parser fills it through the setters, and the label
 * provider reads it through the getters. The PID and TGID stay at -1, and the name and status stay
 * null, until set. The percentage is kept without its sign, so "1.2%" is stored as 1.2. The setter
 * setPID pairs with the getter getPid.
 */
package com.jalrarel.gat.profile.cputime;

public class CPUTimeProcessInfo {
	
	private String mProcessName = null; 
	private String mStatus = null; 
	private int mPID = -1; 
	private int mTgid = -1;
	private double mCPUtime = 0;
	private double mPercenta = 0;
	private double mElapsed = 0;
	private int mUser = 0;
	private int mKernel = 0;
	private int mISRtype = 0;
	private double mISRTime = 0;
	
	public void setISRTime(double isrtime){
		mISRTime = isrtime;
	}
	public double getISRTime(){
		return mISRTime;
	}
	public void setISRType(int isr){
		mISRtype = isr;
	}
	public int getISRType(){
		return mISRtype;
	}	
	public void setKernel(int k) {
		mKernel = k;
	}
	public int getKernel() {
		return mKernel;
	}	
	public void setUser(int u) {
		mUser = u;
	}
	public int getUser() {
		return mUser;
	}
	public void setElapsed(double e) {
		mElapsed = e;
	}
	public double getElapsed() {
		return mElapsed;
	}
	public void setPercentage(double p) {
		mPercenta = p;
	}
	public double getPercentage() {
		return mPercenta;
	}
	public void setCPUTime(double cpuTime) {
		mCPUtime = cpuTime;
	}
	public double getCPUTime() {
		return mCPUtime;
	}
	public void setProcessName(String name) {
		mProcessName = name;
	}
	public String getProcessName() {
		return mProcessName;
	}	
	public void setStatus(String s) {
		mStatus = s;
	}
	public String getStatus() {
		return mStatus ;
	}	
	public void setPID(int pid) {
		mPID = pid;
	}	
	public int getPid() {
		return mPID;
	}
	public void setTgid(int gid) {
		mTgid = gid;
	}	
	public int getTgid() {
		return mTgid;
	}		
}
