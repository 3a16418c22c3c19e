package com.jalrarel.gat.common.lib.commands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class GatPcCommand {
	public static List<String> executePcCommand(String[] command) {
		return executePcCommand(command, false);
	}

	public static List<String> executePcCommand(final String[] command,
			boolean runInThread) {
		if (!runInThread) {
			executeCommand(command);
		} else {
			new Thread("PC command Running") {

				@Override
				public void run() {
					executeCommand(command);
				}

			}.start();
		}

		// All calls share one static list. With runInThread this returns before the command
		// finishes, and the background thread clears and fills the list afterwards.
		return mResultList;
	}

	/**
	 * Only stdout is collected; stderr is never read. A null command just leaves the list empty.
	 */
	private static void executeCommand(String[] command) {
		mResultList.clear();
		if (command == null) {
			return;
		}
		try {
			Process proc = Runtime.getRuntime().exec(command);
			InputStreamReader is = new InputStreamReader(proc.getInputStream());
			BufferedReader outReader = new BufferedReader(is);
			try {
				while (true) {
					String line = outReader.readLine();
					if (line == null) {
						break;
					}
					mResultList.add(line);
				}
			} catch (IOException e) {

				e.printStackTrace();
			}

			proc.waitFor();
		} catch (IOException ioe) {

			ioe.printStackTrace();
		} catch (InterruptedException ie) {

			ie.printStackTrace();
		}
	}

	// /////// private section///////////
	private static List<String> mResultList = new ArrayList<String>();
}
