/*
 * Collects native backtraces from an attached device by running the on-device rtt tool over adb
 * and returns them as a list of text lines. Each frame can be resolved to a function and source
 * line with a host-side addr2line. For processes whose executable is app_process, it also fetches
 * a Java backtrace. getRtt stores the symbol path, clears the shared mResultList, and dispatches
 * either to a top-N thread scan or to a single process or thread. All helpers append to that same
 * list. Calling getTopNRtt directly neither clears the list nor sets the symbol path.
 */
package com.jalrarel.gat.process.view;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.Log;
import com.jalrarel.gat.common.lib.Utils;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;
import com.jalrarel.gat.common.lib.commands.GatOutputReceiver;
import com.jalrarel.gat.common.lib.commands.GatPcCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process rtt information
 *
 */
public class Rtt {
    /**
     * Output accumulated by every helper; getRtt returns this same object, so a later getRtt call
     * clears what an earlier caller holds.
     */
    private List<String> mResultList = new ArrayList<String>();
    private GatAdbCommand mGatAdbCommand;
    /**
     * Host directory prepended to each frame's module path; null or empty turns off PC decoding.
     */
    private String mSymbolPath = null;

    public Rtt(IDevice currentDevice) {
        mGatAdbCommand = new GatAdbCommand(currentDevice);
    }

    /**
     * This function is used to get rtt information.
     */
    public List<String> getRtt(int pid, int tid, int topN, String symPath, boolean isAArch64,
            boolean is64bit) {
        // Set before any rtt run because decodeLine reads it.
        this.mSymbolPath = symPath;
        mResultList.clear();
        // top N threads rtt
        if (pid == -1) {
            // With pid -1 and topN of zero or less, nothing runs and the returned list is empty.
            if (topN > 0) {
                getTopNRtt(String.valueOf(topN));
            }
        } else {
            // rtt -f bt -p pid -t tid, if tid not specified, process backtrace
            if (tid != -1) {
                runRtt(String.valueOf(pid), String.valueOf(tid), isAArch64, is64bit);
            } else {
                runRtt(String.valueOf(pid), null, isAArch64, is64bit);
            }
        }
        return mResultList;
    }

