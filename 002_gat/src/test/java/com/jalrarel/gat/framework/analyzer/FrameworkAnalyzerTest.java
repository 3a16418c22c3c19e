/*
 * Runs full Save Log sessions with every Framework Analyzer preference switched on. The fixture
 * device serves canned debug-zone and dumpsys text, and each session waits on the properties file
 * that start and stop write. The tests check that stop leaves complete dumps, layer images and the
 * zone choices in the session folder. They also check that saved zone choices are reused only
 * while they list the device's own zones.
 */
package com.jalrarel.gat.framework.analyzer;

import static com.jalrarel.gat.save.log.SaveLogTest.click;
import static com.jalrarel.gat.save.log.SaveLogTest.newSavePath;
import static com.jalrarel.gat.save.log.SaveLogTest.read;
import static com.jalrarel.gat.save.log.SaveLogTest.sessions;
import static com.jalrarel.gat.save.log.SaveLogTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.ide.eclipse.ddms.DdmsPlugin;
import com.jalrarel.gat.save.log.SaveLogAction;
import com.jalrarel.gat.save.log.SaveLogTest;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.device.DeviceFixture;

/** Save Log with the Framework Analyzer preferences on. */
public class FrameworkAnalyzerTest {

	/**
	 * Passed as user.home when the plug-in starts, so the kept zone file lands under this folder.
	 */
	private static final File HOME = new File("target/fa-home").getAbsoluteFile();
	/**
	 * The zone choices kept between sessions, which later sessions read back.
	 */
	private static final File SAVED_ZONES = new File(HOME, "GAT_TEMP/" + FrameworkAnalyzer.DEBUG_ZONES_INI_FILE);
	private static SaveLogAction sAction;

	@BeforeClass
	public static void start() throws Exception {
		sAction = SaveLogTest.startPluginAndDevice(HOME.getPath());
		IPreferenceStore prefs = DdmsPlugin.getDefault().getPreferenceStore();
		for (String key : new String[] { FAPreferencePage.FAPREFS_MAIN, FAPreferencePage.FAPREFS_WMS,
				FAPreferencePage.FAPREFS_AMS, FAPreferencePage.FAPREFS_SURFACE_FLINGER,
				FAPreferencePage.FAPREFS_VIEW_ROOT }) {
			prefs.setValue(key, true);
		}
		StringBuilder zones = new StringBuilder("Debug zones:\n");
		for (int id = 1; id <= 20; id++) {
			// "%-2d" left-aligns the id in two columns and the letter is 'A' + id, so id 1 gives
			// "1  . ZONE_B = false" and id 20 gives "20 . ZONE_U = false".
			zones.append(String.format("%-2d . ZONE_%c = false%n", id, (char) ('A' + id)));
		}
		DeviceFixture.writeInput("/data/dumpsys/window_-d_list", zones.toString());
		for (String service : new String[] { "window_-a", "activity", "SurfaceFlinger" }) {
			// 3000 lines per dump make them long enough that a copy cut short would fail the
			// equality checks below.
			DeviceFixture.writeInput("/data/dumpsys/" + service, lines(service, 3000));
		}
	}

	private static String lines(String name, int count) {
		return IntStream.rangeClosed(1, count).mapToObj(i -> name + " line " + i + "\n").collect(Collectors.joining());
	}

	/** One Save Log session; returns its folder once the analyzer's stop has run. */
	private static File session(String name) throws Exception {
		// Start counts as done once "debug.viewroot.enable=1" is the last line written, and stop
		// once "=0" is; both rely on that property being written last.
		File props = DeviceFixture.root().resolve("data/property/persist").toFile();
		File base = newSavePath(name);
		click(sAction, true);
		waitFor(() -> read(props).endsWith("debug.viewroot.enable=1\n"));
		click(sAction, false);
		waitFor(() -> read(props).endsWith("debug.viewroot.enable=0\n"));
		// base was made empty for this call, so its only APLog_ folder is this session.
		return sessions(base)[0];
	}

	@Test
	public void stopLeavesCompleteDumpsAndTheZonesInTheLogFolder() throws Exception {
		SAVED_ZONES.delete();
		DeviceFixture.writeInput("/data/layer1.png", "png");
		File dir = session("fa");

		// Line endings are normalised and the text trimmed, then one "\n" is added back so it
		// matches the lines() output exactly.
		assertEquals(lines("window_-a", 3000), read(new File(dir, "WindowStack.txt")).replace("\r\n", "\n").trim() + "\n");
		assertEquals(lines("activity", 3000), read(new File(dir, "ActivityStack.txt")).replace("\r\n", "\n").trim() + "\n");
		assertEquals(lines("SurfaceFlinger", 3000), read(new File(dir, "SurfaceFlinger.txt")).replace("\r\n", "\n").trim() + "\n");
		try (var files = Files.walk(new File(dir, "SF_layerdump_all").toPath())) {
			assertTrue(files.anyMatch(f -> f.endsWith("layer1.png")));
		}
		// every zone but 18 is on by default; the choice is kept for the next sessions
		String zones = read(new File(dir, FrameworkAnalyzer.DEBUG_ZONES_INI_FILE));
		// The saved list uses ":" and CRLF, unlike the device listing's "." and LF; id 18 is
		// ZONE_S.
		assertTrue(zones.startsWith("1  : ZONE_B = true\r\n"));
		assertTrue(zones.contains("\r\n18 : ZONE_S = false\r\n"));
		assertTrue(zones.endsWith("20 : ZONE_U = true\r\n"));
		assertEquals(zones, read(SAVED_ZONES));

		String props = read(DeviceFixture.root().resolve("data/property/persist").toFile());
		// Start enables the three SurfaceFlinger logs, then viewroot; stop turns them off, resets
		// the layer-dump properties, and writes viewroot last.
		assertTrue(props.contains("debug.sf.log_transaction=1\ndebug.sf.log_buffer=1\ndebug.sf.log_repaint=1\n"
				+ "debug.viewroot.enable=1\n"));
		assertTrue(props.contains("debug.sf.log_transaction=0\ndebug.sf.log_buffer=0\ndebug.sf.log_repaint=0\n"
				+ "debug.sf.layerdump.raw=0\ndebug.sf.layerdump=-1\ndebug.viewroot.enable=0\n"));
	}

	@Test
	public void savedZoneChoicesAreUsedWhileTheyListTheDevicesZones() throws Exception {
		StringBuilder saved = new StringBuilder();
		for (int id = 1; id <= 20; id++) {
			// id % 3 == 0 makes ids 3, 6, 9 and so on true, so ZONE_D (id 3) is the first true
			// entry.
			saved.append(String.format("%-2d : ZONE_%c = %b\r\n", id, (char) ('A' + id), id % 3 == 0));
		}
		Files.writeString(SAVED_ZONES.toPath(), saved.toString());
		String zones = read(new File(session("saved"), FrameworkAnalyzer.DEBUG_ZONES_INI_FILE));
		assertTrue(zones.startsWith("1  : ZONE_B = false\r\n2  : ZONE_C = false\r\n3  : ZONE_D = true\r\n"));

		// a list of other zones gives way to the defaults
		Files.writeString(SAVED_ZONES.toPath(), "1  : OLD_ZONE = false\r\n");
		zones = read(new File(session("other"), FrameworkAnalyzer.DEBUG_ZONES_INI_FILE));
		assertTrue(zones.startsWith("1  : ZONE_B = true\r\n2  : ZONE_C = true\r\n"));
		// The defaults replace the stale list in the kept file.
		assertEquals(zones, read(SAVED_ZONES));
	}
}
