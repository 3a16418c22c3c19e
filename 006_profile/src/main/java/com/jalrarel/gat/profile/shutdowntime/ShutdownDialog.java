/*
 * Measures how long a device takes to shut down by watching its logcat. open starts a background
 * thread that streams "logcat -v time" into LogOutputReceiver, shows a modal text window, and only
 * then asks the device to shut down, so the receiver is already running when marker lines appear.
 * The receiver copies each shutdown marker line into the dialog's fields and echoes it through
 * appendText. On a low-level shutdown line it marks itself complete and calls parseShutdownTime,
 * which reads the leading timestamps and appends the time each step took. The marker fields, the
 * text box and the completion flag are shared by the logcat thread and the UI thread.
 */
package com.jalrarel.gat.profile.shutdowntime;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.Log;
import com.android.ddmlib.MultiLineReceiver;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ShutdownDialog extends Dialog {
	protected Object result;
	protected Shell shlShutdownTime;
	private IDevice mCurrentDevice;
	private Text textControl;
	private Thread logcatThread; 
    private LogOutputReceiver mCurrentLogOutputReceiver; 
    
    /**
     * Set once an IPO shutdown-flow line is seen; it decides which set of markers
     * parseShutdownTime times.
     */
    private boolean bIPOshutdown=false;
    /**
     * Each str field holds the last logcat line that matched its marker, timestamp included; an
     * empty string means the marker was never seen, and the report then shows a format error.
     */
    private String strShutdown_Broadcast="";
    private String strShutdown_Radio="";
    private String strShutdown_MountService="";
    private String strShutdown_MountService_done="";
    private String strShutdown_Activitymanager="";
    private String strShutdown_low_level="";
    private String strShutdown_ipo_low_level="";
    

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public ShutdownDialog(Shell parent, int style) {
		super(parent, style);
		setText("SWT Dialog");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open(GatAdbCommand gatadbCmd) {
		
		mCurrentDevice = gatadbCmd.getDevice();
		
		startReceiverThread();
		
		createContents();		
		shlShutdownTime.open();
		shlShutdownTime.layout();
		
		
		// Asks for shutdown with the confirm extra set to false, so the device does not prompt the
		// user first.
		gatadbCmd.executeShellCommand("am start -a android.intent.action.ACTION_REQUEST_SHUTDOWN --ez android.intent.extra.KEY_CONFIRM false");
						
		Display display = getParent().getDisplay();
		// Standard SWT loop: open blocks here until the user closes the window, while lines from
		// the logcat thread reach the text box through asyncExec.
		while (!shlShutdownTime.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}		
		// After the window closes the receiver is flagged complete, so later batches are ignored
		// and ddmlib ends the logcat command the next time it checks isCancelled.
		stopReceiverThread();
		return result;
	}
	
	private void stopReceiverThread() {
        if (logcatThread != null && mCurrentLogOutputReceiver != null)
        	mCurrentLogOutputReceiver.bShutdownComplete = true;
    }

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// PRIMARY_MODAL blocks input to the parent shell while this window is open.
		shlShutdownTime = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		shlShutdownTime.setSize(640, 480);
		shlShutdownTime.setText("Shutdown time");
		
		textControl = new Text(shlShutdownTime, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI );
		textControl.setEditable(false);
		textControl.setBounds(10, 10, 614, 435);
	}
	
	private void startReceiverThread() {
        mCurrentLogOutputReceiver = new LogOutputReceiver();
  
        logcatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A timeout of 0 keeps ddmlib reading with no output deadline, so this call
                    // returns only when the receiver reports cancelled or the shell stream ends.
                    if (mCurrentDevice != null)
                        mCurrentDevice.executeShellCommand("logcat -v time",
                        		mCurrentLogOutputReceiver, 0);
                } catch (Exception e) {
                    Log.e("Unexpected error while launching mainlog. Try reselecting the device.", e);
                }
            }
        });
        logcatThread.setName("MainLog output receiver for " + 
        		mCurrentDevice.getSerialNumber());
        logcatThread.start();
    }
	
	/** Collects the logcat lines that mark the shutdown steps. */
	private class LogOutputReceiver extends MultiLineReceiver {

		/**
		 * Written by the logcat thread on a low-level line and by the UI thread in
		 * stopReceiverThread; once true, isCancelled lets ddmlib stop the command and
		 * processNewLines drops each batch that follows.
		 */
		public boolean bShutdownComplete = false;

		
		public LogOutputReceiver() {
			setTrimLine(false);
			
		}
		public boolean isCancelled() {

			return bShutdownComplete;
		}
		public void processNewLines(String[] lines) {
			
			if (bShutdownComplete)
				return;

			// The checks form one else-if chain, so a line is filed under the first marker it
			// contains, and a repeated marker replaces the line stored earlier.
			for (String line: lines) {
				
				if(line.contains("Sending shutdown broadcast")){
					strShutdown_Broadcast = line;
					appendText(line);
				}else if(line.contains("Shutting down activity manager")){
					strShutdown_Activitymanager = line;
					appendText(line);
				}else if (line.contains("Shutting down radios")){
				    strShutdown_Radio = line;
					appendText(line);
				}else if(line.contains("Shutting down MountService")){
				    strShutdown_MountService = line;
					appendText(line);
				}else if(line.contains("MountService shut done")){
				    strShutdown_MountService_done = line;
					appendText(line);
				}else if(line.contains("checkShutdownFlow: isIPOEnabled=true mShutdownFlow=")){
					// Only the flag is kept; this line's own timestamp plays no part in the
					// timing.
					bIPOshutdown = true;
					appendText(line);
				}else if (line.contains("Performing low-level shutdown")){
				    strShutdown_low_level = line;
					appendText(line);
		            // The flag is checked only at the start of a batch, so the remaining lines of
		            // this batch still go through the chain; later batches are skipped.
		            bShutdownComplete = true;	
		            parseShutdownTime();
		          //the time parse 
				}else if (line.contains("Performing ipo low-level shutdown")){
				    strShutdown_ipo_low_level = line;
					appendText(line);
		            bShutdownComplete = true;	
		            parseShutdownTime();
		          //the time parse 
				}
			}
		}
	}


	/**
	 * May be called from the logcat thread. asyncExec runs the update on the UI thread. Text is
	 * dropped if the display or the text box is gone.
	 */
	public void appendText(final String text){
		Display display=getParent().getDisplay();
    	if(display==null||display.isDisposed()){
    		return;
    	}
    	display.asyncExec(new Runnable(){
			public void run() {
				if (textControl.isDisposed()) {
					return;
				}
				// The whole contents are rewritten as the old text plus the new line and a CRLF.
				textControl.setText(textControl.getText()
						+ text + "\r\n");
			}    		
    	});
	}
	
	/**
	 * Logcat time stamps carry no year, so the parsed dates fall in 1970; only the gaps between
	 * them are used.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
	/**
	 * Group 1 captures the leading "MM-dd HH:mm:ss.SSS" stamp; a stored line that does not start
	 * with it, followed by whitespace, counts as a missing marker.
	 */
	private static final Pattern pTime = Pattern.compile("^(\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d)\\s.*");
	
	/**
	 * Builds one report block and appends it to the window. Each step is the gap from one marker's
	 * stamp to the next, shown in seconds with three decimals, and the total runs from the
	 * broadcast marker to the last low-level marker.
	 */
	public void parseShutdownTime(){
		
		String shutdownTime="\r\n--------------\r\n";
		try {
			// The IPO branch times broadcast, radio, MountService, MountService done and the IPO
			// low-level line; it ignores the activity manager and normal low-level markers.
			if(bIPOshutdown){
				//IPO shutdown
				shutdownTime+="IPO shutdown:\r\n";
				Date d1=null;
				Date d2=null;
				Date d3=null;
				Date d4=null;
				Date d5=null;
				
				Matcher m;
				
				m=pTime.matcher(strShutdown_Broadcast);
				if (m.matches()) {
					d1 = sdf.parse(m.group(1));
				}
				m=pTime.matcher(strShutdown_Radio);
				if (m.matches()) {
					d2 = sdf.parse(m.group(1));
				}
				m=pTime.matcher(strShutdown_MountService);
				if (m.matches()) {
					d3 = sdf.parse(m.group(1));
				}
				m=pTime.matcher(strShutdown_MountService_done);
				if (m.matches()) {
					d4 = sdf.parse(m.group(1));
				}
				m=pTime.matcher(strShutdown_ipo_low_level);
				if (m.matches()) {
					d5 = sdf.parse(m.group(1));
				}
				// only report the times if every time stamp was found
				boolean bShutdowmparse = (d1 != null) & (d2 != null)
						& (d3 != null) & (d4 != null) & (d5 != null);

				String strBroadcast,strRadio,strMount,strLow,strALL;
				
				if (bShutdowmparse != false) {  
					// Example: stamps at 00.000, 01.200, 03.000, 03.400 and 04.100 seconds give
					// 1.200s, 1.800s, 0.400s and 0.700s, with a total of 4.100s equal to the sum
					// of the steps.
					long t1 = d2.getTime() - d1.getTime();
					float f1 = (float) t1 / 1000;
					strBroadcast = String.format("%.3fs\tShutdown Broadcast",f1);

				  	long t2 = d3.getTime() - d2.getTime();
					float f2 = (float) t2 / 1000;
					strRadio = String.format("%.3fs\tShutdown Radio",f2);

					long t3 = d4.getTime() - d3.getTime();
					float f3 = (float) t3 / 1000;
					strMount = String.format("%.3fs\tShutdown MountService",f3);
	
					long t4 = d5.getTime() - d4.getTime();
					float f4 = (float) t4 / 1000;
					strLow = String.format("%.3fs\tShutdown ipo low level",f4);
	
					long tAll = d5.getTime() - d1.getTime();
					float fAll = (float) tAll / 1000;
					strALL = String.format("\r\nShutdown time: %.3fs",fAll);
					
					shutdownTime+=strBroadcast+"\r\n"+strRadio+"\r\n"+strMount+"\r\n"+strLow+"\r\n"+strALL+"\r\n";
				}else{
					shutdownTime+="format error.\r\n";
				}
			}else{
				//normal shutdown
				shutdownTime+="Normal shutdown:\r\n";
				Date d1=null;//sending shutdown broadcast
				Date d2=null;//Shutting down radios
				Date d3=null;//Shutting down MountService 
				Date d4=null;//MountService shut done
				Date d5=null;//Shutting down activity manager...
				Date d6=null;//Performing low-level shutdown...
				
				Matcher m;
				
				m=pTime.matcher(strShutdown_Broadcast);
				if (m.matches()) {
					d1 = sdf.parse(m.group(1));
				}
				m=pTime.matcher(strShutdown_Radio);
				if (m.matches()) {
					d2 = sdf.parse(m.group(1));
				}
				m=pTime.matcher(strShutdown_MountService);
				if (m.matches()) {
					d3 = sdf.parse(m.group(1));
				}
				m=pTime.matcher(strShutdown_MountService_done);
				if (m.matches()) {
					d4 = sdf.parse(m.group(1));
				}
				m=pTime.matcher(strShutdown_Activitymanager);
				if (m.matches()) {
					d5 = sdf.parse(m.group(1));
				}
				m=pTime.matcher(strShutdown_low_level);
				if (m.matches()) {
					d6 = sdf.parse(m.group(1));
				}
				// only report the times if every time stamp was found
				boolean bShutdowmparse = (d1 != null) & (d2 != null)
						& (d3 != null) & (d4 != null) & (d5 != null) & (d6 != null);
				
				String strBroadcast,strAvtivity,strRadio,strMount,strLow,strALL;

				if (bShutdowmparse != false) {
					
					// In the normal flow the activity manager stamp splits broadcast from radio,
					// so the broadcast step ends at d5. Example: broadcast 00.000, activity
					// 00.500, radio 01.200, mount 03.000, done 03.400, low level 04.000 give
					// 0.500s, 0.700s, 1.800s, 0.400s and 0.600s, with a total of 4.000s.
					long t1 = d5.getTime() - d1.getTime();
					float f1 = (float) t1 / 1000;
					strBroadcast = String.format("%.3fs\tShutdown Broadcast",f1);

				  	long tAvtivity = d2.getTime() - d5.getTime();
					float fAvtivity = (float) tAvtivity / 1000;
					strAvtivity = String.format("%.3fs\tShutdown Avtivity manager",fAvtivity);
					
				  	long t2 = d3.getTime() - d2.getTime();
					float f2 = (float) t2 / 1000;
					strRadio = String.format("%.3fs\tShutdown Radio",f2);

					long t3 = d4.getTime() - d3.getTime();
					float f3 = (float) t3 / 1000;
					strMount = String.format("%.3fs\tShutdown MountService",f3);
	
					long t4 = d6.getTime() - d4.getTime();
					float f4 = (float) t4 / 1000;
					strLow = String.format("%.3fs\tShutdown low level",f4);
	
					long tAll = d6.getTime() - d1.getTime();
					float fAll = (float) tAll / 1000;
					strALL = String.format("\r\nShutdown time: %.3fs",fAll);
					
					shutdownTime+=strBroadcast+"\r\n"+strAvtivity+"\r\n"+strRadio+"\r\n"+strMount+"\r\n"+strLow+"\r\n"+strALL+"\r\n";
				}else{
					shutdownTime+="format error.\r\n";
				}
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Also reached after a ParseException, which leaves only the header built so far, so the
		// window always gets at least the separator and the flow name.
		appendText(shutdownTime);
	}
}
