/*
 * Tests the Xlog Filter action against a version and a filter laid on the device by device().
 * Version 1.02 with V1 opens the old dialog, 2.00 with V2 opens the new one, and an unreadable
 * version only gives a warning. Each UI test arms whenOpen before XLogSettings.run blocks, then
 * reads the result back through "xlog filter-export" or from exported files. The tag list is laid
 * once per class, and WindowManager is its only tag found in neither filter, so the database table
 * holds just that row once it has loaded.
 */
package com.jalrarel.gat.actions.xlogsettings;

import static com.jalrarel.gat.actions.UiTest.all;
import static com.jalrarel.gat.actions.UiTest.button;
import static com.jalrarel.gat.actions.UiTest.click;
import static com.jalrarel.gat.actions.UiTest.run;
import static com.jalrarel.gat.actions.UiTest.waitFor;
import static com.jalrarel.gat.actions.UiTest.withFileDialog;
import static com.jalrarel.gat.actions.UiTest.whenMessage;
import static com.jalrarel.gat.actions.UiTest.whenOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.ddmlib.IDevice;
import com.android.ide.eclipse.ddms.DdmsPlugin;
import com.jalrarel.gat.actions.UiTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.device.DeviceFixture;

/** Debug > Xlog Filter: which dialog, Apply through remount/push/filter-import, Export/Import. */
public class XlogFilterTest {

    /**
     * V1 gives one level per line; V2 gives three slash-separated levels, and its ALL entry
     * contains a "+" term.
     */
    private static final String V1 = "XLOG-FILTER-V1\nALL\twarn\nTAG\tActivityManager\tinfo\nTAG\tAudioFlinger\toff\n";
    private static final String V2 = "XLOG-FILTER-V2\nALL\tdebug/info+off/warn\nTAG\tActivityManager\tdebug/debug/off\n"
            + "TAG\tAudioFlinger\tinfo/warn/error\n";

    private static IDevice sDevice;

    @BeforeClass
    public static void start() throws Exception {
        sDevice = UiTest.start();
        // Three tags; ActivityManager and AudioFlinger already appear in both filters.
        DeviceFixture.writeInput("/data/xlog/tag-list", "ActivityManager\nWindowManager\nAudioFlinger\n");
    }

    /** Apply stages the filter file in the working directory. */
    @AfterClass
    public static void removeStagedFile() throws Exception {
        Files.deleteIfExists(Path.of("xlog-dump.txt"));
    }

    @Before
    public void activate() {
        UiTest.activeShell();
    }

    @Test
    public void version102OpensTheOldDialogAndApplyChangesTheFilter() throws Exception {
        device("1.02", V1);
        whenOpen("Xlog Filter", shell -> {
            // V1's ALL level is warn, so the Warn radio starts selected.
            assertTrue(button(shell, "Warn").getSelection());
            Table database = tagDatabaseLoaded(shell);
            assertEquals("WindowManager", database.getItem(0).getText());
            database.select(0);
            click(button(shell, ">>"));
            click(button(shell, "Error"));
            click(button(shell, "Apply"));
            click(button(shell, "Cancel"));
        });
        new XLogSettings().run();
        // Expected after the edit: ALL set to error, WindowManager added at debug, and every TAG
        // line ending in "\r\n".
        assertEquals("XLOG-FILTER-V1\nALL\terror\nTAG\tActivityManager\tinfo\r\nTAG\tAudioFlinger\toff\r\n"
                + "TAG\tWindowManager\tdebug\r\n", run(sDevice, "xlog filter-export"));
    }

    @Test
    public void version2OpensTheNewDialogWithExportAndImport() throws Exception {
        device("2.00", V2);
        Path dir = Files.createTempDirectory("xlog");
        // The Export dialog opens in this folder, so Return alone saves xlog-dump.txt into it.
        DdmsPlugin.getDefault().getPreferenceStore().setValue("lastFilterDumpSaveDir", dir.toString());
        Path imported = Files.writeString(dir.resolve("import.txt"), "XLOG-FILTER-V2\nALL\tinfo\nTAG\tWindowManager\tverbose/info/off\n");
        List<String> levels = new ArrayList<String>();
        whenOpen("Xlog Filter", shell -> {
            tagDatabaseLoaded(shell);
            // The first six combos are read in tree order and compared after the dialog has
            // closed.
            for (Combo combo : all(shell, Combo.class).subList(0, 6)) {
                levels.add(combo.getText());
            }
            withFileDialog(() -> click(button(shell, "Export")), false, "");
            withFileDialog(() -> click(button(shell, "Import")), true, imported.toString());
            // The second table is the filter table; after the import its first row is
            // WindowManager's.
            TableItem row = all(shell, Table.class).get(1).getItem(0);
            assertEquals("WindowManager verbose info off", String.join(" ", row.getText(0), row.getText(1), row.getText(2),
                    row.getText(3)));
            click(button(shell, "OK"));
        });
        new XLogSettings().run();
        assertEquals(List.of("debug", "info", "warn", "debug", "off", "warn"), levels);
        // Traced through V2: only the two TAG lines end in "f\n" (off) or "r\n" (error), so only
        // they become "\r\n"; the header and the ALL line keep "\n".
        assertEquals(V2.replace("r\n", "r\r\n").replace("f\n", "f\r\n"), Files.readString(dir.resolve("xlog-dump.txt")));
        // The import replaced the whole filter; its single ALL level "info" is exported as
        // info/info/info.
        assertEquals("XLOG-FILTER-V2\nALL\tinfo/info/info\nTAG\tWindowManager\tverbose/info/off\r\n",
                run(sDevice, "xlog filter-export"));
    }

