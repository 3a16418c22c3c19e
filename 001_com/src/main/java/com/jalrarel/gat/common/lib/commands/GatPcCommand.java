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
		List<String> resultList = new ArrayList<String>();
		if (!runInThread) {
			resultList = executeCommand(command);
		} else {
			new Thread("PC command Running") {

				@Override
				public void run() {
					executeCommand(command);
				}

			}.start();
		}

		// Each call gets its own list. With runInThread this returns an empty list before the
		// command finishes; the background thread's output is not handed back.
		return resultList;
	}

	/**
	 * Only stdout is collected; stderr is discarded. A null command gives an empty list.
	 */
	private static List<String> executeCommand(String[] command) {
		List<String> resultList = new ArrayList<String>();
		if (command == null) {
			return resultList;
		}
		try {
			Process proc = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			InputStreamReader is = new InputStreamReader(proc.getInputStream());
			BufferedReader outReader = new BufferedReader(is);
			try {
				while (true) {
					String line = outReader.readLine();
					if (line == null) {
						break;
					}
					resultList.add(line);
				}
			} catch (IOException e) {

				e.printStackTrace();
			}
			outReader.close();

			proc.waitFor();
		} catch (IOException ioe) {

			ioe.printStackTrace();
		} catch (InterruptedException ie) {

			ie.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return resultList;
	}
}
