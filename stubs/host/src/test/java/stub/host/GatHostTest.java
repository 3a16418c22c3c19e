/*
 * Starts the host and its device, then checks that the parts are wired to each other: the selected
 * device, the kernel log panel, the workbench window and the status line. It then counts the Debug
 * and Profile menu items and reads the Tools menu as it would be shown. Next it opens the
 * preference dialog, puts a path into the Save Log field, presses OK and reads that path back from
 * the preference file. Closing the host must leave no workbench behind.
 */
package stub.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.ddmlib.IDevice;
import com.android.ide.eclipse.ddms.DdmsPlugin;
import com.jalrarel.gat.common.lib.Utils;
import com.jalrarel.gat.common.lib.statusline.GATStatusLineContributionItem;
import com.jalrarel.gat.kernellog.view.KernelLogView;
import com.jalrarel.gat.save.log.GATSaveLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import stub.device.DeviceFixture;

/** The host joins the parts: window, device list, menus, views, preferences, status line. */
public class GatHostTest {

	@Test
	public void hostStartsThePartsAgainstTheDeviceAndKeepsPreferences() throws Exception {
		GatHost host = new GatHost();
		host.start();
		IDevice device = DeviceFixture.device();
		// Without blocking, open returns at once; the test then runs the event loop itself through
		// waitFor.
		host.setBlockOnOpen(false);
		host.open();
		Display display = host.getShell().getDisplay();
		try {
			// The device only becomes current once the host has processed the bridge's events, so
			// this waits on the display loop rather than checking once.
			waitFor(display, () -> device.equals(DdmsPlugin.getDefault().getCurrentDevice()));
			assertEquals(device.getSerialNumber(), Utils.getCurrentDevice().getSerialNumber());
			assertNotNull(KernelLogView.mKernelLogPanel);
			assertEquals(host.getShell(), PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			assertNotNull(GATStatusLineContributionItem.getInstance().getParent());

			MenuManager bar = host.getMenuBarManager();
			assertEquals(7, ((MenuManager) bar.find(Utils.MENU_DEBUG_ID)).getItems().length);
			assertEquals(9, ((MenuManager) bar.find(Utils.MENU_PROFILE_ID)).getItems().length);
			MenuManager tools = (MenuManager) bar.find(Utils.MENU_TOOLS_ID);
			List<String> toolItems = new ArrayList<String>();
			// A Show event makes the menu manager fill the SWT menu as a real opening would, so
			// items added only at show time are counted too.
			tools.getMenu().notifyListeners(SWT.Show, new Event());
			for (MenuItem item : tools.getMenu().getItems()) {
				toolItems.add(item.getText());
			}
			assertTrue(toolItems.toString(), toolItems.contains("Log Tools") && toolItems.contains("Install Folder"));

			String logPath = new File("target/logs").getAbsolutePath();
			PreferenceDialog preferences = host.createPreferenceDialog();
			preferences.setBlockOnOpen(false);
			preferences.open();
			assertEquals(3, preferences.getPreferenceManager().getRootSubNodes().length);
			for (Text text : find(preferences.getShell(), Text.class)) {
				// the Save Log path, showing its default
				if (text.getText().equals(System.getProperty("user.home"))) {
					text.setText(logPath);
				}
			}
			for (Button button : find(preferences.getShell(), Button.class)) {
				// JFace dialogs keep each button's id in its data, and 0 is the OK id, so this
				// presses OK and stores the preferences.
				if (button.getData() instanceof Integer && (Integer) button.getData() == 0) {
					button.notifyListeners(SWT.Selection, new Event());
				}
			}
			Properties stored = new Properties();
			// The host writes its preferences to the file named by this system property, so
			// reading it proves they were saved.
			try (FileInputStream in = new FileInputStream(System.getProperty(DdmsPlugin.PREFS_FILE_PROPERTY))) {
				stored.load(in);
			}
			assertEquals(logPath, stored.getProperty(GATSaveLog.LOG_SAVE_PATH_PREFKEY));
		} finally {
			host.close();
		}
		// PlatformUI.getWorkbench throws IllegalStateException when no workbench runs, so
		// hasWorkbench returning false means close shut it down.
		assertTrue(PlatformUI.class.getName(), !hasWorkbench());
	}

	private static boolean hasWorkbench() {
		try {
			PlatformUI.getWorkbench();
			return true;
		} catch (IllegalStateException e) {
			return false;
		}
	}

	private static void waitFor(Display display, BooleanSupplier condition) throws InterruptedException {
		// Fails the test after 30 seconds. It sleeps 20 ms only when no event was pending, so
		// queued events are drained without delay.
		for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}

	/**
	 * Depth first, so a parent comes before its children in the list.
	 */
	private static <T extends Control> List<T> find(Control control, Class<T> type) {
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
