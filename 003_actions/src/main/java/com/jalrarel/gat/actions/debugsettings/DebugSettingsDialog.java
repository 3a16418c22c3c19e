/*
 * A modal SWT dialog that edits a set of AEE debug options for a device and sends them as adb
 * shell commands through the GatAdbCommand passed to the constructor. Picking a preset radio calls
 * setAEEDebugLevel, which fills the option fields with that preset's values and pushes them back
 * into the widgets. Each editable widget's listener writes its value back into the matching field.
 * The option widgets must exist before setAEEDebugLevel runs, which is why createContents applies
 * the first preset only after building them. Apply turns the fields into a sequence of aee
 * commands, while the Debug Control buttons run their own commands at once.
 */
package com.jalrarel.gat.actions.debugsettings;

import com.jalrarel.gat.common.lib.commands.GatAdbCommand;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/**
 * Dialog for configuring the AEE debug settings of an adb device:
 * debug level presets, DB location and count, exception level,
 * UART kernel log level, coredump and red screen options, and
 * the Debug15 malloc debugging switch.
 */
public class DebugSettingsDialog extends Dialog {
	protected Object result;
	protected Shell mShell;

	//user's setting
	protected int mAEEDebugLevel;		// [radio]
	/**
	 * Index into DB_LOCATION, 0 to 2.
	 */
	protected int mDBLocation;		// [combo]
	/**
	 * DB count, kept in the spinner's range of 1 to 20.
	 */
	protected int mDBCapcity;		// [spinner]
	/**
	 * Index into AEE_LEVEL; the labels equal their indices, so this number is also the value sent
	 * to the device.
	 */
	protected int mExpLevel;			// [combo]
	/**
	 * Index into KERN_LEVEL, 0 (EMERG) to 7 (DEBUG); Apply sends the index, not the name.
	 */
	protected int mKernelLogLevel;	// [combo]
	protected boolean mCoredump;		// [checkbox]
	protected boolean mRedScreen;		// [checkbox]
	
	// AEE Debug mode level
	protected static final int AEE_LEVEL_OFF = 0;
	/**
	 * The preset numbers double as the value sent with "aee -m" on Apply.
	 */
	protected static final int AEE_LEVEL_MTKEng = 1;
	protected static final int AEE_LEVEL_MTKUSER = 2;
	protected static final int AEE_LEVEL_OEMEng = 3;
	protected static final int AEE_LEVEL_OEMUSER = 4;
	
	/**
	 * Labels for the DB Location combo, indexed by mDBLocation.
	 */
	protected static final String DB_LOCATION[] = {
		"SDcard Only",
		"SDCARD and ROM",
		"ROM Only"
	};
	
	/**
	 * Items for the Exception Level combo, indexed by mExpLevel.
	 */
	protected static final String AEE_LEVEL[] = {
		"0",
		"1",
		"2",
		"3",
		"4"
	};
	
	/**
	 * Items for the UART kernel log level combo, in the order of their indices 0 to 7, indexed by
	 * mKernelLogLevel.
	 */
	protected static final String KERN_LEVEL[] = {
		"EMERG",
		"ALERT",
		"CRIT",
		"ERR",
		"WARNING",
		"NOTICE",
		"INFO",
		"DEBUG"
	};
	
	/**
	 * Option widgets kept as fields so setAEEDebugLevel can enable, disable and refill them.
	 */
	private Combo comboDbLocation;
	private Spinner spinnerDBCount;
	private Combo comboExceptionLevel;
	private Combo comboUartKernnelLogLevel;
	private Button btnNeCoredump;
	private Button btnRedscreen;

	/**
	 * Runs every device command issued from this dialog.
	 */
	private GatAdbCommand mGatAdbCommand;
	/**
	 * Opens as an application-modal dialog with a title bar, and keeps the command object that
	 * every device action uses.
	 */
	public DebugSettingsDialog(Shell parent, GatAdbCommand gatAdbCommand) {
		this(parent, SWT.DIALOG_TRIM | 
				SWT.APPLICATION_MODAL);
		
		mGatAdbCommand = gatAdbCommand;
	}

