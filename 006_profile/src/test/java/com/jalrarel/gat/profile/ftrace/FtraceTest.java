/*
 * Runs Ftrace Start and Stop against a trace written on the fixture device, then checks the files
 * Stop leaves in the prebuilt ftracetools folder and the gtkwave process it launches. startStop is
 * the shared path: it clears old outputs, runs both actions, finds gtkwave among this JVM's
 * descendant processes and kills it, so no viewer outlives the test. The last test runs Stop alone
 * with no trace on the device.
 */
package com.jalrarel.gat.profile.ftrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrarel.gat.common.lib.Utils;
import com.jalrarel.gat.profile.Gui;

import java.io.File;
import java.nio.file.Files;
import java.util.Optional;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.device.DeviceFixture;

/** Ftrace: Stop pulls the device's trace, converts it on the PC and opens gtkwave on trace.vcd. */
public class FtraceTest {
	static final File TOOLS = new File(Utils.GAT_PREBUILT_PATH, "ftracetools");
	static final File VCD = new File(TOOLS, "trace.vcd"), CSV = new File(TOOLS, "ftrace_cputime.csv"),
			HTML = new File(TOOLS, "trace.html");

	@BeforeClass
	public static void start() throws Exception {
		Gui.start();
	}

	/** Runs Start and Stop on the trace; returns gtkwave's command line, ending gtkwave. */
	static String startStop(String trace) throws Exception {
		// Outputs from an earlier test are deleted, so each check, including the checks that a
		// file does not exist, sees only this run's files.
		VCD.delete();
		CSV.delete();
		HTML.delete();
		DeviceFixture.writeInput("/sys/kernel/debug/tracing/trace", trace);
		Gui.run(new FtraceStart());
		Gui.run(new FtraceStop());
		// A one-element array lets the lambda store the process it found. waitFor keeps testing
		// until a descendant whose command line mentions gtkwave appears, giving up after the
		// 10000 passed to it.
		ProcessHandle[] gtkwave = new ProcessHandle[1];
		Gui.waitFor(() -> (gtkwave[0] = ProcessHandle.current().descendants()
				.filter(p -> p.info().commandLine().orElse("").contains("gtkwave")).findFirst().orElse(null)) != null, 10000);
		// commandLine can be empty where the platform cannot report it. The command is read before
		// destroy, and a missing gtkwave yields a message the assertions print.
		Optional<String> command = gtkwave[0] == null ? Optional.empty() : gtkwave[0].info().commandLine();
		if (gtkwave[0] != null) {
			gtkwave[0].destroy();
		}
		return command.orElse("gtkwave not started");
	}

	@Test
	public void stopOnAStoredTraceOpensGtkwaveOnItsTasksAndWritesCpuTimeAndHtml() throws Exception {
		// Three switches on CPU 0 give a 10 ms span. surfaceflinger runs from 1000.000100 to
		// 1000.004100 (4 ms), and BinderThd_AP187 runs from 1000.004100 to 1000.010100 (6 ms).
		String trace = "# tracer: nop\n#\n#           TASK-PID   CPU#  ||||    TIMESTAMP  FUNCTION\n"
				+ "          <idle>-0     [000] d..3  1000.000100: sched_switch: prev_comm=swapper/0 prev_pid=0 prev_prio=120 prev_state=R ==> next_comm=surfaceflinger next_pid=210 next_prio=112\n"
				+ "  surfaceflinger-210   [000] d..3  1000.004100: sched_switch: prev_comm=surfaceflinger prev_pid=210 prev_prio=112 prev_state=S ==> next_comm=BinderThd_AP187 next_pid=1234 next_prio=120\n"
				+ " BinderThd_AP187-1234  [000] d..3  1000.010100: sched_switch: prev_comm=BinderThd_AP187 prev_pid=1234 prev_prio=120 prev_state=S ==> next_comm=swapper/0 next_pid=0 next_prio=120\n";
		String gtkwave = startStop(trace);

		assertTrue(gtkwave, gtkwave.endsWith("gtkwave " + VCD.getPath()));
		String vcd = Files.readString(VCD.toPath());
		// Each task appears in the VCD as its name and pid joined by an underscore.
		assertTrue(vcd, vcd.contains(" surfaceflinger_210 ") && vcd.contains(" BinderThd_AP187_1234 "));
		assertEquals("PID,Name,CPU Time (ms),Percent", Files.readAllLines(CSV.toPath()).get(0));
		// 6.000 ms of the 10 ms between the first and last switch gives 60.00 percent.
		assertTrue(Files.readString(CSV.toPath()).contains("1234,\"BinderThd_AP187\",6.000,60.00\n"));
		assertTrue(Files.readString(HTML.toPath()).contains("next_comm=BinderThd_AP187 next_pid=1234"));
	}

	@Test
	public void anOldSchedSwitchTraceIsConvertedBySchedSwitchV2Only() throws Exception {
		// This is the older sched_switch tracer format, with neither the event name nor the
		// key=value fields.
		String gtkwave = startStop("# tracer: sched_switch\n#\n"
				+ "          <idle>-0     [000]  1000.000100:      0:120:R   ==> [000]   210:112:R surfaceflinger\n"
				+ "  surfaceflinger-210   [000]  1000.004100:    210:112:S   ==> [000]  1234:120:R BinderThd_AP187\n");

		assertTrue(gtkwave, gtkwave.endsWith("gtkwave " + VCD.getPath()));
		String vcd = Files.readString(VCD.toPath());
		assertTrue(vcd, vcd.contains(" surfaceflinger_210 ") && vcd.contains(" BinderThd_AP187_1234 "));
		// This format yields only trace.vcd. CSV and HTML must be absent, which relies on
		// startStop having deleted them first.
		assertFalse(CSV.exists() || HTML.exists());
	}

	@Test
	public void stopWithNoTraceOnTheDeviceConvertsNothing() throws Exception {
		Files.writeString(new File(TOOLS, "SYS_FTRACE").toPath(), "# tracer: nop\n"); // the previous Stop's trace
		VCD.delete();
		// With the device's trace file removed, Stop has nothing to pull.
		Files.deleteIfExists(DeviceFixture.root().resolve("sys/kernel/debug/tracing/trace"));
		Gui.run(new FtraceStop());
		// The earlier SYS_FTRACE must be removed and no VCD made, so an old trace is not converted
		// again.
		assertFalse(new File(TOOLS, "SYS_FTRACE").exists() || VCD.exists());
	}
}
