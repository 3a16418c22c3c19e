package com.jalrarel.gat.common.lib.commands;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.IShellOutputReceiver;

/**
 * Device operations over ddmlib. Most methods report failure only by printing, not by throwing or
 * returning a status.
 */
public interface IGatAdbCommand {
	public IDevice getDevice();
	
	public void setDevice(IDevice device);
	
	/**
	 * execute "adb shell command".
	 * Use {@link GatOutputReceiver} as output receiver
	 * If need running with more detail output receiver, please use
	 * {@link IGatAdbCommand#executeShellCommand(String, IShellOutputReceiver)} instead
	 * @param command The command to execute
	 */
	public boolean executeShellCommand(String command);
	
	/**
	 * execute "adb shell command" with user defined output receiver
	 * @param command The command to execute
	 * @param receiver The output receiver
	 */
	public boolean executeShellCommand(String command, IShellOutputReceiver receiver);
	
	/**
	 * pull file.
	 * 
	 * @param remote the full path to the remote file
	 * @param local  the full path to the local file destination.
	 */
	public void pullFile(String remote, String local);
	
	/**
	 * Copies a remote folder to a local path by running the host adb executable, not through
	 * ddmlib.
	 */
	public void pullFolder(String remote, String local);
	
	/**
     * Push a single file.
     * @param local the full path to the local file.
     * @param remote The full path to the remote file (must include the file's name).
     */
	public void pushFile(String local, String remote);
	
	/**
	 * Pushes every file under local into remote. Files from nested folders all land directly in
	 * remote, and a missing local path does nothing.
	 */
	public void pushFolder(String local, String remote);
	
	/**
	 * execute "adb command" such as
	 * adb install
	 * adb rm
	 * adb ls
	 * But cannot support "adb shell command"
	 * @param command
	 */
	public void executeAdbCommand(String command);
	public void executeAdbCommand(String command, IShellOutputReceiver rcvr);
	/**
	 * maxTimeToOutputResponse is how long the command may go without output. The shorter overloads
	 * use DdmPreferences.getTimeOut().
	 */
	public void executeAdbCommand(String command, IShellOutputReceiver rcvr, int maxTimeToOutputResponse);
	
}
