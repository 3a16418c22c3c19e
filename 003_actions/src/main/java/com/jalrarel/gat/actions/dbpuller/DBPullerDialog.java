/*
 * Shows a modal SWT dialog that lists exception databases and log folders found on a connected
 * device, lets the user tick rows, and then pulls, deletes or opens them. createUI builds the
 * widgets and fills both tables through a DataPuller; the DB list goes into the DB table, and the
 * log list is kept in retLogList alongside the log table. A pull first records the ticked row
 * indices in dbToPull and logToPull and creates a timestamped local folder. It then runs the copy
 * on a worker thread while a progress dialog polls that thread. Deletion uses the same index
 * lists, running rm on the device and removing table rows as it goes. open must be called after
 * construction and blocks in its own event loop until the shell is disposed.
 */
package com.jalrarel.gat.actions.dbpuller;

import com.jalrarel.gat.common.lib.Utils;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;
import com.jalrarel.gat.common.lib.commands.GatOutputReceiver;
import com.jalrarel.gat.common.lib.commands.GatPcCommand;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Extends the SWT Dialog only for its parent shell and style; the visible window is a separate
 * Shell that createUI builds and this class manages itself.
 */
public class DBPullerDialog extends Dialog {
	/************************** Member Fields *********************************/
	/** The puller dialog's own shell */
	private Shell mShell;
	
	/**
	 * Parent shell taken from the Dialog in createUI; open centres this dialog on it, and it owns
	 * the directory chooser.
	 */
	private Shell mParent;
	
	/** Main display for all UI */
	private Display mDisplay;
	
	/** Size for puller dialog */
	private static final int DLG_WIDTH  = 400;
	private static final int DLG_HEIGHT = 300;
	
	/** The UI component */
	private Table mDbTable;
	/**
	 * Shows the chosen local directory. It is filled from mDbPullerPath and updated by Browse,
	 * while the pull and open actions read mDbPullerPath rather than this widget's text.
	 */
	private Text mPathText;
	/**
	 * Rows here line up by index with retLogList, which is where pull and delete read each log's
	 * path.
	 */
	private Table mLogTable;
	
	/**
	 * Timestamped folder under mDbPullerPath that createFolder makes for each pull. It is null
	 * until the first pull, and every getDestPath result sits under it.
	 */
	private String gatDBRootFolder=null;
	
	/**
	 * Indices of ticked DB table rows, in ascending order, refilled by pullDBFromTarget or
	 * deleteSelectedLogs before each pull or delete.
	 */
	private ArrayList<Integer> dbToPull = new ArrayList<Integer>();
	/**
	 * Same as dbToPull but for the log table; these indices also address retLogList.
	 */
	private ArrayList<Integer> logToPull = new ArrayList<Integer>();
	
	/**
	 * Created lazily by whichever of updateDBTable, updateLogTable or the pull thread needs it
	 * first, then reused.
	 */
	private DataPuller mDataPuller = null;

	/**
	 * Log entries behind mLogTable; pull and delete look an entry up by the same index as its
	 * table row, so delete removes from both together.
	 */
	private ArrayList<LogInfo> retLogList = new ArrayList<LogInfo>();
	
	/**
	 * Prefix of each pull folder name built in createFolder.
	 */
	private final String sGAT="GAT";
	
	/**
	 * Device path currently being pulled. The pull thread writes it, partly via syncExec on the UI
	 * thread, and startPullDBAndLog reads it to show progress.
	 */
	private String mSrcPullingFolder="";
	
	/**
	 * Picks the file manager command used by the Open DB Folder button.
	 */
	private boolean isWindows=true;
	/** Result of the last pull */
	private boolean pullResult;
	
	/**
	 * Cleared by the pull thread when it finishes, after it has stored pullResult, which ends
	 * the wait in startPullDBAndLog.
	 */
	private volatile boolean pullerThreadIsRunning = true;
	
	/** Puller dialog operation channel */
	private GatAdbCommand mGatAdbCommand;
	
