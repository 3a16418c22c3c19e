/*
 * Drives the real view end to end against a fixture device whose /proc/kmsg the test writes and
 * extends, spinning the SWT event loop until the receiver's rows show up. It checks the column
 * values, narrowing by level and text, and that Clear empties the table while later lines still
 * stream in.
 */
package com.jalrarel.gat.kernellog.view;

import static org.junit.Assert.assertEquals;

import com.android.ddmlib.IDevice;
import com.android.ide.eclipse.ddms.DdmsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import stub.device.DeviceFixture;

/** The Kernel Log view as the host shows it, reading the device's /proc/kmsg. */
public class KernelLogViewTest {

	@Test
	public void viewListsKernelLinesWithLevelsAndFiltersAndClears() throws Exception {
		IDevice device = DeviceFixture.device();
		DeviceFixture.writeInput("/proc/kmsg",
				"<6>[    2.000000] hello\n<3>[  123.456789] (1)[456:kworker/1:2]foo\n");
		Shell shell = new Shell(Display.getDefault());
		KernelLogView view = new KernelLogView();
		try {
			view.createPartControl(shell);
			DdmsPlugin.getDefault().selectDevice(device);
			Table table = find(shell, Table.class).get(0);
			waitForRows(table, 2);
			assertRow(table, 0, "2.000000", "info", "hello");
			assertRow(table, 1, "123.456789", "err", "(1)[456:kworker/1:2]foo");

			// a line arriving while the view streams
			DeviceFixture.appendInput("/proc/kmsg", "<4>[  130.000000] kworker stalled\n");
			waitForRows(table, 3);
			assertRow(table, 2, "130.000000", "warning", "kworker stalled");

			Combo level = find(shell, Combo.class).get(0);
			// The WARNING index drops the info row, leaving the err and warning rows. Programmatic
			// select sends no Selection event, hence the explicit notifyListeners.
			level.select(KernelLogLevel.WARNING.getPriority());
			level.notifyListeners(SWT.Selection, new Event());
			assertEquals(2, table.getItemCount());
			// Text.setText fires Modify itself, so the filter is rebuilt before the next assertion
			// runs.
			find(shell, Text.class).get(0).setText("KWORKER|foo");
			// Only the err row remains: it matches foo, while KWORKER does not match the warning
			// row's lowercase kworker, so the test expects a case-sensitive match.
			assertEquals(1, table.getItemCount());
			assertRow(table, 0, "123.456789", "err", "(1)[456:kworker/1:2]foo");

			Button clear = find(shell, Button.class).get(0);
			assertEquals("Clear", clear.getText());
			clear.notifyListeners(SWT.Selection, new Event());
			assertEquals(0, table.getItemCount());
			// The filter is still active, and this crit line passes it because it contains foo.
			DeviceFixture.appendInput("/proc/kmsg", "<2>[  140.000000] foo again\n");
			waitForRows(table, 1);
			assertRow(table, 0, "140.000000", "crit", "foo again");
		} finally {
			view.dispose();
			shell.dispose();
		}
	}

	private static void assertRow(Table table, int row, String kernelTime, String level, String message) {
		assertEquals(kernelTime, table.getItem(row).getText(1));
		assertEquals(level, table.getItem(row).getText(2));
		assertEquals(message, table.getItem(row).getText(3));
	}

	/**
	 * The first loop dispatches events, including the asyncExec runnables posted by bufferChanged,
	 * until the row count is reached or 20 s pass.
	 */
	static void waitForRows(Table table, int rows) throws InterruptedException {
		Display display = table.getDisplay();
		for (long end = System.currentTimeMillis() + 20_000; table.getItemCount() < rows
				&& System.currentTimeMillis() < end;) {
			// readAndDispatch returns false when no event is queued; the short sleep avoids
			// spinning the CPU.
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		// let any further rows arrive, then check the count is exact
		for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end;) {
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		assertEquals(rows, table.getItemCount());
	}

	/**
	 * The search is a depth-first preorder, so get(0) is the first such control in creation order:
	 * the level combo, the filter text and the Clear button.
	 */
	static <T> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}
}
