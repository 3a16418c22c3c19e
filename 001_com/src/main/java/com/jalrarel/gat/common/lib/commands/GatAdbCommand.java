/*
 * Wraps one ddmlib device so callers can run shell and adb commands and move files without
 * handling ddmlib's checked exceptions, which are printed rather than thrown. Shell, file and
 * reboot calls go straight to the held device. The exceptions are pullFolder, which builds an adb
 * pull command line and runs it as a host process through runPCCommand, and executeAdbCommand,
 * which hands the bridge's socket address and the device to GatAdbHelper. The device is shared
 * state set by the constructor or setDevice, and no method checks it for null.
 */
package com.jalrarel.gat.common.lib.commands;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.DdmPreferences;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.IShellOutputReceiver;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.SyncException;
import com.android.ddmlib.TimeoutException;
import com.jalrarel.gat.common.lib.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class GatAdbCommand implements IGatAdbCommand {
	public GatAdbCommand(IDevice currentDevice) {
		this.mCurrentDevice = currentDevice;
	}
	// /////////////////public API section/////////////////////////////
	@Override
	public IDevice getDevice() {
		return mCurrentDevice;
	}

	@Override
	public void setDevice(IDevice currentDevice) {
		this.mCurrentDevice = currentDevice;
	}

	@Override
	public boolean executeShellCommand(String command) {
		// Each call makes a new GatOutputReceiver that is never handed back, so the output it
		// collects cannot be read from here; the two-argument form lets the caller keep the
		// receiver.
		return executeShellCommand(command, GatOutputReceiver
				.getInstance());
	}

	@Override
	public boolean executeShellCommand(String command,
			IShellOutputReceiver receiver) {
		// Stays false unless the device call returns normally; runtime exceptions other than the
		// four caught ones propagate to the caller.
		boolean executeRs = false;
		try {
			mCurrentDevice.executeShellCommand(command, receiver);
			executeRs = true;
		} catch (TimeoutException e) {
			executeRs = false;
			e.printStackTrace();
		} catch (AdbCommandRejectedException e) {
			executeRs = false;
			e.printStackTrace();
		} catch (ShellCommandUnresponsiveException e) {
			executeRs = false;
			e.printStackTrace();
		} catch (IOException e) {
			executeRs = false;
			e.printStackTrace();
		}

		return executeRs;
	}

	@Override
	public void pullFile(String remote, String local) {
		try {
			remote = remote.replaceAll("\\\\", "/");
			mCurrentDevice.pullFile(remote, local);
		} catch (SyncException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AdbCommandRejectedException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void pullFolder(String remote, String local) {
		System.out.println("pullFolder remote : " + remote);
		System.out.println("pullFolder local : " + local);
		// adb pull /system/usr/keychars E:\\abcd\\
		if (local.endsWith(File.separator) || local.endsWith("\\\\")) {
			local = local.substring(0, local.length() - 1);
		}
		// Only on Windows is the local path quoted and the command prefixed with "cmd.exe /c".
		if (Utils.CURRENT_PLATFORM == Utils.PLATFORM_WINDOWS) {
			local = "\"" + local + "\"";
		}
		// The adb binary is taken from the bin folder under Utils.GAT_SDK_PATH.
		String cmd = (Utils.CURRENT_PLATFORM == Utils.PLATFORM_WINDOWS ? "cmd.exe /c"
				: "")
				+ Utils.GAT_SDK_PATH
				+ "bin"
				+ File.separator
				+ "adb pull " + remote + " " + local;
		System.out.println("Pull Cmd : " + cmd);
		runPCCommand(cmd);
	}

	/**
	 * Runs a host command and blocks until it exits: stderr and stdout are read on two threads at
	 * once, every line is echoed to the console, and each reader stops as soon as a line contains
	 * device not found.
	 */
	private void runPCCommand(final String cmd) {
		Runtime run = Runtime.getRuntime();
		try {
			final Process proc = run.exec(cmd, null, null);
			Thread t1 = new Thread("") {
				@Override
				public void run() {
					InputStreamReader is = new InputStreamReader(proc
							.getErrorStream());
					BufferedReader br = new BufferedReader(is);
					try {
						String line = br.readLine();
						while (line != null) {
							System.out.println("ErrorStream>>>>>>>>>>>>" + line);
							if (line.indexOf("device not found") != -1) {
								br.close();
								return;
							}
							line = br.readLine();
						}
						br.close();
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			Thread t2 = new Thread("") {
				@Override
				public void run() {
					InputStreamReader is = new InputStreamReader(proc
							.getInputStream());
					BufferedReader br = new BufferedReader(is);
					try {
						String line = br.readLine();
						while (line != null) {
							System.out.println("InputStream>>>>>>>>>>>>" + line);
							if (line.indexOf("device not found") != -1) {
								br.close();
								return;
							}
							line = br.readLine();
						}
						br.close();
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			// Both readers start before either is joined, since reading one stream to its end
			// first could leave the process blocked writing to the other.
			t1.start();
			t2.start();

			t1.join();
			t2.join();

			// Reached only after both readers finish; an interruption is printed and the method
			// simply returns.
			proc.waitFor();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void pushFile(String local, String remote) {
		try {
			remote = remote.replaceAll("\\\\", "/");
			mCurrentDevice.pushFile(local, remote);
		} catch (SyncException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AdbCommandRejectedException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void pushFolder(String local, String remote) {
		// adb push E:\\afolder /system/
		try {
			File localFile = new File(local);
			if (!localFile.exists()) {
				return;
			}

			if (!localFile.isDirectory()) {
				// is a file, push directly
				pushFile(local, addFileSeparatorToRemotePath(remote)
						+ localFile.getName());
				return;
			}

			// Recurses into each entry, and every regular file is pushed under its own name
			// directly into remote, so files from nested folders all land in the same remote
			// directory.
			for (File file : localFile.listFiles()) {
				pushFolder(file.getAbsolutePath(), remote);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends a slash unless remote already ends with one or with the host separator, e.g. /system
	 * becomes /system/ while /system/ is unchanged.
	 */
	private String addFileSeparatorToRemotePath(String remote) {
		String remoteFilePath = remote
				+ ((remote.endsWith(File.separator) || remote.endsWith("/")) ? ""
						: "/");
		return remoteFilePath;
	}

	@Override
	public void executeAdbCommand(String command) {
		executeAdbCommand(command, GatOutputReceiver
				.getInstance());
	}

	@Override
	public void executeAdbCommand(String command, IShellOutputReceiver rcvr) {
		// Uses ddmlib's global timeout from DdmPreferences as the maximum time to wait for output.
		executeAdbCommand(command, rcvr, DdmPreferences.getTimeOut());
	}

	@Override
	public void executeAdbCommand(String command, IShellOutputReceiver rcvr,
			int maxTimeToOutputResponse) {
		try {
			// Failures are printed, not returned, so the caller cannot tell success from failure.
			GatAdbHelper.executeAdbCommand(
					AndroidDebugBridge.getSocketAddress(), command,
					mCurrentDevice, rcvr, maxTimeToOutputResponse);
		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch (GatAdbCommandRejectedException e) {
			e.printStackTrace();
		} catch (GatAdbCommandUnresponsiveException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getProperty(String name) {
		return mCurrentDevice.getProperty(name);
	}

	public void reboot() {
		// Passes a null mode to IDevice.reboot, which asks for a normal reboot.
		reboot(null);
	}

	public void reboot(String mode) {
		try {
			mCurrentDevice.reboot(mode);
		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch (AdbCommandRejectedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// /////////////////Field Section////////////////////////////
	private IDevice mCurrentDevice;

}
