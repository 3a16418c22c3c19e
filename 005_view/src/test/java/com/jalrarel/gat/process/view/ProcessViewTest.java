/*
 * Drives the process view through its SWT widgets. The tests check that the tree shows the ps
 * rows, that Stop Refresh holds the list, that selecting a process fills the threads table, and
 * that Backtrace writes native frames and the Java dump into the log table. The class setup opens
 * one view and caches the threads table, the log table and the Backtrace button; all tests share
 * that view, so selections and device files left by one test are still there for the next. Helpers
 * flatten tree and table rows into strings for the asserts.
 */
package com.jalrarel.gat.process.view;

import static com.jalrarel.gat.process.view.ViewHarness.find;
import static com.jalrarel.gat.process.view.ViewHarness.process;
import static com.jalrarel.gat.process.view.ViewHarness.select;
import static com.jalrarel.gat.process.view.ViewHarness.tree;
import static com.jalrarel.gat.process.view.ViewHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.device.DeviceFixture;

/** Jobs 7, 8 and 9: the process tree from ps, Stop Refresh, the threads of a process, Backtrace. */
public class ProcessViewTest {

    private static Table sThreads;
    private static Table sLog;
    private static Button sBacktrace;

    @BeforeClass
    public static void openView() throws Exception {
        ViewHarness.open();
        // Threads of pid 1240, read when its process row is selected; the thread tests rely on
        // these two rows, so the file is written before any selection happens.
        DeviceFixture.writeInput("/data/ps/threads_1240",
                "u0_a12    1241  1240  456789 23456 ffffffff 40012345 S RenderThread\n"
                        + "u0_a12    1242  1240  456789 23456 c0123456 40012346 R Binder_1\n");
        // find walks the shell depth-first in creation order, so the threads table precedes the
        // log table and Backtrace is the first button; a layout that reorders them breaks these
        // indexes.
        List<Table> tables = find(tree.getShell(), Table.class);
        sThreads = tables.get(0);
        sLog = tables.get(1);
        sBacktrace = find(tree.getShell(), Button.class).get(0);
    }

    @Test
    public void treeListsThePsRowsAndStopRefreshHoldsIt() throws Exception {
        // Row 0 of the tree is the device row, labelled with the serial number; every process row
        // hangs under it.
        assertEquals(ViewHarness.device.getSerialNumber(), tree.getItem(0).getText(0));
        // The header, the shell and ps itself are left out.
        assertEquals(Arrays.asList("/init", "kthreadd", "zygote", "com.example.app", "/system/bin/demod"), names());
        TreeItem app = process("com.example.app");
        // Columns 1 to 4 and 6 carry PID, PPID, VSIZE, RSS and user from the ps line of pid 1240;
        // column 5 is not checked here.
        assertEquals(Arrays.asList("1240", "1234", "456789", "23456", "u0_a12"),
                Arrays.asList(app.getText(1), app.getText(2), app.getText(3), app.getText(4), app.getText(6)));

        ToolItem stop = ((org.eclipse.swt.widgets.ToolBar) ViewHarness.toolBar.getControl()).getItem(0);
        assertEquals("Stop Refresh Process View", stop.getToolTipText());
        // Checking the item stops refresh, so the row appended next must stay out of the tree
        // while it is checked.
        click(stop, true);
        DeviceFixture.appendInput("/data/ps/table", "shell     1700  1     3000   900   ffffffff 40023456 S /system/bin/newproc\n");
        // Five seconds of event loop give any refresh time to run before the row's absence is
        // asserted.
        ViewHarness.spin(5000);
        assertFalse(names().contains("/system/bin/newproc"));
        click(stop, false);
        assertTrue(waitFor(() -> names().contains("/system/bin/newproc"), 8000));
    }