	/** Save the original path define in file-explorer, and will update it when select another directory */
	private String mDbPullerPath;
	/************************** Function Implement ****************************/
	/**
	 * Creates a puller dialog for pulling exception DBs and logs from the target.
	 * 
	 * @param gatAdbCommand
	 *            the adb command channel to the target
	 * @param path
	 *            the default local directory for the pulled files
	 */
	public DBPullerDialog(GatAdbCommand gatAdbCommand, String path) {
		// Display.getCurrent() is null off the UI thread, so the dialog must be constructed on the
		// UI thread; its parent is that display's active shell.
		super(Display.getCurrent().getActiveShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		mDbPullerPath = path;
		mGatAdbCommand = gatAdbCommand;
		isWindows=Utils.CURRENT_PLATFORM==Utils.PLATFORM_WINDOWS?true:false;
	}
	
	/**
	 * Make the puller dialog visible and wait for user to finish it.
	 * 
	 * @return the selected local directory, may be null
	 */
	public String open() {
		createUI();
		// If parent or shell create fail, nothing to do anymore.
		if (mParent == null || mShell == null) {
			return mDbPullerPath;
		}

		// Kept in a field so that worker threads can reach the UI thread through syncExec.
		mDisplay = mShell.getDisplay();
		mShell.setMinimumSize(DLG_WIDTH, DLG_HEIGHT);
		// Centres the dialog on the parent: with r.x = 100 and r.width = 1000, cx = 600 and x =
		// 600 - 400 / 2 = 400, and y is found the same way.
		Rectangle r = mParent.getBounds();
		int cx = r.x + r.width / 2;
		int x = cx - DLG_WIDTH / 2;
		int cy = r.y + r.height / 2;
		int y = cy - DLG_HEIGHT / 2;
		mShell.setBounds(x, y, DLG_WIDTH, DLG_HEIGHT);
		// pack resizes the shell to its layout's preferred size and leaves the location alone, so
		// the final size can differ from DLG_WIDTH by DLG_HEIGHT.
		mShell.pack();
		
		mShell.open();

		// Runs a local event loop so open returns only after Cancel or the close box disposes the
		// shell.
		Display display = mParent.getDisplay();
		while (!mShell.isDisposed()) {
			if (!display.readAndDispatch()){
				display.sleep();
			}
		}
		// Returns the directory last chosen with Browse, or the constructor's path if Browse never
		// changed it.
		return mDbPullerPath;
	}
	//create gui
	private void createUI() {
		// Builds three groups in order: location, the two tables with their select buttons, and
		// the action buttons. Both tables are filled from the device here, so opening the dialog
		// queries the device.
		mParent = getParent();
		if (mParent == null){
			return;
		}
		mShell = new Shell(mParent,getStyle());
		mShell.setSize(544, 399);

		if(mShell==null){
			return;
		}
		mShell.setText("DB Puller");

		mShell.setLayout(new GridLayout(1, true));
		
		// Always allow the dialog to close
		mShell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				event.doit = true;
			}
		});

		Group grpLocation = new Group(mShell, SWT.NONE);
		grpLocation.setText("Location");
		grpLocation.setLayout(new GridLayout(7, false));
		GridData gd_grpLocation = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_grpLocation.heightHint = 39;
		gd_grpLocation.widthHint = 669;
		grpLocation.setLayoutData(gd_grpLocation);

		Label spacelable = new Label(grpLocation, SWT.NONE);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		data.widthHint = 50;
		spacelable.setLayoutData(data);
		
		Label lblNewLabel = new Label(grpLocation, SWT.NONE);
		lblNewLabel.setText("Path:");

		spacelable = new Label(grpLocation, SWT.NONE);
		data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		data.widthHint = 50;
		spacelable.setLayoutData(data);
		
		mPathText = new Text(grpLocation, SWT.BORDER);
		mPathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Show the default path
		if (mDbPullerPath != null) {
			mPathText.setText(mDbPullerPath);
		}
		
		spacelable = new Label(grpLocation, SWT.NONE);
		data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		data.widthHint = 50;
		spacelable.setLayoutData(data);
		
		Button btnBrowse = new Button(grpLocation, SWT.NONE);
		btnBrowse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Starts in the current mDbPullerPath; a cancelled chooser returns null and leaves
				// both the text and the field unchanged.
				DirectoryDialog directoryDialog = new DirectoryDialog(mParent.getShell(), SWT.SAVE);
				directoryDialog.setText("Puller All DB/Folders");
				directoryDialog.setFilterPath(mDbPullerPath);
				String tempPath = directoryDialog.open();
				if (tempPath != null) {
					mPathText.setText(tempPath);
					// Keeps mDbPullerPath in step with the text, since the pull and open actions
					// read the field.
					mDbPullerPath = tempPath;
				}
			}
		});
		btnBrowse.setText("Browse");
		data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		data.widthHint = 80;
		btnBrowse.setLayoutData(data);
		spacelable = new Label(grpLocation, SWT.NONE);
		data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		data.widthHint = 50;
		
		Group groupDBLog = new Group(mShell, SWT.NONE);
		groupDBLog.setLayout(new GridLayout(2, false));
		GridData gd_groupDBLog = new GridData(32, SWT.FILL, false, false, 1, 1);
		gd_groupDBLog.horizontalAlignment = SWT.LEFT;
		groupDBLog.setLayoutData(gd_groupDBLog);

		Button btnSelectAll = new Button(groupDBLog, SWT.NONE);
		btnSelectAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Ticks every row in both tables; Deselect All below passes false to clear them.
				checkTableItems(true);
			}
		});
		GridData gd_btnSelectAll = new GridData(32, SWT.CENTER, false, false, 1, 1);
		gd_btnSelectAll.horizontalAlignment = SWT.LEFT;
		btnSelectAll.setLayoutData(gd_btnSelectAll);
		btnSelectAll.setText("Select All");

		Button btnUnSelectAll = new Button(groupDBLog, SWT.NONE);
		btnUnSelectAll.setLayoutData(new GridData(32, SWT.CENTER, false, false, 1, 1));
		btnUnSelectAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				checkTableItems(false);
			}
		});
		btnUnSelectAll.setText("Deselect All");

		Group pullAllDBGroup = new Group(groupDBLog, 1);
		pullAllDBGroup.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		pullAllDBGroup.setText("Exception DB");
		pullAllDBGroup.setLayout(new GridLayout(2, false));
		
		// Column 1 of each row holds the device path, which the pull thread and delete code read
		// back through getText(1).
		mDbTable = new Table(pullAllDBGroup, SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER);
		GridData gd_dbTable = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_dbTable.heightHint = 101;
		mDbTable.setLayoutData(gd_dbTable);
		mDbTable.setHeaderVisible(true);
		mDbTable.setLinesVisible(true);

		TableColumn tblclmnNewColumn = new TableColumn(mDbTable, SWT.NONE);
		tblclmnNewColumn.setWidth(55);
		tblclmnNewColumn.setText("");

		TableColumn tblclmnNewColumn_1 = new TableColumn(mDbTable, SWT.NONE);
		tblclmnNewColumn_1.setWidth(180);
		tblclmnNewColumn_1.setText("Path");

		TableColumn tblclmnNewColumn_2 = new TableColumn(mDbTable, SWT.NONE);
		tblclmnNewColumn_2.setWidth(68);
		tblclmnNewColumn_2.setText("Type");

		TableColumn tblclmnNewColumn_3 = new TableColumn(mDbTable, SWT.NONE);
		tblclmnNewColumn_3.setWidth(155);
		tblclmnNewColumn_3.setText("Module");

		TableColumn tblclmnTime = new TableColumn(mDbTable, SWT.NONE);
		tblclmnTime.setWidth(180);
		tblclmnTime.setText("Time");

		// Filled only after the five columns exist, because updateDBTable sets text by column
		// index 0 to 4.
		updateDBTable();

		Group grpLogGroup = new Group(groupDBLog, 1);
		GridData gd_grpLogGroup = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
		gd_grpLogGroup.heightHint = 133;
		grpLogGroup.setLayoutData(gd_grpLogGroup);
		grpLogGroup.setLayout(new GridLayout(2, false));
		grpLogGroup.setText("Log");

		mLogTable = new Table(grpLogGroup, SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER);
		GridData gd_logTable = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_logTable.heightHint = 121;
		mLogTable.setLayoutData(gd_logTable);
		mLogTable.setHeaderVisible(true);
		mLogTable.setLinesVisible(true);

		TableColumn tblclmnStatus = new TableColumn(mLogTable, SWT.NONE);
		tblclmnStatus.setWidth(55);
		tblclmnStatus.setText("");

		TableColumn tblclmnType = new TableColumn(mLogTable, SWT.NONE);
		tblclmnType.setWidth(155);
		tblclmnType.setText("Type");

		TableColumn tblclmnPath = new TableColumn(mLogTable, SWT.NONE);
		tblclmnPath.setWidth(428);
		tblclmnPath.setText("Path");

		// Fills the log table and replaces retLogList, so row i and retLogList entry i describe
		// the same log.
		updateLogTable();

		/** Create default button */
		Group buttonGroup = new Group(mShell, 1);
		buttonGroup.setText("");
		buttonGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		buttonGroup.setLayout(new GridLayout(5, true));

		Button pullAllDBButton = new Button(buttonGroup, SWT.PUSH);
		GridData gd_pullAllDBButton = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_pullAllDBButton.widthHint = 80;
		pullAllDBButton.setLayoutData(gd_pullAllDBButton);
		pullAllDBButton.setText("Pull");

		pullAllDBButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Does nothing when no path is set; a path that no longer exists gets a warning
				// before anything is pulled.
				if (mDbPullerPath != null) {
					File file = new File(mDbPullerPath);
					if (!file.exists()) {
						System.out.println("directory path does not exit.");
						String info = "Directory path does not exsit.";
						MessageBox warningBox = new MessageBox(mShell, SWT.ICON_WARNING | SWT.OK);
						warningBox.setMessage(info);
						warningBox.open();
						return;
					}
					//if pull db successful, ask "will you open the db/log with LogViewer"
					if (pullDBFromTarget()) {
						String info = "Do you want to open the db/log with LogViewer?";
						MessageBox warningBox = new MessageBox(mShell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
						warningBox.setMessage(info);
						int ret = warningBox.open();
						if (ret == SWT.YES) {
							System.out.println("Call logviewer");
							// Opens the viewer on gatDBRootFolder, which pullDBFromTarget has just
							// set through createFolder.
							openMTKLogViewer();
						}
					}
				}
			}
		});

		Button pullAndParserButton = new Button(buttonGroup, SWT.PUSH);
		GridData gdPullAndParserButton = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		pullAndParserButton.setLayoutData(gdPullAndParserButton);
		pullAndParserButton.setText("Pull and Parser");

		pullAndParserButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (mDbPullerPath != null) {
					File file = new File(mDbPullerPath);
					if (!file.exists()) {
						System.out.println("directory path does not exit.");
						String info = "Directory path does not exsit.";
						MessageBox warningBox = new MessageBox(mShell, SWT.ICON_WARNING | SWT.OK);
						warningBox.setMessage(info);
						warningBox.open();
						return;
					}
					if (pullDBFromTarget()) {
						List<String> cmd = new ArrayList<String>();
						// The parser runs only on Windows.
						if (Utils.CURRENT_PLATFORM==Utils.PLATFORM_WINDOWS) {
							// Runs a batch script found relative to Utils.ECLIPSEROOT and passes
							// it the folder just filled by the pull; on other platforms the pull
							// still happens but nothing is parsed.
							cmd.add(Utils.ECLIPSEROOT+".."+File.separator+".."+File.separator+"tools"+File.separator+"AutoDispatcher.bat");
							cmd.add(gatDBRootFolder);
							GatPcCommand.executePcCommand(cmd.toArray(new String[cmd.size()]));
						}
					}
				}
			}
		});

		Button openFolderBtn = new Button(buttonGroup, SWT.NONE);
		openFolderBtn.setText("Open DB Folder");
		data = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		openFolderBtn.setLayoutData(data);
		openFolderBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String path = null;
				//show the gat db root folder first. If it is null, open the puller path.
				if (gatDBRootFolder != null) {
					path = gatDBRootFolder;
				} else {
					path = mDbPullerPath;
				}
				if (path != null) {
					ArrayList<String> command = new ArrayList<String>();
					// On Windows this runs "cmd /c explorer /select, <path>", which opens the
					// parent folder with path selected; otherwise it runs "nautilus <path>".
					if (isWindows) {
						command.add("cmd");
						command.add("/c");
						command.add("explorer");
						command.add("/select,");
					} else {
						command.add("nautilus");
					}
					command.add(path);
					try {
						Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		});

		Button deleteBtn = new Button(buttonGroup, SWT.NONE);
		deleteBtn.setText("Delete");
		data = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		data.widthHint = 80;
		deleteBtn.setLayoutData(data);
		deleteBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Deletion acts on the device, not the local folder, and starts only after the
				// user answers Yes.
				String info = "Do you want to delete the selected logs "+"except current saving folder?";
				MessageBox deleteConfirmBox = new MessageBox(mShell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				deleteConfirmBox.setMessage(info);
				int ret = deleteConfirmBox.open();
				if (ret == SWT.YES) {
					deleteSelectedLogs();
				}
			}
		});

		Button cancelBtn = new Button(buttonGroup, SWT.NONE);
		cancelBtn.setText("Cancel");
		data = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		data.widthHint = 80;
		cancelBtn.setLayoutData(data);
		cancelBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closing the shell disposes it, which ends the event loop in open.
				mShell.close();
			}
		});
	}
	
	/**
	 * Starts the log viewer executable, located relative to Utils.ECLIPSEROOT. A launch failure is
	 * only printed.
	 */
	private void openMTKLogViewer() {
		String[] commands = null;
		commands = new String[3];
		commands[0] = Utils.ECLIPSEROOT + ".." + File.separator + "MediatekLogView" + File.separator + "MediatekLogView";
		commands[1] = "-mtklog";
		// Points the viewer at the mtklog folder under gatDBRootFolder, because getDestPath places
		// every pulled item under that folder.
		commands[2] = gatDBRootFolder + File.separator + "mtklog";
		try {
			System.out.println("path = "+commands[2]);
			Runtime.getRuntime().exec(commands);
		} catch (Exception ex) {
			System.out.println("DBPullerDialog: " + ex.toString());
		}
	}
	
	/**
	 * Sets the check state of every row in both tables to mCheck; empty tables are skipped by the
	 * loop bounds.
	 */
	private void checkTableItems(boolean mCheck) {
		int index;
		for (index = 0; index < mDbTable.getItemCount();	index++) {
			mDbTable.getItem(index).setChecked(mCheck);
		}
		for (index = 0; index < mLogTable.getItemCount(); index++) {
			mLogTable.getItem(index).setChecked(mCheck);
		}
	}

	/**
	 * Collects ticked rows into dbToPull and logToPull, creates the timestamped folder and runs
	 * the pull. It returns false when both tables are empty, nothing is ticked, the folder cannot
	 * be made, or the pull copied nothing.
	 */
	private boolean pullDBFromTarget() {
		int i = 0;
		int totalDBCount = mDbTable.getItemCount();
		int totalLogCount = mLogTable.getItemCount();
		int total = totalDBCount + totalLogCount;
		if (total > 0) {
			dbToPull.clear();
			totalDBCount = 0;
			for (i = 0; i < mDbTable.getItemCount(); i++) {
				if (mDbTable.getItem(i).getChecked()) {
					dbToPull.add(i);
					totalDBCount++;
				}
			}
			totalLogCount = 0;
			logToPull.clear();
			for (i = 0; i < mLogTable.getItemCount(); i++) {
				if (mLogTable.getItem(i).getChecked()) {
					logToPull.add(i);
					totalLogCount++;
				}
			}
			// Recounts using only ticked rows: with 3 DB rows and 2 log rows of which one of each
			// is ticked, total becomes 2.
			total = totalDBCount + totalLogCount;
			if (total > 0) {
				if (createFolder()) {
					if (pullDBAndLogFile()) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				System.out.println("Check no db to puller");
				return false;
			}
		} else {
			System.out.println("There is no db");
			return false;
		}
	}

	/**
	 * Uses the same selection steps as pullDBFromTarget but needs no local folder; deletion runs
	 * only if at least one row is ticked.
	 */
	private void deleteSelectedLogs() {
		int i = 0;
		int totalDBCount = mDbTable.getItemCount();
		int totalLogCount = mLogTable.getItemCount();
		int total = totalDBCount + totalLogCount;
		if (total > 0) {
			dbToPull.clear();
			totalDBCount = 0;
			for (i = 0; i < mDbTable.getItemCount(); i++) {
				if (mDbTable.getItem(i).getChecked()) {
					dbToPull.add(i);
					totalDBCount++;
				}
			}
			totalLogCount = 0;
			logToPull.clear();
			for (i = 0; i < mLogTable.getItemCount(); i++) {
				if (mLogTable.getItem(i).getChecked()) {
					logToPull.add(i);
					totalLogCount++;
				}
			}
			total = totalDBCount + totalLogCount;
			if (total > 0) {
				deleteLogsInProcess();
			}
		}
	}

	private void deleteLogsInProcess() {
		try {
			// fork = true runs the body off the UI thread while the dialog keeps the UI
			// responsive; cancelable = false hides the cancel button.
			new ProgressMonitorDialog(mShell).run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("Delete selected logs.", IProgressMonitor.UNKNOWN);
					deleteLogsInThread(monitor);
				}
			});
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	private void deleteLogsInThread(final IProgressMonitor monitor) {
		// Runs on the progress dialog's worker thread, so table access goes through
		// mDisplay.syncExec.
		monitor.beginTask("Delete selected logs.", IProgressMonitor.UNKNOWN);
		try {
			monitor.subTask("Restart logs now...");
			monitor.worked(1);
			// Broadcasts a restart command to the device's logger app, then waits 15000 ms before
			// removing anything.
			mGatAdbCommand.executeShellCommand(
					"am broadcast -a com.mediatek.mtklogger.ADB_CMD -e cmd_name restart --ei cmd_target -1");
			Thread.sleep(15000);
			mDisplay.syncExec(new Runnable() {
				@Override
				public void run() {
					String deleteFailedDBList="";	
					// Separates the failed paths listed in the warning box; the property's
					// platform value is used when present.
					String lineSeparator = System.getProperty("line.separator", "/n");
					// Walks dbToPull from the end; because the indices are ascending, removing row
					// 5 before row 2 keeps row 2's index valid.
					for (int i = dbToPull.size() - 1; i >= 0; i--) {
						monitor.subTask("Delete " + mDbTable.getItem(dbToPull.get(i)).getText(1) + " now...");
						monitor.worked(1);
						int index = dbToPull.get(i);
						// Removes the table row only when the device rm reports success, so rows
						// that failed stay visible and are listed in the warning.
						if (mGatAdbCommand.executeShellCommand("rm" + " -r " + mDbTable.getItem(dbToPull.get(i)).getText(1))) {
							mDbTable.remove(index);
						} else {
							deleteFailedDBList=deleteFailedDBList+mDbTable.getItem(dbToPull.get(i)).getText(1)+lineSeparator;
						}
						
					}
					if (!deleteFailedDBList.isEmpty()) {
						String msgStr ="Delete db file(s) failed. "+"Maybe GAT has no root permission to delete files in Data folder."+lineSeparator+"Delete failed db files list:"+lineSeparator+deleteFailedDBList;
						MessageBox warningBox = new MessageBox(mShell, SWT.ICON_WARNING | SWT.OK);
					    warningBox.setMessage(msgStr);
					    warningBox.open();
					}
				}
			});
			// Walks the log indices from the end for the same reason as the DB loop, removing the
			// retLogList entry and the table row at the same index so the two stay aligned.
			for (int i = logToPull.size() - 1; i >= 0; i--) {
				monitor.subTask("Delete " + retLogList.get(logToPull.get(i)).getPath() + " now...");
				monitor.worked(1);
				final int index = logToPull.get(i);
				mGatAdbCommand.executeShellCommand("rm" + " -r " + retLogList.get(logToPull.get(i)).getPath());
				// The int cast selects List.remove(int index) rather than remove(Object), which
				// would look for an equal Integer element.
				retLogList.remove((int)logToPull.get(i));
				mDisplay.syncExec(new Runnable() {
					@Override
					public void run() {
						mLogTable.remove(index);
					}
				});
				mDisplay.syncExec(new Runnable() {
					@Override
					public void run() {
						// Unticks all rows after each removal.
						checkTableItems(false);
					}
				});
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		monitor.done();
	}

	private String getDestPath(String srcPath) {
		// Treats the source as a folder, so creatDir creates the whole destination path.
		return getDestPath(srcPath, false);
	}

	/**
	 * Maps a device path to a local path under gatDBRootFolder and creates the needed directories.
	 * It returns null when no known marker is found or the directory cannot be made. Matching is
	 * case-insensitive.
	 */
	private String getDestPath(String srcPath,boolean isFile) {
		String desPath = null;
		// A path such as "/data/aee_exp/db.00" finds "aee_exp" at 6 and keeps "/db.00", giving
		// "mtklog" + separator + "data_aee_exp/db.00".
		if (srcPath.toLowerCase().contains("data")) {
			int pos = srcPath.toLowerCase().indexOf("aee_exp");
			if (pos > 0) {
				desPath = "mtklog" + File.separator + "data_aee_exp" + 
						srcPath.substring(pos + "aee_exp".length(), srcPath.length());
			} else {
				System.out.println("Find \"data\" but can not find"+"\"aee_exp\" string in"+" path. It is not db log" + desPath);
				return null;
			}
		} else {
			// "/sdcard/mtklog/aee_exp/db.01" finds "mtklog" at 8 and keeps "mtklog/aee_exp/db.01".
			// A path with only "aee_exp" gets "mtklog" + separator put in front.
			int pos = srcPath.toLowerCase().indexOf("mtklog");
			if (pos > 0) {
				desPath = srcPath.substring(pos, srcPath.length());
			} else {
				pos = srcPath.toLowerCase().indexOf("aee_exp");
				if (pos > 0) {
					desPath = srcPath.substring(pos, srcPath.length());
					desPath = "mtklog" + File.separator + desPath;
				} else {
					return null;
				}
			}
		}
		// Every result is rooted in gatDBRootFolder, so createFolder must run before any pull.
		desPath = gatDBRootFolder + File.separator + desPath;	
		// For a file source only its parent directory is created, leaving the file name free for
		// the pull to write.
		if (creatDir(desPath, isFile)) {					
			return desPath;
		} else {
			System.out.println("getDestPath create Dir failed. " + desPath);
			return null;
		}
	}

	/**
	 * Copies every ticked DB and log, then any DataPuller temp folders, on a new thread. It
	 * reports through pullResult and clears pullerThreadIsRunning when done.
	 */
	private void pullActionThread() {
		pullerThreadIsRunning = true;
		new Thread("pull DB and log") {
			@Override
			public void run() {
				System.out.println("Start pull DB and log");
				boolean ret = false;
				for (Integer index : dbToPull) {
					final int sourceIndex = index;
					// Table widgets can only be read on the UI thread, so the path is fetched
					// through a synchronous syncExec.
					mDisplay.syncExec(new Runnable() {
						@Override
						public void run() {
							mSrcPullingFolder = mDbTable.getItem(sourceIndex).getText(1);
						}
					});
					System.out.println("mSrcPullingFolder : " + mSrcPullingFolder);
					final String destFolder = getDestPath(mSrcPullingFolder);
					System.out.println("destFolder : " + destFolder);
					if (destFolder != null) {
						// Folders are pulled with trailing separators on both sides so the
						// folder's contents land in destFolder.
						mGatAdbCommand.pullFolder(mSrcPullingFolder + "/", destFolder + File.separator);
						// The result becomes true as soon as any source gets a destination and is
						// handed to pullFolder.
						ret = true;
					}
				}
				for (Integer index : logToPull) {
					final int sourceIndex = index;
					mDisplay.syncExec(new Runnable() {
						@Override
						public void run() {
							mSrcPullingFolder = retLogList.get(sourceIndex).getPath();
						}
					});
					System.out.println("mSrcPullingFolder : " + mSrcPullingFolder);
					final String destFolder = getDestPath(mSrcPullingFolder,
							(retLogList.get(sourceIndex).isFile()));
					System.out.println("destFolder : " + destFolder);
					if (destFolder != null) {
						// A single file is pulled to its exact destination path; a folder gets the
						// trailing separators used for DBs.
						if (retLogList.get(sourceIndex).isFile()) {
							mGatAdbCommand.pullFolder(mSrcPullingFolder, destFolder);
						} else {
							mGatAdbCommand.pullFolder(mSrcPullingFolder + "/", destFolder + File.separator);
						}
						ret = true;
					}
				}
				if (mDataPuller == null) {
					mDataPuller = new DataPuller(mGatAdbCommand);
				}
				// Temp folders are checked with ls before pulling, and a missing or empty folder
				// is skipped.
				List<String> dbTempFolder = mDataPuller.getDbTempPath();
				for (String aeeTempFolder : dbTempFolder) {
					mSrcPullingFolder = aeeTempFolder;
					GatOutputReceiver lsReceiver = GatOutputReceiver.getInstance();
					mGatAdbCommand.executeShellCommand("ls -1 " + mSrcPullingFolder, lsReceiver);
		    		List<String> lsAdbResult = lsReceiver.getResults();
		    		// Fall back to plain "ls" when "-1" is not supported
		    		if ( lsAdbResult.size() != 0 ) {
		    			// Retries with plain "ls" when the device's ls rejects "-1".
		    			if ( lsAdbResult.get(0).indexOf("Unknown option") != -1 ) {
		    				lsReceiver = GatOutputReceiver.getInstance();
		    				mGatAdbCommand.executeShellCommand("ls " + mSrcPullingFolder, lsReceiver);
		    				lsAdbResult = lsReceiver.getResults();
		    			}
		    		}
		    		if ( lsAdbResult.size() != 0 ) {
		    			// Only the first output line is checked; any output that does not report
		    			// "No such file" leads to a pull of the whole folder.
		    			if ( lsAdbResult.get(0).indexOf("No such file") == -1 ) {
		    				String destFolder = getDestPath(mSrcPullingFolder);
							if (destFolder != null) {
								mGatAdbCommand.pullFolder(mSrcPullingFolder + "/", destFolder + File.separator);
								ret = true;
							}
		    			}
		    		}
				}
				// pullResult is stored before the volatile flag is cleared, so the waiting thread
				// sees the final result once it sees the flag false.
				pullResult = ret;
				pullerThreadIsRunning = false;
			}
		}.start();
	}

	/**
	 * Runs on the progress dialog's worker thread, starts the pull thread and polls every 10 ms
	 * until that thread clears pullerThreadIsRunning.
	 */
	private boolean startPullDBAndLog(IProgressMonitor monitor) {
		monitor.beginTask("Puller DB & Log.", IProgressMonitor.UNKNOWN);
		// Set here as well as in pullActionThread so that the loop cannot see a false value left
		// over from a previous pull.
		pullerThreadIsRunning = true;
		pullActionThread();
		boolean loop_begin = true;

		while (loop_begin) {
			try {
				Thread.sleep(10);
				String temp = new String(mSrcPullingFolder);
				if (temp != null && temp.length() > 0) {
					// Shows the device path the pull thread is currently working on.
					monitor.subTask("Now is pulling: " + temp);
				}
				monitor.worked(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (pullerThreadIsRunning == false) {
				break;
			}
		}
		monitor.done();
		return pullResult;
	}

	/**
	 * Resets pullResult, then blocks in a non-cancelable progress dialog until startPullDBAndLog
	 * returns; if run throws, the result stays false.
	 */
	private boolean pullDBAndLogFile() {
		pullResult = false;
		try {
			new ProgressMonitorDialog(mShell).run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					pullResult = startPullDBAndLog(monitor);
				}
			});
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		return pullResult;
	}

	private boolean creatDir(String path) {
		return creatDir(path, false);
	}

	/**
	 * Returns true when the directory already exists or mkdirs creates it. With isFile, path names
	 * a file and only its parent is created.
	 */
	private boolean creatDir(String path, boolean isFile) {
		File file = new File(path);
		if (isFile){
			file = file.getParentFile();
		}
		if (file.exists()) {
			System.out.println("directory path do exist.");
		} else if (!file.mkdirs()) {
			System.out.println("directory mk dirs failed.");
			return false;
		}
		return true;
	}

	/**
	 * Needs an existing mDbPullerPath. It creates mDbPullerPath/GAT followed by year, underscore,
	 * month and day, underscore, hours, minutes and seconds, so pulls made in different seconds
	 * never share a folder.
	 */
	private boolean createFolder() {
		if (mDbPullerPath == null) {
			System.out.println("directory path is null.");
			return false;
		}
		File file = new File(mDbPullerPath);
		if (!file.exists()) {
			System.out.println("directory path does not exit.");
			return false;
		}
		final Date now = new Date();
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MMdd_HHmmss");
		String strTime = sdf.format(now);
		// Set before creatDir runs, so gatDBRootFolder points at the new name even if creating the
		// directory fails.
		gatDBRootFolder = mDbPullerPath + File.separator + sGAT + strTime;	
		return creatDir(gatDBRootFolder);
	}
	
	private void updateLogTable() {
		if (mDataPuller == null) {
			mDataPuller = new DataPuller(mGatAdbCommand);
		}
		// Replaces retLogList with a fresh list from the device; rows are appended in list order
		// so that row indices match list indices.
		retLogList = mDataPuller.getLogList();
        // Turns off redraw while adding rows so the table repaints once at the end.
        mLogTable.setRedraw(false);
        for (LogInfo s : retLogList) {
            if (s != null) {
                TableItem itemTable = new TableItem(mLogTable, SWT.NONE);
                itemTable.setText(0, "");
                if (s.getType() != null) {
                    itemTable.setText(1, s.getType());
                }else {
                    itemTable.setText(1, "N/A");
                }
                if (s.getPath() != null) {
                	itemTable.setText(2, s.getPath());
                }else {
                	itemTable.setText(2, "N/A");
                }
                // New rows start ticked, so Pull with no changes copies everything listed.
                itemTable.setChecked(true);
            }
        }
        mLogTable.setRedraw(true);
    }

    private void updateDBTable() {
    	if (mDataPuller == null) {
			mDataPuller = new DataPuller(mGatAdbCommand);
		}
    	// Columns 1 to 4 get path, type, module and time; any null value shows as "N/A".
    	final ArrayList<DBInfo> ret = mDataPuller.getDbList();
        mDbTable.setRedraw(false);
        for (DBInfo s : ret) {
            if (s != null) {
                TableItem itemTable = new TableItem(mDbTable, SWT.NONE);
                itemTable.setText(0, "");
                if (s.getPath() != null) {
                    itemTable.setText(1, s.getPath());
                }else {
                    itemTable.setText(1, "N/A");
                }
                if (s.getType() != null) {
                    itemTable.setText(2, s.getType());
                }else {
                    itemTable.setText(2, "N/A");
                }
                if (s.getModule() != null) {
                    itemTable.setText(3, s.getModule());
                }else {
                    itemTable.setText(3, "N/A");
                }
                if (s.getTime() != null) {
                    itemTable.setText(4, s.getTime());
                }else {
                    itemTable.setText(4, "N/A");
                }
                itemTable.setChecked(true);
            }
        }
        mDbTable.setRedraw(true);
	}
}
