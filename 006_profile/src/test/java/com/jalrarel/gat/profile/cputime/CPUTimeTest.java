/*
 * Runs the CPU Time actions through the GUI and checks the result dialog: its summary text, the
 * process table, and the ISR table that follows the selected process. REPORT is placed once at
 * /proc/mtprof/cputime on the fixture device, and Start/End and Auto Run read it from there. The
 * Load File tests instead write their own reports under target/cputime and pick them through the
 * file chooser. Each test queues its dialog handlers with steps, in the order the dialogs are
 * expected, before calling run, and then asserts that none were left over.
 */
package com.jalrarel.gat.profile.cputime;

import static com.jalrarel.gat.profile.Gui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

import com.jalrarel.gat.profile.Gui;

import stub.device.DeviceFixture;

/** CPU Time: Start/End read /proc/mtprof/cputime into the result dialog; Export, Load File, Auto Run. */
public class CPUTimeTest {

	/**
	 * Thirteen lines: the start and end times, the column header, three process rows, a separator,
	 * the ISR sections of the two threads whose ISR type is not 0, and the total. The export test
	 * counts these thirteen lines back.
	 */
	static final String REPORT = String.join("\n",
			"CPU time start: 100.000000",
			"CPU time end: 18231.569384",
			"Process:Status:  PID:  TGID:  CPUTime:  %:  Elapsed:  User:  Kernel:  ISR  type:   ISRTime:",
			"BinderThd_AP187:  S:  1234:  567:  4069.646145:  22.4445%:  18131.569384:  100:  200:  2:  25.058081:",
			"kworker/0:1:  R:  45:  45:  120.500000:  0.6646%:  18131.569384:  0:  12050:  1:  3.000000:",
			"system_server:  S:  567:  567:  9000.250000:  49.6383%:  18131.569384:  700:  200:  0:  0.000000:",
			"--------------------------------",
			"Thread Name: BinderThd_AP187, PID: 1234, ISR type: 2:",
			"ISR Name: MT_TIMER: ISR Number: 29: Count: 100: Total Time: 20.058081:",
			"ISR Name: MT_UART: ISR Number: 91: Count: 7: Total Time: 5.000000:",
			"Thread Name: kworker/0:1, PID: 45, ISR type: 1:",
			"ISR Name: MT_GPT: ISR Number: 30: Count: 3: Total Time: 3.000000:",
			"thread total execult time is: 13190.396145") + "\n";

	@BeforeClass
	public static void start() throws Exception {
		Gui.start();
		// Written once for the whole class, so every test that reads the device sees this same
		// report.
		DeviceFixture.writeInput("/proc/mtprof/cputime", REPORT);
	}

	/**
	 * Gives one string per table row, with its cells joined by '|'. It takes as many cells as the
	 * table has columns: 11 in the process table and 4 in the ISR table.
	 */
	static List<String> rows(Table table) {
		return Arrays.stream(table.getItems()).map(item -> {
			List<String> cells = new ArrayList<>();
			for (int i = 0; i < table.getColumnCount(); i++) {
				cells.add(item.getText(i));
			}
			return String.join("|", cells);
		}).collect(Collectors.toList());
	}

	/** The process table is the first table of the dialog, the ISR table the second. */
	static Table[] tables(Shell dialog) {
		return all(dialog, Table.class).toArray(new Table[0]);
	}

