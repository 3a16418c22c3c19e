/*
 * Runs the Debug, Tools and Help actions against the UiTest device and the install folder. It
 * checks their effects through the device's aee log, /proc working directories of child processes,
 * and a recording xdg-open script. ECLIPSEROOT is swapped for folders with spaces and restored in
 * each test's finally block. Child processes are destroyed after each test so one test's windows
 * and viewers don't leak into the next.
 */
package com.jalrarel.gat.actions;

import static com.jalrarel.gat.actions.UiTest.button;
import static com.jalrarel.gat.actions.UiTest.deviceFile;
import static com.jalrarel.gat.actions.UiTest.waitFor;
import static com.jalrarel.gat.actions.UiTest.whenMessage;
import static com.jalrarel.gat.actions.UiTest.whenOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.ddmlib.IDevice;
import com.jalrarel.gat.actions.menu.GATToolsMenu;
import com.jalrarel.gat.common.lib.DeviceSelectionListener;
import com.jalrarel.gat.common.lib.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Debug, Tools and Help actions against the device and the install folder. */
public class ActionsTest {

    private static IDevice sDevice;
    /** Where the recording URL handler (first xdg-open on the tests' PATH) writes its arguments, one a line. */
    private static Path sOpened;

    @BeforeClass
    public static void start() throws Exception {
        sDevice = UiTest.start();
        // The script is written to target/testbin, where the tests expect the first xdg-open on
        // PATH to be found.
        Path bin = Path.of("target", "testbin").toAbsolutePath();
        Files.createDirectories(bin);
        sOpened = bin.resolve("opened");
        Path handler = bin.resolve("xdg-open");
        // Each argument is written on its own line, so a completed write ends with "\n", which is
        // what the waits below check.
        Files.writeString(handler, "#!/bin/sh\n# Stands in for the desktop's URL handler: records the URL it is asked to open.\n"
                + "printf '%s\\n' \"$@\" >> \"$(dirname \"$0\")/opened\"\n");
        handler.toFile().setExecutable(true);
    }

    @Before
    public void activate() {
        // Each test starts with the UiTest shell active, since actions and their messages use the
        // active shell.
        UiTest.activeShell();
    }

    /** Ends what an action started (its processes are this JVM's children). */
    @After
    public void endChildren() {
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
    }

    @Test
    public void clearRedScreenSendsAeeClear() throws Exception {
        new ClearRedScreen().run();
        waitFor(() -> aeeLog().contains("-c dal\n"), "aee -c dal");
    }

    @Test
    public void actionWithoutDeviceWarnsAndSendsNothing() throws Exception {
        // Reporting a disconnect leaves no current device; the finally block reconnects it for
        // later tests.
        DeviceSelectionListener.getInstance().deviceDisconnected(sDevice);
        String before = aeeLog();
        List<String> seen = new ArrayList<String>();
        try {
            // Registered before run so the warning box is answered with OK and its title and text
            // recorded.
            whenMessage(SWT.OK, seen);
            new ClearRedScreen().run();
        } finally {
            DeviceSelectionListener.getInstance().deviceConnected(sDevice);
        }
        assertEquals(List.of("Clear Red Screen Warning", "Please select a device first!"), seen);
        // An unchanged aee log shows nothing reached the device.
        assertEquals(before, aeeLog());
    }

    @Test
    public void commandWindowIsAShellInTheAdbFolder() throws Exception {
        new OpenADBCommandWindow().run();
        Path adbFolder = Path.of(Utils.getAdbFolderPath());
        // bash is a descendant, under xterm, whose working directory must be the adb folder; xterm
        // itself is a direct child.
        waitFor(() -> ProcessHandle.current().descendants().anyMatch(p -> p.info().command().orElse("").endsWith("bash")
                && adbFolder.equals(cwd(p))), "bash in " + adbFolder);
        assertTrue(ProcessHandle.current().children().anyMatch(p -> p.info().command().orElse("").endsWith("xterm")));
    }

    @Test
    public void logViewerRunsInItsInstallFolder() throws Exception {
        new OpenLogViewer().run();
        // toRealPath resolves ".." so the path compares equal to the absolute link in /proc.
        Path folder = Path.of(Utils.ECLIPSEROOT, "..", "MediatekLogView").toRealPath();
        waitFor(() -> ProcessHandle.current().children().anyMatch(p -> folder.equals(cwd(p))), "viewer in " + folder);
    }