    /**
     * Runs top once, prints a banner per matched thread and then its backtrace, always passing
     * isAArch64 true and is64bit false to runRtt.
     */
    public void getTopNRtt(String topN) {
        String pid = null;
        String tid = null;
        String cpu = null;
        String state = null;
        String threadName = null;
        String procName = null;
        GatOutputReceiver gatOutputReceiver = GatOutputReceiver.getInstance();
        // execute top -n 1 -t -s cpu -m topN -d 1
        mGatAdbCommand.executeShellCommand("top" + " -n 1 -t -s cpu" + " -m " + topN + " -d 1",
                gatOutputReceiver);
        for (String line : gatOutputReceiver.getResults()) {
            // Captures pid, tid, CPU%, one-character state, skips four columns, then the thread
            // name and the rest as process name; e.g. "1234 1240 12% S 100K 20K fg u0_a1
            // RenderThread com.app" gives "com.app->RenderThread(1234/1240)". Lines such as
            // headers that do not match are ignored because only find() hits are used.
            Pattern p = Pattern
                    .compile("(\\d+)\\s+(\\d+)\\s+(\\d+%)\\s+(\\S)\\s+\\S+\\s+\\S+\\s+\\S+\\s+\\S+\\s+(\\S+)(.*)");
            Matcher m = p.matcher(line);
            if (m.find()) {
                pid = m.group(1);
                tid = m.group(2);
                cpu = m.group(3);
                state = m.group(4);
                threadName = m.group(5);
                procName = m.group(6).trim();
                if (!procName.equals("")) {
                    threadName = procName + "->" + threadName;
                }
                mResultList.add("");
                mResultList
                        .add(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                mResultList.add("CPU:" + cpu + " Process/Thread(PID/TID):" + threadName + "(" + pid
                        + "/" + tid + ") State:" + state);
                mResultList
                        .add(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                // no rtt information from adbd
                if (procName.equals("/sbin/adbd")) {
                    continue;
                }
                runRtt(pid, tid, true, false);
                try {
                    // Pauses two seconds between threads, so a top-N scan takes at least 2 s per
                    // listed thread.
                    Thread.sleep(2000);
                } catch (Exception ex) {
                    System.out.println(ex.toString());
                }
            }
        }
    }

    private void runRtt(String pid, String tid, boolean isAArch64,
            boolean is64bit) {
        // rtt -f bt -p pid -t tid, if tid not specified, process backtrace
        String cmdAppend = "rtt -f bt -p " + pid + " -z";
        if (tid != null) {
            cmdAppend += " -t " + tid;
        }
        GatOutputReceiver gatOutputReceiver = GatOutputReceiver.getInstance();
        mGatAdbCommand.executeShellCommand(cmdAppend, gatOutputReceiver);
        // Empty output is reported as a missing process or thread, framed by banner lines; the
        // loop below then adds nothing.
        if (gatOutputReceiver.getResults().size() == 0) {
            mResultList
                    .add(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            if (tid != null) {
                mResultList.add("tid " + tid + " of process " + pid
                        + " does not exist");
            } else {
                mResultList.add("process " + pid + " does not exist");
            }
            mResultList
                    .add(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        }
        for (String line : gatOutputReceiver.getResults()) {
            // Without a symbol path, lines are copied verbatim; otherwise each goes through
            // decodeLine, which itself falls back to the raw line.
            if (mSymbolPath == null || ("").equals(mSymbolPath)) {
                mResultList.add(line);
            } else {
                decodeLine(line, isAArch64, is64bit);
            }
        }
        // The Java check runs even when rtt produced no output.
        if (isJavaProcess(pid)) {
            dumpDvmBt(pid);
        }
    }

    /**
     * decode PC
     */
    private void decodeLine(String lineStr, boolean isAArch64, boolean is64bit) {
        String addr = null;
        String absPath = null;
        boolean hasModule = false;
        boolean b64Toolchian = true;
        // The suffix form is tried first so a trailing token is split off: "#01 pc 0001a2b4
        // /system/lib/libc.so (foo+12)" gives path "/system/lib/libc.so", which with symbol path
        // "out/symbols" becomes "out/symbols/system/lib/libc.so".
        Pattern patternWithSuffix = Pattern
                .compile("(#\\d+)\\s+pc\\s+(\\w+)\\s+(.+)\\s+(.+)");
        Matcher matcherWithSuffix = patternWithSuffix.matcher(lineStr);
        Pattern pattern = Pattern.compile("(#\\d+)\\s+pc\\s+(\\w+)\\s+(.+)");
        Matcher matcher = pattern.matcher(lineStr);
        // Kernel frames look like "[<c0123456>] ..." with eight word characters; for symbol path
        // "out/symbols" they resolve against "out/obj/KERNEL_OBJ/vmlinux".
        Pattern kernelPattern = Pattern.compile("\\[<(\\w{8})>\\].+");
        Matcher kernelMatcher = kernelPattern.matcher(lineStr);
        if (matcherWithSuffix.find()) {
            addr = matcherWithSuffix.group(2);
            absPath = mSymbolPath + matcherWithSuffix.group(3);
            hasModule = true;
        } else if (matcher.find()) {
            addr = matcher.group(2);
            absPath = mSymbolPath + matcher.group(3);
            hasModule = true;
        } else if (kernelMatcher.find()) {
            addr = kernelMatcher.group(1);
            absPath = new File(mSymbolPath).getParentFile().getAbsolutePath()
                    + File.separator + "obj" + File.separator + "KERNEL_OBJ"
                    + File.separator + "vmlinux";
        } else {
            mResultList.add(lineStr);
            return;
        }
        // The check is on the 32-bit addr2line path, even when the 64-bit tool would be chosen
        // below.
        if (!new File(Utils.ADDR2LINE_PATH).exists()) {
            mResultList.add(lineStr);
            return;
        }
        // With isAArch64 forced false, module frames pick the tool by is64bit and kernel frames
        // always use the 64-bit tool.
        isAArch64 = false;
        if (isAArch64 != false) {
            b64Toolchian = false;
        } else if (hasModule) {
            b64Toolchian = is64bit;
        } else {
            b64Toolchian = true;
        }
        ArrayList<String> cmd = new ArrayList<String>();
        // addr2line flags: -f prints function names, -p prints one readable line, -C demangles C++
        // names, -e names the binary to search.
        cmd.add(b64Toolchian ? Utils.ADDR2LINE_64_PATH : Utils.ADDR2LINE_PATH);
        cmd.add("-f");
        cmd.add("-p");
        cmd.add("-C");
        cmd.add("-e");
        cmd.add(absPath);
        cmd.add(addr);
        List<String> pcCmdResult = GatPcCommand.executePcCommand(cmd
                .toArray(new String[cmd.size()]));
        // Only the first line of addr2line output is appended, after two spaces.
        if (pcCmdResult.size() > 0) {
            try {
                lineStr += "  " + pcCmdResult.get(0);
            } catch (IndexOutOfBoundsException e) {
                lineStr += " (!Symbol unavailable, please set the right symbol path.)";
                Log.e("RTT",
                        "RTT decode fail, please make sure the symbol path is set right.");
            }
        }
        mResultList.add(lineStr);
    }

    // check whether the process runs app_process (Java process)
    private boolean isJavaProcess(String pid) {
        GatOutputReceiver gatOutputReceiver = GatOutputReceiver.getInstance();
        // get process executable
        mGatAdbCommand.executeShellCommand("ls -1 -l /proc/" + pid + "/exe",
                gatOutputReceiver);
        if (gatOutputReceiver.getResults().size() != 0) {
            String firstLine = gatOutputReceiver.getResults().get(0);
            if (firstLine.indexOf("Unknown option") != -1) {
                gatOutputReceiver = GatOutputReceiver.getInstance();
                mGatAdbCommand.executeShellCommand("ls -l /proc/" + pid
                        + "/exe", gatOutputReceiver);
            }
        }
        Pattern p = Pattern.compile("(.*)app_process");
        for (String line : gatOutputReceiver.getResults()) {
            Matcher m = p.matcher(line);
            if (m.find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * This function is used to dump java layer backtrace
     */
    public void dumpDvmBt(String pid) {
        // Deletes any old dump, sends kill -3 so the process writes a Java backtrace to this file,
        // polls for it, then copies its contents into the result list.
        String remoteJbt = "/data/anr/jbt/jbt." + pid;
        boolean jbtExist = false;
        // Integer.parseInt throws NumberFormatException for a non-numeric pid.
        if (Integer.parseInt(pid) == 1) {
            System.out.println("Cannot kill init process");
            return;
        }
        // Removing the stale file first keeps an older dump from being mistaken for the new one.
        mGatAdbCommand.executeShellCommand("rm " + remoteJbt);
        try {
            Thread.sleep(1500);
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        mGatAdbCommand.executeShellCommand("kill -3 " + pid);

        // Two checks, 1.5 s apart, so the dump has about 3 s to appear after the signal.
        for (int i = 0; i < 2; i++) {
            try {
                Thread.sleep(1500);
            } catch (Exception ex) {
                System.out.println(ex.toString());
            }
            GatOutputReceiver gatOutputReceiver = GatOutputReceiver
                    .getInstance();
            mGatAdbCommand.executeShellCommand("ls -1 " + remoteJbt,
                    gatOutputReceiver);
            if (gatOutputReceiver.getResults().size() != 0) {
                String firstLine = gatOutputReceiver.getResults().get(0);
                if (firstLine.indexOf("Unknown option") != -1) {
                    gatOutputReceiver = GatOutputReceiver.getInstance();
                    mGatAdbCommand.executeShellCommand("ls " + remoteJbt,
                            gatOutputReceiver);
                }
            }
            // The file counts as present only when ls printed something without "No such file";
            // empty output counts as absent.
            if (!gatOutputReceiver.getResults().isEmpty()) {
                String firstLine = gatOutputReceiver.getResults().get(0);
                if (firstLine.indexOf("No such file") == -1) {
                    jbtExist = true;
                    break;
                }
            }
        }
        if (jbtExist) {
            mResultList.add("JAVA LAYER BACKTRACE\r\n");
            GatOutputReceiver gatOutputReceiver = GatOutputReceiver
                    .getInstance();
            mGatAdbCommand.executeShellCommand("cat " + remoteJbt,
                    gatOutputReceiver);
            mResultList.addAll(gatOutputReceiver.getResults());
        } else {
            mResultList.add("No Java layer BackTrace\r\n");
        }
    }
}
