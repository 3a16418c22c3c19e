/*
 * Drives the Process view's Start GDB Debug menu item on a fixture device and checks the result on
 * the host: the stored port preference, the gdbserver process, the adb forward and an xterm
 * running gdb. The dialogs are modal, so startGdbDebug schedules a polling timer before firing the
 * menu item. The timer finds the first new titled shell and hands it to a handler that must close
 * it, which lets the menu call return. answerMessageBox answers message boxes the same way,
 * through reflection and a native GTK signal.
 */
package com.jalrarel.gat.process.view;

import static com.jalrarel.gat.process.view.ViewHarness.display;
import static com.jalrarel.gat.process.view.ViewHarness.find;
import static com.jalrarel.gat.process.view.ViewHarness.process;
import static com.jalrarel.gat.process.view.ViewHarness.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.ide.eclipse.ddms.DdmsPlugin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.device.DeviceFixture;

/** Job 10: Start GDB Debug from the process context menu, its settings dialog and its refusals. */
public class GdbDebugTest {

    /**
     * The plugin's preference store; the tests compare the GDB port key before and after the
     * dialog.
     */
    private static final IPreferenceStore PREFS = DdmsPlugin.getDefault().getPreferenceStore();

    @BeforeClass
    public static void openView() throws Exception {
        ViewHarness.open();
    }

    @Test
    public void okStartsGdbserverForwardsThePortAndOpensGdbInXterm() throws Exception {
        // The port was free when probed; it is typed into the dialog so the forward and gdbserver
        // arguments can be recognised.
        int port = freePort();
        select(process("/system/bin/demod"));
        AtomicReference<String> info = new AtomicReference<String>();
        startGdbDebug("GDB Debug Settings", dialog -> {
            info.set(find(dialog, Label.class).get(0).getText());
            find(dialog, Text.class).get(0).setText(String.valueOf(port));
            press(dialog, "OK");
        });
        // xterm is looked up once, among this JVM's direct children and right after the dialog
        // closes, so it must already be started by then.
        Optional<ProcessHandle> xterm = ProcessHandle.current().children()
                .filter(p -> p.info().command().orElse("").endsWith("xterm")).findFirst();
        try {
            // The dialog's first label reports device information read from the fixture device.
            assertEquals("Device Information: full_standin_ALPS.L1.MP3.V1_eng", info.get());
            assertEquals(port, PREFS.getInt(RTTControlPanel.PREFS_GDB_PORT));
            // demod is a 64-bit ELF, so the 64-bit gdbserver serves it.
            assertTrue(ViewHarness.waitFor(() -> running("gdbserver64 :" + port + " --attach 1500"), 5000));
            // adb forward --list prints the local and remote specs, here the same tcp port on both
            // sides.
            assertTrue(forwards().contains("tcp:" + port + " tcp:" + port));
            assertTrue(xterm.isPresent());
            String args = String.join(" ", xterm.get().info().arguments().orElse(new String[0]));
            // The symbols folder has a space (the model name), so gdb's file command gets it quoted.
            assertTrue(args, args.contains("-ex file \"" + ViewHarness.SYMBOLS + "/system/bin/demod\" -ex target remote localhost:"
                    + port + " -ex set solib-absolute-prefix " + ViewHarness.SYMBOLS));
        } finally {
            // xterm's descendants are destroyed before xterm itself so nothing it launched keeps
            // running, and the forward is removed so later tests start from a clean forward list.
            xterm.ifPresent(p -> {
                p.descendants().forEach(ProcessHandle::destroy);
                p.destroy();
            });
            ViewHarness.device.removeForward(port, port);
        }
    }

    @Test
    public void cancelInTheSettingsDialogStartsNothingAndWritesNoPreference() throws Exception {
        int port = freePort();
        // Read before the dialog so the test can show that Cancel leaves the stored port
        // unchanged.
        int storedPort = PREFS.getInt(RTTControlPanel.PREFS_GDB_PORT);
        select(process("com.example.app"));
        startGdbDebug("GDB Debug Settings", dialog -> {
            find(dialog, Text.class).get(0).setText(String.valueOf(port));
            press(dialog, "Cancel");
        });
        assertEquals(storedPort, PREFS.getInt(RTTControlPanel.PREFS_GDB_PORT));
        // The event loop runs for a second before the checks, giving any wrongly started
        // gdbserver, forward or xterm time to appear.
        ViewHarness.spin(1000);
        assertFalse(running(":" + port + " --attach"));
        assertFalse(forwards().contains("tcp:" + port));
        assertFalse(ProcessHandle.current().children().anyMatch(p -> p.info().command().orElse("").endsWith("xterm")));
    }

