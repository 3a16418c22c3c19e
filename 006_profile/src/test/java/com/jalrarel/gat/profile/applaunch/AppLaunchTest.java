/*
 * Runs the App Launch actions against the device files and answers the dialogs they open through
 * Gui steps. The enable test checks that Start refuses before the property is set, that Enable
 * writes the property and takes the device offline, and that a second Enable only reports it. The
 * other tests run Start into an emptied folder: choose the folder, confirm, feed log lines to the
 * device's main log when the next box shows, then stop once the captured logcat holds the last
 * line, and inspect the files the run leaves.
 */
package com.jalrarel.gat.profile.applaunch;

import static com.jalrarel.gat.profile.Gui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.jalrarel.gat.profile.Gui;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.device.DeviceFixture;

/** App Launch: Enable sets the property and reboots; Start captures the log and writes the result. */
public class AppLaunchTest {
	/**
	 * Path on the device; substring(1) turns it into a path under DeviceFixture.root().
	 */
	static final String PROPERTY = "/data/property/persist";

	@BeforeClass
	public static void start() throws Exception {
		Gui.start();
	}

	/**
	 * Shared by every test; a test that asserts on it clears it first.
	 */
	static List<String> messages = new ArrayList<>();

	static Step<Shell> message() {
		return when(messageDialog(), dialog -> {
			// Blank lines are collapsed and the ends trimmed, so a dialog gives its message, a
			// newline and its button, e.g. 'Please enable it first!\nOK'.
			messages.add(texts(dialog).replaceAll("\n+", "\n").trim());
			dialog.close();
		});
	}

	@Test
	public void startAsksToEnableFirstAndEnableSetsThePropertyAndRebootsOnce() throws Exception {
		// An empty property file means App Launch is off, so Start must ask for it to be enabled.
		DeviceFixture.writeInput(PROPERTY, "");
		messages.clear();
		var left = steps(message());
		run(new AppLaunchStart());
		String serial = DeviceFixture.device().getSerialNumber();
		// Written by the listener and read by waitFor, so a list that is safe to add to from
		// another thread is used.
		List<String> went = new CopyOnWriteArrayList<>();
		AndroidDebugBridge.addDeviceChangeListener(new AndroidDebugBridge.IDeviceChangeListener() {
			public void deviceDisconnected(IDevice d) {
				went.add(d.getSerialNumber());
			}

			public void deviceChanged(IDevice d, int mask) {
				if (!d.isOnline()) {
					went.add(d.getSerialNumber());
				}
			}

			public void deviceConnected(IDevice d) {
			}
		});
		run(new AppLaunchEnable());
		// Enable must write the property line before the device goes down.
		assertTrue(Files.readString(DeviceFixture.root().resolve(PROPERTY.substring(1)))
				.contains("persist.applaunchtime.enable=1\n"));
		// Seeing this serial disconnect or go offline within 20 seconds counts as the reboot.
		assertTrue("rebooted", waitFor(() -> went.contains(serial), 20000));
		// The second Enable needs its own message step, as the first one was used up by Start.
		left = steps(message());
		run(new AppLaunchEnable());

		assertTrue(left.isEmpty());
		// Both dialogs appeared, in this order; any other message would add an entry here.
		assertEquals(Arrays.asList("Please enable it first!\nOK", "It has been enabled!\nOK"), messages);
	}

	static File launch(File root, String app, String at) throws Exception {
		// Eight lines at second at: touch down at .1, launch end at .8, so a 0.700000 sec launch.
		// The last line holds app:1000100, which tells launch that logcat has reached the PC.
		return launch(root, String.join("\n",
				at + ".100000 I/InputDispatcher(  512): [AppLaunch]AppLaunch_dispatchPtr:Down x=100 y=200",
				at + ".120000 I/ViewRootImpl(  800): [AppLaunch]handleMotion down",
				at + ".250000 I/ActivityManager(  512): [AppLaunch]startActivity now",
				at + ".400000 I/ActivityThread( 1500): [AppLaunch]activity.onCreate +",
				at + ".500000 I/ActivityThread( 1500): [AppLaunch]activity.onCreate -",
				at + ".700000 I/WindowManager(  512): windowsVisible " + app,
				at + ".800000 I/ActivityManager(  512): [AppLaunch]AppLaunch_LaunchTime:" + app + ":1500:700ms",
				at + ".800000 I/ActivityManager(  512): AP_PROF:LaunchTime:" + app + ":1000100:1000800") + "\n",
				app + ":1000100", folder -> {});
	}

	/** One Start run: the device logs log; once last is on the PC, atStop runs on the folder and profiling stops. */
	static File launch(File root, String log, String last, Consumer<File> atStop) throws Exception {
		// Snapshot of the folder, so the one folder a run creates can be told from earlier ones.
		List<File> before = Arrays.asList(root.listFiles());
		// In order: choose root, answer OK on the first box, append the log when the next box
		// shows (it stays open), then once logcat has last, run atStop and answer that box.
		var left = steps(concat(choose(root), when(gtk("GtkMessageDialog"), box -> respond(box, SWT.OK)),
				when(gtk("GtkMessageDialog"), box -> {
					try {
						DeviceFixture.appendInput("/dev/log/main", log);
					} catch (IOException e) {
						// Consumer cannot throw a checked exception, so the IOException is
						// wrapped.
						throw new UncheckedIOException(e);
					}
				}), when(() -> {
					// profiling stops once the device's log reached the PC
					Long box = gtk("GtkMessageDialog").get();
					File[] made = root.listFiles(f -> !before.contains(f));
					try {
						// Exactly one new folder whose logcat.out contains last; a read failure,
						// e.g. before the file exists, returns null so the step is tried on the
						// next tick.
						return box != null && made.length == 1
								&& Files.readString(new File(made[0], "logcat.out").toPath()).contains(last) ? box : null;
					} catch (IOException e) {
						return null;
					}
				}, box -> {
					// atStop runs before OK, so it can change the run folder before profiling
					// stops and the result is written.
					atStop.accept(root.listFiles(f -> !before.contains(f))[0]);
					respond(box, SWT.OK);
				})));
		run(new AppLaunchStart());
		// Start has returned, so every queued dialog step must have been done.
		assertTrue(left.isEmpty());
		File[] made = root.listFiles(f -> !before.contains(f));
		assertEquals(1, made.length);
		return made[0];
	}