	/**
	 * In SWT, setSelection alone sends no Selection event, so the event is fired by hand to make
	 * the dialog refill the ISR table for that row.
	 */
	static void select(Table table, int row) {
		table.setSelection(row);
		table.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void endShowsTheReportAndExportIsWhatLoadFileShowsAgain() throws Exception {
		// The old export is deleted first, so the read below can only pass on a file this run
		// saved; mkdirs makes the folder the chooser is pointed at.
		File export = new File("target/cputime/cputime.txt");
		export.getParentFile().mkdirs();
		export.delete();
		List<String> seen = new ArrayList<>();
		// The first handler runs when End opens the result dialog; choose(export) then answers the
		// Export file chooser, and the last handler closes the dialog.
		var left = steps(concat(new Step<?>[] { when(shell("CPU Time Result"), dialog -> {
			Table[] t = tables(dialog);
			seen.add(find(dialog, Text.class, null).getText());
			seen.addAll(rows(t[0]));
			// Before any sort, row 0 is BinderThd_AP187, so the second table fills with that
			// thread's ISRs.
			select(t[0], 0);
			seen.add(String.join(",", rows(t[1])));
			// sorting by CPU time puts kworker first: its ISRs, not the row that was first before
			t[0].getColumn(4).notifyListeners(SWT.Selection, new Event());
			// The CPUTime values are 120.5, 4069.646145 and 9000.25, so after the sort row 0 holds
			// kworker/0:1.
			select(t[0], 0);
			seen.add(t[0].getItem(0).getText(0) + ":" + String.join(",", rows(t[1])));
			click(find(dialog, Button.class, "Export"));
		}) }, concat(choose(export), when(shell("CPU Time Result"), Shell::close))));
		run(new CPUTimeStart());
		run(new CPUTimeEnd());
		assertTrue(left.isEmpty());

		// The summary keeps only the start, end and total lines of the report, in that order.
		assertEquals("CPU time start: 100.000000\nCPU time end: 18231.569384\nthread total execult time is: 13190.396145",
				seen.get(0));
		// These rows come in report order, since no sort has happened yet.
		assertEquals("BinderThd_AP187|S|1234|567|4069.646145|22.4445%|18131.569384|100|200|2|25.058081", seen.get(1));
		assertEquals("kworker/0:1|R|45|45|120.500000|0.6646%|18131.569384|0|12050|1|3.000000", seen.get(2));
		assertEquals("system_server|S|567|567|9000.250000|49.6383%|18131.569384|700|200|0|0.000000", seen.get(3));
		// Exactly two ISR lines follow BinderThd_AP187's thread line, so only MT_TIMER and MT_UART
		// show.
		assertEquals("MT_TIMER|29|100|20.058081,MT_UART|91|7|5.000000", seen.get(4));
		assertEquals("kworker/0:1:MT_GPT|30|3|3.000000", seen.get(5));
		String saved = Files.readString(export.toPath());
		// The report's 13 lines come back, written with CRLF. split drops a trailing empty string,
		// so a final CRLF does not count as a 14th line.
		assertEquals(13, saved.split("\r\n").length);
		// The header is written in the export's own spacing ('ISRType:'), not copied from the
		// device's 'ISR  type:' line.
		assertTrue(saved.contains("  Kernel:ISRType:          ISRTime:\r\n"));

		List<String> loaded = new ArrayList<>();
		left = steps(concat(choose(export), when(shell("CPU Time Result"), dialog -> {
			loaded.addAll(rows(tables(dialog)[0]));
			loaded.add("export shown: " + find(dialog, Button.class, "Export").isVisible());
			dialog.close();
		})));
		run(new CPUTimeLoadFile());
		assertTrue(left.isEmpty());
		// The loaded rows are in report order, even though the table was sorted by CPU time when
		// Export was clicked.
		assertEquals(seen.subList(1, 4), loaded.subList(0, 3));
		// A dialog opened by Load File keeps its Export button hidden.
		assertEquals("export shown: false", loaded.get(3));
	}

	@Test
	public void aThreadWithElevenIsrTypesKeepsAllElevenRows() throws Exception {
		// The thread's ISR type is 11, a two-digit count, and exactly 11 ISR lines follow it
		// (irq_1 to irq_11, numbered 101 to 111). The last joined element ends in a newline, so
		// the appended lines start on their own line.
		StringBuilder report = new StringBuilder(String.join("\n", "CPU time start: 100.000000",
				"Process:Status:  PID:  TGID:  CPUTime:  %:  Elapsed:  User:  Kernel:  ISR  type:   ISRTime:",
				"swapper/0:  R:  1:  1:  10.000000:  1.0000%:  1000.000000:  0:  10:  11:  11.000000:", "----",
				"Thread Name: swapper/0, PID: 1, ISR type: 11:\n"));
		for (int i = 1; i <= 11; i++) {
			report.append("ISR Name: irq_" + i + ": ISR Number: " + (100 + i) + ": Count: 1: Total Time: 1.000000:\n");
		}
		File file = new File("target/cputime/isr11.txt");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), report + "thread total execult time is: 10.000000\n");
		List<String> isrs = new ArrayList<>();
		var left = steps(concat(choose(file), when(shell("CPU Time Result"), dialog -> {
			select(tables(dialog)[0], 0);
			isrs.addAll(rows(tables(dialog)[1]));
			dialog.close();
		})));
		run(new CPUTimeLoadFile());
		assertTrue(left.isEmpty());
		// All 11 rows must show, the last being irq_11 with number 111.
		assertEquals(11, isrs.size());
		assertEquals("irq_11|111|1|1.000000", isrs.get(10));
	}

	@Test
	public void aThreadWithNoIsrTypesLeavesTheNextThreadItsIsrRows() throws Exception {
		File file = new File("target/cputime/isr0.txt");
		file.getParentFile().mkdirs();
		// system_server has ISR type 0 and no ISR lines, so the MT_GPT line right after kworker's
		// thread line belongs to kworker only.
		Files.writeString(file.toPath(), String.join("\n", "CPU time start: 100.000000",
				"Process:Status:  PID:  TGID:  CPUTime:  %:  Elapsed:  User:  Kernel:  ISR  type:   ISRTime:",
				"system_server:  S:  567:  567:  9.000000:  9.0000%:  100.000000:  7:  2:  0:  0.000000:",
				"kworker/0:1:  R:  45:  45:  1.000000:  1.0000%:  100.000000:  0:  1:  1:  3.000000:", "----",
				"Thread Name: system_server, PID: 567, ISR type: 0:", "Thread Name: kworker/0:1, PID: 45, ISR type: 1:",
				"ISR Name: MT_GPT: ISR Number: 30: Count: 3: Total Time: 3.000000:",
				"thread total execult time is: 10.000000") + "\n");
		List<String> seen = new ArrayList<>();
		var left = steps(concat(choose(file), when(shell("CPU Time Result"), dialog -> {
			// In report order, row 1 is kworker/0:1.
			select(tables(dialog)[0], 1);
			seen.addAll(rows(tables(dialog)[1]));
			seen.add(find(dialog, Text.class, null).getText());
			dialog.close();
		})));
		run(new CPUTimeLoadFile());
		assertTrue(left.isEmpty());
		// With no 'CPU time end' line in the file, the summary holds just the start and total
		// lines.
		assertEquals(Arrays.asList("MT_GPT|30|3|3.000000",
				"CPU time start: 100.000000\nthread total execult time is: 10.000000"), seen);
	}

	@Test
	public void autoRunTakesOneSecondToLessThanADayAndThenReadsTheReport() throws Exception {
		List<String> seen = new ArrayList<>();
		var left = steps(when(shell("Auto Run CPUTime"), dialog -> {
			Text interval = find(dialog, Text.class, null);
			Button ok = find(dialog, Button.class, "OK");
			// 0 and 86400 (one day in seconds) lie outside the range, and 1.5 is not a whole
			// number, so only 1 enables OK.
			for (String value : new String[] { "0", "86400", "1.5", "1" }) {
				interval.setText(value);
				seen.add(value + " " + ok.isEnabled());
			}
			// OK with 1 starts the run, which reads REPORT from the device and opens the result
			// dialog with its 3 process rows.
			click(ok);
		}), when(shell("CPU Time Result"), dialog -> {
			seen.add(tables(dialog)[0].getItemCount() + " rows");
			dialog.close();
		}));
		run(new CPUTimeAutoRun());
		assertTrue(left.isEmpty());
		assertEquals(Arrays.asList("0 false", "86400 false", "1.5 false", "1 true", "3 rows"), seen);
	}
}