    @Test
    public void aGdbserverEndingWithoutAWordEndsTheWaitAndStartsNothing() throws Exception {
        int port = freePort();
        // The working gdbserver is saved and replaced by a script that exits at once with no
        // output; the finally block puts it back for the later tests.
        String real = Files.readString(DeviceFixture.root().resolve("system/bin/gdbserver"));
        DeviceFixture.writeInput("/system/bin/gdbserver", "#!/system/bin/sh\n");
        // Unmended, the wait never ended: after 20 s this ends it as a failed start, so the case fails, not hangs.
        RTTControlPanel panel = (RTTControlPanel) field(ProcessView.class, "mRTTControlPanel").get(ViewHarness.view);
        Field started = field(RTTControlPanel.class, "isGDBServerStarted");
        AtomicBoolean hung = new AtomicBoolean();
        // The watchdog writes the panel's fields by reflection, and hung records that it had to
        // step in, which the test then asserts never happened.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(20000);
                hung.set(true);
                panel.isAttached = false;
                started.setBoolean(panel, true);
            } catch (Exception e) {
            }
        });
        List<String> messages = new ArrayList<String>();
        // Armed before the menu action so the modal failure message is recorded and dismissed; the
        // test expects exactly one message.
        Runnable answer = answerMessageBox(messages);
        try {
            select(process("com.example.app"));
            watchdog.start();
            startGdbDebug("GDB Debug Settings", dialog -> {
                find(dialog, Text.class).get(0).setText(String.valueOf(port));
                press(dialog, "OK");
            });
        } finally {
            // Interrupting makes the sleep throw, so a watchdog still waiting never touches the
            // panel, and timerExec with -1 cancels a pending answer timer.
            watchdog.interrupt();
            display.timerExec(-1, answer);
            DeviceFixture.writeInput("/system/bin/gdbserver", real);
        }
        assertFalse(hung.get());
        assertEquals(1, messages.size());
        assertFalse(forwards().contains("tcp:" + port));
    }

    @Test
    public void kernelThreadsAreRefusedWithAWarningInsteadOfTheDialog() throws Exception {
        select(process("kthreadd"));
        // A kernel thread gets a warning box instead of the settings dialog, closed here through
        // its OK button.
        startGdbDebug("Debug Not Support", dialog -> press(dialog, "OK"));
    }

    /**
     * Runs Start GDB Debug from the tree's context menu. The first dialog the action opens must
     * have the given title; it is handed to the given handler, which must close it.
     */
    private static void startGdbDebug(String title, Consumer<Shell> handler) {
        // The shell holding the tree is excluded, and so are untitled shells, so only a newly
        // opened dialog matches.
        Shell main = ViewHarness.tree.getShell();
        AtomicReference<String> seen = new AtomicReference<String>();
        Runnable watch = new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell != main && shell.isVisible() && !shell.getText().isEmpty()) {
                        seen.set(shell.getText());
                        handler.accept(shell);
                        return;
                    }
                }
                // Polls every 100 ms after a first run 300 ms after scheduling.
                display.timerExec(100, this);
            }
        };
        display.timerExec(300, watch);
        Menu menu = ViewHarness.tree.getMenu();
        // Sending Show lets the menu's show listeners set up the items for the selected process,
        // as opening the menu would.
        menu.notifyListeners(SWT.Show, new Event());
        MenuItem item = menu.getItem(0);
        assertEquals("&Start GDB Debug", item.getText());
        assertTrue(item.isEnabled());
        // The action runs synchronously and returns only after its dialog closes. The cancel below
        // stops the timer if no dialog ever opened, and seen then stays null, so the title check
        // fails.
        item.notifyListeners(SWT.Selection, new Event());
        display.timerExec(-1, watch);
        assertEquals(title, seen.get());
    }

    /** Once a message box opens, records its message and answers it as its OK button does. */
    private static Runnable answerMessageBox(List<String> messages) {
        Runnable answer = new Runnable() {
            public void run() {
                try {
                    // getModalDialog is not public, so it is reached by reflection; anything but a
                    // MessageBox just reschedules the poll.
                    Method modal = Display.class.getDeclaredMethod("getModalDialog");
                    modal.setAccessible(true);
                    Object box = modal.invoke(display);
                    if (box instanceof MessageBox) {
                        messages.add(((MessageBox) box).getMessage());
                        // Emits GTK's response signal on the box's native handle with SWT.OK as
                        // the response id, as pressing OK would. The signal name goes as
                        // NUL-terminated ASCII because the native call takes a C string.
                        OS.g_signal_emit_by_name(field(MessageBox.class, "handle").getLong(box),
                                "response\0".getBytes(StandardCharsets.US_ASCII), (long) SWT.OK);
                        return;
                    }
                } catch (ReflectiveOperationException e) {
                    // Reflection failures become assertion errors rather than being retried
                    // forever by the timer.
                    throw new AssertionError(e);
                }
                display.timerExec(100, this);
            }
        };
        display.timerExec(100, answer);
        return answer;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void press(Shell dialog, String text) {
        for (Button button : find(dialog, Button.class)) {
            if (text.equals(button.getText())) {
                button.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        // The message names the dialog title, so a failure shows which dialog lacked the button.
        throw new AssertionError("no " + text + " button in " + dialog.getText());
    }

    /** Whether a process of the machine, such as the device's gdbserver, runs with these arguments. */
    private static boolean running(String args) {
        // Every process the JVM can see is matched by substring of its joined arguments; processes
        // whose arguments are unavailable count as no match.
        return ProcessHandle.allProcesses()
                .anyMatch(p -> String.join(" ", p.info().arguments().orElse(new String[0])).contains(args));
    }

    private static String forwards() throws Exception {
        // stderr is merged into stdout so adb's error text also ends up in the returned string,
        // which is read until adb closes its output.
        Process adb = new ProcessBuilder("adb", "forward", "--list").redirectErrorStream(true).start();
        String out = new String(adb.getInputStream().readAllBytes());
        adb.waitFor();
        return out;
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS choose a free port. The socket closes on return, so the port is only
        // likely to stay free.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