	/**
	 * Create the dialog.
	 */
	public DebugSettingsDialog(Shell parent, int style) {
		// Leaves mGatAdbCommand unset; only the two-argument constructor above assigns it.
		super(parent, style);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// Set default value;
		mAEEDebugLevel 		= AEE_LEVEL_OFF;
		// createContents ends by applying the first preset, which replaces each of these values
		// before the dialog is shown.
		mDBLocation 			= 0;
		mDBCapcity 			= 10;
		mExpLevel 			= 4;
		mKernelLogLevel 		= 7;
		mCoredump 			= true;
		mRedScreen 			= true;
		
		// Builds the widgets, then runs the SWT event loop until the shell is disposed by Close,
		// the Debug15 reboot path or the window frame, so open() blocks the caller until then.
		createContents();
		mShell.open();
		mShell.layout();
		Display display = getParent().getDisplay();
		while (!mShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Returns the result field.
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// The shell takes the style given to the constructor, and can be resized.
		mShell = new Shell(getParent(), getStyle() | SWT.RESIZE);
		// The shell uses a two-column grid: presets and control buttons on the left, options and
		// Apply/Close on the right.
		mShell.setSize(537, 346);
		mShell.setText("Debug Configure");
		mShell.setLayout(new GridLayout(2, false));
		
		Composite leftComposite = new Composite(mShell, SWT.NONE);
		leftComposite.setLayout(new GridLayout(1, false));
		leftComposite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
		
		Group grpDebugMode = new Group(leftComposite, SWT.NONE);
		grpDebugMode.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true, 1, 1));
		grpDebugMode.setText("Debug Level");
		grpDebugMode.setLayout(new GridLayout(1, false));
		