    @Test
    public void helpDocumentOpensTheHelpUrlWithGnomeOpen() throws Exception {
        Files.deleteIfExists(sOpened);
        new OpenHelpLink().run();
        waitFor(() -> read(sOpened).endsWith("\n"), "URL opened");
        // The file's contents are the failure message, so a wrong URL shows in the report.
        assertTrue(read(sOpened), read(sOpened).startsWith("http://teams.example/sites/tools/"));
    }

    @Test
    public void toolsMenuItemOpensItsTargetUnderAFolderWithASpace() throws Exception {
        Path eclipse = Files.createDirectories(Path.of("target", "tools menu", "eclipse").toAbsolutePath());
        // cmdUrl "../" is relative and is opened as ECLIPSEROOT followed by "../".
        Files.writeString(eclipse.resolve("GAT_tools_menu.xml"), "<toolsMenu><menuItem text=\"Up\" cmdUrl=\"../\"/></toolsMenu>");
        Menu menu = new Menu(UiTest.activeShell(), SWT.DROP_DOWN);
        Files.deleteIfExists(sOpened);
        String root = Utils.ECLIPSEROOT;
        Utils.ECLIPSEROOT = eclipse + File.separator;
        try {
            new GATToolsMenu().fill(menu, 0);
            menu.getItem(0).notifyListeners(SWT.Selection, new Event());
        } finally {
            Utils.ECLIPSEROOT = root;
        }
        waitFor(() -> read(sOpened).endsWith("\n"), "target opened");
        // One argument per line, so the path with a space must arrive as a single argument.
        assertTrue(read(sOpened), Files.readAllLines(sOpened).contains(eclipse + File.separator + "../"));
    }

    @Test
    public void updateStartsTheScriptUnderAFolderWithASpace() throws Exception {
        String eclipse = Path.of("target", "update here", "eclipse").toAbsolutePath() + File.separator;
        // doUpdate is private and is called through reflection.
        Method doUpdate = CheckForUpdate.class.getDeclaredMethod("doUpdate");
        doUpdate.setAccessible(true);
        Files.deleteIfExists(sOpened);
        String root = Utils.ECLIPSEROOT;
        Utils.ECLIPSEROOT = eclipse;
        try {
            doUpdate.invoke(CheckForUpdate.getInstance());
        } catch (InvocationTargetException e) {
            // Closing the workbench, which the tests have not.
        } finally {
            Utils.ECLIPSEROOT = root;
        }
        waitFor(() -> read(sOpened).endsWith("\n"), "script started");
        // ECLIPSEROOT already ends with a separator, so the expected argument has two separators
        // in a row before "..".
        assertTrue(read(sOpened), Files.readAllLines(sOpened).contains(eclipse + File.separator + ".." + File.separator + "update.bat"));
    }

    @Test
    public void aboutShowsTheInstallVersion() throws Exception {
        // The expected version is the first line of the version file beside the eclipse folder.
        String version = Files.readAllLines(Path.of(Utils.ECLIPSEROOT, "..", "version")).get(0);
        List<String> labels = new ArrayList<String>();
        // The handler is registered before run because opening the dialog blocks until it closes;
        // pressing OK lets run return.
        whenOpen("About GAT", shell -> {
            for (Label label : UiTest.all(shell, Label.class)) {
                labels.add(label.getText());
            }
            button(shell, "OK").notifyListeners(SWT.Selection, new Event());
        });
        new OpenGATAboutDialog().run();
        assertTrue(labels.toString(), labels.contains("Version: " + version));
    }

    @Test
    public void windowsOnlyActionsPrintAndReturnOnLinux() throws Exception {
        // The pids of existing children, so new ones can be spotted afterwards.
        Set<Long> before = ProcessHandle.current().children().map(ProcessHandle::pid).collect(Collectors.toSet());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            new StartBugReport().run();
            CheckForUpdate.getInstance().run();
            // Waits a full second so a background update check has time to print.
            long end = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > end, "update check");
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString(), out.toString().contains("The platform : 1 is not support!"));
        // No child process appeared that was not there before.
        assertTrue(ProcessHandle.current().children().allMatch(p -> before.contains(p.pid())));
    }

    private static Path cwd(ProcessHandle process) {
        try {
            // On Linux /proc/<pid>/cwd links to the working directory; null if the process has
            // gone or the link cannot be read.
            return Files.readSymbolicLink(Path.of("/proc", String.valueOf(process.pid()), "cwd"));
        } catch (Exception e) {
            return null;
        }
    }

    private static String aeeLog() {
        // The device file where aee calls are recorded, read through UiTest.deviceFile.
        return deviceFile("/data/local/tmp/aee.log");
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            // A missing file reads as "", so waits can poll before the handler first writes.
            return "";
        }
    }
}
