/*
 * Runs a singleton application-launch profiling session against a device reached through
 * IGatAdbCommand, driven by SWT dialogs on the caller's shell. startAppLauchTime is the only
 * method that sets the shared device, shell and save-folder fields, and it then walks a fixed
 * sequence: pick a timestamped output folder, open logcat.out, build the pull list, start a
 * background logcat capture, arm the tracing and profiling counters, wait for the user twice, stop
 * tracing, pull the device files on a worker thread under a progress dialog, and finally parse the
 * captured log. The main-log writer, the receiver and the pull-progress fields are shared between
 * the UI thread and those worker threads. startParseLog converts the pulled trace with gtkwave,
 * using the pull list built by an earlier session.
 */
package com.jalrarel.gat.profile.applaunch;

import com.android.ddmlib.Log;
import com.android.ddmlib.MultiLineReceiver;
import com.jalrarel.gat.common.lib.Utils;
import com.jalrarel.gat.common.lib.commands.GatOutputReceiver;
import com.jalrarel.gat.common.lib.commands.IGatAdbCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class AppLaunchTimeFeature {
  /**
   * Device command channel, null until the first startAppLauchTime; startMainLog does nothing
   * while it is null.
   */
  private IGatAdbCommand mGatAdbCommand;
  // for save APPLaunch result
  private String mLauchTimeDataToSavePath = null;

  private Shell mShell = null;
  /**
   * Local file names, each created inside the timestamped save folder.
   */
  private final String OUT_LOG_AP_LAUNCH = "AP_launch_log.out";
  private final String OUT_LOGCAT = "logcat.out";
  private final String OUT_RESULT = "result.out";
  private final String OUT_CPUTIME = "cputime.out";
  private final String OUT_TRACE = "trace.out";
  private final String OUT_TRACE_VCD = "trace.vcd";
  private final String OUT_TRACEVIEW = "traceview.out"; /* from /data/data */
  private final String OUT_MEMPROF = "memprof.out";

  //mtk main log handler
  private MainLogCatOuputReceiver mCurrentMainLogCat = null;
  /**
   * Receives every captured logcat line; it is set to null when closed or after a write failure,
   * and lines arriving while it is null are dropped.
   */
  private FileWriter mtkMainLogwriter = null;
  /**
   * Cleared by the puller thread once its last pull returns; startPullDBAndLog polls it to end its
   * wait loop.
   */
  private boolean mPullerThreadIsRunning;
  /**
   * Device path currently being pulled, read by the progress loop for the subtask label.
   */
  private String mSrcPullLog;
  /**
   * Pull outcome handed from the worker threads back to startPullFiles.
   */
  private boolean mPullResult;

  /**
   * Device-side sources pulled after profiling; triggerProfiling also resets the cputime and
   * memprof entries.
   */
  private final String SCR_CPUTIME = "/proc/mtprof/cputime";
  private final String SCR_TRACE = "/sys/kernel/debug/tracing/trace";
  private final String SCR_APPLAUNCH_TRACE = "/data/data/applaunch.trace";
  private final String SCR_MEMPROF = "/proc/mtprof/memprof";

  /**
   * Output path handed to gtkwave: trace.vcd in the save folder.
   */
  private String mGtkWaveFile = null;
  /**
   * Index into mLogToPull of the file converted by gtkwave; 6 is the third destination entry, the
   * local trace.out.
   */
  private int mSwitchGtkIndex = 0;

  // for pull and need parse log
  private final int TOTAL_LOG_TO_PULL = 4;
  /**
   * Holds four device sources at indexes 0 to 3 followed by their local destinations at 4 to 7, so
   * source i pairs with destination i + TOTAL_LOG_TO_PULL.
   */
  private ArrayList<String> mLogToPull = new ArrayList<String>();

  /**
   * Local paths derived by openMainLogFile from the save folder.
   */
  private String mainLog;
  private String appLaunch_out = null;
  private String result_out = null;
  private static AppLaunchTimeFeature mInstance;

  /**
   * Two-stage parse: the captured logcat is first reduced into AP_launch_log.out, and the result
   * step runs only when that stage reports success.
   */
  private void parseResultLog() {
    if (parseAppLaunchLog()) {
      // get the result data
      APPLaunchTimeResultParser.getResultFromLaunchOut(result_out);
    }
  }

  private boolean parseAppLaunchLog() {
    // A missing logcat.out is reported in a warning box and stops parsing before the parser reads
    // it.
    if (APPLaunchTimeResultParser.checkFileExist(mainLog) == false) {
      MessageBox msg = new MessageBox(mShell, SWT.ICON_WARNING | SWT.OK);
      msg.setMessage("The main log file doesn't exist.\n" + mainLog);
      msg.open();
      return false;
    }
    return APPLaunchTimeResultParser.getAppLaunchOut(mainLog, appLaunch_out);

  }

  // init the pull log file
  private void initPullLogFile() {
    // drop entries from any previous run so the indexes below stay valid
    mLogToPull.clear();

    // target path
    mLogToPull.add(SCR_CPUTIME);
    mLogToPull.add(SCR_MEMPROF);
    mLogToPull.add(SCR_TRACE);
    mLogToPull.add(SCR_APPLAUNCH_TRACE);

    // destination path
    mLogToPull.add(mLauchTimeDataToSavePath + File.separator + OUT_CPUTIME);
    mLogToPull.add(mLauchTimeDataToSavePath + File.separator + OUT_MEMPROF);
    mLogToPull.add(mLauchTimeDataToSavePath + File.separator + OUT_TRACE);
    mLogToPull.add(mLauchTimeDataToSavePath + File.separator + OUT_TRACEVIEW);

    // gtkwave
    mGtkWaveFile = mLauchTimeDataToSavePath + File.separator + OUT_TRACE_VCD;
    mSwitchGtkIndex = 6;
  }

  /**
   * Receives logcat output from ddmlib in batches of lines and appends each line to the main log
   * file until cancelled; each capture thread gets its own receiver.
   */
  private final class MainLogCatOuputReceiver extends MultiLineReceiver {
    public boolean isCancelled = false;

    public MainLogCatOuputReceiver() {
      // Lines are trimmed of surrounding whitespace before being written.
      setTrimLine(true);
    }

    public void processNewLines(String[] lines) {
      // Once cancelled, any batches still delivered are discarded rather than written.
      if (!isCancelled) {
        for (String line : lines) {
          saveMainLogToFile(line);
        }
      }
    }

    public boolean isCancelled() {
      return isCancelled;
    }
  }

  /**
   * Writes the line plus a newline and flushes, so the file on disk stays current. On a write
   * failure the writer is closed and nulled, so every later line is silently skipped until
   * openMainLogFile runs again.
   */
  private void saveMainLogToFile(String line) {
    if (mtkMainLogwriter != null) {
      try {
        mtkMainLogwriter.write(line);
        mtkMainLogwriter.write('\n');
        mtkMainLogwriter.flush();
      } catch (IOException e) {
        try {
          mtkMainLogwriter.close();
          mtkMainLogwriter = null;
        } catch (IOException e1) {
          mtkMainLogwriter = null;
          e1.printStackTrace();
        }
        e.printStackTrace();
      }
    }
  }

  /**
   * Starts a background logcat capture that feeds the main log file. Any earlier receiver is
   * cancelled first, so only the newest capture keeps writing.
   */
  private void startMainLog() {

    if (mGatAdbCommand == null) {
      return;
    }

    if (mCurrentMainLogCat != null) {
      mCurrentMainLogCat.isCancelled = true;
    }
    // The thread keeps its own receiver, so a later run's receiver is not used or cleared by it.
    final MainLogCatOuputReceiver receiver = new MainLogCatOuputReceiver();
    mCurrentMainLogCat = receiver;
    new Thread("APP Launch MainLogcat") {
      @Override
      public void run() {
        // wait for the device to come online
        while (!mGatAdbCommand.getDevice().isOnline()) {
          // check the cancel status before sleeping
          if (mCurrentMainLogCat == null || receiver.isCancelled) {
            return;
          }

          try {
            sleep(2000);
          } catch (InterruptedException e) {
            return;
          }
        }

        // check the cancel status after we're ready
        if (mCurrentMainLogCat == null) {
          return;
        }

        if (receiver.isCancelled) {
          return;
        }

        // logcat never ends on its own; the receiver's isCancelled() is what lets this shell
        // command return. When it does, the field is cleared, if it still holds this receiver,
        // whether or not an exception was thrown.
        try {
          // we're ready, launch the command.
          mGatAdbCommand.getDevice().executeShellCommand(
              "logcat -v time", receiver, 0);

        } catch (Exception e) {
          Log.e("MainLogcat", e);
        } finally {
          if (mCurrentMainLogCat == receiver) {
            mCurrentMainLogCat = null;
          }
        }
      }
    }.start();
  }

  /**
   * Cancelling the receiver lets the logcat command return on its capture thread; the file is
   * closed here right away, so lines arriving in between are dropped by saveMainLogToFile.
   */
  private void stopMainlog() {
    if (mCurrentMainLogCat != null) {
      mCurrentMainLogCat.isCancelled = true;
    }
    closeMainLogFile();
  }

  private AppLaunchTimeFeature() {
  }

  /**
   * Created lazily and synchronized, so concurrent callers share one instance and therefore one
   * set of session fields.
   */
  public static synchronized AppLaunchTimeFeature getInstance() {
    if (mInstance == null) {
      mInstance = new AppLaunchTimeFeature();
    }
    return mInstance;
  }

  /**
   * Reads the property through the shared GatOutputReceiver; the first line that is exactly 0 or 1
   * decides, other lines are skipped, and no match counts as disabled.
   */
  public boolean isAPPLaunchTimeEnabled(IGatAdbCommand gatAdbCommand) {
    GatOutputReceiver receiver = GatOutputReceiver.getInstance();
    gatAdbCommand.executeShellCommand("getprop persist.applaunchtime.enable", receiver);

    for (Object result : receiver.getResults()) {
      String line = (String) result;
      if (line.equals("0")) {
        return false;
      } else if (line.equals("1")) {
        return true;
      }
    }
    // Default not enabled
    return false;
  }

  /**
   * Sets the property, opens permissions on /data/data and reboots the device; nothing here waits
   * for the device to come back.
   */
  public void enableAppLaunchTime(IGatAdbCommand gatAdbCommand) {
    if (isAPPLaunchTimeEnabled(gatAdbCommand)) {
      MessageDialog.openInformation(mShell, "", "It has been enabled!");
      return;
    }
    gatAdbCommand.executeShellCommand("setprop persist.applaunchtime.enable 1");
    gatAdbCommand.executeShellCommand("chmod 777 /data/data");
    gatAdbCommand.executeAdbCommand("reboot");
  }

  public void startAppLauchTime(IGatAdbCommand gatAdbCommand, Shell shell) {
    if (!isAPPLaunchTimeEnabled(gatAdbCommand)) {
      MessageDialog.openWarning(mShell, "", "Please enable it first!");
      return;
    }
    // Stored before any helper runs, because every later step reads these fields rather than
    // parameters.
    mGatAdbCommand = gatAdbCommand;
    mShell = shell;

    // open a dialog to choose a folder, and make a folder with the current time in it
    mLauchTimeDataToSavePath = openFolderToSave();
    // A cancelled folder dialog or a failed folder creation ends the session before anything is
    // opened or sent to the device.
    if (mLauchTimeDataToSavePath == null) {
      return;
    }

    // init a log file to save the main loginfo
    if (openMainLogFile() == false) {
      // If logcat.out cannot be created, the session stops before the pull list is built or the
      // device log is cleared.
      return;
    }

    // init pull log file
    initPullLogFile();

    // adb init
    initBeforeStart();
    // wait user confirm to start profiling
    if (waitUserConfirm("Press OK to start profiling.",
        SWT.ICON_INFORMATION | SWT.OK | SWT.CANCEL)) {
      // trigger profiling
      triggerProfiling();
      //  wait user confirm to stop profiling
      waitUserConfirm("After APP launching completed. Then press OK to stop profiling.",
          SWT.ICON_INFORMATION | SWT.OK);
      // stop profiling
      stopProfiling();
      // start pull out the log
      boolean needParse = startPullFiles();
      // Device teardown and the closing of logcat.out come after the pull, and stopMainlog closes
      // the file before parseResultLog reads it.
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      // adb deinit
      deInitAPPLaunch();
      // stop mainLog
      stopMainlog();

      // Parsing and opening the folder happen only when the pull reported success; a failed or
      // interrupted pull leaves the pulled files unparsed.
      if (needParse) {
        // parse the log
        parseResultLog();
        // open the folder to save launch log
        openAPPLaunchResultFolder(mLauchTimeDataToSavePath);

      }
    } else {
      // stop mainLog
      stopMainlog();
    }
  }

  /**
   * On Windows, explorer with /select, highlights the folder inside its parent; on other platforms
   * nautilus opens it. A launch failure is only printed.
   */
  private void openAPPLaunchResultFolder(String path) {
    // open the folder to save the launch time result and data
    ArrayList<String> command = new ArrayList<String>();
    if (Utils.CURRENT_PLATFORM == Utils.PLATFORM_WINDOWS) {
      command.add("cmd");
      command.add("/c");
      command.add("explorer");
      command.add("/select,");
      command.add(path);
    } else {
      // for Linux
      command.add("nautilus");
      command.add(path);
    }
    try {
      Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
    } catch (IOException e1) {
      e1.printStackTrace();
    }
  }

  /**
   * Skips the conversion when the pulled trace.out is absent locally.
   */
  private void switchLogToGtkwave() {
    String filePath = mLogToPull.get(mSwitchGtkIndex);
    File file = new File(filePath);
    if (file.exists()) {
      switchLogToGtkwave(filePath, mGtkWaveFile);
    }
  }

  /**
   * Launches the bundled gtkwave binary with input and output as its two arguments and returns
   * without waiting. Two threads drain the process's stderr and stdout to the console, so the
   * child cannot stall on a full pipe, and each then waits for the process to exit.
   */
  public void switchLogToGtkwave(String input, String output) {
    ArrayList<String> command = new ArrayList<String>();

    String gtkWavExePath = Utils.GAT_PREBUILT_PATH + File.separator + "spsstools" + File.separator + "gtkwave" + File.separator + "bin"
        + File.separator + "gtkwave";

    command.add(gtkWavExePath);
    command.add(input);
    command.add(output);

    try {
      final Process process =
          Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
      new Thread("") {
        @Override
        public void run() {
          InputStreamReader is = new InputStreamReader(process.getErrorStream());
          BufferedReader resultReader = new BufferedReader(is);

          try {
            while (true) {
              String line = resultReader.readLine();
              if (line == null) {
                break;
              }

              System.out.println("recv: error" + line);
            }

            process.waitFor();
          } catch (IOException e) {
            return;
          } catch (InterruptedException e) {
            return;
          }
        }
      }.start();

      new Thread("") {
        @Override
        public void run() {
          InputStreamReader is = new InputStreamReader(process.getInputStream());
          BufferedReader resultReader = new BufferedReader(is);

          try {
            while (true) {
              String line = resultReader.readLine();
              if (line == null) {
                break;
              }

              System.out.println("recv: input" + line);
            }

            process.waitFor();
          } catch (IOException e) {
            return;
          } catch (InterruptedException e) {
            return;
          }
        }
      }.start();

    } catch (IOException e1) {
      e1.printStackTrace();
    }
  }

  /**
   * Uses the paths set by the most recent initPullLogFile.
   */
  public void startParseLog() {
    switchLogToGtkwave();
  }

  /**
   * Only kernel tracing is switched off here.
   */
  private void stopProfiling() {
    // stop ktrace log
    mGatAdbCommand.executeShellCommand("echo 0 > /sys/kernel/debug/tracing/tracing_enabled");
  }

  /**
   * Blocks on a modal box; only OK returns true, and any other button returns false.
   */
  private boolean waitUserConfirm(String msg, int style) {
    MessageBox ms = new MessageBox(mShell, style);
    ms.setMessage(msg);
    if (ms.open() == SWT.OK) {
      return true;
    }
    return false;
  }

  /**
   * Tracing is stopped before the counters are reset and switched on again only after profiling is
   * re-enabled, so the captured trace starts after the reset.
   */
  private void triggerProfiling() {
    // stop ktrace log before resetting
    mGatAdbCommand.executeShellCommand("echo 0 > /sys/kernel/debug/tracing/tracing_enabled");

    // reset cputime profiling
    mGatAdbCommand.executeShellCommand("echo 0 > " + SCR_CPUTIME);
    // reset memprof profiling
    mGatAdbCommand.executeShellCommand("echo 0 > " + SCR_MEMPROF);
    // enable both cputime & memprof profiling
    mGatAdbCommand.executeShellCommand("echo 3 > /proc/mtprof/status");

    // start ktrace log
    mGatAdbCommand.executeShellCommand("echo 1 > /sys/kernel/debug/tracing/tracing_enabled");
  }

  /**
   * Clearing the device log buffer before startMainLog means the capture starts with lines logged
   * during this session.
   */
  private void initBeforeStart() {
    mGatAdbCommand.executeShellCommand("echo 1 > /proc/log_ts");
    // clear the logcat buffer
    mGatAdbCommand.executeShellCommand("logcat -c");
    // start mainline logcat
    startMainLog();
  }

  /**
   * Reverses the /proc/log_ts write made by initBeforeStart.
   */
  private void deInitAPPLaunch() {
    mGatAdbCommand.executeShellCommand("echo 0 > /proc/log_ts");
  }

  /**
   * Any previous writer is closed first, so the branch below always runs. For a save folder D it
   * derives D/logcat.out, D/AP_launch_log.out and D/result.out using the platform separator.
   * FileWriter truncates an existing logcat.out, and a create failure returns false with the
   * writer left null.
   */
  private boolean openMainLogFile() {
    closeMainLogFile();
    if (mtkMainLogwriter == null) {
      mainLog = mLauchTimeDataToSavePath + File.separator + OUT_LOGCAT;
      appLaunch_out = mLauchTimeDataToSavePath + File.separator + OUT_LOG_AP_LAUNCH;
      result_out = mLauchTimeDataToSavePath + File.separator + OUT_RESULT;
      try {
        mtkMainLogwriter = new FileWriter(mainLog);
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
    }
    return true;
  }

  private void closeMainLogFile() {
    {
      if (mtkMainLogwriter != null) {
        try {
          mtkMainLogwriter.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        mtkMainLogwriter = null;
      }
    }
  }

  /**
   * A missing root is reported only on the console and yields null; otherwise folder creation
   * shows its own warning boxes on failure.
   */
  private String createTimeFolder(String root) {
    File file = new File(root);
    if (!file.exists()) {
      System.out.println("APP launch time root directory is not exist!\n" + root);
      return null;
    }
    return GenerateTimeFolder.createFolderWithCurrentTime(mShell, root, true);
  }

  /**
   * Returns null when the dialog is cancelled, which startAppLauchTime treats as an abort.
   */
  private String openFolderToSave() {
    DirectoryDialog directoryDialog = new DirectoryDialog(mShell, SWT.SAVE);
    directoryDialog.setText("Please select folder to save result");
    String directoryName = directoryDialog.open();
    if (directoryName != null) {
      return createTimeFolder(directoryName);
    }
    return null;
  }

  // a progress dialog for pulling files
  private boolean startPullFiles() {
    // Runs the pull in a forked, non-cancellable progress dialog; the result comes back through
    // mPullResult, and an exception from the runnable or an interruption yields false.
    try {
      new ProgressMonitorDialog(mShell).run(true, false, new IRunnableWithProgress() {
        public void run(IProgressMonitor monitor) throws InvocationTargetException,
            InterruptedException {
          mPullResult = startPullDBAndLog(monitor);
        }
      });
    } catch (InvocationTargetException e1) {
      e1.printStackTrace();
      return false;
    } catch (InterruptedException e1) {
      e1.printStackTrace();
      return false;
    }
    return mPullResult;
  }

  /**
   * Pulls each source i to destination i + 4 in order on its own thread, then clears the running
   * flag and sets mPullResult. mSrcPullLog is updated before each pull so the progress loop can
   * show it.
   */
  private void pullActionThread() {
    mPullerThreadIsRunning = true;
    new Thread("puller APP Launch log") {
      public void run() {
        for (int index = 0; index < TOTAL_LOG_TO_PULL; index++) {
          mSrcPullLog = mLogToPull.get(index);
          String destFolder = mLogToPull.get(index + TOTAL_LOG_TO_PULL);
          if (destFolder != null) {
            mGatAdbCommand.pullFolder(mSrcPullLog, destFolder);
          }
        }
        mPullerThreadIsRunning = false;
        mPullResult = true;
      }
    }.start();
  }

  /**
   * IProgressMonitor.UNKNOWN makes the bar indeterminate. The loop polls every 10 ms until
   * the puller thread clears mPullerThreadIsRunning.
   */
  private boolean startPullDBAndLog(IProgressMonitor monitor) {
    monitor.beginTask("Pull App Launch Time result.", IProgressMonitor.UNKNOWN);
    mPullerThreadIsRunning = true;
    pullActionThread();
    boolean loopBegin = true;
    while (loopBegin) {
      try {
        Thread.sleep(10);
        // Copied to a local so the null check and the label use the same value while the puller
        // thread may change the field.
        String temp = mSrcPullLog;
        if (temp != null && temp.length() > 0) {
          monitor.subTask("Now is pulling: " + temp);
        }
        monitor.worked(1);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      // Checked after each sleep, so the loop always makes at least one 10 ms pass.
      if (!mPullerThreadIsRunning) {
        break;
      }
    }
    monitor.done();
    return mPullResult;
  }
}
