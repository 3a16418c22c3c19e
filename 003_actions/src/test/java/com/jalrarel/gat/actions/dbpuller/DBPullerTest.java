/*
 * End-to-end tests of DB Puller. A class-level setup starts the Activator, selects the fixture's
 * device and opens a large host shell. Before each test, device files for crash databases and logs
 * are laid, and a fresh pull folder is stored in the DDMS preferences. Each test goes through
 * runDialog: it schedules a search for the "DB Puller" shell, runs the test's work on that shell
 * and then presses Cancel, while the blocking open runs on the test thread. Assertions afterwards
 * check the table rows collected inside the work, plus the files left in the pull folder or on the
 * device.
 */
package com.jalrarel.gat.actions.dbpuller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.ddmlib.IDevice;
import com.android.ide.eclipse.ddms.DdmsPlugin;
import com.jalrarel.gat.common.lib.Activator;
import com.jalrarel.gat.common.lib.DeviceSelectionListener;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import stub.device.DeviceFixture;

/**
 * Debug > DB Puller against the device stand-in: the mount/ls/ZZ_INTERNAL scan shown in the two
 * tables, Pull and Pull and Parser by the install's host adb, Delete.
 */
public class DBPullerTest {

	private static IDevice sDevice;
	private static Display sDisplay;
	private static Shell sHostShell;
	/**
	 * A new temp folder is made for every test, so gatFolder sees only the output of the test that
	 * is running.
	 */
	private Path mPullDir;
	/**
	 * Set inside the timer callback and read after open returns; runDialog clears it on each call.
	 */
	private Throwable mFailure;

