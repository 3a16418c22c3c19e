/*
 * Shows a device's processes in a tree beside a thread panel, and starts a gdb session on a chosen
 * process. Selecting a device rebuilds the tree input with one RTTDevice node from FillTreeData
 * and starts a background poller that swaps in a fresh process list every two seconds until
 * another device is selected. Selecting a process row reads the start of its executable on the
 * device to decide 32 or 64 bit, then tells the registered listeners (the thread panel among
 * them), but only when the selected object changes. The context menu's debug action asks for
 * settings, runs gdbserver on the device in a background shell, forwards the port and opens a host
 * gdb in a terminal window.
 */
package com.jalrarel.gat.process.view;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.MultiLineReceiver;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.android.ddmuilib.SelectionDependentPanel;
import com.android.ddmuilib.TableHelper;
import com.jalrarel.gat.common.lib.Utils;
import com.jalrarel.gat.common.lib.commands.GatOutputReceiver;
import com.jalrarel.gat.common.lib.symbol.SymbolPath;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class RTTControlPanel extends SelectionDependentPanel {

    private Tree mTree;
    private TreeViewer mTreeViewer;

    private static final int REFRESH_RATE = 2000;

    public static final int ICON_WIDTH = 16;

    private static final String RTT_PREFS_COL_DEVICE_SERIAL = "rttPanel.Col0"; //$NON-NLS-1$
    private static final String RTT_PREFS_COL_PID = "rttPanel.Col1"; //$NON-NLS-1$
    private static final String RTT_PREFS_COL_PPID = "rttPanel.Col2"; //$NON-NLS-1$
    private static final String RTT_PREFS_COL_VSS = "rttPanel.Col3"; //$NON-NLS-1$
    private static final String RTT_PREFS_COL_RSS = "rttPanel.Col4"; //$NON-NLS-1$
    private static final String RTT_PREFS_COL_PID_CPU = "rttPanel.Col5"; //$NON-NLS-1$
    private static final String RTT_PREFS_COL_USER = "rttPanel.Col6"; //$NON-NLS-1$

    public static final String ICON_DISABLE = "disable.png";
    public static final String ICON_ENABLE = "enable.png";

    /**
     * Set false by the gdbserver output thread when the port cannot be bound; read by
     * startGDBServer once its wait ends.
     */
    boolean isAttached=true;
    /**
     * Source of both the device node added on selection and the process list each poll puts under
     * it.
     */
    private FillTreeData mTreeDataInitHandle = new FillTreeData();
    /**
     * Tree input, holding at most one device node; every read or change is made while synchronized
     * on this list, and the poller always uses element 0.
     */
    private List<RTTDevice> mRTTDevices = new ArrayList<RTTDevice>();
    /**
     * Set true by deviceSelected to end the running poller; the new poller clears it after its
     * first sleep.
     */
    private volatile boolean mStopCheckRttDeviceChange;
    /** The one poller that runs; an earlier one ends when it sees it was replaced. */
    private volatile Thread mCheckThread;
    /**
     * While true the poller keeps looping but skips its refreshes.
     */
    private boolean mIsProcessLock;
    private final ArrayList<IRTTDeviceTreeSelecterListner> mListeners =
            new ArrayList<IRTTDeviceTreeSelecterListner>();
    /**
     * Static, so it is shared by every panel instance: the last process sent to listeners,
     * compared by reference in notifyListeners and by PID value when reselecting a row after a
     * refresh.
     */
    private static RTTPid currentPid = null;
    
    private RTTThreadPanel mRTTThreadPanel;
    
    private IAction mOpenGDBAction ;
    private String mSymbolPath = null;
    private IPreferenceStore mPrefStore;
    private IDevice mCurrentDevice;
    
    /**
     * Result of the last 32/64-bit probe, made when a process row is selected; startGDBCmd uses it
     * to choose gdbserver64 and the app_process64 symbol file.
     */
    private boolean mIs64bit_CurrentProcess;
    /**
     * True when the current device reports an arm64 ABI; recomputed on each device selection and
     * copied into each selected RTTPid.
     */
    private boolean mAAch64;
    
    public static final String PREFS_SOURCE_PATH = "process.source.path";
    public static final String PREFS_GDB_PORT = "process.gdb.port";

    /**
     * Written by the gdbserver output thread and polled by the UI thread in startGDBServer, hence
     * volatile.
     */
    private volatile boolean isGDBServerStarted;
    
    public RTTControlPanel(IPreferenceStore prefStore) {
        mPrefStore = prefStore;
    }
    
    
    /**
     * Gives the parent a one-column grid so the sash from createViews fills it; the panel returns
     * null instead of a created control.
     */
    protected Control createControl(Composite parent) {
        GridLayout g = new GridLayout(1,false);
        parent.setLayout(g);
        createViews(parent);

        return null;        
    }
    private void createViews(Composite parent) {

        // The left process tree is created before the right thread tab, which sets their
        // left-to-right order in the sash.
        SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
        sash.setLayoutData(new GridData(GridData.FILL_BOTH));

        createLeftPIDPanel(sash);
        createRightThreadPanel(sash);

    }
    public void setFocus() {
        mTree.setFocus();
    }

    @Override
    protected void postCreation() {
    }
    

    @Override
    public void deviceSelected() {
        // Emptied first so the tree never shows the old device's node while the new one is set up.
        synchronized (mRTTDevices) {
            mRTTDevices.clear();
        }
        // Makes any earlier poller leave its loop at its next check.
        mStopCheckRttDeviceChange = true;
        mCurrentDevice = getCurrentDevice();
        // The thread panel is told about every change, a null device included, before the early
        // return below.
        mRTTThreadPanel.deviceSelected(mCurrentDevice);
        if (mCurrentDevice == null) {
            refreshTreeViewer();
            return;
        }
        mAAch64 = isAAch64();
         // The poller sleeps two seconds before its first check, which leaves time for the node to
         // be added below; if the list is still empty when it checks, it ends for good.
         checkUpdateRttDevice();
        synchronized (mRTTDevices) {
            mRTTDevices.add(mTreeDataInitHandle.getRttDevice(mCurrentDevice));
        }
        refreshTreeViewer();
    }

    @Override
    public void clientSelected() {
    }
    
    /**
     * May be called from the poller thread: the work is queued with asyncExec so it runs on the UI
     * thread. SWT throws SWTException from getDisplay once the tree is disposed, which is caught
     * below.
     */
    private void refreshTreeViewer() {
        try {
            Display display = mTree.getDisplay();
            display.asyncExec(new Runnable() {
                public void run() {

                    mTreeViewer.refresh();
                    if (currentPid == null)
                        return;

                    if (mTree.getItems() == null || mTree.getItems().length == 0)
                        return;

                    // Only the children of the first top-level item are searched, which is the
                    // single device node.
                    TreeItem[] children = mTree.getItems()[0].getItems();

                    for (TreeItem item : children) {
                        Object data = item.getData();

                        if (data instanceof RTTPid) {

                            RTTPid pid = (RTTPid) data;

                            // Matched by PID value, not by object, so the row is found again after
                            // a poll has replaced the children list.
                            if (pid.getPid().equals(currentPid.getPid())) {
                                // Selecting in code raises no SWT selection event, so listeners
                                // are not notified again.
                                mTree.select(item);
                                break;
                            }
                        }
                    }
                }
            });
        } catch (SWTException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Stored as well as forwarded, so a value set before the thread panel exists is passed to it
     * when it is created.
     */
    public void setSymboPath(String symbolPath) {
        mSymbolPath = symbolPath;
        if (mRTTThreadPanel != null) {
            mRTTThreadPanel.setSymbolPath(mSymbolPath);
        }
    }
    
    /**
     * Sets up the right thread panel.
     */
    private void createRightThreadPanel(Composite parent) {

        parent.setLayout(new FillLayout());

        TabFolder folder = new TabFolder(parent, SWT.NONE);

        TabItem item = new TabItem(folder, SWT.NONE);
        item.setText("Thread");
        item.setToolTipText("Thread");


        // Registered as a selection listener, so each process selection in the tree updates the
        // thread panel.
        mRTTThreadPanel = new RTTThreadPanel(mPrefStore);
        mRTTThreadPanel.setSymbolPath(mSymbolPath);
        addSelectionListener(mRTTThreadPanel);
        item.setControl(mRTTThreadPanel.createPanel(folder));

    }
    
    /**
     * Sets up the left panel with all the controls
     */
    private void createLeftPIDPanel(Composite parent) {


        Composite panel = new Composite(parent, SWT.NONE);

        FillLayout l = new FillLayout();

        panel.setLayout(l);


        mTree = new Tree(panel, SWT.SINGLE | SWT.FULL_SELECTION);
        mTree.setHeaderVisible(true);
        mTree.setLinesVisible(true);

        TableHelper.createTreeColumn(mTree, "Name", SWT.LEFT,
                "xx0123456789abcdef", RTT_PREFS_COL_DEVICE_SERIAL, mPrefStore);
        TableHelper.createTreeColumn(mTree, "PID", SWT.LEFT,
                "999", RTT_PREFS_COL_PID, mPrefStore);
        TableHelper.createTreeColumn(mTree, "PPID", SWT.LEFT,
                "PPID", RTT_PREFS_COL_PPID, mPrefStore);
        TableHelper.createTreeColumn(mTree, "VSS", SWT.LEFT,
                "11171", RTT_PREFS_COL_VSS, mPrefStore);
        TableHelper.createTreeColumn(mTree, "RSS", SWT.LEFT,
                "1896", RTT_PREFS_COL_RSS, mPrefStore);
        TableHelper.createTreeColumn(mTree, "CPU", SWT.LEFT,
                "0%", RTT_PREFS_COL_PID_CPU, mPrefStore);
        TableHelper.createTreeColumn(mTree, "USER", SWT.LEFT,
                "USER", RTT_PREFS_COL_USER, mPrefStore);
        
        // Column 5 is CPU; a width of 0 that cannot be resized hides it from the user.
        mTree.getColumn(5).setWidth(0);
        mTree.getColumn(5).setResizable(false);
        
        mTreeViewer = new TreeViewer(mTree);
        // Expands every level, so the device node's processes show without a click.
        mTreeViewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
        mTreeViewer.setContentProvider(new RTTTreeContentProvider());
        mTreeViewer.setLabelProvider(new RTTTreeLabelProvider());
        // The live list is the input; changes to it appear only after mTreeViewer.refresh runs in
        // refreshTreeViewer.
        mTreeViewer.setInput(mRTTDevices);
        addMenuToTree();

        // Each selection runs notifySelectChange on the UI thread, including its device shell
        // command for a process row.
        mTree.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                notifySelectChange();
            }
        });
    }
    
    private void addMenuToTree() {
        MenuManager mmgr = new MenuManager();
        mOpenGDBAction = new Action() {
            @Override
            public String getText() {
                return "&Start GDB Debug";
            }


            @Override
            public void run() {
                TreeItem[] items = mTree.getSelection();
                // Acts only on a single process row; a selected device row does nothing.
                if (items.length == 1 && items[0].getData() instanceof RTTPid) {
                    startGDBCmd((RTTPid)items[0].getData());
                }
            }
        };
        mmgr.add(mOpenGDBAction);
        // Starts disabled; menuShown re-enables it each time the menu opens on exactly one process
        // row.
        mOpenGDBAction.setEnabled(false);

        Menu menu = mmgr.createContextMenu(mTree);
        menu.addMenuListener(new MenuListener() {
            public void menuHidden(MenuEvent e) {
            }

            public void menuShown(MenuEvent e) {
                TreeItem[] items = mTree.getSelection();
                mOpenGDBAction.setEnabled(items.length == 1 && items[0].getData() instanceof RTTPid);
            }
        });

        mTree.setMenu(menu);
   
    }
    
    /**
     * True if any reported ABI contains "arm64": for example ["arm64-v8a", "armeabi-v7a"] gives
     * true; an empty list gives false.
     */
    private boolean isAAch64() {
        List<String> AbiList = mCurrentDevice.getAbis();
        for(String Abi:AbiList) {
            if(Abi.contains("arm64")) {
                return true;
            }
        }
        return false;
    }
    /**
     * Reads the first 5 bytes of /proc/<pid>/exe with dd and looks for an output line containing
     * "ELF". Shell errors are only printed, and if no such line arrives the result is false, so
     * the process is treated as 32-bit. The receiver is a shared instance from getInstance.
     */
    private boolean is64bit(String pid) {
        GatOutputReceiver gatOutputReceiver = GatOutputReceiver.getInstance();
        try {
            mCurrentDevice.executeShellCommand("dd if=/proc/" + pid + "/exe bs=5 count=1",
                    gatOutputReceiver);
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (AdbCommandRejectedException e) {
            e.printStackTrace();
        } catch (ShellCommandUnresponsiveException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        List<String> resultList = gatOutputReceiver.getResults();
        for(String line:resultList) {
            if(line.contains("ELF")) {
                // byte 4 of the ELF header is the class: 1 means 32-bit
                byte ehdr[] = line.getBytes();
                if (ehdr[4] == 1)
                    return false;
                else
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Refuses processes with PPID "0" or "2", adbd and gdbserver itself; otherwise gets settings
     * from a dialog, starts gdbserver, forwards the port and launches a host gdb.
     */
    private void startGDBCmd(RTTPid rttPid) {
        String ppid = rttPid.getPPid();
        if (ppid.equals("0") || ppid.equals("2") || rttPid.getName().equals("/sbin/adbd")|| rttPid.getName().equals("./system/bin/gdbserver")) {
            MessageDialog.openWarning(mTree.getShell(), "Debug Not Support", "The process " + rttPid.getName() + " can not be debug!");
        } else {
            String pid = rttPid.getPid();
            // Also the working directory of the launched gdb, so ./gdb and startGDB.bat are found
            // there.
            final String GDB_PATH = Utils.GAT_SDK_PATH  + "bin" ;
            
            // These Python paths are passed to startGDB.bat on Windows only.
            final String PYTHONROOT = Utils.GAT_PREBUILT_PATH + File.separator + "python";
            String PYTHON_HOME = PYTHONROOT;
            String PYTHON_LIB = PYTHONROOT + File.separator + "lib" + File.separator + "python2.7";
            try {
                // Dialog defaults come from the SymbolPath singleton and the preference store; the
                // dialog's values then override all three.
                String symbolPath = SymbolPath.getInstance().getSymbolPath();
                String sourcePath = mPrefStore.getString(PREFS_SOURCE_PATH);
                int port = mPrefStore.getInt(PREFS_GDB_PORT);
                
                // Shown in the dialog: three system properties joined by underscores.
                String deviceInfo = "Device Information: ";
                deviceInfo += mCurrentDevice.getProperty("ro.product.name");
                deviceInfo += "_" + mCurrentDevice.getProperty("ro.mediatek.version.release");
                deviceInfo += "_" + mCurrentDevice.getProperty("ro.build.type");
                
                GDBDebugSettings gdbSetDialog = new GDBDebugSettings(mTree.getShell());
                int rs = gdbSetDialog.open(deviceInfo, port, symbolPath, sourcePath);
                // SWT.NO means the dialog was cancelled, and nothing is started.
                if (rs == SWT.NO) {
                    return;
                }
                
                symbolPath = gdbSetDialog.getSymbolPath();
                sourcePath = gdbSetDialog.getSourcePath();
                port = gdbSetDialog.getPort();
                // Saved before gdbserver starts, so the next dialog opens with this port even if
                // the start fails.
                mPrefStore.setValue(PREFS_GDB_PORT, port);
                // Relies on notifySelectChange having probed this process when its row was
                // selected.
                if(!startGDBServer(port, pid, mIs64bit_CurrentProcess)) {
                    MessageBox mb=new MessageBox(mTree.getShell(),SWT.ICON_ERROR | SWT.OK);
                    mb.setMessage("The port:" + port + " is already in use.");
                    mb.open();
                    return;          
                }
                
                // Same port on host and device, so gdb's "target remote localhost:<port>" reaches
                // gdbserver.
                mCurrentDevice.createForward(port, port);
                String pidName = rttPid.getName();
                // These service names are mapped to their binaries so the named-binary branch
                // below loads the right symbol file.
                if(pidName.equals("media.codec")) {
                    pidName = "/system/bin/mediacodec";
                }
                if(pidName.equals("media.extractor")) {
                    pidName = "/system/bin/mediaextractor";                 
                }
                
                if (Utils.CURRENT_PLATFORM == Utils.PLATFORM_WINDOWS) {
                    String commandStr = GDB_PATH + File.separator + "startGDB.bat";                    
                    commandStr += " " + PYTHON_HOME + " " + PYTHON_LIB;

                        // A name with no dot that is not zygote or system_server loads its own
                        // binary: "/system/bin/vold" gives symbolPath + "/system/bin/vold". A
                        // dotted name such as "com.android.phone", or zygote or system_server,
                        // loads app_process64 or app_process32 according to the probe.
                        if (pidName.indexOf(".") == -1
                                && !pidName.equals("zygote") && !pidName.equals("system_server")) {
                            // Backslashes become forward slashes for gdb; quotes are written as
                            // backslash-quote pairs inside the single cmd.exe command string.
                            commandStr += " -ex \\\"file " + symbolPath.replaceAll("\\\\", "/") + pidName + "\\\"";
                        } else {
                            commandStr += " -ex \\\"file " + symbolPath.replaceAll("\\\\", "/") 
                                    + (mIs64bit_CurrentProcess ? "/system/bin/app_process64"
                                            : "/system/bin/app_process32") + "\\\"";
                        }
                        
                        // Passed with -iex, which gdb runs before loading the file, unlike the -ex
                        // commands.
                        commandStr += " -iex \\\"set osabi GNU/Linux\\\"";
                        commandStr += " -ex \\\"target remote localhost:" + port + "\\\"";
                    // Only a non-blank symbol path sets the shared-library prefix, so gdb looks
                    // for libraries under the symbol tree.
                    if (symbolPath != null
                            && !"".equals(symbolPath.trim()))
                        commandStr += " -ex \\\"set solib-absolute-prefix " + symbolPath
                                + "\\\"";
                    if (sourcePath != null
                            && !"".equals(sourcePath.trim())) {
                        // Same key as PREFS_SOURCE_PATH, so the next dialog shows this source
                        // path.
                        mPrefStore.setValue("process.source.path", sourcePath);
                        commandStr += " -d \\\"" + sourcePath + "\\\"";
                    }

                    // "start" opens a new console window, so gdb runs apart from this process.
                    Runtime.getRuntime().exec(("cmd.exe /c start " + commandStr),
                            null, new File(GDB_PATH));
                } else {
                    // bash -c runs `./gdb "$@"; bash`: the next "bash" becomes $0 and every later
                    // item becomes one argument of "$@", so paths with spaces need no quoting; the
                    // final bash keeps the xterm open after gdb exits.
                    ArrayList<String> command = new ArrayList<String>();
                    command.add("xterm");
                    command.add("-e");
                    command.add("bash");
                    command.add("-c");
                    command.add("./gdb \"$@\"; bash");
                    command.add("bash");
                        if (pidName.indexOf(".") == -1 
                                && !pidName.equals("zygote") && !pidName.equals("system_server")) {
                            command.add("-ex");
                            // Here the symbol path is used as given, with no slash conversion, and
                            // the quotes are part of gdb's own command text.
                            command.add("file \"" + symbolPath + pidName + "\"");
                        } else {
                            command.add("-ex");
                            command.add("file \"" + symbolPath
                                    + (mIs64bit_CurrentProcess ? "/system/bin/app_process64"
                                            : "/system/bin/app_process32") + "\"");
                        }
                        command.add("-ex");
                        command.add("target remote localhost:" + port);
                    if (symbolPath != null
                            && !"".equals(symbolPath.trim())) {
                        command.add("-ex");
                        command.add("set solib-absolute-prefix " + symbolPath);
                    }
                    if (sourcePath != null
                            && !"".equals(sourcePath.trim())) {
                        mPrefStore.setValue("process.source.path", sourcePath);
                        command.add("-d");
                        command.add(sourcePath);

                        }
                    // An argument array, so Java does no splitting; the working directory makes
                    // ./gdb resolve inside GDB_PATH.
                    Runtime.getRuntime().exec(command.toArray(new String[command.size()]),
                            null, new File(GDB_PATH));                 
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                MessageDialog.openError(mTree.getShell(), "Start GDB Debug", e1.toString());
            } catch (TimeoutException e) {
                e.printStackTrace();
                MessageDialog.openError(mTree.getShell(), "Start GDB Debug", e.toString());
            } catch (AdbCommandRejectedException e) {
                e.printStackTrace();
                MessageDialog.openError(mTree.getShell(), "Start GDB Debug", e.toString());
            }
        }
    }
    
    /**
     * Runs "gdbserver :<port> --attach <pid>" in its own thread, because the shell call blocks as
     * long as gdbserver runs, while the UI thread polls the flags every 100 ms. The first batch of
     * output that lacks the bind error ends the wait with true, even before "Listening on port"
     * appears; the bind error gives false.
     */
    private boolean startGDBServer(final int port, final String pid, final boolean is64bit) {
        isAttached = true;
        isGDBServerStarted = false;
        final String gdbserver = (is64bit ? "./system/bin/gdbserver64 :" : "./system/bin/gdbserver :");
        Thread server = new Thread("StartGDBServer:" + pid) {

            @Override
            public void run() {
                try {
                    mCurrentDevice.executeShellCommand(gdbserver + port + " --attach " + pid,
                            new MultiLineReceiver() {
                                // Never cancels, so the receiver stays attached for the whole
                                // debug session.
                                public boolean isCancelled() {
                                    return false;
                                }

                                public void processNewLines(String[] lines) {
                                    for (String line : lines) {

                                        if (line
                                                .indexOf("Listening on port " + port) != -1) {
                                            isGDBServerStarted = true;
                                        }
                                        if (line
                                                .indexOf("Can't bind address: Address already in use.") != -1) {
                                            // Attach is cleared before started is set, so the
                                            // waiting loop never ends with started true and attach
                                            // not yet cleared.
                                            isAttached = false;
                                            isGDBServerStarted = true;
                                            return;
                                        }
                                    }
                                    // Any batch without the bind error counts as started.
                                    isGDBServerStarted = true;
                                }

                            }, 0);
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (AdbCommandRejectedException e) {
                    e.printStackTrace();
                } catch (ShellCommandUnresponsiveException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        };
        server.start();
        // The wait also ends when the command ends or fails before gdbserver said a word.
        while (!isGDBServerStarted && server.isAlive()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // If the thread ends with no output at all, started stays false and the result is false.
        return isAttached && isGDBServerStarted;
    }
    
    public void addSelectionListener(IRTTDeviceTreeSelecterListner listener) {
        mListeners.add(listener);
    }

    public void removeSelectionListener(IRTTDeviceTreeSelecterListner listener) {
        mListeners.remove(listener);
    }

    /**
     * Acts only on a single selected row: a device row notifies with null, which clears
     * currentPid, and a process row is probed and then notified. The probe is a blocking shell
     * command run on the UI thread.
     */
    private void notifySelectChange() {


        TreeItem[] items = mTree.getSelection();

        if (items.length == 1) {
            Object data = items[0].getData();

            if (data instanceof RTTDevice) {
                notifyListeners(null);
            } else if (data instanceof RTTPid) {

                RTTPid pid = (RTTPid) data;
                // Also kept in mIs64bit_CurrentProcess, which startGDBCmd reads later.
                mIs64bit_CurrentProcess = is64bit(pid.getPid()); 
                pid.UpdateProcessIs64bit(mIs64bit_CurrentProcess);
                pid.UpdateDeviceIsAArch64(mAAch64);
                notifyListeners(pid);
            }
        }
    }
    
    private void notifyListeners(RTTPid pid) {
        // because this is called from the panel selection event, we
        // need to check that the selection change is for a new process.
        if (pid != currentPid) {
            // A new RTTPid object for the same PID, as after a poll, counts as a change, so
            // listeners are notified again.
            currentPid = pid;
            for (IRTTDeviceTreeSelecterListner listener : mListeners) {
                try {
                    listener.selectionChanged(pid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Poller timeline: started at t=0, it sleeps 2 s and clears the stop flag, then each loop
     * checks whether it should stop, sleeps 2 s and refreshes, so the first refresh comes at about
     * t=4 s. The new thread is stored in mCheckThread before it starts, so an older poller sees at
     * its next check that it was replaced.
     */
    private void checkUpdateRttDevice() {
        mCheckThread = new Thread("checkUpdateRttDevice"){

            @Override
            public void run() {
                
                try {
                    sleep(REFRESH_RATE);
                    // This undoes the stop that deviceSelected set before starting this poller; an
                    // older poller still running then ends through the mCheckThread check.
                    mStopCheckRttDeviceChange = false;
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                while(true) {
                    
                    if (mStopCheckRttDeviceChange || mCheckThread != this) 
                        break;
                    
                    try {
                        sleep(REFRESH_RATE);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(mIsProcessLock)
                        continue;
                    synchronized (mRTTDevices) {
                        // An empty list ends this poller for good; a new one starts only on the
                        // next device selection.
                        if ( mRTTDevices == null || mRTTDevices.size() <=0 || mCurrentDevice == null)
                            break;
                        RTTDevice  currentRttDevice = mRTTDevices.get(0);
                        // The old list is emptied in place before the new list object replaces it.
                        currentRttDevice.getChildren().clear();
                        currentRttDevice.setChildren(mTreeDataInitHandle.getDevicePID(mCurrentDevice));
                        // Inside the lock this only queues work for the UI thread, so the lock is
                        // not held while the tree redraws.
                        refreshTreeViewer();
                    }
                }
            }
        };
        mCheckThread.start();
    }
    
    /**
     * While locked, polls leave the process list as it is; they resume on the first cycle after
     * unlocking.
     */
    public void setProcessLock(boolean state) {
        mIsProcessLock = state;
    }
}
