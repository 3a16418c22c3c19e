package com.jalrarel.gat.process.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.ddmlib.IDevice;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.device.DeviceFixture;

/** The rules of a backtrace (job 9): missing threads, raw frames, kernel frames, the Java dump. */
public class BacktraceTest {

    private static final String LINE = ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<";
    private static IDevice sDevice;

    @BeforeClass
    public static void startDevice() throws Exception {
        sDevice = DeviceFixture.device();
        ViewHarness.exe(1300, "/system/bin/app_process64", "\u007fELF\u0002");
        ViewHarness.exe(1500, "/system/bin/demod", "\u007fELF\u0002");
    }

    @Test
    public void aMissingThreadIsReportedAndANativeProcessGetsNoJavaSection() {
        assertEquals(Arrays.asList(LINE, "tid 4242 of process 1500 does not exist", LINE),
                backtrace(1500, 4242, "/nowhere/symbols"));
    }

    @Test
    public void withoutSymbolPathFramesStayRawAndAStaleJavaDumpIsNotRead() throws Exception {
        DeviceFixture.writeInput("/data/rtt/1300_1301", "#00 pc 00000000  /system/lib/libdemo.so (demo_leaf+0)\n");
        // A dump left by an earlier run; the process itself writes none this time.
        DeviceFixture.writeInput("/data/anr/jbt/jbt.1300", "stale dump\n");
        // The output's last newline leaves an empty line, as ddmlib hands it on.
        assertEquals(Arrays.asList("#00 pc 00000000  /system/lib/libdemo.so (demo_leaf+0)", "", "No Java layer BackTrace\r\n"),
                backtrace(1300, 1301, null));
    }

    @Test
    public void kernelFramesAreDecodedWithTheVmlinuxBesideTheSymbolsFolder() throws Exception {
        Path build = Path.of(System.getenv("GAT_SYMBOLS_ROOT"), "kernel-build");
        ViewHarness.assemble(build.resolve("obj/KERNEL_OBJ/vmlinux"));
        ViewHarness.assemble(build.resolve("symbols/system/bin/demod"));
        DeviceFixture.writeInput("/data/rtt/1500_1502", "[<00000000>] demo_leaf+0x0/0x2\n#00 pc 00000000  /system/bin/demod\n");
        List<String> lines = backtrace(1500, 1502, build.resolve("symbols").toString());
        assertEquals(Arrays.asList(""), lines.subList(2, lines.size()));
        for (String line : lines.subList(0, 2)) {
            assertTrue(line, line.matches(".*  demo_leaf at .*demo\\.s:5"));
        }
    }

    private static List<String> backtrace(int pid, int tid, String symbolPath) {
        return new ArrayList<String>(new Rtt(sDevice).getRtt(pid, tid, -1, symbolPath, false, true));
    }
}
