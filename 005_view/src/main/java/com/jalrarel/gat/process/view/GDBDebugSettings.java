/*
 * A modal SWT dialog that asks for a GDB port, a symbol directory and a source directory for one
 * device. The caller passes the starting values to open, which builds the widgets, runs the event
 * loop until the shell is disposed, and then returns SWT.OK or SWT.NO. Only the OK handler copies
 * the edited texts back into the fields that the getters return. The shell is made in the
 * constructor and disposed when the dialog closes, so each instance serves one call to open.
 */
package com.jalrarel.gat.process.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class GDBDebugSettings extends Dialog {
    /**
     * Used when open receives port 0, and when the port text fails to parse on OK.
     */
    private static final int DEFAULT_PORT = 9766;

    private Shell mShell;
    private Text mPortText;
    private Text mSymbolPathText;
    private Text mSourcePathText;
    private Button okButton;

    private String mDeviceInfo;
    private int mPort;
    private String mSymbolPath;
    private String mSourcePath;
    /**
     * Starts as NO, so closing the window from its title bar reports NO just as Cancel does.
     */
    private int mResult = SWT.NO;


    public GDBDebugSettings(Shell parent) {
        super(parent, SWT.DIALOG_TRIM);
        mShell = new Shell(parent, getStyle());
    }

    public GDBDebugSettings(Shell parent, int style) {
        super(parent, style);
        mShell = new Shell(parent, getStyle());
    }

    /**
     * The call blocks until the dialog closes. deviceInfo is shown as-is in the red label, and
     * null paths are shown as empty fields.
     */
    public int open(String deviceInfo,
                    int port,
                    String symbolPath,
                    String sourcePath) {
        mDeviceInfo = deviceInfo;
        mPort = port;
        mSymbolPath = symbolPath;
        mSourcePath = sourcePath;
        createUI();
        mShell.pack();
        mShell.open();

        Display display = getParent().getDisplay();
        // Dispatches UI events until the OK handler, the Cancel handler or the window trim
        // disposes the shell.
        while(!mShell.isDisposed()){
            if (!display.readAndDispatch()){
                display.sleep();
            }
        }
        return mResult;
    }

    private void createUI() {
        mShell.setText("GDB Debug Settings");
        // Three columns per row: a caption, a field, then a Browse button or an empty filler. Each
        // create method must add exactly three cells, or the later rows shift out of line.
        mShell.setLayout(new GridLayout(3, false));
        GridData gd = new GridData(GridData.FILL_BOTH);
        mShell.setLayoutData(gd);
        mShell.setSize(600, 200);

        createDeviceInfoLabel(mShell);

        createPortSetting(mShell);

        createSymbolPathSetting(mShell);

        createSourcePathSetting(mShell);

        createButton(mShell);
    }

    private void createDeviceInfoLabel(Shell parent) {
        Label infoLabel = new Label(parent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 3;
        gd.verticalSpan = 3;
        infoLabel.setLayoutData(gd);
        // The Color owns a native resource. The dispose listener frees it together with the label.
        final Color red = new Color(mShell.getDisplay(), 255, 38, 44);
        infoLabel.setForeground(red);
        infoLabel.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent event) {
                red.dispose();
            }
        });
        infoLabel.setText(mDeviceInfo);
    }

    private void createPortSetting(Shell parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setText("Port:");
        GridData gd = new GridData();
        gd.horizontalAlignment = SWT.RIGHT;
        label.setLayoutData(gd);

        mPortText = new Text(parent, SWT.BORDER);
        // Port 0 means unset. For example, open(info, 0, ...) shows 9766, and open(info, 5039,
        // ...) shows 5039.
        mPortText.setText(mPort == 0?(DEFAULT_PORT + ""):(mPort+""));
        gd = new GridData();
        gd.horizontalAlignment = SWT.LEFT;
        gd.widthHint = 50;
        mPortText.setLayoutData(gd);

        mPortText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                // OK stays disabled only while the port text is blank or all whitespace.
                // Non-numeric text still enables it and is handled when OK parses it.
                String text = mPortText.getText();
                okButton
                    .setEnabled(text != null &&
                                !"".equals(text.trim()));
            }
        });

        // An empty filler takes the third cell of the port row, which has no Browse button.
        new Label(parent, SWT.NONE);
    }

    private void createSymbolPathSetting(Shell parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setText("SymbolPath:");
        mSymbolPathText = new Text(parent, SWT.BORDER);
        mSymbolPathText.setText(mSymbolPath == null?"":mSymbolPath);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 400;
        mSymbolPathText.setLayoutData(gd);

        Button browseButton = new Button(parent,SWT.PUSH);
        browseButton.setText("Browse");
        gd = new GridData();
        gd.widthHint = 80;
        browseButton.setLayoutData(gd);

        browseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                DirectoryDialog dd
                    = new DirectoryDialog(mShell.getShell(), SWT.SAVE);
                dd.setText("Browse");
                String symbolPath = dd.open();
                // DirectoryDialog returns null when the user cancels, and the field then keeps its
                // current text.
                if (symbolPath != null && !"".equals(symbolPath)) {
                    mSymbolPathText.setText(symbolPath);
                }
            }
        });
    }

    private void createSourcePathSetting(Shell parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setText("SourcePath:");
        mSourcePathText = new Text(parent, SWT.BORDER);
        mSourcePathText.setText(mSourcePath == null?"":mSourcePath);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 400;
        mSourcePathText.setLayoutData(gd);

        Button browseButton = new Button(parent,SWT.PUSH);
        browseButton.setText("Browse");
        gd = new GridData();
        gd.widthHint = 80;
        browseButton.setLayoutData(gd);

        browseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                DirectoryDialog dd
                    = new DirectoryDialog(mShell.getShell(), SWT.SAVE);
                dd.setText("Browse");
                String sourcePath = dd.open();
                // The same cancel rule as the symbol path: only a chosen, non-empty directory
                // replaces the text.
                if (sourcePath != null && !"".equals(sourcePath)) {
                    mSourcePathText.setText(sourcePath);
                }
            }
        });        
    }

    private void createButton(Shell parent) {
        // An empty filler in the first column puts OK and Cancel in columns two and three.
        new Label(parent, SWT.NONE);
        okButton = new Button(parent, SWT.PUSH);
        okButton.setText("OK");
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.END;
        gd.widthHint = 80;
        okButton.setLayoutData(gd);
        okButton.setSelection(true);
        okButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // Commits the edits. The getters return these values only after OK; otherwise they
                // keep the values passed to open.
                mResult = SWT.OK;
                mSymbolPath = mSymbolPathText.getText();
                mSourcePath = mSourcePathText.getText();
                // Integer.parseInt does not trim. For example, "abc" or " 5039" (with a leading
                // space) both throw, and the port falls back to 9766.
                try {
                    mPort = Integer.parseInt(mPortText.getText());
                } catch (NumberFormatException e) {
                    mPort = DEFAULT_PORT;
                }
                // Disposing the shell ends the loop in open, which then returns SWT.OK.
                mShell.dispose();
            }
        });
        okButton.setFocus();

        Button cancelButton = new Button(parent, SWT.PUSH);
        cancelButton.setText("Cancel");
        gd = new GridData();
        gd.widthHint = 80;
        cancelButton.setLayoutData(gd);
        cancelButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // The paths and port are not copied, so the getters still return what open
                // received.
                mResult = SWT.NO;
                mShell.dispose();
            }
        });
    }

    /**
     * Read these after open returns. Before open, the getters return null or 0.
     */
    public String getSymbolPath() {
        return mSymbolPath;
    }

    public String getSourcePath() {
        return mSourcePath;
    }

    public int getPort() {
        return mPort;
    }
}
