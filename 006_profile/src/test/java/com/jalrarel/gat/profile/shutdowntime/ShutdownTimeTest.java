/*
 * Runs the Shutdown Time action, feeds the device log the ShutdownThread lines the dialog waits
 * for, and checks the step durations it prints. Each step runs from its own line's timestamp to
 * the next step's line. The total runs from the broadcast line to the low-level line.
 */
package com.jalrarel.gat.profile.shutdowntime;

import static com.jalrarel.gat.profile.Gui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrarel.gat.profile.Gui;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.device.DeviceFixture;

/** Shutdown Time: asks the device to shut down and times the steps its log shows. */
public class ShutdownTimeTest {
	/**
	 * The times run from 0.100 to 3.250 s past 12:00, with gaps of 0.5, 0.5, 1.25, 0.65 and 0.25 s
	 * between the lines.
	 */
	static final String BROADCAST = "01-01 12:00:00.100 I/ShutdownThread(  512): Sending shutdown broadcast...\n",
			ACTIVITY = "01-01 12:00:00.600 I/ShutdownThread(  512): Shutting down activity manager...\n",
			RADIOS = "01-01 12:00:01.100 W/ShutdownThread(  512): Shutting down radios...\n",
			MOUNT = "01-01 12:00:02.350 I/ShutdownThread(  512): Shutting down MountService\n",
			MOUNT_DONE = "01-01 12:00:03.000 W/ShutdownThread(  512): MountService shut done...\n",
			LOW_LEVEL = "01-01 12:00:03.250 I/ShutdownThread(  512): Performing low-level shutdown...\n";

	@BeforeClass
	public static void start() throws Exception {
		Gui.start();
	}

	/** The dialog's text once the device logged the lines (after the shutdown request). */
	static String shutdown(String log) throws Exception {
		// The log restarts with a line from before the request, so lines left by an earlier test
		// are not timed.
		DeviceFixture.writeInput("/dev/log/main", "01-01 11:59:59.000 I/ActivityManager(  512): before\n");
		String[] text = new String[1];
		var left = steps(when(shell("Shutdown time"), dialog -> {
			try {
				// The ShutdownThread lines are appended only once the dialog is open, so they
				// follow the shutdown request.
				DeviceFixture.appendInput("/dev/log/main", log);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}), when(() -> {
			Shell dialog = shell("Shutdown time").get();
			String shown = dialog == null ? "" : find(dialog, Text.class, null).getText();
			return shown.contains("shutdown:\r\n") ? dialog : null;
		}, dialog -> {
			text[0] = find(dialog, Text.class, null).getText();
			dialog.close();
		}));
		run(new ShutdownTimeStartAction());
		assertTrue(left.isEmpty());
		// CRLF becomes a plain newline here, which keeps the expected strings short.
		return text[0].replace("\r\n", "\n");
	}

	@Test
	public void showsTheStepDurationsAndTheTotal() throws Exception {
		String text = shutdown(BROADCAST + ACTIVITY + RADIOS + MOUNT + MOUNT_DONE + LOW_LEVEL);

		// The action must have run am on the device to request a shutdown with KEY_CONFIRM false.
		assertTrue(Files.readString(DeviceFixture.root().resolve("data/local/tmp/am.log")).contains(
				"start -a android.intent.action.ACTION_REQUEST_SHUTDOWN --ez android.intent.extra.KEY_CONFIRM false\n"));
		assertEquals(BROADCAST + ACTIVITY + RADIOS + MOUNT + MOUNT_DONE + LOW_LEVEL + "\n--------------\nNormal shutdown:\n"
				+ "0.500s\tShutdown Broadcast\n0.500s\tShutdown Avtivity manager\n1.250s\tShutdown Radio\n"
				+ "0.650s\tShutdown MountService\n0.250s\tShutdown low level\n\nShutdown time: 3.150s\n\n", text);
	}

	@Test
	public void aMissingStepGivesFormatError() throws Exception {
		// Without the radios line, the normal flow cannot be timed and the dialog prints 'format
		// error.' instead.
		String text = shutdown(BROADCAST + ACTIVITY + MOUNT + MOUNT_DONE + LOW_LEVEL);

		assertTrue(text, text.endsWith("Normal shutdown:\nformat error.\n\n"));
	}

	@Test
	public void anIpoShutdownTimesItsOwnSteps() throws Exception {
		// isIPOEnabled=true selects the IPO flow, which has no activity manager step. Broadcast
		// runs from 0.100 to the radios line at 1.100 (1.000 s), and the ipo low-level line at
		// 3.500 ends the flow, giving 3.400 s in all.
		String text = shutdown(BROADCAST + "01-01 12:00:00.200 I/ShutdownThread(  512): checkShutdownFlow: isIPOEnabled=true mShutdownFlow=1\n"
				+ RADIOS + MOUNT + MOUNT_DONE + "01-01 12:00:03.500 I/ShutdownThread(  512): Performing ipo low-level shutdown...\n");

		assertTrue(text, text.endsWith("IPO shutdown:\n1.000s\tShutdown Broadcast\n1.250s\tShutdown Radio\n"
				+ "0.650s\tShutdown MountService\n0.500s\tShutdown ipo low level\n\nShutdown time: 3.400s\n\n"));
	}
}
