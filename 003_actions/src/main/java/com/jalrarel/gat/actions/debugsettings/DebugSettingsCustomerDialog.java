/*
 * Modal SWT dialog that runs device shell commands through a GatAdbCommand: it deletes exception
 * database directories, requests a manual dump, and toggles Debug15 malloc debugging followed by a
 * reboot. open() first builds the widgets in createContents, which creates mShell, and then runs
 * the event loop until that shell is disposed. The button handlers share the mGatAdbCommand field,
 * which only the two-argument constructor sets.
 */
package com.jalrarel.gat.actions.debugsettings;

import com.jalrarel.gat.common.lib.commands.GatAdbCommand;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class DebugSettingsCustomerDialog extends Dialog {
    /**
     * Returned by open(); none of the handlers in this class assign it.
     */
    protected Object mResult;
    protected Shell mShell;
    
    /*
     * Member variables related to the adb command.
     */
    private GatAdbCommand mGatAdbCommand;
    
    /**
     * Read to learn the current Debug15 state; only the value "on", ignoring case, counts as on.
     */
    private static final String PROP_DEBUG15_STATUS = "libc.debug15.status";
    /**
     * Written with setprop to switch Debug15; the new value takes effect through the reboot that
     * follows.
     */
    private static final String PROP_DEBUG15_MALLOC = "persist.libc.debug.malloc";
    
    public DebugSettingsCustomerDialog(Shell parent, GatAdbCommand gatAdbCommand) {
        // DIALOG_TRIM with APPLICATION_MODAL blocks input to the other windows of the application
        // while the dialog is open.
        this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        mGatAdbCommand = gatAdbCommand;
    }
    
    public DebugSettingsCustomerDialog(Shell parent, int style) {
        super(parent, style);
    }
    
    /**
     * Open the dialog.
     */
    public Object open() {
        createContents();
        mShell.open();
        mShell.layout();
        Display display = getParent().getDisplay();
        // Blocks the caller until the shell is disposed by the Close button, a confirmed Debug15
        // change, or the window's close control.
        while (!mShell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return mResult;
    }
    
    /**
     * Create contents of the dialog.
     */
    private void createContents() {
        // A new shell is built on each open() call, so mShell must not be used before open() runs.
        mShell = new Shell(getParent(), getStyle());
        mShell.setSize(450, 300);
        mShell.setText("Debug Configure");
        mShell.setLayout(new GridLayout(1, false));
        
        Group grpExcetionDb = new Group(mShell, SWT.NONE);
        // Two equal-width columns place the two database buttons side by side.
        grpExcetionDb.setLayout(new GridLayout(2, true));
        grpExcetionDb.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        grpExcetionDb.setText("Excetion DB");
        
        Button btnClearDb = new Button(grpExcetionDb, SWT.NONE);
        btnClearDb.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Each directory is removed by a separate command, so a missing location does not
                // stop the others from being deleted.
                mGatAdbCommand.executeShellCommand("rm -r /sdcard/aee_exp/");
                mGatAdbCommand.executeShellCommand("rm -r /sdcard/mtklog/aee_exp/");
                mGatAdbCommand.executeShellCommand("rm -r /data/aee_exp/");
            }
        });
        GridData gd_btnClearDb = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
        gd_btnClearDb.widthHint = 150;
        btnClearDb.setLayoutData(gd_btnClearDb);
        btnClearDb.setText("Clear DB");
        
        Button btnManualDumpDb = new Button(grpExcetionDb, SWT.NONE);
        btnManualDumpDb.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                mGatAdbCommand.executeShellCommand("aee -d db");
            }
        });
        GridData gd_btnManualDumpDb = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
        gd_btnManualDumpDb.widthHint = 150;
        btnManualDumpDb.setLayoutData(gd_btnManualDumpDb);
        btnManualDumpDb.setText("Manual Dump DB");
        
        Group grpDebugControl = new Group(mShell, SWT.NONE);
        grpDebugControl.setLayout(new GridLayout(1, false));
        grpDebugControl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        grpDebugControl.setText("Debug Control");
        
        Button btnDebug15Settings = new Button(grpDebugControl, SWT.NONE);
        btnDebug15Settings.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                int style = SWT.YES | SWT.NO | SWT.ICON_QUESTION;
                MessageBox msgBox = new MessageBox(mShell, style);
                msgBox.setText("Debug15 Settings");
                
                // A null property leaves debug15On false, so an unreadable state is shown as off
                // and the button offers to switch it on.
                String value_status = mGatAdbCommand.getProperty(PROP_DEBUG15_STATUS);
                boolean debug15On = false;                
                if (value_status != null) {
                    debug15On = "on".equalsIgnoreCase(value_status);
                }
                
                
                // Example: if the status reads "ON", the message says Debug15 is on and asks
                // whether to close it.
                msgBox.setMessage("The Debug15 is " + (debug15On ? "on" : "off") + ". "
                        + "Do you want to " + (debug15On ? "close" : "open") + " it rightnow?\n" 
                        + "(If you change the Debug15 state, the mobile will reboot immediately!)");
                
                if (msgBox.open() == SWT.YES) {
                    // Writes " 0" when Debug15 is on and " 15" when it is off, so "ON" sets the
                    // malloc property to 0. The reboot comes after setprop, and the dialog closes
                    // once the reboot is requested.
                    mGatAdbCommand.executeShellCommand("setprop " + PROP_DEBUG15_MALLOC + (debug15On ? " 0" : " 15"));
                    mGatAdbCommand.reboot();
                    mShell.close();
                }
            }
        });
        GridData gd_btnDebug15Settings = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
        gd_btnDebug15Settings.widthHint = 150;
        btnDebug15Settings.setLayoutData(gd_btnDebug15Settings);
        btnDebug15Settings.setText("Debug15 Settings");
        
        Composite composite = new Composite(mShell, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        // Vertical grab with bottom alignment moves the Close button to the bottom of the dialog,
        // below both groups.
        composite.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true, 1, 1));
        
        Button btnClose = new Button(composite, SWT.NONE);
        btnClose.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {                
                mShell.close();
            }
        });
        
        GridData gd_btnClose = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
        gd_btnClose.widthHint = 150;
        
        btnClose.setLayoutData(gd_btnClose);
        btnClose.setText("Close");
    }
}