	@BeforeClass
	public static void startPluginAndDevice() throws Exception {
		// The Bundle proxy answers only getSymbolicName, with "gatactions"; every other method
		// returns null.
		Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(),
				new Class<?>[] { Bundle.class }, (p, m, a) -> m.getName().equals("getSymbolicName") ? "gatactions" : null);
		BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
				new Class<?>[] { BundleContext.class }, (p, m, a) -> m.getName().equals("getBundle") ? bundle : null);
		new Activator().start(context);
		sDevice = DeviceFixture.device();
		// The fixture's device is the one selected (the adb server may see others).
		DeviceSelectionListener.getInstance().deviceConnected(sDevice);
		sDisplay = Display.getDefault();
		sHostShell = new Shell(sDisplay);
		sHostShell.setBounds(0, 0, 1200, 800);
		sHostShell.open();
	}

	@AfterClass
	public static void closeHost() {
		sHostShell.dispose();
	}

	@Before
	public void layDeviceInput() throws Exception {
		// Two volumes are described: the public one is UNMOUNTED and the emulated one is MOUNTED
		// at /storage/emulated, which is where the mtklog files below lie.
		DeviceFixture.writeInput("/data/dumpsys/mount", "Volumes:\n"
				+ "  VolumeInfo{public:179,1}:\n"
				+ "    type=PUBLIC diskId=disk:179,0 partGuid=null mountFlags=VISIBLE mountUserId=0\n"
				+ "    state=UNMOUNTED\n"
				+ "    path=/storage/1234-ABCD internalPath=/mnt/media_rw/1234-ABCD\n"
				+ "  VolumeInfo{emulated}:\n"
				+ "    type=EMULATED diskId=null partGuid=null mountFlags=0 mountUserId=-1\n"
				+ "    state=MOUNTED\n"
				+ "    fsType=null fsUuid=null fsLabel=null\n"
				+ "    path=/storage/emulated internalPath=/data/media\n");
		String mtklog = "/storage/emulated/0/mtklog/";
		DeviceFixture.writeInput(mtklog + "aee_exp/db.00/ZZ_INTERNAL",
				"Native (NE),1234,1240,0,/system/bin/foo,SIGSEGV,0,libfoo.so,Mon Jan 1 00:00:00 CST 2018,0\n");
		DeviceFixture.writeInput(mtklog + "mdlog/MDLog1_2018.muxz", "md\n");
		DeviceFixture.writeInput(mtklog + "mobilelog/APLog_2018_0101_000000/main_log", "main\n");
		// This database lies on the unmounted volume, and none of the expected rows list it.
		DeviceFixture.writeInput("/storage/1234-ABCD/mtklog/aee_exp/db.09/ZZ_INTERNAL", "Native (NE),1,1,0,x,y,0,z,t,0\n");
		DeviceFixture.writeInput("/data/aee_exp/db.01/ZZ_INTERNAL",
				"Java (JE),987,987,0,system_server,java.lang.NullPointerException,0,com.android.phone,Tue Feb 2 10:00:00 CST 2018,1\n");
		// db.02 has no ZZ_INTERNAL file, and the first test expects N/A in all three of its detail
		// columns.
		DeviceFixture.writeInput("/data/aee_exp/db.02/db.02.dbg", "no ZZ_INTERNAL yet\n");
		// Only the type field is present, so the expected row is Kernel (KE) with N/A for the
		// other two columns.
		DeviceFixture.writeInput("/data/aee_exp/db.03/ZZ_INTERNAL", "Kernel (KE),-1,0\n");
		// A folder without a db.* name, which the first test expects to be pulled as
		// data_aee_exp/temp.
		DeviceFixture.writeInput("/data/aee_exp/temp/db.tmp/x", "tmp\n");
		// As on a device: the emulated root cannot be listed by the shell, the user folders can.
		Path root = DeviceFixture.root();
		exec("chown", "-R", "2000:2000", root.resolve("storage/emulated/0").toString());
		// Mode 711 lets others pass through emulated without listing it, so the action has to
		// reach 0/ without a listing of emulated.
		exec("chmod", "711", root.resolve("storage/emulated").toString());
		// Created under target, relative to the working directory.
		mPullDir = Files.createTempDirectory(Path.of("target").toAbsolutePath(), "dbpull");
		// The action reads its pull destination from this preference key.
		DdmsPlugin.getDefault().getPreferenceStore().setValue(DBPullerAction.DB_PULLER_PATH_KEY, mPullDir.toString());
	}

	@Test
	public void pullListsDbsAndLogsAndPullsThemIntoAGatFolder() throws Throwable {
		List<String> dbRows = new ArrayList<String>();
		List<String> logRows = new ArrayList<String>();
		boolean[] asked = new boolean[1];
		runDialog(() -> new DBPullerAction().run(), shell -> {
			// Tables are found depth first, so index 0 is the DB table (5 columns read) and index
			// 1 is the log table (3 columns read).
			dbRows.addAll(rows(tables(shell).get(0), 5));
			logRows.addAll(rows(tables(shell).get(1), 3));
			// The LogViewer question comes after the pull; Return answers No.
			answerAfterPull(shell, asked);
			button(shell, "Pull").notifyListeners(SWT.Selection, new Event());
		});
		// Column 0 holds no text, so every row starts with "|"; the /data entries come before the
		// storage entry, and db.09 from the unmounted card is absent.
		assertEquals(List.of(
				"|/data/aee_exp/db.01|Java (JE)|com.android.phone|Tue Feb 2 10:00:00 CST 2018",
				"|/data/aee_exp/db.02|N/A|N/A|N/A",
				"|/data/aee_exp/db.03|Kernel (KE)|N/A|N/A",
				"|/storage/emulated/0/mtklog/aee_exp/db.00|Native (NE)|libfoo.so|Mon Jan 1 00:00:00 CST 2018"), dbRows);
		assertEquals(List.of("|mdlog|/storage/emulated/0/mtklog/mdlog/MDLog1_2018.muxz",
				"|mobilelog|/storage/emulated/0/mtklog/mobilelog/APLog_2018_0101_000000"), logRows);
		// Everything is pulled under GAT…/mtklog; the /data/aee_exp entries land in data_aee_exp.
		Path gat = gatFolder().resolve("mtklog");
		assertTrue(Files.isRegularFile(gat.resolve("mdlog/MDLog1_2018.muxz")));
		assertPulled(gat.resolve("data_aee_exp/db.01"), "ZZ_INTERNAL");
		assertPulled(gat.resolve("aee_exp/db.00"), "ZZ_INTERNAL");
		assertPulled(gat.resolve("mobilelog/APLog_2018_0101_000000"), "main_log");
		assertPulled(gat.resolve("data_aee_exp/temp"), "db.tmp/x");
		assertTrue("LogViewer question", asked[0]);
	}

	@Test
	public void pullAndParserPullsWithoutAParserOnLinux() throws Throwable {
		runDialog(() -> new DBPullerAction().run(), shell -> {
			// Only the first log row, mdlog, stays checked, so it is the only file the test
			// asserts.
			button(shell, "Deselect All").notifyListeners(SWT.Selection, new Event());
			tables(shell).get(1).getItem(0).setChecked(true);
			button(shell, "Pull and Parser").notifyListeners(SWT.Selection, new Event());
		});
		assertTrue(Files.isRegularFile(gatFolder().resolve("mtklog/mdlog/MDLog1_2018.muxz")));
	}

	@Test
	public void deleteRemovesTheCheckedDbsAndLogsOnTheDeviceAndInTheTables() throws Throwable {
		DBPullerDialog[] dialog = new DBPullerDialog[1];
		List<String> dbRows = new ArrayList<String>();
		List<String> logRows = new ArrayList<String>();
		runDialog(() -> {
			// The dialog is built directly rather than through the action, so the test keeps the
			// instance for the reflective call.
			dialog[0] = new DBPullerDialog(new GatAdbCommand(sDevice), mPullDir.toString());
			dialog[0].open();
		}, shell -> {
			button(shell, "Deselect All").notifyListeners(SWT.Selection, new Event());
			// Rows 0 and 3 are db.01 and db.00, in the order the first test asserts.
			tables(shell).get(0).getItem(0).setChecked(true);
			tables(shell).get(0).getItem(3).setChecked(true);
			tables(shell).get(1).getItem(0).setChecked(true);
			// Delete's Yes cannot be chosen from a test (GTK message box), so the step behind it runs.
			try {
				// deleteSelectedLogs is private and is reached by reflection.
				Method delete = DBPullerDialog.class.getDeclaredMethod("deleteSelectedLogs");
				delete.setAccessible(true);
				delete.invoke(dialog[0]);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			// Read within the same callback, after the delete, so the tables show the rows that
			// remain.
			dbRows.addAll(rows(tables(shell).get(0), 2));
			logRows.addAll(rows(tables(shell).get(1), 3));
		});
		assertEquals(List.of("|/data/aee_exp/db.02", "|/data/aee_exp/db.03"), dbRows);
		assertEquals(List.of("|mobilelog|/storage/emulated/0/mtklog/mobilelog/APLog_2018_0101_000000"), logRows);
		Path root = DeviceFixture.root();
		assertFalse(Files.exists(root.resolve("data/aee_exp/db.01")));
		assertFalse(Files.exists(root.resolve("storage/emulated/0/mtklog/aee_exp/db.00")));
		assertFalse(Files.exists(root.resolve("storage/emulated/0/mtklog/mdlog/MDLog1_2018.muxz")));
		// db.03 was not checked and must survive.
		assertTrue(Files.exists(root.resolve("data/aee_exp/db.03/ZZ_INTERNAL")));
		// The last line that am recorded must be the logger restart broadcast sent after a log was
		// deleted.
		List<String> am = Files.readAllLines(root.resolve("data/local/tmp/am.log"));
		assertEquals("broadcast -a com.mediatek.mtklogger.ADB_CMD -e cmd_name restart --ei cmd_target -1",
				am.get(am.size() - 1));
	}

	/** Runs open (which returns when the DB Puller shell closes) with work done on that shell. */
	private void runDialog(Runnable open, Consumer<Shell> work) throws Throwable {
		// The dialog's parent is the active shell.
		sHostShell.forceActive();
		// Waits up to 5 s, sleeping 20 ms whenever no event is pending, and carries on even if the
		// host never becomes active.
		for (long end = System.currentTimeMillis() + 5000; sDisplay.getActiveShell() != sHostShell
				&& System.currentTimeMillis() < end;) {
			if (!sDisplay.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		mFailure = null;
		Runnable[] find = new Runnable[1];
		// The runnable reaches itself through the array so it can re-arm every 200 ms until the DB
		// Puller shell exists.
		find[0] = () -> {
			Shell shell = dbPullerShell();
			if (shell == null) {
				sDisplay.timerExec(200, find[0]);
				return;
			}
			try {
				work.accept(shell);
			} catch (Throwable t) {
				mFailure = t;
			} finally {
				if (!shell.isDisposed()) {
					// Cancel is pressed in finally, so the blocking open returns even when the
					// work fails; if the work already closed the shell, nothing is pressed.
					button(shell, "Cancel").notifyListeners(SWT.Selection, new Event());
				}
			}
		};
		sDisplay.timerExec(200, find[0]);
		open.run();
		// The work's failure is rethrown only after open has returned, so the dialog is already
		// gone when the test fails.
		if (mFailure != null) {
			throw mFailure;
		}
	}

	/** Presses Return in the message box that follows the pull's progress dialog. */
	private void answerAfterPull(Shell shell, boolean[] asked) {
		Runnable[] check = new Runnable[1];
		long end = System.currentTimeMillis() + 60_000;
		check[0] = () -> {
			if (shell.isDisposed() || System.currentTimeMillis() > end) {
				return;
			}
			// Any shell other than the DB Puller and the host counts as the progress dialog; the
			// check also waits until the pull folder holds something.
			boolean progressOpen = Stream.of(sDisplay.getShells()).anyMatch(s -> s != shell && s != sHostShell);
			if (progressOpen || mPullDir.toFile().list().length == 0) {
				sDisplay.timerExec(200, check[0]);
				return;
			}
			// 500 ms after the progress dialog is gone, the pointer is moved to the centre of the
			// DB Puller shell and Return is posted through the OS queue.
			sDisplay.timerExec(500, () -> {
				Rectangle r = shell.getBounds();
				post(SWT.MouseMove, '\0', r.x + r.width / 2, r.y + r.height / 2);
				post(SWT.KeyDown, SWT.CR, 0, 0);
				post(SWT.KeyUp, SWT.CR, 0, 0);
				// asked records that Return was posted, not that a box was seen.
				asked[0] = true;
			});
		};
		sDisplay.timerExec(200, check[0]);
	}

	private static void post(int type, char character, int x, int y) {
		Event e = new Event();
		e.type = type;
		e.character = character;
		// keyCode mirrors character, for example SWT.CR for Return and '\0' for the mouse move.
		e.keyCode = character;
		e.x = x;
		e.y = y;
		sDisplay.post(e);
	}

	private static Shell dbPullerShell() {
		// Returns the first shell titled exactly "DB Puller", or null while none is open.
		return Stream.of(sDisplay.getShells()).filter(s -> "DB Puller".equals(s.getText())).findFirst().orElse(null);
	}

	private static List<String> rows(Table table, int columns) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < table.getItemCount(); i++) {
			StringBuilder row = new StringBuilder();
			for (int c = 0; c < columns; c++) {
				// Cells are joined with "|", column 0 included even when it is empty; for example
				// an empty column 0 followed by "mdlog" gives "|mdlog".
				row.append(c == 0 ? "" : "|").append(table.getItem(i).getText(c));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	/**
	 * A matched Table is not searched for nested tables, even though Table is a Composite.
	 */
	private static List<Table> tables(Composite parent) {
		List<Table> found = new ArrayList<Table>();
		for (Control c : parent.getChildren()) {
			if (c instanceof Table) {
				found.add((Table) c);
			} else if (c instanceof Composite) {
				found.addAll(tables((Composite) c));
			}
		}
		return found;
	}

	/**
	 * Returns null when no button matches; the callers chain notifyListeners, so a missing button
	 * shows up as a NullPointerException.
	 */
	private static Button button(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && text.equals(((Button) c).getText())) {
				return (Button) c;
			} else if (c instanceof Composite) {
				Button b = button((Composite) c, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	private Path gatFolder() {
		// Exactly one entry must exist, named GAT followed by groups of 4, 4 and 6 digits.
		File[] made = mPullDir.toFile().listFiles();
		assertEquals(1, made.length);
		assertTrue(made[0].getName(), made[0].getName().matches("GAT\\d{4}_\\d{4}_\\d{6}"));
		return made[0].toPath();
	}

	/**
	 * A folder pulled into an existing folder DEST: older adb puts its content in DEST, Debian's
	 * (29) puts it in DEST/name.
	 */
	private static void assertPulled(Path dest, String file) {
		// Either layout passes: the content placed directly in dest, or in dest/name where name is
		// dest's own last name.
		assertTrue(dest + " has " + file, Files.isRegularFile(dest.resolve(file))
				|| Files.isRegularFile(dest.resolve(dest.getFileName()).resolve(file)));
	}

	private static void exec(String... command) throws Exception {
		// A non-zero exit from the command fails the setup.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}
}