		// Each preset radio only calls setAEEDebugLevel with its level; the preset values come
		// from that method, not from here.
		Button btnMtkEngineer = new Button(grpDebugMode, SWT.RADIO);
		btnMtkEngineer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		btnMtkEngineer.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setAEEDebugLevel(AEE_LEVEL_MTKEng);
			}
		});
		btnMtkEngineer.setText("Mediatek Engineer Mode");
		
		
		Button btnMtkUser = new Button(grpDebugMode, SWT.RADIO);
		btnMtkUser.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		btnMtkUser.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setAEEDebugLevel(AEE_LEVEL_MTKUSER);
			}
		});
		btnMtkUser.setText("Mediatek User Mode");
		
		Button btnEngineer = new Button(grpDebugMode, SWT.RADIO);
		btnEngineer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		btnEngineer.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setAEEDebugLevel(AEE_LEVEL_OEMEng);
			}
		});
		btnEngineer.setText("Customer Engineer Mode");
		
		Button btnUser = new Button(grpDebugMode, SWT.RADIO);
		btnUser.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		btnUser.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setAEEDebugLevel(AEE_LEVEL_OEMUSER);
			}
		});
		btnUser.setText("Customer User Mode");
		
		Button btnDebugOff = new Button(grpDebugMode, SWT.RADIO);
		btnDebugOff.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setAEEDebugLevel(AEE_LEVEL_OFF);
			}
		});
		btnDebugOff.setText("Debug OFF");
		// The OFF radio is built but hidden, so the user can pick from the four visible presets
		// only.
		btnDebugOff.setVisible(false);
		
		//--------------------------------------------------------------------------------------//
		
		Group grpDebugControl = new Group(leftComposite, SWT.NONE);
		grpDebugControl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));
		grpDebugControl.setText("Debug Control");
		grpDebugControl.setLayout(new GridLayout(1, false));
		
		Button btnClearDb = new Button(grpDebugControl, SWT.NONE);
		btnClearDb.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Deletes the exception DB folders in three places one after another; each rm runs
				// on its own, so one missing folder does not stop the others.
				mGatAdbCommand.executeShellCommand("rm -r /sdcard/aee_exp/");
				mGatAdbCommand.executeShellCommand("rm -r /sdcard/mtklog/aee_exp/");
				mGatAdbCommand.executeShellCommand("rm -r /data/aee_exp/");
			}
		});
		btnClearDb.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnClearDb.setText("Clear DB");
		
		Button btnManualDumpDb = new Button(grpDebugControl, SWT.NONE);
		btnManualDumpDb.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Asks the device to dump a DB now, separate from any Apply.
				mGatAdbCommand.executeShellCommand("aee -d db");
			}
		});
		btnManualDumpDb.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnManualDumpDb.setText("Manual Dump DB");
		
		Button btnDebug15Settings = new Button(grpDebugControl, SWT.NONE);
		btnDebug15Settings.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int style = SWT.ICON_QUESTION | SWT.YES | SWT.NO;
				MessageBox msgBox = new MessageBox(mShell,style);
				msgBox.setText("Debug15 Settings");
				// A null property is read as off, as is any value other than "on" in any letter
				// case.
				String value_status = mGatAdbCommand.getProperty(PROP_DEBUG15_STATUS);
				boolean debug15On = false;
				if (value_status != null) {
					debug15On = "on".equalsIgnoreCase(value_status);
				}
				msgBox.setMessage("The Debug15 is "
						+ (debug15On ? "on" : "off") + ". "
						+ "Do you want to " + (debug15On ? "close" : "open")
						+ " it rightnow?\n"
						+ "(If you change the Debug15 state, the mobile will reboot immediately!)");
				// Nothing changes unless the user answers Yes; No just closes the message box.
				if (msgBox.open() == SWT.YES) {
					// Toggles the malloc debug property: "0" if Debug15 is on now, "15" if it is
					// off, then reboots the device and closes this dialog.
					mGatAdbCommand.executeShellCommand("setprop "
									+ PROP_DEBUG15_MALLOC
									+ (debug15On ? " 0" : " 15"));
					mGatAdbCommand.reboot();

					mShell.close();
				}
			}
		});
		btnDebug15Settings.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnDebug15Settings.setText("Debug15 Settings");
		
		//--------------------------------------------------------------------------------------//
		
		Composite rightComposite = new Composite(mShell, SWT.NONE);
		rightComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		rightComposite.setLayout(new GridLayout(1, false));
		
		Composite settingsComposite = new Composite(rightComposite, SWT.NONE);
		settingsComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1));
		settingsComposite.setLayout(new GridLayout(2, false));
		
		Label lblDbLocation = new Label(settingsComposite, SWT.NONE);
		lblDbLocation.setText("DB Location:");
		
		// The combo's initial selection is replaced when the first preset is applied at the end of
		// createContents.
		comboDbLocation = new Combo(settingsComposite, SWT.NONE);
		comboDbLocation.setItems(DB_LOCATION);
		comboDbLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboDbLocation.select(1);
		comboDbLocation.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Listeners fire only on user selection; programmatic select() calls from
				// setAEEDebugLevel do not run them, so that method sets the fields itself.
				mDBLocation = comboDbLocation.getSelectionIndex();
			}
		});
		
		Label lblDbCount = new Label(settingsComposite, SWT.NONE);
		lblDbCount.setText("DB Count:");
		
		spinnerDBCount = new Spinner(settingsComposite, SWT.BORDER);
		spinnerDBCount.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Limits the count to 1 to 20; the initial 10 matches the engineer presets.
		spinnerDBCount.setMaximum(20);
		spinnerDBCount.setMinimum(1);
		spinnerDBCount.setSelection(10);
		spinnerDBCount.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				mDBCapcity = spinnerDBCount.getSelection();
			}
		});
		
		Label lblExceptionLevel = new Label(settingsComposite, SWT.NONE);
		lblExceptionLevel.setText("Exception Level:");
		
		comboExceptionLevel = new Combo(settingsComposite, SWT.NONE);
		comboExceptionLevel.setItems(AEE_LEVEL);
		comboExceptionLevel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboExceptionLevel.select(4);
		comboExceptionLevel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Works as the level because item i of AEE_LEVEL is the text of i, for example
				// index 4 gives "4".
				mExpLevel = comboExceptionLevel.getSelectionIndex();
			}
		});
		
		Label lblUartKernelLog = new Label(settingsComposite, SWT.NONE);
		lblUartKernelLog.setText("UART Kernel Log Level:");
		
		comboUartKernnelLogLevel = new Combo(settingsComposite, SWT.NONE);
		comboUartKernnelLogLevel.setItems(KERN_LEVEL);
		comboUartKernnelLogLevel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboUartKernnelLogLevel.select(0);
		comboUartKernnelLogLevel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Stores the index, so choosing "DEBUG" stores 7.
				mKernelLogLevel = comboUartKernnelLogLevel.getSelectionIndex();
			}
		});
		
		btnNeCoredump = new Button(settingsComposite, SWT.CHECK);
		btnNeCoredump.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				mCoredump = btnNeCoredump.getSelection();
			}
		});
		// Initial checked state; setAEEDebugLevel overwrites it from the chosen preset.
		btnNeCoredump.setSelection(true);
		btnNeCoredump.setText("Coredump on NE");
		
		btnRedscreen = new Button(settingsComposite, SWT.CHECK);
		btnRedscreen.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		btnRedscreen.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				mRedScreen = btnRedscreen.getSelection();
			}
		});
		btnRedscreen.setSelection(true);
		btnRedscreen.setText("Red Screen on Excetion");
		
		
		Composite composite = new Composite(rightComposite, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1));
		composite.setLayout(new GridLayout(2, true));
		
		Button btnApply = new Button(composite, SWT.NONE);
		btnApply.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Apply
				String info = new String();
				// Builds a readable summary and prints it to standard output before sending
				// anything to the device.
				info += "[AEE Debug Level]" + mAEEDebugLevel + "\n";
				// mDBLocation, mExpLevel and mKernelLogLevel are used as array indices here, so
				// each must stay within its array's range.
				info += "[DB Location]" + DB_LOCATION[mDBLocation] + "\n";
				info += "[DB Capacity]" + mDBCapcity + "\n";
				info += "[Exception Level]" + AEE_LEVEL[mExpLevel] + "\n";
				info += "[UART Kernel Log Level]" + KERN_LEVEL[mKernelLogLevel] + "\n";
				info += "[Core Dump]" + mCoredump + "\n";
				info += "[Red Screen]" + mRedScreen + "\n";
				System.out.println(info);
				
				// OFF sends a single command and skips every other setting.
				if(mAEEDebugLevel == AEE_LEVEL_OFF){
					// Turn off the AEE
					mGatAdbCommand.executeShellCommand("aee -e -1");
				}
				else{
					// Set the configurations
					mGatAdbCommand.executeShellCommand("aee -e 174");
					// Commands go out one at a time in this order; for the customer user preset
					// they are "aee -m 4", "aee -d no", "aee -d 2", "aee -e 0", "aee -k 7", "aee
					// -d coreoff", "aee -s off".
					mGatAdbCommand.executeShellCommand("aee -m " + mAEEDebugLevel);
					// Only location index 0 maps to "yes"; indices 1 and 2 both send "no".
					mGatAdbCommand.executeShellCommand("aee -d " +((mDBLocation == 0) ? "yes" : "no"));
					mGatAdbCommand.executeShellCommand("aee -d " +mDBCapcity);
					mGatAdbCommand.executeShellCommand("aee -e " +mExpLevel);
					mGatAdbCommand.executeShellCommand("aee -k " +mKernelLogLevel);
					mGatAdbCommand.executeShellCommand("aee -d " +(mCoredump ? "coreon" : "coreoff" ));
					mGatAdbCommand.executeShellCommand("aee -s " +(mRedScreen ? "on" : "off" ));
				}
								
			}
		});
		btnApply.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnApply.setSize(132, 22);
		btnApply.setText("Apply");
		
		Button btnCancel = new Button(composite, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closing the shell ends the event loop in open(); settings not applied are not
				// sent.
				mShell.close();
			}
		});
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setSize(132, 22);
		btnCancel.setText("Close");
		
		// Must come after every option widget exists, because setAEEDebugLevel enables and fills
		// them.
		btnMtkEngineer.setSelection(true);
		setAEEDebugLevel(AEE_LEVEL_MTKEng);

	}
	
	private static final String PROP_DEBUG15_STATUS = "libc.debug15.status";
	private static final String PROP_DEBUG15_MALLOC = "persist.libc.debug.malloc";

	/**
	 * Sets the fields to the chosen preset, then copies them into the widgets, or disables the
	 * widgets when the level is OFF. An unknown value hits the default branch, leaving every field
	 * unchanged, so the widgets are refilled from the current values. For OFF, the other fields
	 * keep their previous values and the widgets only turn gray.
	 */
	void setAEEDebugLevel(int menuItem){

		switch(menuItem){
		case AEE_LEVEL_OFF:
			mAEEDebugLevel 	= AEE_LEVEL_OFF;
			break;
		case AEE_LEVEL_MTKEng:
			mAEEDebugLevel 	= AEE_LEVEL_MTKEng;
			mDBCapcity 		= 10;
			mDBLocation 		= 1;
			mExpLevel 		= 4;
			mKernelLogLevel 	= 7;
			mCoredump 		= true;
			mRedScreen 		= true;
			break;
		case AEE_LEVEL_MTKUSER:
			mAEEDebugLevel 	= AEE_LEVEL_MTKUSER;
			mDBCapcity 		= 10;
			mDBLocation 		= 0;
			mExpLevel 		= 4;
			mKernelLogLevel 	= 7;
			mCoredump 		= false;
			mRedScreen 		= false;
			break;
		case AEE_LEVEL_OEMEng:
			mAEEDebugLevel 	= AEE_LEVEL_OEMEng;
			// Customer engineer preset, for example: 2 DBs, "SDcard Only", exception level 1,
			// kernel level DEBUG, coredump on, red screen off.
			mDBCapcity 		= 2;
			mDBLocation 		= 0;
			mExpLevel 		= 1;
			mKernelLogLevel 	= 7;
			mCoredump 		= true;
			mRedScreen 		= false;
			break;
		case AEE_LEVEL_OEMUSER:
			mAEEDebugLevel 	= AEE_LEVEL_OEMUSER;
			mDBCapcity 		= 2;
			mDBLocation 		= 2;
			mExpLevel 		= 0;
			mKernelLogLevel 	= 7;
			mCoredump 		= false;
			mRedScreen 		= false;
			break;
		default: break;
		}
		
		// The enabled path writes every field into its widget, so after a preset the widgets and
		// fields agree.
		if(mAEEDebugLevel != AEE_LEVEL_OFF){
			spinnerDBCount.setEnabled(true);
			comboDbLocation.setEnabled(true);
			comboExceptionLevel.setEnabled(true);
			comboUartKernnelLogLevel.setEnabled(true);
			btnNeCoredump.setEnabled(true);
			btnRedscreen.setEnabled(true);
			
			spinnerDBCount.setSelection(mDBCapcity);
			comboDbLocation.select(mDBLocation);
			comboExceptionLevel.select(mExpLevel);
			comboUartKernnelLogLevel.select(mKernelLogLevel);
			btnNeCoredump.setSelection(mCoredump);
			btnRedscreen.setSelection(mRedScreen);
		}
		else{
			spinnerDBCount.setEnabled(false);
			comboDbLocation.setEnabled(false);
			comboExceptionLevel.setEnabled(false);
			comboUartKernnelLogLevel.setEnabled(false);
			btnNeCoredump.setEnabled(false);
			btnRedscreen.setEnabled(false);
		}
			
	}
	
}
