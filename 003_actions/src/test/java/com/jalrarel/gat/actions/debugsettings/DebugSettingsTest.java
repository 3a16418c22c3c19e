/*
 * Tests Debug Configure through the real DebugSettingsAction. Each test arms whenOpen, and
 * whenMessage where a message box is expected, before run blocks; it then checks the aee commands
 * the device recorded. The record file only grows, so markAeeLog keeps its content before each
 * test, and sent returns only what was added since. Debug15 reboots the device, and that test
 * waits for tracking to come back before it ends.
 */
package com.jalrarel.gat.actions.debugsettings;

import static com.jalrarel.gat.actions.UiTest.button;
import static com.jalrarel.gat.actions.UiTest.click;
import static com.jalrarel.gat.actions.UiTest.deviceFile;
import static com.jalrarel.gat.actions.UiTest.waitFor;
import static com.jalrarel.gat.actions.UiTest.whenMessage;
import static com.jalrarel.gat.actions.UiTest.whenOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.jalrarel.gat.actions.UiTest;
import com.jalrarel.gat.common.lib.Configuration;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.device.DeviceFixture;

/** Debug > Debug Settings: presets and Apply, DB buttons, Debug15, the customer dialog. */
public class DebugSettingsTest {

    @BeforeClass
    public static void start() throws Exception {
        UiTest.start();
    }

    /** What aee recorded before the test (the device's record file is only appended to). */
    private String mBefore;

    @Before
    public void markAeeLog() {
        // The log is read before the shell is activated, so everything written from here on counts
        // as sent.
        mBefore = aeeLog();
        UiTest.activeShell();
    }

    @Test
    public void applySendsThePresetOfTheChosenLevel() throws Exception {
        whenOpen("Debug Configure", shell -> {
            click(button(shell, "Customer Engineer Mode"));
            click(button(shell, "Apply"));
            click(button(shell, "Close"));
        });
        new DebugSettingsAction().run();
        // Waits for eight newline-ended lines; an empty sent() still splits into one element, so
        // the count is never zero.
        waitFor(() -> sent().split("\n").length == 8, "8 aee commands");
        // The exact command sequence for Customer Engineer Mode, in the order sent.
        assertEquals("-e 174\n-m 3\n-d yes\n-d 2\n-e 1\n-k 7\n-d coreon\n-s off\n", sent());
    }

    @Test
    public void clearDbRemovesTheDbFoldersAndDumpAsksAee() throws Exception {
        // Databases are placed on both data and sdcard; the asserts then expect both aee_exp
        // folders removed entirely.
        DeviceFixture.writeInput("/data/aee_exp/db.00/ZZ_INTERNAL", "x");
        DeviceFixture.writeInput("/sdcard/mtklog/aee_exp/db.01/ZZ_INTERNAL", "x");
        whenOpen("Debug Configure", shell -> {
            click(button(shell, "Clear DB"));
            click(button(shell, "Manual Dump DB"));
            click(button(shell, "Close"));
        });
        new DebugSettingsAction().run();
        waitFor(() -> sent().equals("-d db\n"), "aee -d db");
        assertFalse(Files.exists(DeviceFixture.root().resolve("data/aee_exp")));
        assertFalse(Files.exists(DeviceFixture.root().resolve("sdcard/mtklog/aee_exp")));
    }

    @Test
    public void debug15ReadsItsStatusSetsMallocAndReboots() throws Exception {
        List<String> seen = new ArrayList<String>();
        List<Shell> dialog = new ArrayList<Shell>();
        whenOpen("Debug Configure", shell -> {
            dialog.add(shell);
            // Armed from inside the dialog callback, before the click, so the poll runs in the
            // loop of the still-open dialog.
            whenMessage(SWT.YES, seen);
            click(button(shell, "Debug15 Settings"));
        });
        List<IDevice> dropped = new ArrayList<IDevice>();
        // The reboot is caught either as a disconnect or as a change that leaves the device
        // offline.
        AndroidDebugBridge.addDeviceChangeListener(new AndroidDebugBridge.IDeviceChangeListener() {
            public void deviceConnected(IDevice device) {
            }

            public void deviceDisconnected(IDevice device) {
                dropped.add(device);
            }

            public void deviceChanged(IDevice device, int changeMask) {
                if (!device.isOnline()) {
                    dropped.add(device);
                }
            }
        });
        new DebugSettingsAction().run();
        // No Close is clicked; answering Yes must have disposed the dialog.
        assertTrue(dialog.get(0).isDisposed());
        assertEquals("Debug15 Settings", seen.get(0));
        assertTrue(seen.get(1), seen.get(1).startsWith("The Debug15 is off. Do you want to open it rightnow?"));
        // The device's persist property file must now hold malloc level 15.
        assertTrue(deviceFile("/data/property/persist").contains("persist.libc.debug.malloc=15\n"));
        waitFor(() -> !dropped.isEmpty(), "reboot");
        // Waits until the device is current again, so later tests in the class find it tracked.
        UiTest.tracked();
    }

    @Test
    public void customerReleaseOpensTheCustomerDialog() throws Exception {
        List<String> buttons = new ArrayList<String>();
        // A static flag, restored in finally so that other tests see the default.
        Configuration.CUSTOMER_RELEASE = true;
        try {
            whenOpen("Debug Configure", shell -> {
                for (Button button : UiTest.all(shell, Button.class)) {
                    buttons.add(button.getText());
                }
                click(button(shell, "Manual Dump DB"));
                click(button(shell, "Close"));
            });
            new DebugSettingsAction().run();
        } finally {
            Configuration.CUSTOMER_RELEASE = false;
        }
        // Collected in tree order: the customer dialog shows exactly these four buttons.
        assertEquals(List.of("Clear DB", "Manual Dump DB", "Debug15 Settings", "Close"), buttons);
        waitFor(() -> sent().equals("-d db\n"), "aee -d db");
    }

    /** The aee commands sent since the test began. */
    private String sent() {
        // Cuts by the earlier length; for example, 12 characters before and 18 now returns the
        // last 6.
        return aeeLog().substring(mBefore.length());
    }

    private static String aeeLog() {
        return deviceFile("/data/local/tmp/aee.log");
    }
}