    @Test
    public void editingAFilteredRowEditsThatTagInTheOldDialog() throws Exception {
        device("1.02", V1);
        editFilteredRowThenApply();
        // In V1 the ActivityManager line ends in "o\n" (info) and the AudioFlinger line in "f\n"
        // (off), so only the TAG lines gain "\r"; the filter comes back unchanged.
        assertEquals(V1.replace("o\n", "o\r\n").replace("f\n", "f\r\n"), run(sDevice, "xlog filter-export"));
    }

    @Test
    public void editingAFilteredRowEditsThatTagInTheNewDialog() throws Exception {
        device("2.00", V2);
        editFilteredRowThenApply();
        assertEquals(V2.replace("f\n", "f\r\n").replace("r\n", "r\r\n"), run(sDevice, "xlog filter-export"));
    }

    @Test
    public void importingWhileTheTagsAreFilteredInTheOldDialog() throws Exception {
        device("1.02", V1);
        importWhileFilteredThenMoveTheFirstRowBack(V1);
        // ActivityManager was moved back to the database, so only AudioFlinger remains as a TAG
        // line.
        assertEquals("XLOG-FILTER-V1\nALL\twarn\nTAG\tAudioFlinger\toff\r\n", run(sDevice, "xlog filter-export"));
    }

    @Test
    public void importingWhileTheTagsAreFilteredInTheNewDialog() throws Exception {
        device("2.00", V2);
        importWhileFilteredThenMoveTheFirstRowBack(V2);
        assertEquals("XLOG-FILTER-V2\nALL\tdebug/info+off/warn\nTAG\tAudioFlinger\tinfo/warn/error\r\n",
                run(sDevice, "xlog filter-export"));
    }

    /** A level term typed for the tags to be set is no part of the database's filter. */
    @Test
    public void databaseFilterAfterALevelFilterInTheNewDialog() throws Exception {
        device("2.00", V2);
        List<Integer> shown = new ArrayList<Integer>();
        whenOpen("Xlog Filter", shell -> {
            Table database = tagDatabaseLoaded(shell);
            List<Text> texts = all(shell, Text.class);
            // The last Text filters the filter table and the first filters the database, so
            // "level:off" must not hide WindowManager when "Win" is typed.
            texts.get(texts.size() - 1).setText("level:off");
            texts.get(0).setText("Win");
            shown.add(database.getItemCount());
            click(button(shell, "Cancel"));
        });
        new XLogSettings().run();
        assertEquals(List.of(1), shown);
    }

    /** A device without a tag list answers "xlog tag-list" with its usage text. */
    @Test
    public void usageTextIsNoTagList() {
        // A null device is enough for this parsing call; the lines given begin with usage text.
        assertEquals(List.of(), new MTKXlogFilter(null).getXLogAllTagByLog(List.of("usage", "  xlog filter-export")));
    }

