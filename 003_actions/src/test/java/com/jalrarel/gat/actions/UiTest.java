/*
 * Shared helpers for the action tests. start brings up the Activator and waits until the fixture's
 * device is the current one, and activeShell gives the actions a focused parent window. The other
 * helpers drive the SWT event loop from the test thread. An action under test blocks inside its
 * own dialog loop, so whenOpen, whenMessage and withFileDialog must be called before that action
 * runs: they only schedule timerExec callbacks, which then act on the dialog from inside that
 * loop. waitFor instead spins the loop itself until a condition holds. Widget lookup through all
 * and button walks the control tree depth first.
 */
package com.jalrarel.gat.actions;

import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.IDevice;
import com.jalrarel.gat.common.lib.Activator;
import com.jalrarel.gat.common.lib.Utils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import stub.device.DeviceFixture;

/**
 * What the job tests share: the plug-in and the device started as the host starts them, the UI
 * loop (the test thread is the UI thread), widgets found by text, and native dialogs. GTK message
 * and file dialogs run their own loop in which timerExec runnables still run: a message box is
 * read and answered through the response signal of its GTK dialog, a file dialog is typed into.
 */
public final class UiTest {

    private UiTest() {
    }

    /**
     * Lays the install folder (Utils reads it once, when the Activator first touches it), starts
     * the real Activator (device tracking), then the device; returns it once tracked.
     */
    public static IDevice start() throws Exception {
        layInstall();
        // The proxy answers getSymbolicName with "gatcommonlib" and returns null for every other
        // Bundle method, so Activator.start can rely on nothing else from the bundle.
        Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] {Bundle.class},
                (p, m, a) -> m.getName().equals("getSymbolicName") ? "gatcommonlib" : null);
        // The context answers getBundle with that bundle; every other BundleContext method returns
        // null.
        BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
                new Class<?>[] {BundleContext.class}, (p, m, a) -> m.getName().equals("getBundle") ? bundle : null);
        new Activator().start(context);
        // Tracking begins inside Activator.start, so tracked has to come after it or the wait
        // would time out.
        return tracked();
    }

    /** Lays the install folder the build names in gat.install, as the device fixture does. */
    public static void layInstall() throws Exception {
        // The script path is relative to the working directory, so the tests must run from the
        // module folder.
        Process lay = new ProcessBuilder("bash", "../stubs/install/lay-install.sh", System.getProperty("gat.install"))
                .inheritIO().start();
        // A non-zero exit fails at once, so no test runs against a half-laid install.
        if (lay.waitFor() != 0) {
            throw new IllegalStateException("lay-install.sh failed");
        }
    }

    /** The device once online and tracked as the current device (again after a reboot). */
    public static IDevice tracked() throws Exception {
        IDevice device = DeviceFixture.device();
        // The comparison is by identity: the tracker must hold the very IDevice object the fixture
        // returns.
        waitFor(() -> Utils.getCurrentDevice() == device, "device tracked");
        return device;
    }

    /**
     * Created on first use and then shared by every test in the JVM.
     */
    private static Shell sMain;

    /** The window the actions take as parent (getActiveShell), active again (there is no window manager). */
    public static Shell activeShell() {
        if (sMain == null) {
            sMain = new Shell(Display.getDefault());
            sMain.setBounds(0, 0, 900, 700);
            sMain.open();
        }
        // Activation is forced on every call because a dialog closed by an earlier test may have
        // taken it; waitFor then pumps events until the display reports this shell as active.
        sMain.forceActive();
        waitFor(() -> Display.getDefault().getActiveShell() == sMain, "active shell");
        return sMain;
    }

    /** Runs the UI loop until the condition holds (30 s at most). */
    public static void waitFor(BooleanSupplier condition, String what) {
        Display display = Display.getDefault();
        // A condition that is already true returns at once, without the loop being touched or the
        // deadline being checked.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // If no event was pending, an empty 50 ms timer is armed before sleep, so the
            // condition is checked again at least every 50 ms even when nothing else wakes the
            // display.
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> { });
                display.sleep();
            }
        }
    }

    /** Once a shell titled title opens (by the blocking action run next), hands it to inside. */
    public static void whenOpen(String title, Consumer<Shell> inside) {
        // poll returns at once; the search runs later, inside whichever event loop is running at
        // that time, usually the blocking dialog's.
        poll(() -> {
            for (Shell shell : Display.getDefault().getShells()) {
                if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())) {
                    // inside runs once, on the first matching shell, 300 ms after that shell is
                    // found, which gives the shell time to finish opening.
                    Display.getDefault().timerExec(300, () -> inside.accept(shell));
                    return true;
                }
            }
            return false;
        });
    }

    /** Once a message box opens, records its title and message in seen and answers it. */
    public static void whenMessage(int answer, List<String> seen) {
        poll(() -> {
            // getModalDialog is a private Display method reached by reflection; whenever the
            // result is not a MessageBox, the poll tries again 100 ms later.
            Dialog dialog = modalDialog();
            if (!(dialog instanceof MessageBox)) {
                return false;
            }
            // Each box adds two entries: the title at one index, then the message at the next.
            seen.add(dialog.getText());
            seen.add(((MessageBox) dialog).getMessage());
            try {
                Field handle = MessageBox.class.getDeclaredField("handle");
                handle.setAccessible(true);
                // Emits GTK's "response" signal on the native dialog handle, with answer as its
                // argument, which ends the dialog's own loop; the name is NUL-terminated because
                // the native call takes a C string.
                org.eclipse.swt.internal.gtk.OS.g_signal_emit_by_name(handle.getLong(dialog),
                        "response\0".getBytes(StandardCharsets.US_ASCII), (long) answer);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return true;
        });
    }

    /**
     * Runs opener, which opens a file dialog, and types text (after Ctrl+L to type a path) and
     * Return into it, again every 3 s while it is open (it may be slow to take the keyboard).
     */
    public static void withFileDialog(Runnable opener, boolean location, String text) {
        // A one-element array, so the timer runnable can see the flag that is cleared after opener
        // returns; the next firing then stops without typing.
        boolean[] open = {true};
        Display display = Display.getDefault();
        // The first keystrokes come 2 s after the call, and the runnable re-arms itself every 3 s
        // for as long as open[0] stays true.
        display.timerExec(2000, new Runnable() {
            public void run() {
                if (!open[0]) {
                    return;
                }
                if (location) {
                    // Ctrl goes down before the l and comes up after it, forming a chord.
                    key(SWT.CTRL, true);
                    key('l', true);
                    key('l', false);
                    key(SWT.CTRL, false);
                }
                // The appended '\r' sends Return; with an empty text, Return alone is sent, which
                // accepts whatever the dialog already proposes.
                for (char c : (text + '\r').toCharArray()) {
                    key(c, true);
                    key(c, false);
                }
                display.timerExec(3000, this);
            }
        });
        // opener blocks until the dialog closes, so the flag is cleared only after that.
        opener.run();
        open[0] = false;
    }

    private static void key(int code, boolean down) {
        Event event = new Event();
        event.type = down ? SWT.KeyDown : SWT.KeyUp;
        event.keyCode = code;
        // Codes of 0x10000 and above, such as SWT.CTRL (0x40000), carry no character; 'l' (0x6C)
        // is posted as both key code and character.
        event.character = code < 0x10000 ? (char) code : 0;
        Display.getDefault().post(event);
    }

    private static Dialog modalDialog() {
        try {
            Method method = Display.class.getDeclaredMethod("getModalDialog");
            method.setAccessible(true);
            return (Dialog) method.invoke(Display.getDefault());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Repeats step every 100 ms until it returns true (60 s at most). */
    private static void poll(BooleanSupplier step) {
        long end = System.currentTimeMillis() + 60_000;
        Display display = Display.getDefault();
        // Only one attempt is pending at a time: every false result re-arms a single 100 ms timer.
        display.timerExec(100, new Runnable() {
            public void run() {
                if (!step.getAsBoolean()) {
                    if (System.currentTimeMillis() > end) {
                        // Thrown from a timer runnable, so it comes out of whichever loop ran the
                        // timer, not directly from the caller of poll.
                        throw new AssertionError("nothing opened");
                    }
                    display.timerExec(100, this);
                }
            }
        });
    }

    /** Every control of type under parent, in creation order. */
    public static <T extends Control> List<T> all(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // The order is depth first: each child comes before its own descendants and after the
        // whole subtree of the sibling before it.
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(all((Composite) child, type));
            }
        }
        return found;
    }

    public static Button button(Composite parent, String text) {
        // When texts repeat, the first button in that order wins.
        for (Button button : all(parent, Button.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Clicks a button as a user does: a radio button is selected, its siblings cleared. */
    public static void click(Button button) {
        if ((button.getStyle() & SWT.RADIO) != 0) {
            // Every Button under the parent, nested ones included, is set so that only the clicked
            // one stays selected.
            for (Button other : all(button.getParent(), Button.class)) {
                other.setSelection(other == button);
            }
        }
        // The event goes straight to the listeners without passing through the OS, so the handlers
        // have run by the time click returns.
        button.notifyListeners(SWT.Selection, new Event());
    }

    /** The device's answer to a shell command. */
    public static String run(IDevice device, String command) {
        CollectingOutputReceiver receiver = new CollectingOutputReceiver();
        try {
            // Blocks until output is collected; any failure turns into an AssertionError, so
            // callers need not declare exceptions.
            device.executeShellCommand(command, receiver);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return receiver.getOutput();
    }

    /** A device file as the host sees it in the device root ("" when missing). */
    public static String deviceFile(String devicePath) {
        // substring(1) drops the leading '/' so the path resolves under the root; for example
        // "/data/local/tmp/aee.log" becomes root/data/local/tmp/aee.log, so devicePath must start
        // with '/'.
        Path file = DeviceFixture.root().resolve(devicePath.substring(1));
        try {
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
