/*
 * Parses one line of process-listing output into the fields of a process row and holds that
 * process's thread list and ABI flags. The constructor tries three `top` layouts in turn, or one
 * `ps` layout, and fills the string fields from regex groups. Fields stay null when nothing
 * matches, and getCPU covers that case with a default. updateThreadInfo rebuilds the thread list
 * from raw lines, and the two ABI setters are read back by RTTThreadPanel when it starts a
 * backtrace.
 */
package com.jalrarel.gat.process.view;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RTTPid implements IRTTTreeNode<String> {
	/**
	 * Returned by getCPU when no CPU value was captured, as for every `ps`-parsed row or an
	 * unmatched line.
	 */
	private static final String DEFAULT_CPU ="%0";
	private String mName;
	private String mUser;
	private String mPid;
	private String mCpu;
	private String mVss;
	private String mRss;
	private String mPpid;
	
	private ArrayList<ThreadInfo> mThreadList;
	
	//Update ABI
	private boolean mIs64bit;
	private boolean mIsAArch64;
	
	public boolean mMarked = false;
	public boolean bUpdated = false;
	
	
	//match output of Top command
	private Pattern patternForTop =  Pattern.compile("(\\d+)"+"\\s+"+   //PID
			"(\\d+%)"+"\\s+"+ // CPU
			"(\\S)"+"\\s+"+ //S
			"\\S+"+"\\s+"+ //#Thr
			"(\\d+)K"+"\\s+"+ //VSS
			"(\\d+)K"+"\\s+"+ //RSS
			"\\S+"+"\\s+"+ //PCY
			"(\\S+)"+"\\s+"+ //UID
			"(\\S+)" //Name
			);


	/**
	 * Nine whitespace-separated groups; the constructor reads 1, 2, 3, 4, 5 and 9 and ignores 6 to
	 * 8.
	 */
	private Pattern patternForPS = Pattern.compile("(\\S+)"+"\\s+"+
			"(\\d+)"+"\\s+"+
			"(\\d+)"+"\\s+"+
			"(\\S+)"+"\\s+"+
			"(\\S+)"+"\\s+"+
			"(\\S+)"+"\\s+"+
			"(\\S+)"+"\\s+"+
			"(\\S)"+"\\s+"+
			"(\\S+)");

	//match output of Top command for ICS
	private Pattern patternForICSTop =  Pattern.compile(
			"(\\d+)"+"\\s+"+   //PID
			"\\d+"+"\\s+"+ // PR
			"(\\d+%)"+"\\s+"+ // CPU
			"(\\S)"+"\\s+"+ //S
			"\\S+"+"\\s+"+ //#Thr
			"(\\d+)K"+"\\s+"+ //VSS
			"(\\d+)K"+"\\s+"+ //RSS
			"\\S+g"+"\\s+"+ //PCY
			"(\\S+)"+"\\s+"+ //UID
			"(\\S+)" //Name
			);

	//match output of Top command for JB
	private Pattern patternForJBTop =  Pattern.compile(
			"(\\d+)"+"\\s+"+ //PID 1
			"\\d+"+"\\s+"+ //PRI 2
			"(\\d+%)"+"\\s+"+ //CPU 3
			"(\\S)"+"\\s+"+ //S 4
			"\\S+"+"\\s+"+ //#THR 5
			"(\\d+)K"+"\\s+"+ //VSS 6
			"(\\d+)K"+"\\s+"+ //RSS 7
			"(\\S+)"+"\\s+"+ //PCY 8
			"(\\S+.*)"); //Process 9
	
	public RTTPid(String proc, boolean bTop)
	{
		Matcher mc = null;
		if(bTop)
		{
			//default proc was from Top
			//Try match on patternForICSTop
			boolean bFound = true;
			mc = patternForICSTop.matcher(proc);
			// The stricter ICS and JB forms go first because the plain pattern uses find and could
			// start matching at the PR column of such a line, reading PR as the PID.
			if(!mc.find()) //Not ICS
			{
				mc = patternForJBTop.matcher(proc);
				if(!mc.find()) //Not JB
				{
					mc = patternForTop.matcher(proc);
					if(!mc.find())
						bFound = false;
				}
			}
			// With no match every field stays null.
			if(bFound)
			{
				mPid = mc.group(1); //PID
				mCpu = mc.group(2); // CPU
				mVss = mc.group(4);	//VSS
				mRss = mc.group(5); // RSS
				mUser = mc.group(6); // UserName
				mName = mc.group(7);//Name
				// `top` lines carry no parent PID, so an empty string is stored instead of null.
				mPpid="";
			}
		}
		else{
			mc = patternForPS.matcher(proc);
			// matches needs the whole line to fit, so a header such as "USER PID PPID ..." fails
			// on the digit groups and leaves the fields null.
			if (mc.matches()) {
				mUser = mc.group(1);
				mPid = mc.group(2);
				mPpid = mc.group(3);
				mVss = mc.group(4);
				mRss = mc.group(5);
				mName = mc.group(9);
			}
		}
		
		// Created whatever the parse outcome, so getThreads never returns null.
		mThreadList = new ArrayList<ThreadInfo>();
	}
	
	public String getPid() {
		return mPid;
	}

	@Override
	public String getName() {
		return mName;
	}
	
	public String getCPU(){
		if(mCpu == null ||"".equals(mCpu))
			return DEFAULT_CPU; 
		else 
			return mCpu;
	}
	
	public String getUser(){
		return mUser;
	}
	
	public String getRSS(){
		return mRss;
	}
	
	public String getPPid(){
		return mPpid;
	}
	
	public String getVSS(){
		return mVss;
	}
	
	public ArrayList<ThreadInfo> getThreads() {
		return mThreadList;
	}
	
	/**
	 * Clears first, so an empty input leaves an empty list; lines whose ThreadInfo yields a null
	 * TID are dropped.
	 */
	public void updateThreadInfo(ArrayList<String> psProc) {
		mThreadList.clear();
		for (String np: psProc){
			ThreadInfo ti = new ThreadInfo(np);
			if (ti.getTid()!=null)
				mThreadList.add(ti);
		}
	}


	@Override
	public void setName(String name) {
		mName = name;
	}

	@Override
	public void setChildren(List<String> children) {
		
	}

	@Override
	public List<String> getChildren() {
		// Returns null rather than an empty list; callers must check.
		return null;
	}
	
	public void UpdateProcessIs64bit(boolean Is64bit)
	{
		mIs64bit = Is64bit;
	}
	
	public boolean GetProcessIs64bit()
	{
		return mIs64bit;
	}
	
	public void UpdateDeviceIsAArch64(boolean IsAArch64)
	{
		mIsAArch64 =IsAArch64;
	}
	
	public boolean GetDeviceIsAArch64()
	{
		return mIsAArch64;
	}
}
