package com.jalrarel.gat.process.view;

import com.android.ddmlib.IDevice;
import com.android.ide.eclipse.ddms.DdmsPlugin;
import com.jalrarel.gat.common.lib.Activator;
import com.jalrarel.gat.common.lib.symbol.SymbolPath;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import stub.device.DeviceFixture;

/**
 * Opens the Process view as the host does (plug-in started before the device, a view site whose
 * toolbar is a real manager, the device selected through DdmsPlugin) over the device stand-in with
 * a process table, and gives the test thread, which is the UI thread, a way to wait.
 */
final class ViewHarness {
    static final String PS_HEADER = "USER     PID   PPID  VSIZE  RSS     WCHAN    PC         NAME\n";
    /** The symbols folder findsymbol finds for the stand-in's build.prop. */
    static final Path SYMBOLS = Path.of(System.getenv("GAT_SYMBOLS_ROOT"),
            "StandIn Phone/L1.MP3/ALPS.L1.MP3.V1/eng/symbols");

    static Display display;
    static IDevice device;
    static ToolBarManager toolBar;
    static Tree tree;
    static ProcessView view;

    private ViewHarness() {
    }

    /** Starts the plug-in and the device, lays the process table and symbols, opens the view. */
    static void open() throws Exception {
        assemble(SYMBOLS.resolve("system/lib/libdemo.so"));
        Bundle bundle = proxy(Bundle.class, Map.of("getSymbolicName", Activator.PLUGIN_ID));
        new Activator().start(proxy(BundleContext.class, Map.of("getBundle", bundle)));
        device = DeviceFixture.device();
        // The plug-in looked the symbols up when the device connected, maybe before its properties
        // came, or for another device the adb server lists; this device's lookup is kept.
        SymbolPath.getInstance().initSymbolPath(device);
        DeviceFixture.writeInput("/data/ps/table", PS_HEADER
                + "root      1     0     640    496   c00bd520 00019fb8 S /init\n"
                + "root      2     0     0      0     c00335a0 00000000 S kthreadd\n"
                + "root      1234  1     456789 34567 ffffffff 40012345 S zygote\n"
                + "u0_a12    1240  1234  456789 23456 ffffffff 40012345 S com.example.app\n"
                + "root      1500  1     8000   1200  ffffffff 40023456 S /system/bin/demod\n"
                + "shell     1600  1     900    300   c0012345 40001111 S /system/bin/sh\n"
                + "shell     1601  1600  900    300   00000000 40002222 R ps\n");
        exe(1240, "/system/bin/app_process32", "\u007fELF\u0001");
        exe(1500, "/system/bin/demod", "\u007fELF\u0002");

        display = Display.getDefault();
        Shell shell = new Shell(display);
        shell.setLayout(new GridLayout(1, false));
        toolBar = new ToolBarManager(SWT.FLAT);
        toolBar.createControl(shell);
        Composite content = new Composite(shell, SWT.NONE);
        content.setLayoutData(new GridData(GridData.FILL_BOTH));
        IActionBars bars = proxy(IActionBars.class, Map.of("getToolBarManager", toolBar));
        view = new ProcessView();
        view.init(proxy(IViewSite.class, Map.of("getActionBars", bars, "getShell", shell)));
        view.createPartControl(content);
        toolBar.update(true);
        shell.setSize(1200, 700);
        shell.open();
        tree = find(content, Tree.class).get(0);
        DdmsPlugin.getDefault().selectDevice(device);
        waitFor(() -> tree.getItemCount() == 1 && tree.getItem(0).getItemCount() > 0, 20000);
    }

    /** /proc/PID/exe as a link to FILE, whose first bytes are HEAD (an ELF class byte). */
    static void exe(int pid, String file, String head) throws Exception {
        DeviceFixture.writeInput(file, head);
        Path link = DeviceFixture.root().resolve("proc/" + pid + "/exe");
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, Path.of(file));
    }

    /** An ELF with line information: demo_leaf at address 0, assembled by binutils' as. */
    static void assemble(Path out) throws Exception {
        Files.createDirectories(out.getParent());
        Path src = out.resolveSibling("demo.s");
        Files.writeString(src, "\t.text\n\t.globl demo_leaf\n\t.type demo_leaf, %function\ndemo_leaf:\n\tnop\n\tnop\n");
        if (new ProcessBuilder("as", "-g", "-o", out.toString(), src.toString()).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("as failed");
        }
    }

    /** The process row NAME under the device row, which is expanded as a click on it does. */
    static TreeItem process(String name) {
        TreeItem deviceItem = tree.getItem(0);
        if (!deviceItem.getExpanded()) {
            Event e = new Event();
            e.item = deviceItem;
            tree.notifyListeners(SWT.Expand, e);
            deviceItem.setExpanded(true);
        }
        for (TreeItem item : deviceItem.getItems()) {
            if (name.equals(item.getText(0))) {
                return item;
            }
        }
        return null;
    }

    /** Selects a row as a click does. */
    static void select(TreeItem item) {
        tree.setSelection(item);
        tree.notifyListeners(SWT.Selection, new Event());
    }

    static <T extends Control> List<T> find(Control root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Composite) {
            for (Control child : ((Composite) root).getChildren()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    /** Runs the event loop until the condition holds or the time is up; returns the condition. */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return true;
    }

    static void spin(long millis) {
        waitFor(() -> false, millis);
    }

    static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (p, method, args) -> answers.containsKey(method.getName()) ? answers.get(method.getName())
                        : method.getReturnType() == boolean.class ? Boolean.FALSE
                                : method.getReturnType() == int.class ? Integer.valueOf(0) : null));
    }
}
