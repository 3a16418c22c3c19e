// Stands in for an Android device in other modules' job tests: starts the device stand-in
// (stubs/device/start.sh, once per JVM; it does nothing if the device already runs), lays the
// install folder named by the gat.install property (stubs/install/lay-install.sh), connects
// ddmlib's bridge to it and writes the tester's input files into the device root.
// Settings as for start.sh: GAT_DEVICE_ROOT, GAT_DEVICE_PORT, ANDROID_ADB_SERVER_PORT.
package stub.device;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class DeviceFixture {
    private static boolean started;

    private DeviceFixture() {
    }

    /** The device online with its properties loaded; starts it and the bridge on the first call. */
    public static synchronized IDevice device() throws Exception {
        if (!started) {
            // The install folder the parts' host paths point at (set by the build for the tests).
            String install = System.getProperty("gat.install");
            if (install != null) {
                Process lay = new ProcessBuilder("bash", script().resolveSibling("../install/lay-install.sh").normalize().toString(),
                        install).inheritIO().start();
                if (lay.waitFor() != 0) {
                    throw new IllegalStateException("lay-install.sh failed");
                }
            }
            Process start = new ProcessBuilder("bash", script().toString()).inheritIO().start();
            if (start.waitFor() != 0) {
                throw new IllegalStateException("start.sh failed");
            }
            try {
                AndroidDebugBridge.init(false);
            } catch (IllegalStateException e) {
                // the code under test already did it
            }
            AndroidDebugBridge.createBridge(adb(), false);
            started = true;
        }
        String serial = "127.0.0.1:" + System.getenv().getOrDefault("GAT_DEVICE_PORT", "5555");
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            AndroidDebugBridge bridge = AndroidDebugBridge.getBridge();
            for (IDevice d : bridge == null ? new IDevice[0] : bridge.getDevices()) {
                if (serial.equals(d.getSerialNumber()) && d.isOnline() && d.getProperty("ro.build.type") != null) {
                    return d;
                }
            }
        }
        throw new IllegalStateException("device " + serial + " did not come online");
    }

    /** The device root folder: device path /x is root().resolve("x"). */
    public static Path root() {
        return Path.of(System.getenv().getOrDefault("GAT_DEVICE_ROOT", "/tmp/gat-device/root"));
    }

    /**
     * Writes a root-owned input file at a device path (e.g. "/proc/mtprof/cputime"), replacing its
     * content. Missing folders are made with the owner of the folder they are made in.
     */
    public static Path writeInput(String devicePath, String content) throws IOException {
        return write(devicePath, content, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /** Appends to an input file, e.g. a line to a log buffer /dev/log/main or /proc/kmsg. */
    public static Path appendInput(String devicePath, String content) throws IOException {
        return write(devicePath, content, StandardOpenOption.APPEND);
    }

    private static Path write(String devicePath, String content, StandardOpenOption mode) throws IOException {
        Path file = root().resolve(devicePath.replaceFirst("^/+", ""));
        Path dir = file.getParent();
        if (!Files.isDirectory(dir)) {
            Path existing = dir;
            while (!Files.isDirectory(existing)) {
                existing = existing.getParent();
            }
            Object uid = Files.getAttribute(existing, "unix:uid");
            Object gid = Files.getAttribute(existing, "unix:gid");
            Files.createDirectories(dir);
            for (Path made = dir; !made.equals(existing); made = made.getParent()) {
                Files.setAttribute(made, "unix:uid", uid);
                Files.setAttribute(made, "unix:gid", gid);
            }
        }
        Files.write(file, content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, mode);
        return file;
    }

    private static Path script() {
        for (Path dir = Path.of(System.getProperty("user.dir")).toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path script = dir.resolve("stubs/device/start.sh");
            if (Files.exists(script)) {
                return script;
            }
        }
        throw new IllegalStateException("stubs/device/start.sh not found above " + System.getProperty("user.dir"));
    }

    private static String adb() {
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            File adb = new File(dir, "adb");
            if (adb.canExecute()) {
                return adb.getPath();
            }
        }
        throw new IllegalStateException("adb not found on PATH");
    }
}
