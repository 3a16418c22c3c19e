/*
 * Starts the common plug-in with proxy OSGi objects, then takes the fixture device before the
 * tests run. The tests check device tracking and the workspace folder, a remount sent through the
 * adb server, and the symbol folder chosen from the device model. They also cover the install root
 * found through the class path and output isolation and stream draining in GatPcCommand.
 */
package com.jalrarel.gat.common.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.ddmlib.IDevice;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;
import com.jalrarel.gat.common.lib.commands.GatOutputReceiver;
import com.jalrarel.gat.common.lib.commands.GatPcCommand;
import com.jalrarel.gat.common.lib.symbol.SymbolPath;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import stub.device.DeviceFixture;

/** Start, device tracking, adb services through GatAdbHelper and the symbol path lookup. */
public class CommonLibTest {

	/**
	 * The fixture device, shared by every test in the class.
	 */
	private static IDevice sDevice;

	@BeforeClass
	public static void startPluginAndDevice() throws Exception {
		// As the host does: the plug-in starts before the bridge reports devices.
		Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(),
				new Class<?>[] { Bundle.class }, (p, m, a) -> m.getName().equals("getSymbolicName") ? "gatcommonlib" : null);
		// Both proxies answer only getBundle and getSymbolicName and return null for every other
		// call, so start gets nothing more from its context than this.
		BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
				new Class<?>[] { BundleContext.class }, (p, m, a) -> m.getName().equals("getBundle") ? bundle : null);
		new Activator().start(context);
		sDevice = DeviceFixture.device();
	}

	@Test
	public void startTracksTheConnectedDeviceAndMakesTheWorkspace() throws Exception {
		assertNotNull(Activator.getDefault());
		// Polls up to 50 × 100 ms, about 5 s, for the bridge to report the device, because
		// tracking starts asynchronously.
		for (int i = 0; i < 50 && Utils.getCurrentDevice() == null; i++) {
			Thread.sleep(100);
		}
		assertEquals(sDevice.getSerialNumber(), Utils.getCurrentDevice().getSerialNumber());
		assertTrue(new File(Utils.GATWORKSPACE).isDirectory());
	}

	@Test
	public void remountGoesThroughTheAdbServerAsADeviceService() {
		GatOutputReceiver receiver = GatOutputReceiver.getInstance();
		new GatAdbCommand(sDevice).executeAdbCommand("remount", receiver);
		assertEquals("remount succeeded", String.join("\n", receiver.getResults()).trim());
	}

	@Test
	public void symbolPathIsTheFolderFindsymbolFinds() {
		// The folder is made under the model name the fixture reports, so the lookup has exactly
		// one match under GAT_SYMBOLS_ROOT.
		File symbols = new File(System.getenv("GAT_SYMBOLS_ROOT"), "StandIn Phone/L1.MP3/ALPS.L1.MP3.V1/eng/symbols");
		symbols.mkdirs();
		SymbolPath.getInstance().initSymbolPath(sDevice);
		assertEquals(symbols.getPath(), SymbolPath.getInstance().getSymbolPath());
	}

	@Test
	public void symbolPathFollowsANewlyConnectedDevice() {
		File other = new File(System.getenv("GAT_SYMBOLS_ROOT"), "Other Phone/L1.MP3/ALPS.L1.MP3.V1/eng/symbols");
		other.mkdirs();
		// Both folders exist, so the result shows the second call re-read the model rather than
		// keeping the first device's path.
		new File(System.getenv("GAT_SYMBOLS_ROOT"), "StandIn Phone/L1.MP3/ALPS.L1.MP3.V1/eng/symbols").mkdirs();
		// Answers any call whose first argument is "ro.product.model" with "Other Phone" and
		// forwards every other call to the fixture device.
		IDevice otherDevice = (IDevice) Proxy.newProxyInstance(IDevice.class.getClassLoader(), new Class<?>[] { IDevice.class },
				(p, m, a) -> a != null && "ro.product.model".equals(a[0]) ? "Other Phone" : m.invoke(sDevice, a));
		SymbolPath.getInstance().initSymbolPath(sDevice);
		SymbolPath.getInstance().initSymbolPath(otherDevice);
		assertEquals(other.getPath(), SymbolPath.getInstance().getSymbolPath());
	}

	@Test
	public void installRootFoundThroughTheClassPathEndsWithASeparator() throws Exception {
		// The test changes global properties, so a copy is taken and restored in the finally block
		// for later tests.
		Properties saved = (Properties) System.getProperties().clone();
		try {
			System.setProperty("osgi.install.area", "file:/opt/other/");
			System.setProperty("eclipse.home.location", "file:/opt/other/");
			// Both install-area properties point elsewhere, so the expected root can come only
			// from the class path: two levels above the jar, with a trailing separator.
			System.setProperty("java.class.path", "/opt/gat/modules/eclipse/plugins/gat.jar");
			Method root = Utils.class.getDeclaredMethod("getEclipseRoot");
			root.setAccessible(true);
			assertEquals("/opt/gat/modules/eclipse/", ((IPath) root.invoke(null)).toOSString());
		} finally {
			System.setProperties(saved);
		}
	}

	@Test
	public void aCommandRunInThreadLeavesAnotherCallsResultAlone() {
		// The first command runs in a thread and prints "late" at about 0.6 s. The second runs in
		// the caller and prints "now" at 0.3 s, then sleeps until about 1.3 s. So the first's line
		// arrives while the second is still running and must not enter its result.
		GatPcCommand.executePcCommand(new String[] { "sh", "-c", "sleep 0.6; echo late" }, true);
		assertEquals(Arrays.asList("now"), GatPcCommand.executePcCommand(new String[] { "sh", "-c", "sleep 0.3; echo now; sleep 1" }));
	}

	/**
	 * 200000 bytes on the error stream is far more than a pipe buffer holds, so the command ends
	 * only if that stream is drained; the timeout turns a hang into a failure.
	 */
	@Test(timeout = 20000)
	public void aCommandWritingMuchToItsErrorStreamEnds() {
		assertEquals(Arrays.asList("done"),
				GatPcCommand.executePcCommand(new String[] { "sh", "-c", "yes error | head -c 200000 >&2; echo done" }));
	}
}
