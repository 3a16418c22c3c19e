/*
 * Records a CPU-time profile from a device over adb, or loads one from a saved text file, and
 * parses it into process rows, per-thread ISR lists and header text for CPUTimeDialog.
 * startCPUTime writes 1 to the proc file. endCPUTime, or the auto-run countdown, writes 0 and
 * reads the file back. The lines are parsed on a worker thread inside a cancellable
 * ProgressMonitorDialog, and the result dialog opens only if the parse was not cancelled. Results
 * live in static collections that each parse clears first and that the dialog reads through the
 * getters. saveFile writes back the raw lines of the last parse, realigned by formatLine.
 */
package com.jalrarel.gat.profile.cputime;

import com.jalrarel.gat.common.lib.commands.GatAdbCommand;
import com.jalrarel.gat.common.lib.commands.GatOutputReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class CPUTimeFeature {
	private static CPUTimeFeature sThis = null;

	/**
	 * Marks the table title: eleven colon-terminated fields. Every line before it is header text.
	 */
	Pattern patternProcess = Pattern
			.compile("\\s*(.*:)\\s*(.*:)\\s*(.*:)\\s*(.*:)\\s*(.*:)\\s*(.*:)\\s*(.*:)\\s*(.*:)\\s*(.*:)\\s*(.*:)\\s*(.*:)");
	/**
	 * One process row. Group 6 is followed by "%:", so the percentage is captured without its
	 * sign. For example, "init: S: 1: 1: 0.12: 1.2%: 10.0: 5: 7: 0: 0.0:" gives pid 1, CPU time
	 * 0.12, 1.2 percent and 0 ISR types.
	 */
	Pattern patternProcessData = Pattern
			.compile("(.*):\\s*(\\S+):\\s*(\\S+):\\s*(\\S+):\\s*(\\S+):\\s*(\\S+)%:\\s*(\\S+):\\s*(\\S+):\\s*(\\S+):\\s*(\\S+):\\s*(\\S+):");
	/**
	 * Thread header of three comma-separated "label: value" pairs. Group 2 is the thread id and
	 * group 3 is how many ISR lines follow. The name in group 1 is not used.
	 */
	Pattern patternThreadData = Pattern
			.compile(".*:\\s*(.*)\\,.*:\\s*(\\d+)\\,\\s*.*:\\s*(\\d+):");
	/**
	 * One ISR line of four label/value pairs: name, number, count and total time, with the time
	 * parsed as a double.
	 */
	Pattern patternISRData = Pattern
			.compile(".*:\\s*(.*):\\s*.*:\\s*(\\d+):\\s*.*:\\s*(\\d+):\\s*.*:\\s*(\\S+):");

	Pattern patternAllThreadTime = Pattern.compile(".*:.*");

	/**
	 * Finished threads keyed by thread id. A later thread with the same id replaces the earlier
	 * entry.
	 */
	private static HashMap<Integer, ISRArrayByThread> allISRInfoByThreadMap = new HashMap<Integer, ISRArrayByThread>();
	private static ArrayList<String> timeInfo = new ArrayList<String>();
	/**
	 * The raw lines consumed by the last parse, in input order, which saveFile writes back.
	 */
	private static ArrayList<String> allCPUTimeLog = new ArrayList<String>();

	/**
	 * PIDs in the same order as allCPUTimeProcessArray, so index i of both refers to the same
	 * process.
	 */
	private static ArrayList<Integer> keyCPUTime = new ArrayList<Integer>();		
	private static ArrayList<CPUTimeProcessInfo> allCPUTimeProcessArray = new ArrayList<CPUTimeProcessInfo>();
	/**
	 * The thread whose ISR lines are being collected. It enters the map only once its expected ISR
	 * count is reached, so a thread cut off by the end of input is dropped.
	 */
	private ISRArrayByThread isrInfosByThread = new ISRArrayByThread();
	
	private IProgressMonitor progressMonitor;
	private int nProgress;
	private int noldProgress;
	/**
	 * Set by a parse cancelled from the progress dialog; startProgressDialog checks it to skip the
	 * result dialog.
	 */
	private boolean bCaneled;
	/**
	 * Set when the auto-run countdown is cancelled; autoRunCPUTime then skips reading the data.
	 */
	private boolean bWaitCaneled = false;

	private boolean mLoadFromFile = false;
	private Shell mShell;

	private long timeSleep;

	private CPUTimeFeature() {
	}

	public static CPUTimeFeature getInstance() {
		return (sThis == null) ? (sThis = new CPUTimeFeature()) : sThis;
	}
	
	public ArrayList<Integer> getMapKey() {
		return CPUTimeFeature.keyCPUTime;
	}

	public void startCPUTime(final GatAdbCommand gatAdbCommand) {
		gatAdbCommand.executeShellCommand("echo 1 > /proc/mtprof/cputime");
	}

	/**
	 * The output receiver is a shared instance, and the parse starts only when the cat command
	 * produced at least one line.
	 */
	private void setEndCPUTime(GatAdbCommand gatAdbCommand) {
		final GatOutputReceiver cpuTimeCallbackReceiver = GatOutputReceiver
				.getInstance();
		gatAdbCommand.executeShellCommand("echo 0 > /proc/mtprof/cputime");
		gatAdbCommand.executeShellCommand("cat /proc/mtprof/cputime",
				cpuTimeCallbackReceiver);
		if (!cpuTimeCallbackReceiver.getResults().isEmpty()) {
			mLoadFromFile = false;
			startProgressDialog(cpuTimeCallbackReceiver.getResults());
		}
	}

	/**
	 * With a null or disposed shell this returns before writing 0, so nothing is read or shown.
	 */
	public void endCPUTime(final GatAdbCommand gatAdbCommand, Shell shell) {
		if (shell == null || shell.isDisposed()) {
			System.out.println("shell == null " + (shell == null) + " shell.isDisposed() " + (shell != null && shell.isDisposed()));
			return;
		}
		mShell = shell;
		setEndCPUTime(gatAdbCommand);
	}

	private void startProgressDialog(final List<String> resultList) {
		try {
			// The two true flags run the parse on a separate thread and enable the Cancel button.
			// An exception in the runnable prints a trace and returns before any result dialog.
			new ProgressMonitorDialog(mShell).run(true,true, new IRunnableWithProgress() {
				@Override
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					waitParseCPTimeData(monitor, resultList);
					monitor.done();
				}
			});
		} catch (InvocationTargetException exception) {
			exception.printStackTrace();
			return;
		} catch (InterruptedException exception) {
			exception.printStackTrace();
			return;
		}

		if (!bCaneled) {
			startResultDialog();
		}
	}

	private void startResultDialog() {
		CPUTimeDialog dlg = new CPUTimeDialog(mShell);
		dlg.open(mLoadFromFile);
	}

	private void waitParseCPTimeData(IProgressMonitor monitor, List<String> resultList) {
		progressMonitor = monitor;
		nProgress = 0;
		noldProgress = 0;
		monitor.beginTask("Waiting for parsing CPU Time data.", resultList.size());
		bCaneled = false;

		if (progressMonitor != null)
			progressMonitor.worked(0);

		parseCPUTimeData(resultList);
	}

	public ArrayList<String> getTimeInfo() {
		return timeInfo;
	}

	public HashMap<Integer, ISRArrayByThread> getISRInfoByThreadMap() {
		return allISRInfoByThreadMap;
	}

	public ArrayList<CPUTimeProcessInfo> getCPUTimeProcessArray() {
		return allCPUTimeProcessArray;
	}
	
	/**
	 * Works as a four-phase state machine: header, process rows, thread header, and ISR lines. The
	 * last two phases alternate once per thread. Each matched line moves the state forward.
	 */
	private void parseCPUTimeData(List<String> logResult) {

		timeInfo.clear();
		allCPUTimeProcessArray.clear();
		allCPUTimeLog.clear();
		allISRInfoByThreadMap.clear();
		keyCPUTime.clear();
		boolean findTitle = false;
		boolean beginThreadISR = false;
		boolean findProcess = false;
		boolean findThreadInfo = false;
		int thread_id = 0, isrType = 0, isrTypeCount = 0;
		int length = logResult.size();
		int countInfo = 0;
        Matcher m ;
		for (String line : logResult) {
			allCPUTimeLog.add(line);
			if (!findTitle) {
				m = patternProcess.matcher(line);
				if (m.matches()) {
					findTitle = true;
				} else if (++countInfo < 8) {
					timeInfo.add(line);
				}
			} else if (!beginThreadISR) {
				m = patternProcessData.matcher(line);
				if (m.matches()) {
					CPUTimeProcessInfo proc = new CPUTimeProcessInfo();
					proc.setProcessName(m.group(1).trim());
					proc.setStatus(m.group(2)); 
					final int pid = Integer.parseInt(m.group(3));
					proc.setPID(pid);
					proc.setTgid(Integer.parseInt(m.group(4)));
					proc.setCPUTime(Double.parseDouble(m.group(5)));
					proc.setPercentage(Double.parseDouble(m.group(6)));
					proc.setElapsed(Double.parseDouble(m.group(7)));
					proc.setUser(Integer.parseInt(m.group(8)));
					proc.setKernel(Integer.parseInt(m.group(9)));
					proc.setISRType(Integer.parseInt(m.group(10)));
					proc.setISRTime(Double.parseDouble(m.group(11)));				
					allCPUTimeProcessArray.add(proc);
				 	keyCPUTime.add(pid);
					
					findProcess = true;
				} else {
					// A non-matching line before the first process row is only logged. After at
					// least one row, it ends the process table and the thread phase begins.
					if (findProcess) {
						beginThreadISR = true;
					}
					System.out.println("CPU time process not match. will go on to thread:");
					System.out.println(line);
				}
			} else if (!findThreadInfo) {
				m = patternThreadData.matcher(line);
				if (m.matches()) {
					findThreadInfo = true;
					thread_id = Integer.parseInt(m.group(2));
					isrType = Integer.parseInt(m.group(3));
					isrTypeCount = 0;
					findThreadInfo = true;
					this.isrInfosByThread = new ISRArrayByThread();
					this.isrInfosByThread.setTheadID(thread_id);
					// A thread with no ISR types has no ISR lines: it is complete already.
					if (isrType == 0) {
						allISRInfoByThreadMap.put(thread_id, isrInfosByThread);
						findThreadInfo = false;
					}
				} else {
					// This summary line ends the parse at once, skipping the progress and cancel
					// steps below. Later lines are neither parsed nor added to allCPUTimeLog.
					if (line.contains("thread total execult time is:")) {
						timeInfo.add(line);
						return;
					} else {
						System.out.println("CPU time Thread not match:");
						System.out.println(line);
					}
				}
			} else {
				m = patternISRData.matcher(line);
				if (m.matches()) {					
					ISRInfo isrInfo = new ISRInfo();
					isrInfo.setISRName(m.group(1));
					isrInfo.setISRNumber(Integer.parseInt(m.group(2)));
					isrInfo.setISRCount(Integer.parseInt(m.group(3)));
					isrInfo.setISRTotalTime(Double.parseDouble(m.group(4)));
					this.isrInfosByThread.addISRInfo(isrInfo);
				} else {
					System.out.println("ISR Name not match:");
					System.out.println(line);
				}
				// The counter advances whether or not the line matched, so a malformed ISR line
				// still uses up one slot.
				++isrTypeCount;
				if (isrTypeCount == isrType) {
					allISRInfoByThreadMap.put(thread_id, isrInfosByThread);
					findThreadInfo = false;
				}
			}

			++nProgress;

			// The monitor receives the count of lines completed since the last report. Its task
			// total is the list size set in waitParseCPTimeData.
			if (nProgress >= 0 && nProgress <= length) {
				int nAdanced = nProgress - noldProgress;
				if (nAdanced > 0) {
					noldProgress = nProgress;
					if (progressMonitor != null)
						progressMonitor.worked(nAdanced);
				}
			}
			if (progressMonitor.isCanceled()) {
				bCaneled = true;
				break;
			}
			if (nProgress >= length) {
				break;
			}			
			try {
				// Each line waits 10 ms, so 1000 lines take at least 10 seconds.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Without a shell, the active shell of the current display is used.
	 */
	public void loadFile(Shell shell) {

		if (shell == null) {
			shell = Display.getCurrent().getActiveShell();
		}

		mShell = shell;

		FileDialog fileDialog = new FileDialog(mShell, SWT.OPEN);
		fileDialog.setText("Open CPU Time File");
		String[] filterNames = new String[] { "Text Files (*.txt)" };
		String[] filterExtensions = new String[] { "*.txt" };
		fileDialog.setFilterNames(filterNames);
		fileDialog.setFilterExtensions(filterExtensions);

		String fileName = fileDialog.open();
		if (fileName == null) {
			return;
		}

		File file = new File(fileName);
		if (!file.exists()) {
			MessageBox msg = new MessageBox(mShell,SWT.ICON_WARNING | SWT.OK);
			msg.setMessage("File doesn't exist!" + "\n" + fileName);
			msg.open();
			return;
		}

		BufferedReader reader = null;
		String tempString = null;
		List<String> resultList = new ArrayList<String>();
		try {
			reader = new BufferedReader(new FileReader(file));
			// Lines are trimmed and blank ones dropped before parsing.
			while ((tempString = reader.readLine()) != null) {	
				tempString = tempString.replace("\r", "");
				tempString = tempString.replace("\n", "");
				tempString = tempString.trim();
				if (tempString != null && !"".equals(tempString)) {
					resultList.add(tempString);
				}			
			}
			reader.close();
			// A readable but empty file returns here with no message. The warning below appears
			// only after an IOException.
			if (!resultList.isEmpty()) {
				mLoadFromFile = true;
				startProgressDialog(resultList);
			}
			return;

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

		}

		MessageBox msg = new MessageBox(mShell,SWT.ICON_WARNING | SWT.OK);
		msg.setMessage("Can not read data from file!" + "\n" + fileName);
		msg.open();
	}

	/**
	 * Returns false if the file cannot be opened, written or closed, and true otherwise, including
	 * when there is nothing to write.
	 */
	public boolean saveFile(String path) {

		FileWriter mFilterwriter = null;

		try {
			mFilterwriter = new FileWriter(path);
		} catch (IOException exception) {
			exception.printStackTrace();	
			return false;
		}

		if (mFilterwriter != null) {
			try {					
				int length = allCPUTimeLog.size();
				for (String line : allCPUTimeLog) {	
					line = formatLine(line);
					mFilterwriter.write(line);
					// CR LF goes between lines but not after the last one.
					if (--length > 0) {
						mFilterwriter.write(13);
						mFilterwriter.write(10);
					}				
				}
				mFilterwriter.flush();	
			} catch (IOException exception) {
				try {
					mFilterwriter.close();
					mFilterwriter = null;
				} catch (IOException e1) {
					mFilterwriter = null;
					e1.printStackTrace();
				}		
				return false;
			}			
			try {
				mFilterwriter.close();
				mFilterwriter = null;
			} catch (IOException e1) {
				mFilterwriter = null;
				e1.printStackTrace();
				return false;
			}			
		}		
		return true;
	}

	/**
	 * Right-aligns "label: value" lines so that ": " starts at column 16. For example, "Total: 5"
	 * has the colon at index 5, so 11 spaces are prepended. The separator and table title get
	 * fixed indents instead.
	 */
	private String formatLine(String line) {
		if (line.equals("--------------------------------")) {
			line = "        " + line;
		} else if (line.startsWith("Process:Status:")) {
			line = line.replace("  ISR  type:   ISRTime:", "ISRType:          ISRTime:");
			line = "         " + line;
		} else {
			int index = line.indexOf(": ");
			if (index != -1 && index < 16) {
				for (int i = 0; i < (16 - index); i++) {
					line = " " + line;
				}
			}
		}
		return line;
	}
	
	public void startAutoRunCPUTime(final GatAdbCommand  gatAdbCommand,Shell shell) {
	     mShell = shell;
	     autoRunCPUTime(gatAdbCommand);
	}

	/**
	 * The entered value is taken as seconds, with 5 as the default. Recording starts before the
	 * countdown. If the countdown is cancelled, nothing is read from the device.
	 */
	private void autoRunCPUTime(final GatAdbCommand  gatAdbCommand) {			
		InputDialog timeInterValDlg = new InputDialog(
				mShell, 
				"Auto Run CPUTime", 
				"Please input inteval time(second) to get CPUtime data.", 
				"5", new TimeIntevalValidator());
		if (timeInterValDlg.open() == Window.OK) {
			timeSleep = Long.parseLong(timeInterValDlg.getValue());
			startCPUTime(gatAdbCommand);
			bWaitCaneled = false;
			bCaneled = false;
			startWaitProgressDialog(gatAdbCommand);
			if (!bWaitCaneled) {			
				setEndCPUTime(gatAdbCommand);
			}
		}
	}

	private void startWaitProgressDialog(final GatAdbCommand  gatAdbCommand) {
		try {
			new ProgressMonitorDialog(mShell).run(true, true, new IRunnableWithProgress() {
				@Override
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					waitTimeTick(monitor, gatAdbCommand);
				}
			});
		} catch (InvocationTargetException exception) {
			exception.printStackTrace();
			return;
		} catch (InterruptedException exception) {
			exception.printStackTrace();
			return;
		}

	}

	/**
	 * Counts timeSleep down by one each second and shows the remaining time as hours, minutes and
	 * seconds. For example, 3725 seconds shows "1 hour 2 min 5 sec.". Cancellation is checked only
	 * after each one-second sleep.
	 */
	private void waitTimeTick(IProgressMonitor monitor, GatAdbCommand  gatAdbCommand) {
		progressMonitor = monitor;

		long total = timeSleep;
		long hour = total / 3600;
		total = total % 3600;
		long min = total / 60;
		long sec = total % 60;
		String timeStamp = "";
		timeStamp = hour + " hour " + min + " min " + sec + " sec.";
		monitor.setTaskName("It will be to get CPUTime data after: " + timeStamp);
		
		while (timeSleep > 0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			--timeSleep;
			total = timeSleep;
			hour = total / 3600;
			total = total % 3600;
			min = total / 60;
			sec = total % 60;
			timeStamp = hour + " hour " + min + " min " + sec + " sec.";
			monitor.setTaskName("It will be to get CPUTime data after: " + timeStamp);
			if (monitor.isCanceled()) {
				bWaitCaneled = true;
				break;
			}
		}
		monitor.done();
	}
}
