/*
 * Turns a logcat capture into an application launch-time report in two phases that share static
 * state. getAppLaunchOut reads the capture, keeps lines whose message carries an [AppLaunch],
 * windowsVisible or AP_PROF tag, and saves them as time-and-message lines in readLogFromMain and
 * an output file. getResultFromLaunchOut must run afterwards in the same process: it rescans
 * readLogFromMain for named launch steps and records the time of each. It then writes a summary
 * with the total launch time and a table of step durations and percentages. A cancel flag, polled
 * inside the loops, lets another thread stop either phase, and getErrorString reports failed
 * writes.
 */
package com.jalrarel.gat.profile.applaunch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class APPLaunchTimeResultParser {
    /**
     * Splits a logcat line: group 1 is the first token, used as the time; groups 2 and 3 are the
     * token parts around the slash; group 4 is the optional digits in parentheses; group 5 is the
     * message after the closing parenthesis and colon. For "12.5 I/Tag( 42): AP_PROF:x" group 1 is
     * 12.5 and group 5 is AP_PROF:x.
     */
    private static Pattern patternLog = Pattern.compile("^\\s*(\\S+)\\s+(\\S+)/(\\S+)\\s*\\(\\s*(\\d*)\\):\\s*(.+)$");

    /**
     * Phase one tags, tried in this order on the message: parseMainLog keeps the text after the
     * bracket for [AppLaunch], the whole message for windowsVisible, and the text after the colon
     * for AP_PROF.
     */
    private static Pattern patternTagAppLaunch = Pattern.compile("^\\[AppLaunch\\](.+)$");

    private static Pattern patternTagwindowsVisible = Pattern.compile("^windowsVisible(.+)$");

    private static Pattern patternTagAP_PROF = Pattern.compile("^AP_PROF:(.+)$");

    /**
     * Tag list of the running phase: each entry point clears and refills it, and a pattern's
     * position in it is its case number in that phase's switch.
     */
    private static Vector<Pattern> patternTagArray = new Vector<Pattern>();

    /**
     * Split an AP_PROF message into an event word of letters, a non-blank field and two or one
     * integers; caculateAppLaunchTime tries the two-integer form first.
     */
    private static Pattern patternTagAP_PROF_Calculate1 = Pattern.compile("^AP_PROF:([a-z,A-Z]+):(\\S+):(\\d+):(\\d+)$");
    private static Pattern patternTagAP_PROF_Calculate2 = Pattern.compile("^AP_PROF:([a-z,A-Z]+):(\\S+):(\\d+)$");

    /**
     * Output of phase one and input of phase two, holding lines of the form time, two spaces,
     * message.
     */
    private static Vector<String> readLogFromMain = new Vector<String>();
    /**
     * Shared by every parse method; checkMatch replaces it with the matcher of the tag it tried,
     * so after a hit group() reads that tag's groups, not the logcat line's.
     */
    private static Matcher matcher = null;
    /**
     * Pattern for checkMatch to try; callers set it just before each call.
     */
    private static Pattern gPatten = null;

    /**
     * Set by cancelThisAction, possibly from another thread, and polled in the read, parse and
     * write loops; each entry point clears it first, so a cancel issued before a call has no
     * effect on it.
     */
    private static boolean cancelToReturn = false;

    /**
     * Per-line state of parseMainLog; caculateAppLaunchTime reads log_msg and stores the start
     * integer in touch_down_time.
     */
    private static String current_Time = null;
    private static String log_msg = null;
    private static int touch_down_time = 0;

    /**
     * Set only by the two save methods when opening or writing the output fails; every other false
     * return leaves it null.
     */
    private static String errorString = null;

    /**
     * Report line built by caculateAppLaunchTime and copied into readLogFromMain right after it
     * returns true.
     */
    private static String launchTimeString;

    /**
     * Report lines. Each phase clears its own buffer (readLogFromMain, readLogToResult) when it
     * starts, so a run never reports lines of an earlier one.
     */
    private static Vector<String> readLogToResult = new Vector<String>();
    /**
     * Splits a phase one line back into its time token and message.
     */
    private static Pattern patternResultLog = Pattern.compile("^(\\S+)\\s+(.+)$");
    /**
     * Step patterns of phase two, added in this order; the numeric suffix minus one is the case
     * index in parseRsultFromArray, so reordering them changes which time each match fills.
     */
    private static Pattern patternAPPdown_01 = Pattern.compile("^AppLaunch_dispatchPtr:Down(.+)$");
    private static Pattern patternHandleMotion_02 = Pattern.compile("^handleMotion(.+)$");
    private static Pattern patternTouchEvent_03 = Pattern.compile("^Launcher\\s+TouchEvent(.+)$");
    private static Pattern patternstartActivitySafely_04 = Pattern.compile("^Launcher.startActivitySafely(.+)$");
    /**
     * matches() must cover the whole message, so this accepts only startActivity, whitespace and
     * now, with nothing after.
     */
    private static Pattern patternstartActivityNow_05 = Pattern.compile("^startActivity\\s+now");
    private static Pattern patternscheduleLaunchActivity_06 = Pattern.compile("^scheduleLaunchActivity(.+)$");
    private static Pattern patternhandleLaunchActivity_07 = Pattern.compile("^handleLaunchActivity(.+)$");
    /**
     * The trailing plus and minus mark a callback's start and end; only the onCreate start and the
     * onCreate, onStart and onResume ends are recorded.
     */
    private static Pattern patternActivityStart_08 = Pattern.compile("^activity.onCreate\\s+\\+$");
    private static Pattern patternActivityEnd_09 = Pattern.compile("^activity.onCreate\\s+\\-$");
    private static Pattern patternActivityonStart_10 = Pattern.compile("^activity.onStart\\s+\\+$");
    private static Pattern patternActivityonStart_End_11 = Pattern.compile("^activity.onStart\\s+\\-$");
    private static Pattern patternActivityonResume_12 = Pattern.compile("^activity.onResume\\s+\\+$");
    private static Pattern patternActivityonResume_End_13 = Pattern.compile("^activity.onResume\\s+\\-$");
    private static Pattern patternattachApplication_14 = Pattern.compile("^attachApplication\\s+\\+$");
    private static Pattern patternattachApplication_End_15 = Pattern.compile("^attachApplication\\s+\\-$");
    /**
     * Groups 1 and 2 become the application name and pid in the report.
     */
    private static Pattern patternAppLaunch_LaunchTime_16 = Pattern.compile("^AppLaunch_LaunchTime:(\\S+):(\\S+):(.+)$");
    private static Pattern patternwindowsVisible_17 = Pattern.compile("^windowsVisible(.+)$");

    /**
     * Step times, kept as the raw time tokens and parsed as doubles only when the report is built;
     * a step seen again before the end marker overwrites its earlier time.
     */
    private static String tTouchDown = null;
    private static String thandleMotion = null;
    private static String tLauncherTouchEvent = null;
    private static String tLauncherstartActivitySafely = null;
    private static String tstartActivity = null;
    private static String tscheduleLaunchActivity = null;
    private static String thandleLaunchActivity = null;
    private static String tonCreate_Start = null;
    private static String tonCreate_End = null;
    private static String tonStart_End = null;
    private static String tonResume_End = null;
    /**
     * Time of the AppLaunch_LaunchTime line; once set, parseRsultFromArray captures nothing from
     * later lines.
     */
    private static String tAppAtWindowVisible = null;
    /**
     * Time of the last windowsVisible line, used as the end time when no AppLaunch_LaunchTime line
     * was found.
     */
    private static String tAppAtWindowVisibleBack = null;
    /**
     * Taken from the AppLaunch_LaunchTime line; without one they stay null and the report prints
     * the word null.
     */
    private static String app_name = null;
    private static String app_PID = null;

    /**
     * Resets the cancel flag, the error and every captured time, so a report does not reuse times
     * from an earlier call.
     */
    private static void initVarible() {
        cancelToReturn = false;
        errorString = null;

        tTouchDown = null;
        thandleMotion = null;
        tLauncherTouchEvent = null;
        tLauncherstartActivitySafely = null;
        tstartActivity = null;
        tscheduleLaunchActivity = null;
        thandleLaunchActivity = null;
        tonCreate_Start = null;
        tonCreate_End = null;
        tonStart_End = null;
        tonResume_End = null;
        tAppAtWindowVisible = null;
        tAppAtWindowVisibleBack = null;

        app_name = null;
        app_PID = null;
    }

    /**
     * Phase two entry point: builds the report from the lines phase one left in readLogFromMain
     * and writes it to out. Without a prior getAppLaunchOut the buffer is empty and the report
     * holds only headings, null times and a zero launch time. Returns false only when saving
     * fails.
     */
    public static boolean getResultFromLaunchOut(String out) {
        cancelToReturn = false;
        errorString = null;
        tAppAtWindowVisible = null;

        initVarible();

        readLogToResult.clear();
        // The seventeen step patterns replace phase one's three tags; their order fixes the case
        // numbers in parseRsultFromArray.
        patternTagArray.clear();
        patternTagArray.add(patternAPPdown_01);
        patternTagArray.add(patternHandleMotion_02);
        patternTagArray.add(patternTouchEvent_03);
        patternTagArray.add(patternstartActivitySafely_04);
        patternTagArray.add(patternstartActivityNow_05);
        patternTagArray.add(patternscheduleLaunchActivity_06);
        patternTagArray.add(patternhandleLaunchActivity_07);
        patternTagArray.add(patternActivityStart_08);
        patternTagArray.add(patternActivityEnd_09);
        patternTagArray.add(patternActivityonStart_10);
        patternTagArray.add(patternActivityonStart_End_11);
        patternTagArray.add(patternActivityonResume_12);
        patternTagArray.add(patternActivityonResume_End_13);
        patternTagArray.add(patternattachApplication_14);
        patternTagArray.add(patternattachApplication_End_15);
        patternTagArray.add(patternAppLaunch_LaunchTime_16);
        patternTagArray.add(patternwindowsVisible_17);

        System.out.println("result pattern size:" + patternTagArray.size());

        // A cancelled parse skips saving and still reports success
        if (parseRsultFromArray() && !saveResultToFile(out)) {
            return false;
        }
        return true;
    }

    /**
     * Scans readLogFromMain for step markers and fills readLogToResult. Each line is tried against
     * the patterns in order and stops at the first hit; hits on onStart +, onResume + and
     * attachApplication record nothing. Returns false only on cancel.
     */
    private static boolean parseRsultFromArray() {
        for (String currentLine: readLogFromMain) {
            matcher = patternResultLog.matcher(currentLine);
            if (matcher.matches()) {
                String currentTime = matcher.group(1);
                String msg = matcher.group(2);
                // Capture stops at the first AppLaunch_LaunchTime line; later lines are still read
                // but not matched against any step.
                if (tAppAtWindowVisible == null) {
                    int index = 0;
                    for (Pattern p : patternTagArray) {
                        gPatten = p;
                        if (cancelToReturn) {
                            return false;
                        }
                        if (checkMatch(msg)) {
                            switch (index) {
                            case 0: // AppLaunch_dispatchPtr:Down
                                tTouchDown = currentTime;
                                break;
                            case 1: // handleMotion
                                thandleMotion = currentTime;
                                break;
                            case 2: // TouchEvent
                                tLauncherTouchEvent = currentTime;
                                break;
                            case 3: // Launcher.startActivitySafely
                                tLauncherstartActivitySafely = currentTime;
                                break;
                            case 4: // startActivity now
                                tstartActivity = currentTime;
                                break;
                            case 5: // scheduleLaunchActivity
                                tscheduleLaunchActivity = currentTime;
                                break;
                            case 6: // handleLaunchActivity
                                thandleLaunchActivity = currentTime;
                                break;
                            case 7: // activity.onCreate +
                                tonCreate_Start = currentTime;
                                break;
                            case 8: // activity.onCreate -
                                tonCreate_End = currentTime;
                                break;
                            case 10: // activity.onStart -
                                tonStart_End = currentTime;
                                break;
                            case 12: // activity.onResume -
                                tonResume_End = currentTime;
                                break;
                            case 15: // AppLaunch_LaunchTime
                                tAppAtWindowVisible = currentTime;
                                // matcher now belongs to the LaunchTime pattern through
                                // checkMatch, so its groups give the name and pid.
                                app_name = matcher.group(1);
                                app_PID = matcher.group(2);
                                break;
                            case 16: { // windowsVisible
                                tAppAtWindowVisibleBack = currentTime;
                                // windowsVisible lines go into the report at once, so they appear
                                // above the summary block, as the message, a comma and the time.
                                String ret = new String(" " + msg + ", " + tAppAtWindowVisibleBack);
                                readLogToResult.add(ret);
                                break;
                            }
                            }
                            break;
                        }
                        index++;
                    }
                }
            }
        }

        // Fall back to the last windowsVisible time as the end of the launch.
        if (tAppAtWindowVisible == null) {
            tAppAtWindowVisible = tAppAtWindowVisibleBack;
        }
        readLogToResult.add("=====================================================================");
        String value = String.format("    Application: %s (pid:%s)", app_name, app_PID);
        readLogToResult.add(value);
        value = String.format("    Application launch start time: %s sec.", tTouchDown);
        readLogToResult.add(value);
        value = String.format("    Application launch end time: %s sec.", tAppAtWindowVisible);
        readLogToResult.add(value);

        // Total launch time is end minus start, both parsed as seconds; zero when either is
        // missing and clamped to zero when negative, so start 10.000 and end 10.500 give 0.5. A
        // time token that is not a number makes Double.parseDouble throw NumberFormatException out
        // of this method.
        double app_launch_time = 0.0;
        if (tAppAtWindowVisible != null && tTouchDown != null) {
            app_launch_time = Double.parseDouble(tAppAtWindowVisible) - Double.parseDouble(tTouchDown);
        }
        if (app_launch_time < 0) {
            app_launch_time = 0.0f;
        }
        value = String.format("    Application launch time: %6.6f sec.", app_launch_time);
        readLogToResult.add(value);
        readLogToResult.add("    -----------------------------------------------------------");
        readLogToResult.add("    [Steps]| End time(s)|  Time(s) |  Percentage |  Duration Description");
        readLogToResult.add("    -------+-----------+-------------+-------------------------");

        // Each row below needs both of its times and a positive total; dur is the step's time
        // minus the earlier step's, clamped at zero, and the percentage is dur over the total.
        // With touch down 10.000, handleMotion 10.020 and total 0.5, row 1 shows 0.020000 and
        // 04.000000%. i counts only printed rows, so step numbers stay consecutive.
        double dur = 0.0f;
        int i = 1;

        if (thandleMotion != null && tTouchDown != null && app_launch_time > 0) {
            dur = Double.parseDouble(thandleMotion) - Double.parseDouble(tTouchDown);
            if (dur < 0) {
                dur = 0.0f;
            }
            value = String.format("      [%2d] |  %s   |  %6.6f |  %09f%% |  Issue TouchDown event to ViewRoot", i, thandleMotion, dur, (dur
                    / app_launch_time * 100));
            readLogToResult.add(value);
            i++;
        }

        // With a Launcher TouchEvent the Launcher rows are used; without it, startActivity is
        // timed straight from handleMotion in the else branch.
        if (tLauncherTouchEvent != null) {

            if (thandleMotion != null && app_launch_time > 0) {
                dur = Double.parseDouble(tLauncherTouchEvent) - Double.parseDouble(thandleMotion);
                if (dur < 0) {
                    dur = 0.0f;
                }
                value = String.format(
                        "      [%2d] |  %s   |  %6.6f |  %09f%% |  ViewRoot dispatches the touch down event to Launcher ",
                        i, tLauncherTouchEvent, dur, (dur /
                                app_launch_time * 100));
                readLogToResult.add(value);
                i++;
            }

            // Timed from handleMotion, not from the TouchEvent row above.
            if (tLauncherstartActivitySafely != null && thandleMotion != null && app_launch_time > 0) {
                dur = Double.parseDouble(tLauncherstartActivitySafely) - Double.parseDouble(thandleMotion);
                if (dur < 0) {
                    dur = 0.0f;
                }
                value = String
                        .format(
                                "      [%2d] |  %s   |  %6.6f |  %09f%% |  Launcher handles the touch down event to prepare to start an activity",
                                i,
                                tLauncherstartActivitySafely, dur, (dur / app_launch_time * 100));
                readLogToResult.add(value);
                i++;

                // Nested, so the startActivity row prints only after a startActivitySafely row,
                // and it is timed from startActivitySafely.
                if (tstartActivity != null && app_launch_time > 0) {
                    dur = Double.parseDouble(tstartActivity) - Double.parseDouble(tLauncherstartActivitySafely);
                    if (dur < 0) {
                        dur = 0.0f;
                    }
                    value = String
                            .format(
                                    "      [%2d] |  %s   |  %6.6f |  %09f%% |  Launcher starts an activity intent ",
                                    i,
                                    tstartActivity, dur, (dur / app_launch_time * 100));
                    readLogToResult.add(value);
                    i++;
                }
            }
        } else {
            if (tstartActivity != null && thandleMotion != null && app_launch_time > 0) {
                dur = Double.parseDouble(tstartActivity) - Double.parseDouble(thandleMotion);
                if (dur < 0) {
                    dur = 0.0f;
                }
                value = String.format(
                        "      [%2d] |  %s   |  %6.6f |  %09f%% |  AM starts an activity intent ", i,
                        tstartActivity, dur, (dur / app_launch_time * 100));
                readLogToResult.add(value);
                i++;
            }
        }

        // Later rows are timed from the previous step whether or not that step's own row was
        // printed; this one uses tstartActivity even when the Launcher branch skipped its row.
        if (tstartActivity != null && tscheduleLaunchActivity != null && app_launch_time > 0) {
            dur = Double.parseDouble(tscheduleLaunchActivity) - Double.parseDouble(tstartActivity);
            if (dur < 0) {
                dur = 0.0f;
            }
            value = String.format(
                    "      [%2d] |  %s   |  %6.6f |  %09f%% |  AMS notifies ActivityThread to launch activity via IPC ",
                    i, tscheduleLaunchActivity, dur, (dur / app_launch_time * 100));
            readLogToResult.add(value);
            i++;
        }

        if (thandleLaunchActivity != null && tscheduleLaunchActivity != null && app_launch_time > 0) {
            dur = Double.parseDouble(thandleLaunchActivity) - Double.parseDouble(tscheduleLaunchActivity);
            if (dur < 0) {
                dur = 0.0f;
            }
            value = String
                    .format(
                            "      [%2d] |  %s   |  %6.6f |  %09f%% |  ActivityThread starts to handle the IPC request ",
                            i, thandleLaunchActivity, dur,
                            (dur / app_launch_time * 100));
            readLogToResult.add(value);
            i++;
        }

        if (thandleLaunchActivity != null && tonCreate_Start != null && app_launch_time > 0) {
            dur = Double.parseDouble(tonCreate_Start) - Double.parseDouble(thandleLaunchActivity);
            if (dur < 0) {
                dur = 0.0f;
            }
            value = String.format("      [%2d] |  %s   |  %6.6f |  %09f%% |  Ready to onCreate ", i,
                    tonCreate_Start, dur, (dur
                            / app_launch_time * 100));
            readLogToResult.add(value);
            i++;
        }

        if (tonCreate_End != null && tonCreate_Start != null && app_launch_time > 0) {
            dur = Double.parseDouble(tonCreate_End) - Double.parseDouble(tonCreate_Start);
            if (dur < 0) {
                dur = 0.0f;
            }
            value = String.format("      [%2d] |  %s   |  %6.6f |  %09f%% |  AP onCreate ", i,
                    tonCreate_End, dur, (dur
                            / app_launch_time * 100));
            readLogToResult.add(value);
            i++;
        }

        // The onStart and onResume rows run from the previous callback's end, so each spans the
        // gap before the callback plus the callback itself.
        if (tonCreate_End != null && tonStart_End != null && app_launch_time > 0) {
            dur = Double.parseDouble(tonStart_End) - Double.parseDouble(tonCreate_End);
            if (dur < 0) {
                dur = 0.0f;
            }
            value = String.format("      [%2d] |  %s   |  %6.6f |  %09f%% |  AP onStart ", i,
                    tonStart_End, dur, (dur / app_launch_time * 100));
            readLogToResult.add(value);
            i++;
        }

        if (tonResume_End != null && tonStart_End != null && app_launch_time > 0) {
            dur = Double.parseDouble(tonResume_End) - Double.parseDouble(tonStart_End);
            if (dur < 0) {
                dur = 0.0f;
            }
            value = String.format("      [%2d] |  %s   |  %6.6f |  %09f%% |  AP onResume ", i,
                    tonResume_End, dur, (dur / app_launch_time * 100));
            readLogToResult.add(value);
            i++;
        }

        // Last row closes the gap to the end time, which may be the windowsVisible fallback.
        if (tonResume_End != null && tAppAtWindowVisible != null && app_launch_time > 0) {
            dur = Double.parseDouble(tAppAtWindowVisible) - Double.parseDouble(tonResume_End);
            if (dur < 0) {
                dur = 0.0f;
            }
            value = String.format(
                    "      [%2d] |  %s   |  %6.6f |  %09f%% |  onResume_End to AppLaunch Complete(WindowVisible)",
                    i, tAppAtWindowVisible, dur, (dur / app_launch_time * 100));
            readLogToResult.add(value);
            i++;
        }

        return true;
    }

    /**
     * Writes readLogToResult to path, creating or truncating the file. Lines are joined with CR LF
     * and the last has no line break. A cancel stops writing after the current line, yet the
     * method still returns true for the partial file.
     */
    private static boolean saveResultToFile(String path) {
        FileWriter mFilterwriter = null;
        try {
            mFilterwriter = new FileWriter(path);
            System.out.println(path);
        } catch (IOException e) {
            e.printStackTrace();
            errorString = "Can not open result file to save result.";
            return false;
        }

        try {
            int length = readLogToResult.size();
            for (String filter : readLogToResult) {
                mFilterwriter.write(filter);
                if (--length > 0) {
                    mFilterwriter.write(13);
                    mFilterwriter.write(10);
                }
                if (cancelToReturn) {
                    break;
                }
            }
            mFilterwriter.flush();
            mFilterwriter.close();
            mFilterwriter = null;
            return true;
        } catch (IOException e) {
            // On a write failure the writer is still closed; an error from that close is only
            // printed.
            errorString = "Can not save result to file.";
            try {
                mFilterwriter.close();
                mFilterwriter = null;
            } catch (IOException e1) {
                mFilterwriter = null;
                e1.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Asks the running phase to stop at its next check; both entry points clear the flag when they
     * start.
     */
    public static void cancelThisAction() {
        cancelToReturn = true;
    }

    /**
     * Null unless a save in the most recent entry call failed; a missing or blank input file
     * returns false without a message.
     */
    public static String getErrorString() {
        return errorString;
    }

    public static boolean checkFileExist(String in) {
        File file = new File(in);
        if (!file.exists()) {
            return false;
        }
        return true;
    }

    /**
     * Tries gPatten on the whole line and leaves the matcher in the shared field for the caller to
     * read groups from; false when no pattern is set.
     */
    private static boolean checkMatch(String line) {
        if (gPatten == null) {
            return false;
        }
        matcher = gPatten.matcher(line);
        if (matcher.matches()) {
            return true;
        }
        return false;
    }

    /**
     * Reads log_msg. A two-integer message whose event contains launchtime in any case yields the
     * field and end minus start: AP_PROF:LaunchTime:app:1000:1450 gives LaunchAP: app: 450 and
     * true. A two-integer message with another event returns false without the one-integer check.
     * A one-integer message whose event contains dispatchptr only stores its number. Numbers
     * outside int range make Integer.parseInt throw NumberFormatException.
     */
    private static boolean caculateAppLaunchTime() {
        // Caculate launch time.
        matcher = patternTagAP_PROF_Calculate1.matcher(log_msg);
        if (matcher.matches()) {
            String event = matcher.group(1);
            if (event.toLowerCase().contains("launchtime")) {
                touch_down_time = Integer.parseInt(matcher.group(3));
                String submsg = matcher.group(2);
                int endTime = Integer.parseInt(matcher.group(4));
                launchTimeString = new String("LaunchAP: " + submsg + ": " + Integer.toString(endTime - touch_down_time));
                return true;
            }
        } else {
            matcher = patternTagAP_PROF_Calculate2.matcher(log_msg);
            if (matcher.matches()) {
                String event = matcher.group(1);
                if (event.toLowerCase().contains("dispatchptr")) {
                    touch_down_time = Integer.parseInt(matcher.group(3));
                }
            }
        }
        return false;
    }

    /**
     * Filters allLogs into readLogFromMain. Lines that do not parse as logcat lines are skipped;
     * for the rest the message is tried against the three tags in order, and the first hit appends
     * the time, two spaces and the kept text. Returns false only on cancel.
     */
    private static boolean parseMainLog(ArrayList<String> allLogs) {
        for (String currentLine: allLogs) {
            matcher = patternLog.matcher(currentLine);
            if (cancelToReturn) {
                return false;
            }

            if (matcher.matches()) {
                log_msg = matcher.group(5);
                current_Time = matcher.group(1);
                int index = 0;
                for (Pattern p : patternTagArray) {
                    gPatten = p;
                    if (cancelToReturn) {
                        return false;
                    }
                    if (checkMatch(log_msg)) {
                        switch (index) {
                        case 0:
                            // matcher here is the [AppLaunch] tag's, so group 1 is the text after
                            // the bracket.
                            readLogFromMain.add(new String(current_Time + "  " + matcher.group(1)));
                            break;
                        case 1:
                            readLogFromMain.add(new String(current_Time + "  " + log_msg));
                            break;
                        case 2:
                            // Keeps the text after AP_PROF:, and for a launch time record also
                            // appends a starred block with the computed duration.
                            readLogFromMain.add(new String(current_Time + "  " + matcher.group(1)));
                            if (caculateAppLaunchTime()) {
                                readLogFromMain.add("************* Got AP Launch time(ms) *************");
                                readLogFromMain.add(launchTimeString);
                                readLogFromMain.add("**************************************************");
                            }
                            break;
                        }
                        break;
                    }
                    index++;
                }
            }
        }
        return true;
    }

    /**
     * Same write rules as saveResultToFile, applied to readLogFromMain.
     */
    private static boolean saveAPPLuanchLogToFile(String path) {
        FileWriter mFilterwriter = null;
        try {
            mFilterwriter = new FileWriter(path);
            System.out.println(path);
        } catch (IOException e) {
            e.printStackTrace();
            errorString = "Can not open file to save file.";
            return false;
        }

        try {
            int length = readLogFromMain.size();
            for (String filter : readLogFromMain) {
                mFilterwriter.write(filter);
                if (--length > 0) {
                    mFilterwriter.write(13);
                    mFilterwriter.write(10);
                }
                if (cancelToReturn) {
                    break;
                }
            }
            mFilterwriter.flush();
            mFilterwriter.close();
            mFilterwriter = null;
            return true;
        } catch (IOException e) {
            errorString = "Can not save log to file.";
            try {
                mFilterwriter.close();
                mFilterwriter = null;
            } catch (IOException e1) {
                mFilterwriter = null;
                e1.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Phase one entry point: filters the logcat file at in into readLogFromMain and writes it to
     * out. Returns false for a missing, unreadable or blank file or a cancel. When nothing matched,
     * no file is written and the result is true.
     */
    public static boolean getAppLaunchOut(String in, String out) {
        errorString = null;
        cancelToReturn = false;

        if (!checkFileExist(in)) {
            System.out.println("The logcat file doesn't exist.\n" + in);
            return false;
        }
        File file = new File(in);

        BufferedReader reader = null;

        // Phase one uses only the three message tags; this also replaces any step patterns an
        // earlier phase two left.
        readLogFromMain.clear();
        patternTagArray.clear();
        patternTagArray.add(patternTagAppLaunch);
        patternTagArray.add(patternTagwindowsVisible);
        patternTagArray.add(patternTagAP_PROF);

        ArrayList<String> allLogs = new ArrayList<String>();

        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                tempString = tempString.replace("\r", "");
                tempString = tempString.replace("\n", "");
                tempString = tempString.trim();
                if (tempString != null && !"".equals(tempString)) {
                    allLogs.add(tempString);
                }
                // A cancel while reading closes the reader and returns false; the finally block
                // closes it again, which BufferedReader allows.
                if (cancelToReturn) {
                    reader.close();
                    return false;
                }
            }
            System.out.println("allLogs size: " + allLogs.size());
            if (allLogs.size() < 1) {
                return false;
            }

            // parse main log
            if (!parseMainLog(allLogs)) {
                return false;
            }
            System.out.println("readLogFromMain " + readLogFromMain.size());
            // save data to file
            if (readLogFromMain.size() > 0 && !saveAPPLuanchLogToFile(out)) {
                return false;
            }
            // A cancel during saving lands here: the save returned true, but the call reports
            // false.
            return !cancelToReturn;
        } catch (IOException e) {
            System.out.println("IO Exception");
            e.printStackTrace();
            return false;
        } finally {
            System.out.println("finally");
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
        }
    }

}
