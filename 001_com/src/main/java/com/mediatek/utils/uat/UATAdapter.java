/*
 * Sends usage-tracking events. Each event is a JSON object holding a tool name and an event name;
 * it is written to a temporary file and handed on a background thread to an external uat.jar run
 * through the shell, after which the file is deleted. Sending is skipped in customer release
 * builds and on platforms that have no command.
 */
package com.mediatek.utils.uat;

import com.jalrarel.gat.common.lib.Configuration;
import com.jalrarel.gat.common.lib.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class UATAdapter {

	/**
	 * Maps toolname to "gat" and event to the given name, e.g. "launch"; returns null if the JSON
	 * library throws.
	 */
	public static JSONObject createNewFeedBack(String event) {
		JSONObject mainObj = null;
		try {
			mainObj = new JSONObject().put(UATConstant.key.toolname.toString(),
					"gat");
			mainObj.put(UATConstant.key.event.toString(), event);
			return mainObj;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void send(JSONObject mainObj) {
		if(Configuration.CUSTOMER_RELEASE) return; // only send data from development version
		// Only objects that have both fields are sent, so a null from createNewFeedBack is
		// ignored.
		if (mainObj != null
				&& !mainObj.isNull(UATConstant.key.toolname.toString())
				&& !mainObj.isNull(UATConstant.key.event.toString())) {
			try {
				final File f = File.createTempFile("uat", ".json");
				final FileOutputStream fWriter = new FileOutputStream(f);
				fWriter.write(mainObj.toString().getBytes());
				fWriter.close();
				
				// The stream is closed before the thread starts, so the tool sees the whole file.
				// The thread keeps callers such as plug-in start and stop from waiting on the
				// external process, and it deletes the file only after that process has finished.
				new Thread() {  
					  @Override  
					  public void run() {  
						  doSend( f);  
						  f.delete();
					  }  
				  }.start(); 
				
			} catch (IOException e) {
				e.printStackTrace();
			} 

		}
	}
	private static void doSend(File f){
		String[] cmd = getCommand(f.getAbsolutePath());
		if ( 0 == cmd.length )
			return;
		ExecuteCommand(cmd);
	}
	private static String getUATtoolPath() {
		return Utils.GAT_PREBUILT_PATH + "uat" + File.separator + "uat.jar";
	}

	protected static String[] getCommand(String tempFile) {
		String[] cmd = {};
		// Only Windows gets a command; on other platforms the empty array makes doSend return
		// without launching anything.
		if (System.getProperty("os.name").startsWith("Windows")) {
			cmd = new String[] {
					"cmd.exe",
					"/c " + "java -jar \"" + UATAdapter.getUATtoolPath() + "\""
							+ " event" + " \"" + tempFile};
		}
		return cmd;
	}

	private static void ExecuteCommand(String[] exeCmd) {
		try {
			final Process proc = Runtime.getRuntime().exec(exeCmd, null, null);
			// Each output pipe is drained on its own thread, so the child can't stall on a full
			// pipe buffer before waitFor returns.
			Thread t1 = new Thread("") {
				public void run() {
					InputStreamReader is = new InputStreamReader(proc
							.getErrorStream());
					BufferedReader errReader = new BufferedReader(is);
					String line;
					try {
						do {
							line = errReader.readLine();
						} while (line != null);
					} catch (IOException e) {
					}
				}
			};
			Thread t2 = new Thread("") {
				public void run() {
					InputStreamReader is = new InputStreamReader(proc
							.getInputStream());
					BufferedReader outReader = new BufferedReader(is);
					String line;
					try {
						do {
							line = outReader.readLine();
						} while (line != null);
					} catch (IOException e) {
					}
				}
			};
			t1.start();
			t2.start();
			try {
				t1.join();
			} catch (InterruptedException e) {
			}
			try {
				t2.join();
			} catch (InterruptedException e) {
			}
			proc.waitFor();
		}

		catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}

	}
}
