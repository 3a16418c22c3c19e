/*
 * Drives kernel ftrace on a connected device over adb and turns the captured trace into files to
 * view on the PC. startFtrace sizes the trace buffer, selects scheduler, interrupt and CPU
 * frequency events, empties the buffer and turns tracing on. stopFtrace pauses tracing, pulls the
 * trace file to SYS_FTRACE, resumes tracing and converts the copy. The trace header picks the
 * converter: a sched_switch_v2 binary for the old format, or perl scripts that write a VCD
 * waveform, a CPU time CSV and an HTML systrace page. The VCD is then opened in GTKWave. The only
 * state kept between calls is the set of files under FTRACETOOLS_PATH, which a later Stop
 * overwrites.
 */
package com.jalrarel.gat.profile.ftrace;

import com.jalrarel.gat.common.lib.Utils;
import com.jalrarel.gat.common.lib.commands.GatPcCommand;
import com.jalrarel.gat.common.lib.commands.IGatAdbCommand;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class FtraceFeature {

    /**
     * Every input and output path below sits in this one tools directory on the PC, so each Stop
     * writes over the files left by the one before.
     */
    private static final String FTRACETOOLS_PATH = Utils.GAT_PREBUILT_PATH + "ftracetools" + File.separator;

    private static final String SYS_FTRACE_PATH = FTRACETOOLS_PATH + "SYS_FTRACE";
    private static final String TRACE_VCD_PATH = FTRACETOOLS_PATH + "trace.vcd";
    private static final String FTRACE_CPUTIME_CSV_PATH = FTRACETOOLS_PATH + "ftrace_cputime.csv";

    // ==systrace==
    private static final String TRACE_HTML_PATH = FTRACETOOLS_PATH + "trace.html";
    private static final String PERL_PATH = FTRACETOOLS_PATH + "perl" + File.separator + "perl";

    // ==GTKWAVE==
    private static final String GTKWAVE_PATH = FTRACETOOLS_PATH + "gtkwave" + File.separator + "bin" + File.separator
            + "gtkwave";

    private static FtraceFeature mInstance = null;

    /**
     * Creates the single shared instance on first use; synchronized so two threads that call this
     * first at the same moment cannot each build one.
     */
    synchronized public static FtraceFeature getInstance() {
        if (mInstance == null) {
            mInstance = new FtraceFeature();
        }
        return mInstance;
    }

    private FtraceFeature() {
    }

    public void startFtrace(IGatAdbCommand gatadbCmd) {
        // buffer_size_kb is in kilobytes, so 16384 asks for a 16 MB buffer per CPU.
        gatadbCmd.executeShellCommand("echo 16384 > /sys/kernel/debug/tracing/buffer_size_kb");
        // The nop tracer records no function calls, so the buffer holds only the events chosen on
        // the next line.
        gatadbCmd.executeShellCommand("echo nop > /sys/kernel/debug/tracing/current_tracer");
        gatadbCmd
                .executeShellCommand("echo 'sched_switch sched_wakeup sched_wakeup_new sched_migrate_task irq cpu_frequency' > /sys/kernel/debug/tracing/set_event");
        gatadbCmd.executeShellCommand("echo 1 > /sys/kernel/debug/tracing/tracing_enabled");
        // Tracing is switched off before the buffer is emptied and back on afterwards, so the
        // capture starts from an empty buffer; writing to the trace file is what empties it.
        gatadbCmd.executeShellCommand("echo 0 > /sys/kernel/debug/tracing/tracing_on");
        gatadbCmd.executeShellCommand("echo > /sys/kernel/debug/tracing/trace");
        gatadbCmd.executeShellCommand("echo 1 > /sys/kernel/debug/tracing/tracing_on");
    }

    public void stopFtrace(IGatAdbCommand gatadbCmd) {

        // Pausing tracing first stops the kernel from writing into the buffer while adb copies it.
        gatadbCmd.executeShellCommand("echo 0 > /sys/kernel/debug/tracing/tracing_on");

        File sysFtrace = new File(SYS_FTRACE_PATH);
        // The previous Stop's trace goes first, so a failed pull leaves no file.
        sysFtrace.delete();
        gatadbCmd.pullFile("/sys/kernel/debug/tracing/trace", SYS_FTRACE_PATH);

        // Tracing resumes after the pull and the buffer is not emptied here, so a later Stop pulls
        // the events from before this Stop as well, as far as the buffer holds them.
        gatadbCmd.executeShellCommand("echo 1 > /sys/kernel/debug/tracing/tracing_on");

        // With no pulled trace there is nothing to convert, and GTKWave is not launched either.
        if (!sysFtrace.exists()) {
            return;
        }

        // Old-format traces go to one native converter that writes only trace.vcd; new-format
        // traces go through four perl scripts that all read the same SYS_FTRACE file.
        if (isOldVersion(sysFtrace)) {
            String sched_switch = FTRACETOOLS_PATH + "bin" + File.separator + "sched_switch_v2";
            GatPcCommand.executePcCommand(new String[] { sched_switch, SYS_FTRACE_PATH, TRACE_VCD_PATH });
        } else {
             // fix_cmd.pl is given only SYS_FTRACE and runs before the three scripts that read it.
             GatPcCommand.executePcCommand(new String[] { PERL_PATH, FTRACETOOLS_PATH + "perl" + File.separator+ "fix_cmd.pl", SYS_FTRACE_PATH });
             GatPcCommand.executePcCommand(new String[] { PERL_PATH, FTRACETOOLS_PATH + "perl" + File.separator+ "convert2vcd.pl", SYS_FTRACE_PATH,TRACE_VCD_PATH });
             GatPcCommand.executePcCommand(new String[] { PERL_PATH, FTRACETOOLS_PATH + "perl" + File.separator+ "ftrace_cputime.pl", SYS_FTRACE_PATH,FTRACE_CPUTIME_CSV_PATH});

             // For this script the returned output lines, not a file argument, become trace.html.
             List<String> outputList = GatPcCommand.executePcCommand(
                     new String[] { PERL_PATH, FTRACETOOLS_PATH + "perl" + File.separator+ "convert2systrace.pl", SYS_FTRACE_PATH });
             writeToFile(outputList, TRACE_HTML_PATH);
        }
        // Both branches leave trace.vcd behind, and GTKWave is pointed at it.
        GatPcCommand.executePcCommand(new String[] { GTKWAVE_PATH, TRACE_VCD_PATH }, true);

    }

    /**
     * Replaces filePath with the given lines, each followed by the platform line separator; an
     * empty list leaves an empty file. An IOException is only printed, so the file can end up
     * missing or partly written.
     */
    private void writeToFile(List<String> outputList, String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();

            FileWriter fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw);
            for (String outputStr : outputList) {
                bw.append(outputStr);
                bw.newLine();
            }
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether SYS_FTRACE is in the old format, i.e. whether one of its first 100 lines names the
     * sched_switch tracer. The old format is converted with sched_switch_v2, the new one with the perl scripts.
     */
    private boolean isOldVersion(File sysFtrace) {
        boolean isOldVersion = false;
        try {
            FileReader fr = new FileReader(sysFtrace);
            BufferedReader br = new BufferedReader(fr);
            String line = "";
            int i = 0;
            while ((line = br.readLine()) != null) {
                i++;
                if (line.indexOf("tracer: sched_switch") != -1) {
                    isOldVersion = true;
                    break;
                }
                if (i >= 100) {
                    break;
                }

            }
            br.close();
            fr.close();

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isOldVersion;
    }
}