	static File emptied(String path) throws Exception {
		// The property is set to enabled, so Start goes straight to choosing a folder.
		DeviceFixture.writeInput(PROPERTY, "persist.applaunchtime.enable=1\n");
		File root = new File(path).getAbsoluteFile();
		root.mkdirs();
		// Each old entry is taken as a run folder holding only files; its files go first, as a
		// folder must be empty to be deleted.
		for (File old : root.listFiles()) {
			for (File f : old.listFiles()) {
				f.delete();
			}
			old.delete();
		}
		return root;
	}

	@Test
	public void startWritesTheLaunchLogAndTheResultOfEachRun() throws Exception {
		File root = emptied("target/applaunch");
		File first = launch(root, "com.example.app", "1000");
		Thread.sleep(1000); // one result folder a second
		File second = launch(root, "com.other.app", "2000");

		assertNotSame(first, second);
		String log = Files.readString(new File(first, "AP_launch_log.out").toPath());
		// Each launch log line is the timestamp, two spaces and the text after [AppLaunch], ended
		// by CRLF.
		assertTrue(log, log.startsWith("1000.100000  AppLaunch_dispatchPtr:Down x=100 y=200\r\n"));
		assertTrue(log, log.endsWith("\r\nLaunchAP: com.example.app: 700\r\n**************************************************"));
		String result = Files.readString(new File(first, "result.out").toPath());
		assertTrue(result, result.startsWith(" windowsVisible com.example.app, 1000.700000\r\n=========="));
		assertTrue(result, result.contains("Application: com.example.app (pid:1500)\r\n"
				+ "    Application launch start time: 1000.100000 sec.\r\n    Application launch end time: 1000.800000 sec.\r\n"
				+ "    Application launch time: 0.700000 sec.\r\n"));
		// Step 1: ViewRootImpl at 1000.120000 minus the touch at 1000.100000 is 0.020000, and 0.02
		// / 0.7 gives 2.857143%.
		assertTrue(result, result.contains("[ 1] |  1000.120000   |  0.020000 |  02.857143% |  Issue TouchDown event to ViewRoot\r\n"));
		// Step 2 is 1000.250000 - 1000.120000 = 0.130000, 18.571429%; step 3 is onCreate from
		// 1000.400000 to 1000.500000, 0.100000, 14.285714%.
		assertTrue(result, result.endsWith("[ 2] |  1000.250000   |  0.130000 |  18.571429% |  AM starts an activity intent \r\n"
				+ "      [ 3] |  1000.500000   |  0.100000 |  14.285714% |  AP onCreate "));
		String again = Files.readString(new File(second, "result.out").toPath());
		assertTrue(again, again.contains("Application: com.other.app (pid:1500)\r\n"
				+ "    Application launch start time: 2000.100000 sec."));
		// The second run's files hold nothing of the first run, neither its app name nor its
		// 1000-second timestamps.
		assertFalse(again, again.contains("com.example.app")
				|| Files.readString(new File(second, "AP_launch_log.out").toPath()).contains("1000."));
	}

	@Test
	public void aLauncherLaunchWithoutHandleMotionIsReported() throws Exception {
		// A launch through the Launcher lines with no ViewRootImpl handleMotion line; the last
		// marker is com.example.app:1500 from the LaunchTime line.
		File made = launch(emptied("target/applaunch-launcher"), String.join("\n",
				"3000.100000 I/InputDispatcher(  512): [AppLaunch]AppLaunch_dispatchPtr:Down x=100 y=200",
				"3000.150000 I/Launcher(  900): [AppLaunch]Launcher TouchEvent down",
				"3000.200000 I/Launcher(  900): [AppLaunch]Launcher.startActivitySafely intent",
				"3000.800000 I/ActivityManager(  512): [AppLaunch]AppLaunch_LaunchTime:com.example.app:1500:700ms") + "\n",
				"com.example.app:1500", folder -> {});

		String result = Files.readString(new File(made, "result.out").toPath());
		// The launch time still comes out as 3000.800000 - 3000.100000 = 0.700000 sec.
		assertTrue(result, result.contains("Application launch time: 0.700000 sec.\r\n"));
	}

	@Test
	public void aLogcatFileThatCannotBeReadGivesNoResult() throws Exception {
		// Before profiling stops, atStop replaces logcat.out with a folder of that name, so the
		// capture cannot be read back.
		File made = launch(emptied("target/applaunch-unread"),
				"4000.100000 I/ActivityManager(  512): [AppLaunch]AppLaunch_dispatchPtr:Down x=1 y=2\n", "4000.100000",
				folder -> assertTrue(new File(folder, "logcat.out").delete() && new File(folder, "logcat.out").mkdir()));

		assertFalse(new File(made, "result.out").exists());
	}
}
