/*
 * Drives the Save Log toolbar action against the fixture device and checks what each session
 * writes under log.save.path. startPluginAndDevice, newSavePath, click, sessions, read and waitFor
 * are public so the analyzer tests can run sessions the same way. Sessions start and stop by
 * setting the action's checked state, then running it. Disconnect, reconnect and a second device
 * each test how a session moves to the current device, and the adb helper changes connections
 * through the adb command line.
 */
package com.jalrarel.gat.save.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.android.ide.eclipse.ddms.DdmsPlugin;
import com.jalrarel.gat.common.lib.Activator;
import com.jalrarel.gat.common.lib.Utils;
import com.jalrarel.gat.common.lib.statusline.GATStatusLineContributionItem;
import com.jalrarel.gat.framework.analyzer.FAPreferencePage;
import com.jalrarel.gat.kernellog.view.KernelLogView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import stub.device.DeviceFixture;

/** Save Log from its toolbar action: one APLog_<time> folder per session on the device. */
public class SaveLogTest {

	/**
	 * Made once for the class and clicked by every test.
	 */
	private static SaveLogAction sAction;

	/** As in the workbench: the plug-in starts (device tracking) before the action is made. */
	public static SaveLogAction startPluginAndDevice(String home) throws Exception {
		// Set before start, so anything the plug-in derives from the home folder uses this one.
		System.setProperty("user.home", home);
		Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(),
				new Class<?>[] { Bundle.class }, (p, m, a) -> m.getName().equals("getSymbolicName") ? "gatcommonlib" : null);
		BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
				new Class<?>[] { BundleContext.class }, (p, m, a) -> m.getName().equals("getBundle") ? bundle : null);
		new Activator().start(context);
		SaveLogAction action = new SaveLogAction();
		currentDevice();
		return action;
	}

	/** The fixture's device once the plug-in tracks it. */
	public static IDevice currentDevice() throws Exception {
		IDevice device = DeviceFixture.device();
		// Compares by identity: waits until the plug-in reports the very object the fixture
		// returns.
		waitFor(() -> Utils.getCurrentDevice() == device);
		return device;
	}

	@BeforeClass
	public static void start() throws Exception {
		sAction = startPluginAndDevice(new File("target/home").getAbsolutePath());
		// The analyzer is off here, so these sessions don't depend on the analyzer's dumps.
		DdmsPlugin.getDefault().getPreferenceStore().setValue(FAPreferencePage.FAPREFS_MAIN, false);
		DeviceFixture.writeInput("/dev/log/main", "01-01 10:00:00.000   100   100 I Tag: main line\n");
		DeviceFixture.writeInput("/dev/log/events", "01-01 10:00:00.000   100   100 I am_proc: event line\n");
		DeviceFixture.writeInput("/dev/log/radio", "01-01 10:00:00.000   100   100 D RIL: radio line\n");
		DeviceFixture.writeInput("/proc/kmsg", "<6>[    2.000000] hello\n");
	}

	/** Sets log.save.path to a new empty folder. */
	public static File newSavePath(String name) throws Exception {
		// The nanoTime suffix keeps each folder new, so sessions() sees only sessions from this
		// call.
		File dir = new File("target/savelog/" + name + "-" + System.nanoTime()).getAbsoluteFile();
		dir.mkdirs();
		DdmsPlugin.getDefault().getPreferenceStore().setValue(GATSaveLog.LOG_SAVE_PATH_PREFKEY, dir.getPath());
		return dir;
	}

	public static void click(SaveLogAction action, boolean checked) {
		// Mirrors a toggle click: the checked state changes first, then run is called.
		action.setChecked(checked);
		action.run();
	}

	public static File[] sessions(File base) {
		// listFiles returns null when base is missing or not a folder, which becomes an empty
		// array.
		File[] dirs = base.listFiles(f -> f.getName().startsWith("APLog_"));
		return dirs == null ? new File[0] : dirs;
	}

	public static String read(File file) throws Exception {
		// A missing file reads as "", so conditions can poll before the file is created.
		return file.exists() ? Files.readString(file.toPath()) : "";
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Checks every 100 ms for up to 30 s, then fails with an AssertionError; an exception
		// thrown by the condition ends the wait at once.
		for (long end = System.currentTimeMillis() + 30_000; !condition.call(); Thread.sleep(100)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
		}
	}

	@Test
	public void saveLogWritesEveryLogOfTheDeviceUntilUnchecked() throws Exception {
		File base = newSavePath("all");
		click(sAction, true);
		// The status text and the session folder are checked straight after the click, so both are
		// set before run returns.
		assertEquals("Saving log ...", GATStatusLineContributionItem.getInstance().getText());
		assertEquals(1, sessions(base).length);
		File dir = sessions(base)[0];
		// APLog_ then groups of 4, 4 and 6 digits.
		assertTrue(dir.getName().matches("APLog_\\d{4}_\\d{4}_\\d{6}"));
		assertTrue(new File(dir, "gat").exists());
		waitFor(() -> read(new File(dir, "main_log")).contains("I Tag: main line")
				&& read(new File(dir, "events_log")).contains("am_proc: event line")
				&& read(new File(dir, "radio_log")).contains("RIL: radio line")
				&& read(new File(dir, "kernel_log")).contains("<6>[    2.000000] hello")
				&& read(new File(dir, "versions")).contains("[ro.build.type]: [eng]"));
		DeviceFixture.appendInput("/dev/log/main", "01-01 10:00:01.000   100   100 I Tag: while saving\n");
		waitFor(() -> read(new File(dir, "main_log")).contains("while saving"));

		click(sAction, false);
		assertEquals("", GATStatusLineContributionItem.getInstance().getText());
		DeviceFixture.appendInput("/dev/log/main", "01-01 10:00:02.000   100   100 I Tag: after stop\n");
		// The 1.5 s pause gives any reader still running time to copy the line, so its absence
		// shows saving stopped.
		Thread.sleep(1500);
		assertFalse(read(new File(dir, "main_log")).contains("after stop"));
	}

	@Test
	public void withTheKernelLogViewOpenItsLinesGoToKernelLog() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		KernelLogView view = new KernelLogView();
		try {
			view.createPartControl(shell);
			DdmsPlugin.getDefault().selectDevice(currentDevice());
			// the view has read what /proc/kmsg held
			Table table = (Table) ((Composite) shell.getChildren()[0]).getChildren()[4];
			// Pumps the display's events for up to 20 s until the table has a row, since the
			// view's updates run on the UI thread.
			for (long end = System.currentTimeMillis() + 20_000; table.getItemCount() == 0
					&& System.currentTimeMillis() < end;) {
				if (!shell.getDisplay().readAndDispatch()) {
					Thread.sleep(20);
				}
			}
			// Column 3 holds the message part of "<6>[    2.000000] hello".
			assertEquals("hello", table.getItem(0).getText(3));
			File base = newSavePath("view");
			click(sAction, true);
			File dir = sessions(base)[0];
			DeviceFixture.appendInput("/proc/kmsg",
					"<3>[  123.456789] (1)[456:kworker/1:2]foo\n<6>[  124.000000] bar\n");
			waitFor(() -> read(new File(dir, "kernel_log")).contains("bar"));
			click(sAction, false);
			DeviceFixture.appendInput("/proc/kmsg", "<6>[  125.000000] after stop\n");
			Thread.sleep(1500);
			// only what the view received while saving; the lines it had read before are not
			// read again by a second "cat /proc/kmsg"
			assertEquals("<3>[  123.456789] (1)[456:kworker/1:2]foo\n<6>[  124.000000] bar\n",
					read(new File(dir, "kernel_log")));
		} finally {
			view.dispose();
			shell.dispose();
		}
	}

	@Test
	public void disconnectEndsTheSessionAndReconnectStartsANewOne() throws Exception {
		String serial = currentDevice().getSerialNumber();
		File base = newSavePath("disconnect");
		click(sAction, true);
		File first = sessions(base)[0];
		waitFor(() -> read(new File(first, "main_log")).contains("main line"));
		try {
			// Disconnecting through adb ends the first session, whose main_log then ends with
			// "Device disconnected".
			adb("disconnect", serial);
			waitFor(() -> read(new File(first, "main_log")).endsWith("Device disconnected\n"));
			adb("connect", serial);
			waitFor(() -> sessions(base).length == 2);
			currentDevice();
			// listFiles order is not fixed, so the new session is whichever folder is not the
			// first.
			File second = sessions(base)[0].equals(first) ? sessions(base)[1] : sessions(base)[0];
			waitFor(() -> read(new File(second, "main_log")).contains("main line"));
		} finally {
			// Reconnects even if the test failed, so later tests still have the device.
			adb("connect", serial);
			click(sAction, false);
		}
	}

	@Test
	public void aSecondDeviceTakesOverSavingAndTheFirstDevicesDisconnectKeepsItGoing() throws Exception {
		String serial = currentDevice().getSerialNumber();
		// The same endpoint under another host name shows up as a second adb device.
		String second = serial.replace("127.0.0.1", "localhost");
		File base = newSavePath("second");
		click(sAction, true);
		File first = sessions(base)[0];
		// True once the bridge lists no device with the first serial.
		Callable<Boolean> firstGone = () -> Arrays.stream(AndroidDebugBridge.getBridge().getDevices())
				.noneMatch(d -> d.getSerialNumber().equals(serial));
		try {
			adb("connect", second);
			waitFor(() -> sessions(base).length == 2);
			File next = sessions(base)[0].equals(first) ? sessions(base)[1] : sessions(base)[0];
			DeviceFixture.appendInput("/dev/log/main", "01-01 10:00:03.000   100   100 I Tag: second device\n");
			waitFor(() -> read(new File(next, "main_log")).contains("second device"));
			// After a pause, the first session must still lack the line, showing saving moved to
			// the second device.
			Thread.sleep(1500);
			assertFalse(read(new File(first, "main_log")).contains("second device"));

			adb("disconnect", serial);
			waitFor(firstGone);
			// Gives the plug-in time to handle the first device's removal before the next line is
			// written.
			Thread.sleep(500);
			DeviceFixture.appendInput("/dev/log/main", "01-01 10:00:04.000   100   100 I Tag: first device gone\n");
			waitFor(() -> read(new File(next, "main_log")).contains("first device gone"));
		} finally {
			// Stops saving, drops both connections, and waits until the first is gone. It then
			// reconnects the first and waits until the plug-in tracks it again.
			click(sAction, false);
			adb("disconnect", second);
			adb("disconnect", serial);
			waitFor(firstGone);
			adb("connect", serial);
			currentDevice();
		}
	}

	private static void adb(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "adb";
		System.arraycopy(args, 0, cmd, 1, args.length);
		// Output goes to the test's console; waits for adb to exit and ignores its exit code.
		new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}
}