    /** The dialog closed while "xlog tag-list" is still answering: no error when the tags come. */
    @Test
    public void closingBeforeTheTagListArrives() throws Exception {
        device("1.02", V1);
        Path tagList = DeviceFixture.root().resolve("data/xlog/tag-list");
        String tags = Files.readString(tagList);
        Files.delete(tagList);
        // With a FIFO in place, reading the tag list blocks until data is written, so the dialog
        // can close before the tags arrive.
        new ProcessBuilder("mkfifo", "-m", "644", tagList.toString()).start().waitFor();
        List<Throwable> errors = new ArrayList<Throwable>();
        // Collects exceptions thrown on background threads such as initTagDatabase.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        try {
            whenOpen("Xlog Filter", shell -> click(button(shell, "Cancel")));
            new XLogSettings().run();
            // Writing feeds the blocked reader, which lets the tag-list command finish after the
            // dialog has gone.
            Files.writeString(tagList, tags);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("initTagDatabase")) {
                    thread.join(30_000);
                }
            }
            // Each check dispatches one event, and the wait ends when none is pending, so whatever
            // the thread queued for the UI has run.
            waitFor(() -> !Display.getDefault().readAndDispatch(), "tags handed on");
        } finally {
            // The handler is reset and the real tag list is laid again, even when the test fails.
            Thread.setDefaultUncaughtExceptionHandler(null);
            Files.delete(tagList);
            DeviceFixture.writeInput("/data/xlog/tag-list", tags);
        }
        assertEquals(List.of(), errors);
    }

    @Test
    public void unknownXlogVersionOnlyWarns() throws Exception {
        // A version text with no number in it.
        device("no version here", V1);
        List<String> seen = new ArrayList<String>();
        // Armed before run, since the warning box is the only dialog; seen.get(1) is its message.
        whenMessage(SWT.OK, seen);
        new XLogSettings().run();
        assertEquals("The version of Xlog is not supported.", seen.get(1));
    }

    /**
     * Shows only AudioFlinger (second of the filter's rows), opens its editors with a second click
     * and applies without changing anything: the editor must hold that row's tag.
     */
    private static void editFilteredRowThenApply() {
        List<String> edited = new ArrayList<String>();
        whenOpen("Xlog Filter", shell -> {
            tagDatabaseLoaded(shell);
            Table tags = all(shell, Table.class).get(1);
            List<Text> texts = all(shell, Text.class);
            // "Audio" leaves only AudioFlinger, which is the filter's second row.
            texts.get(texts.size() - 1).setText("Audio");
            assertEquals(1, tags.getItemCount());
            tags.setSelection(0);
            // Pumps events for 500 ms so the filtered rows are laid out before their cell bounds
            // are read.
            long shown = System.currentTimeMillis() + 500;
            waitFor(() -> System.currentTimeMillis() > shown, "rows shown");
            // The bounds of column 1 in the shown row; both MouseDown events go straight to the
            // table's listeners at that cell's centre.
            Rectangle cell = tags.getItem(0).getBounds(1);
            for (int i = 0; i < 2; i++) {
                Event down = new Event();
                down.button = 1;
                down.x = cell.x + cell.width / 2;
                down.y = cell.y + cell.height / 2;
                tags.notifyListeners(SWT.MouseDown, down);
            }
            // Cell editors are Text children of the table.
            for (Control editor : tags.getChildren()) {
                if (editor instanceof Text) {
                    edited.add(((Text) editor).getText());
                }
            }
            click(button(shell, "Apply"));
            click(button(shell, "Cancel"));
        });
        new XLogSettings().run();
        assertEquals(List.of("AudioFlinger"), edited);
    }

    /**
     * Shows only AudioFlinger (second row), imports filter (all rows shown again), moves the first
     * row (ActivityManager) back to the database and applies.
     */
    private static void importWhileFilteredThenMoveTheFirstRowBack(String filter) throws Exception {
        // The filter is written to a temporary file that the file dialog can be pointed at; it is
        // deleted after the dialog closes.
        Path file = Files.writeString(Files.createTempFile("xlog", ".txt"), filter);
        whenOpen("Xlog Filter", shell -> {
            tagDatabaseLoaded(shell);
            List<Text> texts = all(shell, Text.class);
            texts.get(texts.size() - 1).setText("Audio");
            withFileDialog(() -> click(button(shell, "Import")), true, file.toString());
            // After the import every row shows again, so row 0 is ActivityManager.
            all(shell, Table.class).get(1).setSelection(0);
            click(button(shell, "<<"));
            click(button(shell, "Apply"));
            click(button(shell, "Cancel"));
        });
        new XLogSettings().run();
        Files.delete(file);
    }

    /** The tag database table, once filled from "xlog tag-list" (WindowManager is in no filter). */
    private static Table tagDatabaseLoaded(Shell shell) {
        Table database = all(shell, Table.class).get(0);
        // Exactly one row, WindowManager, means the asynchronous load has finished.
        waitFor(() -> database.getItemCount() == 1, "tag database");
        return database;
    }

    private static void device(String version, String filter) throws Exception {
        // A newline is added after the version, but the filter is written as given.
        DeviceFixture.writeInput("/data/xlog/version", version + "\n");
        DeviceFixture.writeInput("/data/xlog/filter", filter);
    }
}