    @Test
    public void selectingAProcessListsItsThreadsAndTheDeviceRowClearsThem() {
        select(process("com.example.app"));
        // The process's own row comes first with the WCHAN, PC and state of its ps line, then each
        // line of threads_1240 as tid, name, WCHAN, PC and state.
        assertEquals(Arrays.asList("1240 com.example.app ffffffff 40012345 S",
                "1241 RenderThread ffffffff 40012345 S", "1242 Binder_1 c0123456 40012346 R"), rows(sThreads, 5));
        select(tree.getItem(0));
        assertEquals(0, sThreads.getItemCount());
    }

    @Test
    public void backtraceDecodesFramesUnderTheSymbolPathAndAddsTheJavaDump() throws Exception {
        DeviceFixture.writeInput("/data/rtt/1240_1241", "pid: 1240, tid: 1241, name: RenderThread\n"
                + "    #00 pc 00000000  /system/lib/libdemo.so (demo_leaf+0)\n"
                + "    #01 pc 00012345  /system/lib/libmissing.so\n");
        DeviceFixture.writeInput("/data/jbt/1240", "\"main\" prio=5 tid=1 Native\n  at android.os.Looper.loop(Looper.java:135)\n");
        select(process("com.example.app"));
        // Item 0 is the process row itself, so item 1 is thread 1241, the one the frames file
        // 1240_1241 describes.
        TableItem thread = sThreads.getItem(1);
        assertEquals("1241", thread.getText(0));
        sThreads.setSelection(thread);
        sBacktrace.notifyListeners(SWT.Selection, new Event());
        // The button is disabled while the backtrace is taken and enabled again when it ends; the
        // wait below detects that end.
        assertFalse(sBacktrace.isEnabled());
        assertTrue(waitFor(() -> sBacktrace.isEnabled(), 20000));

        List<String> log = rows(sLog, 1);
        assertEquals("pid: 1240, tid: 1241, name: RenderThread", log.get(0));
        assertTrue(log.get(1), log.get(1).startsWith("#00 pc 00000000  /system/lib/libdemo.so (demo_leaf+0)  demo_leaf at "));
        assertTrue(log.get(1), log.get(1).endsWith("demo.s:5"));
        // libmissing.so has no file under the symbol path, so its frame stays as read, only
        // trimmed by rows().
        assertEquals("#01 pc 00012345  /system/lib/libmissing.so", log.get(2));
        // The Java dump from /data/jbt/1240 follows a blank row and a header and ends with a blank
        // row; rows() trims the two-space indent of the 'at' line.
        assertEquals(Arrays.asList("", "JAVA LAYER BACKTRACE", "\"main\" prio=5 tid=1 Native",
                "at android.os.Looper.loop(Looper.java:135)", ""), log.subList(3, log.size()));
    }

    @Test
    public void aThreadNameWithASpaceKeepsItsRow() throws Exception {
        // Thread name 'Signal Catcher' contains a space and must stay whole in the name column
        // rather than being cut at it.
        DeviceFixture.writeInput("/data/ps/threads_1500", "root      1501  1500  8000   1200  c0012345 40023457 S Signal Catcher\n");
        select(process("/system/bin/demod"));
        assertEquals(Arrays.asList("1500 /system/bin/demod ffffffff 40023456 S", "1501 Signal Catcher c0012345 40023457 S"),
                rows(sThreads, 5));
    }

    private static List<String> names() {
        List<String> names = new ArrayList<String>();
        // process() expands the device row first; the children of /init's parent are then every
        // process row, in tree order.
        for (TreeItem item : process("/init").getParentItem().getItems()) {
            names.add(item.getText(0));
        }
        return names;
    }

    private static List<String> rows(Table table, int columns) {
        List<String> rows = new ArrayList<String>();
        for (TableItem item : table.getItems()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < columns; i++) {
                // Cells are joined with single spaces and the row is trimmed, so empty trailing
                // cells and leading indentation disappear from the compared text.
                row.append(i == 0 ? "" : " ").append(item.getText(i));
            }
            rows.add(row.toString().trim());
        }
        return rows;
    }

    /** A click on a check tool item: the item toggles, then tells its listeners. */
    private static void click(ToolItem item, boolean checked) {
        item.setSelection(checked);
        item.notifyListeners(SWT.Selection, new Event());
    }
}
