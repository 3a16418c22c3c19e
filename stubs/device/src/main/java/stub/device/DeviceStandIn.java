// Stands in for an Android device: speaks the device side of adb's TCP transport (what adbd does)
// on 127.0.0.1:PORT and serves shell:, sync:, reboot:, remount:, jdwp and track-jdwp from a root
// folder. Shell commands run chrooted in that folder as uid 2000, like the device's shell user.
package stub.device;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DeviceStandIn {
    static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, CLSE = 0x45534c43,
            WRTE = 0x45545257;
    /** 0x01000001 is the first version that may skip checksums; ours are always right anyway. */
    static final int VERSION = 0x01000001, MAX_DATA = 256 * 1024, SYNC_DATA = 64 * 1024;
    static final int SHELL_UID = 2000;
    static final byte[] EOF = new byte[0];

    final Path root;
    final int port;
    /** A reboot refuses new connections until then, so the host sees the device drop. */
    volatile long bootedAt;

    DeviceStandIn(Path root, int port) {
        this.root = root;
        this.port = port;
    }

    /** Arguments: ROOT [PORT]. */
    public static void main(String[] args) throws IOException {
        new DeviceStandIn(Path.of(args[0]).toAbsolutePath(), args.length > 1 ? Integer.parseInt(args[1]) : 5555).serve();
    }

    void serve() throws IOException {
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            while (true) {
                Socket socket = server.accept();
                if (System.currentTimeMillis() < bootedAt) {
                    socket.close();
                    continue;
                }
                new Thread(new Connection(socket)::run, "connection").start();
            }
        }
    }

    /** device::ro.product.name=..;ro.product.model=..;ro.product.device=..; with no features. */
    String banner() {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(root.resolve("system/build.prop"))) {
            props.load(in);
        } catch (IOException e) {
            // a root without build.prop gives empty values
        }
        StringBuilder banner = new StringBuilder("device::");
        for (String key : new String[] {"ro.product.name", "ro.product.model", "ro.product.device"}) {
            banner.append(key).append('=').append(props.getProperty(key, "")).append(';');
        }
        return banner.toString();
    }

    Path file(String devicePath) {
        return root.resolve(devicePath.replaceFirst("^/+", ""));
    }

    /** One transport connection from the adb server. */
    class Connection implements Runnable {
        final Socket socket;
        final OutputStream out;
        final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
        volatile int maxData = 4096;
        int nextId = 1;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public void run() {
            try (socket) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[24];
                while (true) {
                    in.readFully(header);
                    ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    int command = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt(), length = h.getInt();
                    byte[] data = new byte[length];
                    in.readFully(data);
                    Stream stream = streams.get(arg1);
                    if (command == CNXN) {
                        maxData = Math.min(arg1, MAX_DATA);
                        // The host gets CNXN at once. adbd with authentication enabled would first
                        // send AUTH and wait for a key.
                        send(CNXN, Math.min(arg0, VERSION), MAX_DATA, banner().getBytes(StandardCharsets.UTF_8));
                    } else if (command == OPEN) {
                        open(arg0, new String(data, StandardCharsets.UTF_8).replaceAll("\0+$", ""));
                    } else if (command == OKAY && stream != null) {
                        stream.acks.release();
                    } else if (command == WRTE && stream != null) {
                        stream.input.add(data);
                        send(OKAY, arg1, arg0, EOF);
                    } else if (command == CLSE && stream != null) {
                        streams.remove(arg1);
                        stream.ended();
                    }
                }
            } catch (IOException e) {
                // the host went away, or a reboot closed the socket
            } finally {
                streams.values().forEach(Stream::ended);
                streams.clear();
            }
        }

        void send(int command, int arg0, int arg1, byte[] data) throws IOException {
            int check = 0;
            for (byte b : data) {
                check += b & 0xff;
            }
            ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            h.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(check).putInt(~command);
            synchronized (out) {
                out.write(h.array());
                out.write(data);
                out.flush();
            }
        }

        void open(int remote, String service) throws IOException {
            System.err.println("open " + service);
            Stream stream = new Stream(nextId++, remote);
            Service handler;
            if (service.startsWith("shell:")) {
                handler = s -> shell(s, service.substring(6));
            } else if (service.equals("sync:")) {
                handler = DeviceStandIn.this::sync;
            } else if (service.equals("reboot") || service.startsWith("reboot:")) {
                handler = s -> reboot();
            } else if (service.equals("remount") || service.equals("remount:")) {
                // Nothing is remounted; the stub only sends back adbd's success text.
                handler = s -> s.write("remount succeeded\n".getBytes(StandardCharsets.UTF_8));
            } else if (service.equals("jdwp") || service.equals("track-jdwp")) {
                handler = s -> {
                    if (service.equals("track-jdwp")) {
                        s.write("0000".getBytes(StandardCharsets.US_ASCII)); // no debuggable process
                    }
                    s.in().readAllBytes(); // kept open until the host closes it
                };
            } else {
                // Any other service is refused with CLSE, including services adbd does serve, such
                // as exec:.
                send(CLSE, 0, remote, EOF);
                return;
            }
            streams.put(stream.id, stream);
            send(OKAY, stream.id, remote, EOF);
            new Thread(() -> {
                try {
                    handler.serve(stream);
                } catch (Exception e) {
                    if (!stream.ended) {
                        System.err.println(service + ": " + e);
                    }
                } finally {
                    stream.close();
                }
            }, service).start();
        }

        /**
         * Unlike adbd, nothing restarts: only this connection's socket is closed, other
         * connections stay up, and new ones are turned away for 2 seconds.
         */
        void reboot() throws IOException {
            bootedAt = System.currentTimeMillis() + 2000;
            socket.close();
        }

        /** One adb stream; its handler reads what the host wrote and writes back with flow control. */
        class Stream {
            final int id, remote;
            final Semaphore acks = new Semaphore(0);
            final BlockingQueue<byte[]> input = new LinkedBlockingQueue<>();
            volatile boolean ended;
            volatile Process process;

            Stream(int id, int remote) {
                this.id = id;
                this.remote = remote;
            }

            /** Sends data in WRTE packets, each only after the host's OKAY for the one before. */
            void write(byte[] data) throws IOException {
                write(data, 0, data.length);
            }

            void write(byte[] data, int offset, int length) throws IOException {
                while (length > 0) {
                    int n = Math.min(length, maxData);
                    if (ended) {
                        throw new EOFException("stream closed");
                    }
                    send(WRTE, id, remote, Arrays.copyOfRange(data, offset, offset + n));
                    try {
                        while (!acks.tryAcquire(1, TimeUnit.SECONDS)) {
                            if (ended) {
                                throw new EOFException("stream closed");
                            }
                        }
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                    offset += n;
                    length -= n;
                }
            }

            /** What the host wrote on this stream; ends when the stream closes. */
            InputStream in() {
                return new InputStream() {
                    byte[] chunk = new byte[0];
                    int pos;

                    @Override
                    public int read() throws IOException {
                        byte[] one = new byte[1];
                        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        while (pos == chunk.length) {
                            if (chunk == EOF) {
                                return -1;
                            }
                            try {
                                chunk = input.take();
                            } catch (InterruptedException e) {
                                throw new InterruptedIOException();
                            }
                            pos = 0;
                        }
                        int n = Math.min(len, chunk.length - pos);
                        System.arraycopy(chunk, pos, b, off, n);
                        pos += n;
                        return n;
                    }
                };
            }

            /** The host closed the stream or the connection dropped: stop the handler. */
            void ended() {
                ended = true;
                acks.release();
                input.add(EOF);
                kill();
            }

            /** The handler is done: tell the host. */
            void close() {
                kill();
                if (streams.remove(id) != null) {
                    try {
                        send(CLSE, id, remote, EOF);
                    } catch (IOException e) {
                        // connection already gone
                    }
                }
            }

            void kill() {
                Process p = process;
                if (p != null) {
                    p.descendants().forEach(ProcessHandle::destroyForcibly);
                    p.destroyForcibly();
                }
            }
        }
    }

    interface Service {
        void serve(Connection.Stream stream) throws Exception;
    }

    /**
     * shell:CMD runs CMD with the root's sh as the shell user; output is sent as it comes. The sh
     * first reads /system/etc/shrc, which makes the device's own commands win over busybox applets.
     */
    void shell(Connection.Stream s, String command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("/usr/sbin/chroot", "--userspec=" + SHELL_UID + ":" + SHELL_UID,
                root.toString(), "/system/bin/sh", "-c", ". /system/etc/shrc\n" + command);
        Map<String, String> env = pb.environment();
        env.clear();
        env.put("PATH", "/system/bin");
        env.put("HOME", "/");
        env.put("EXTERNAL_STORAGE", "/sdcard");
        env.put("ANDROID_DATA", "/data");
        env.put("ANDROID_ROOT", "/system");
        // The command's stdin is /dev/null, so WRTE data on a shell stream is queued but never
        // read, whereas adbd passes it to the command. For the same reason, an empty 'shell:' runs
        // no interactive shell here, unlike adbd.
        pb.redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        Process p = pb.start();
        s.process = p;
        if (s.ended) {
            s.kill();
        }
        InputStream out = p.getInputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = out.read(buffer)) > 0) {
            s.write(buffer, 0, n);
        }
        p.waitFor();
    }

    /** sync: version 1 of the file transfer protocol (STAT, LIST, RECV, SEND, QUIT). */
    void sync(Connection.Stream s) throws IOException {
        DataInputStream in = new DataInputStream(s.in());
        byte[] id = new byte[4];
        while (true) {
            try {
                in.readFully(id);
            } catch (EOFException e) {
                return;
            }
            String request = new String(id, StandardCharsets.US_ASCII);
            int length = Integer.reverseBytes(in.readInt());
            if (request.equals("QUIT")) {
                return;
            }
            byte[] name = new byte[length];
            in.readFully(name);
            String path = new String(name, StandardCharsets.UTF_8);
            switch (request) {
                case "STAT": {
                    long[] st = stat(file(path));
                    s.write(packet("STAT", (int) st[0], (int) st[1], (int) st[2]));
                    break;
                }
                case "LIST": {
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    try (DirectoryStream<Path> dir = Files.newDirectoryStream(file(path))) {
                        for (Path entry : dir) {
                            long[] st = stat(entry);
                            byte[] entryName = entry.getFileName().toString().getBytes(StandardCharsets.UTF_8);
                            reply.write(packet("DENT", (int) st[0], (int) st[1], (int) st[2], entryName.length));
                            reply.write(entryName);
                        }
                    } catch (IOException e) {
                        // a folder that cannot be read lists as empty
                    }
                    reply.write(packet("DONE", 0, 0, 0, 0));
                    s.write(reply.toByteArray());
                    break;
                }
                case "RECV":
                    recv(s, file(path));
                    break;
                case "SEND":
                    int comma = path.lastIndexOf(',');
                    send(s, in, file(path.substring(0, comma)), Integer.decode(path.substring(comma + 1)));
                    break;
                default:
                    s.write(fail("unknown sync request " + request));
                    return;
            }
        }
    }

    /** mode, size, mtime (seconds) of the path itself; zeros when it is missing. */
    static long[] stat(Path p) {
        try {
            Map<String, Object> a = Files.readAttributes(p, "unix:mode,size,lastModifiedTime", LinkOption.NOFOLLOW_LINKS);
            return new long[] {(Integer) a.get("mode"), (Long) a.get("size"),
                    ((FileTime) a.get("lastModifiedTime")).to(TimeUnit.SECONDS)};
        } catch (IOException e) {
            return new long[3];
        }
    }

    void recv(Connection.Stream s, Path file) throws IOException {
        InputStream in;
        try {
            in = Files.newInputStream(file);
        } catch (IOException e) {
            // Every open failure is reported as 'No such file or directory', whereas adbd reports
            // the actual error.
            s.write(fail("open failed: No such file or directory"));
            return;
        }
        try (in) {
            byte[] buffer = new byte[SYNC_DATA];
            int n;
            while ((n = in.readNBytes(buffer, 0, buffer.length)) > 0) {
                ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                chunk.write(packet("DATA", n));
                chunk.write(buffer, 0, n);
                s.write(chunk.toByteArray());
            }
        } catch (IOException e) {
            s.write(fail("read failed: " + e.getMessage()));
            return;
        }
        s.write(packet("DONE", 0));
    }

    /** Writes the file as the shell user would own it: uid 2000, the sent permission bits. */
    void send(Connection.Stream s, DataInputStream in, Path file, int mode) throws IOException {
        String error = null;
        OutputStream out = null;
        try {
            List<Path> made = new ArrayList<>();
            for (Path dir = file.getParent(); !Files.exists(dir); dir = dir.getParent()) {
                made.add(0, dir);
            }
            for (Path dir : made) {
                Files.createDirectory(dir);
                Files.setAttribute(dir, "unix:uid", SHELL_UID);
                Files.setAttribute(dir, "unix:gid", SHELL_UID);
            }
            out = new FileOutputStream(file.toFile());
        } catch (IOException e) {
            error = "couldn't create file: " + e.getMessage();
        }
        byte[] id = new byte[4];
        while (true) {
            in.readFully(id);
            int length = Integer.reverseBytes(in.readInt());
            String request = new String(id, StandardCharsets.US_ASCII);
            if (request.equals("DATA")) {
                byte[] data = in.readNBytes(length);
                if (out != null) {
                    out.write(data);
                }
            } else if (request.equals("DONE")) {
                if (out != null) {
                    out.close();
                    Files.setAttribute(file, "unix:uid", SHELL_UID);
                    Files.setAttribute(file, "unix:gid", SHELL_UID);
                    // Only the permission bits are kept, so a symlink mode sent by the host yields
                    // a regular file holding the link target; adbd would create a symlink.
                    Files.setPosixFilePermissions(file, permissions(mode & 0777));
                    Files.setLastModifiedTime(file, FileTime.from(length & 0xffffffffL, TimeUnit.SECONDS));
                }
                s.write(error == null ? packet("OKAY", 0) : fail(error));
                return;
            } else {
                if (out != null) {
                    out.close();
                }
                s.write(fail("invalid data message " + request));
                throw new EOFException();
            }
        }
    }

    static Set<PosixFilePermission> permissions(int mode) {
        Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] all = PosixFilePermission.values(); // OWNER_READ ... OTHERS_EXECUTE
        for (int i = 0; i < 9; i++) {
            if ((mode & (0400 >> i)) != 0) {
                set.add(all[i]);
            }
        }
        return set;
    }

    /** A sync message: 4-letter id, then little-endian words. */
    static byte[] packet(String id, int... words) {
        ByteBuffer b = ByteBuffer.allocate(4 + 4 * words.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(id.getBytes(StandardCharsets.US_ASCII));
        for (int w : words) {
            b.putInt(w);
        }
        return b.array();
    }

    static byte[] fail(String message) {
        byte[] text = message.getBytes(StandardCharsets.UTF_8);
        byte[] head = packet("FAIL", text.length);
        byte[] all = Arrays.copyOf(head, head.length + text.length);
        System.arraycopy(text, 0, all, head.length, text.length);
        return all;
    }
}
