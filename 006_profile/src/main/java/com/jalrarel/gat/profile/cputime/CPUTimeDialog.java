/*
 * Modal SWT dialog that shows the CPU time results held by the CPUTimeFeature singleton. open sets
 * the load-from-file flag, builds every widget through createUI, centres the shell over its
 * parent, and blocks in an event loop until the shell is disposed. The upper table lists the
 * feature's process array, and each header click toggles an ascending or descending sorter.
 * Selecting a process looks up its pid in the feature's per-thread ISR map and fills the lower ISR
 * table. Export, shown only when the data was not loaded from a file, saves through the feature's
 * saveFile.
 */
package com.jalrarel.gat.profile.cputime;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class CPUTimeDialog extends Dialog {

    private static final int DLG_WIDTH = 800;
    private static final int DLG_HEIGHT = 600;
    /**
     * Must be set before createUI runs, since createUI reads it to hide Export and to pick the
     * filler labels that keep the bottom row at five cells.
     */
    private boolean bLoadFromFile = false;

    private Shell mParent;
    /**
     * The dialog's own shell, created anew by each createUI call; mParent is the parent shell
     * taken from Dialog.
     */
    private Shell mShell;
    private Button mExportButton;
    private Table allProcessInfoTable;
    private Table selectProcISRTable;
    /**
     * The process last handled; null means none yet, so the first process selection always loads
     * the ISR table. The row's element is kept, not its index, because sorting moves the rows.
     */
    private Object oldSelectProc = null;
    /**
     * Only the default name offered in the save dialog; the user can pick any other path.
     */
    private final String CPUTIME_FILE = "cputime.txt";
    /**
     * Layout data for the Information group; data_1 and data_2 size the Process and ISR groups.
     */
    private GridData gd_grpInformation;
    private GridData data_1;
    private GridData data_2;

    /**
     * Application-modal with a title bar and border. No widgets exist until open is called.
     */
    public CPUTimeDialog(Shell parent) {
        super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    /**
     * Returns false only if the parent or new shell is null after createUI. Otherwise it returns
     * true, but only after the shell has been disposed by OK or by closing the window, so callers
     * are blocked for the dialog's whole life.
     */
    public boolean open(boolean bLoadFile) {

        bLoadFromFile = bLoadFile;
        createUI();
        if (mParent == null || mShell == null) {
            return false;
        }

        // The minimum equals the initial size, so the user can enlarge the dialog but not shrink
        // it below 800 x 600.
        mShell.setMinimumSize(DLG_WIDTH, DLG_HEIGHT);

        // Centering the dialog
        Rectangle parentBounds = mParent.getBounds();
        // Keep the new dialog centered on the parent
        int x = parentBounds.x + parentBounds.width / 2 - DLG_WIDTH / 2;
        // Vertical centring uses the same formula as x: a parent at y=50 with height 900 gives 50
        // + 450 - 300 = 200. A parent shorter than 600 yields a top edge above the parent's own
        // top.
        int y = parentBounds.y + parentBounds.height / 2 - DLG_HEIGHT / 2;
        // Uses the fixed constants, not the layout's computed size, so the content must fit in 800
        // x 600 or scroll.
        mShell.setBounds(x, y, DLG_WIDTH, DLG_HEIGHT);

        mShell.open();

        Display display = mParent.getDisplay();
        // Standard SWT modal loop: dispatch pending events and sleep when there are none. This
        // loop is what makes open block.
        while (!mShell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        return true;
    }

    /**
     * Reads the feature's time info and process array once, while the widgets are built. Layout
     * order matters, since GridLayout places children in the order they are created.
     */
    private void createUI() {
        mParent = getParent();
        mShell = new Shell(mParent, getStyle());
        mShell.setText("CPU Time Result");
        mShell.setLayout(new GridLayout(1, false));
        // The handler is empty and leaves the event's doit flag untouched, so closing from the
        // title bar still disposes the shell and ends the loop in open.
        mShell.addListener(SWT.Close, new Listener() {
            @Override
            public void handleEvent(Event arg0) {
            }
        });

        // Add group information
        Group grpInformation = new Group(mShell, SWT.NONE);
        // Fills the width but does not grab extra height, so spare vertical space goes to the
        // Result group below.
        gd_grpInformation = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
        grpInformation.setLayoutData(gd_grpInformation);
        grpInformation.setLayout(new GridLayout(1, true));
        grpInformation.setText("Information");

        // Add Text of information
        Text infoText = new Text(grpInformation, SWT.MULTI);
        infoText.setEditable(false);
        GridData data = new GridData(GridData.FILL_BOTH);
        infoText.setLayoutData(data);

        // total counts down so a newline goes between lines but not after the last. With three
        // lines the test sees 3, then 2, then 1, so only two newlines are appended. An empty list
        // leaves the text blank.
        int total = CPUTimeFeature.getInstance().getTimeInfo().size();
        for (String line: CPUTimeFeature.getInstance().getTimeInfo()) {
            infoText.append(line);
            if (total-- > 1) {
                infoText.append("\n");
            }
        }

        // Constant for grid column definition
        final int mCol = 8;
        
        //==========================================
        Group groupTagSetting = new Group(mShell, SWT.NONE);
        groupTagSetting.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Eight equal columns, and both inner groups span all eight, so the Process and ISR groups
        // each take the full width and stack vertically.
        groupTagSetting.setLayout(new GridLayout(mCol, true));
        groupTagSetting.setText("Result");
        
        // Set DataBase Area
        Group groupTagDataBase = new Group(groupTagSetting, SWT.NONE);
        data_1 = new GridData(GridData.FILL_BOTH);
        data_1.grabExcessHorizontalSpace = true;
        data_1.grabExcessVerticalSpace = true;
        data_1.horizontalAlignment = SWT.FILL;
        data_1.verticalAlignment = SWT.FILL;
        data_1.horizontalSpan = mCol;
        data_1.verticalSpan = 1;
        // Preferred height only. Both this group and the ISR group (hint 90) grab extra vertical
        // space, so the hints set their starting sizes.
        data_1.heightHint = 200;
        groupTagDataBase.setLayoutData(data_1);
        groupTagDataBase.setLayout(new GridLayout(1, false));
        groupTagDataBase.setText("Process");

        // SWT.SINGLE limits selection to one row, which the selection handler below relies on when
        // it checks items.length == 1.
        final TableViewer tableViewer = new TableViewer(groupTagDataBase, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
        allProcessInfoTable = tableViewer.getTable();
        allProcessInfoTable.setLinesVisible(true);
        allProcessInfoTable.setHeaderVisible(true);
        allProcessInfoTable.setLayoutData(data = new GridData(GridData.FILL_BOTH));
        data.horizontalSpan = mCol;
        
        allProcessInfoTable.setHeaderVisible(true);
        allProcessInfoTable.setLinesVisible(true);

        // Sample values size the columns before the real titles are set
        TableColumn procNameclmnNewColumn = new TableColumn(allProcessInfoTable, SWT.RIGHT);
        procNameclmnNewColumn.setText("BinderThd_AP187");
        procNameclmnNewColumn.pack();
        procNameclmnNewColumn.setText("Process Name");
        // Each column listener keeps its own asc flag. The first click sorts ascending and the
        // next descending, e.g. Name → NAME_ASC, then NAME_DESC. Because the flags are
        // independent, clicking PID in between does not reset Name's next direction.
        procNameclmnNewColumn.addSelectionListener(new SelectionAdapter() {
            boolean asc = true;
            @Override
            public void widgetSelected(SelectionEvent e) {
                // setSorter replaces the viewer's previous sorter, so only the most recently
                // clicked column's order applies.
                tableViewer.setSorter(asc ? CPUTimeProcessSorter.NAME_ASC : CPUTimeProcessSorter.NAME_DESC);
                asc = !asc;
            }
        });

        final TableColumn statusNewColumn = new TableColumn(allProcessInfoTable, SWT.RIGHT);
        // No sample value is set here, so the column is packed to its header text alone; TGID,
        // Percentage, User, Kernel and ISR Type are sized the same way.
        statusNewColumn.setText("Status");
        statusNewColumn.pack();
        statusNewColumn.addSelectionListener(new SelectionListener() {
            boolean asc = true;
            @Override
            public void widgetDefaultSelected(SelectionEvent arg0) {
            }
            @Override
            public void widgetSelected(SelectionEvent arg0) {
                    tableViewer.setSorter(asc ? CPUTimeProcessSorter.STATUS_ASC : CPUTimeProcessSorter.STATUS_DESC);
                asc = !asc;
            }
        });

        TableColumn pidNewColumn = new TableColumn(allProcessInfoTable, SWT.RIGHT);
        pidNewColumn.setText("000");
        pidNewColumn.pack();
        pidNewColumn.setText("PID");
        pidNewColumn.addSelectionListener(new SelectionAdapter() {
            boolean asc = true;
            @Override
            public void widgetSelected(SelectionEvent e) {
                tableViewer.setSorter(asc ? CPUTimeProcessSorter.PID_ASC : CPUTimeProcessSorter.PID_DESC);
                asc = !asc;
            }
        });

        TableColumn tgidNewColumn = new TableColumn(allProcessInfoTable, SWT.RIGHT);
        tgidNewColumn.setText("TGID");
        tgidNewColumn.pack();
        tgidNewColumn.addSelectionListener(new SelectionAdapter() {
            boolean asc = true;
            @Override
            public void widgetSelected(SelectionEvent e) {
                tableViewer.setSorter(asc ? CPUTimeProcessSorter.TGID_ASC : CPUTimeProcessSorter.TGID_DESC);
                asc = !asc;
            }
        });
        
        TableColumn cpuTimeNewColumn = new TableColumn(allProcessInfoTable, SWT.RIGHT);
        cpuTimeNewColumn.setText("4069.646145");
        cpuTimeNewColumn.pack();
        cpuTimeNewColumn.setText("CPU Time");
        cpuTimeNewColumn.addSelectionListener(new SelectionAdapter() {
            boolean asc = true;
            @Override
            public void widgetSelected(SelectionEvent e) {
                tableViewer.setSorter(asc ? CPUTimeProcessSorter.CPUTIME_ASC : CPUTimeProcessSorter.CPUTIME_DESC);
                asc = !asc;
            }
        });
        
        TableColumn percentaNewColumn = new TableColumn(allProcessInfoTable, SWT.RIGHT);
        percentaNewColumn.setText("Percentage");
        percentaNewColumn.pack();
        percentaNewColumn.addSelectionListener(new SelectionAdapter() {
            boolean asc = true;
            @Override
            public void widgetSelected(SelectionEvent e) {
                tableViewer.setSorter(asc ? CPUTimeProcessSorter.PERCENTAGE_ASC : CPUTimeProcessSorter.PERCENTAGE_DESC);
                asc = !asc;
            }
        });
        
        TableColumn elapsedNewColumn = new TableColumn(allProcessInfoTable, SWT.RIGHT);
        elapsedNewColumn.setText("18131.569384");
        elapsedNewColumn.pack();
        elapsedNewColumn.setText("Elapsed");
        elapsedNewColumn.addSelectionListener(new SelectionAdapter() {
            boolean asc = true;
            @Override
            public void widgetSelected(SelectionEvent e) {
                tableViewer.setSorter(asc ? CPUTimeProcessSorter.ELAPSED_ASC : CPUTimeProcessSorter.ELAPSED_DESC);
                asc = !asc;
            }
        });
        
        TableColumn userNewColumn = new TableColumn(allProcessInfoTable, SWT.RIGHT);
        userNewColumn.setText("User");
        userNewColumn.pack();
        userNewColumn.addSelectionListener(new SelectionAdapter() {
            boolean asc = true;
            @Override
            public void widgetSelected(SelectionEvent e) {
                tableViewer.setSorter(asc ? CPUTimeProcessSorter.USER_ASC : CPUTimeProcessSorter.USER_DESC);
                asc = !asc;
            }
        });
        
        TableColumn kernelNewColumn = new TableColumn(allProcessInfoTable, SWT.RIGHT);
        kernelNewColumn.setText("Kernel");
        kernelNewColumn.pack();
        kernelNewColumn.addSelectionListener(new SelectionAdapter() {
            boolean asc = true;
            @Override
            public void widgetSelected(SelectionEvent e) {
                tableViewer.setSorter(asc ? CPUTimeProcessSorter.KERNEL_ASC : CPUTimeProcessSorter.KERNEL_DESC);
                asc = !asc;
            }
        });
        
        TableColumn isrTypeNewColumn = new TableColumn(allProcessInfoTable, SWT.RIGHT);
        isrTypeNewColumn.setText("ISR Type");
        isrTypeNewColumn.pack();
        isrTypeNewColumn.addSelectionListener(new SelectionAdapter() {
            boolean asc = true;
            @Override
            public void widgetSelected(SelectionEvent e) {
                tableViewer.setSorter(asc ? CPUTimeProcessSorter.PROCESS_ISR_TYPE_ASC : CPUTimeProcessSorter.PROCESS_ISR_TYPE_DESC);
                asc = !asc;
            }
        });
        
        TableColumn isrTimeNewColumn = new TableColumn(allProcessInfoTable, SWT.RIGHT);
        isrTimeNewColumn.setText("25.058081");
        isrTimeNewColumn.pack();
        isrTimeNewColumn.setText("ISR Time");
        isrTimeNewColumn.addSelectionListener(new SelectionAdapter() {
            boolean asc = true;
            @Override
            public void widgetSelected(SelectionEvent e) {
                tableViewer.setSorter(asc ? CPUTimeProcessSorter.PROCESS_ISR_TIME_ASC : CPUTimeProcessSorter.PROCESS_ISR_TIME_DESC);
                asc = !asc;
            }
        });

        // The same content provider class also feeds the ISR table below; the label provider maps
        // each process object to the eleven columns created above.
        tableViewer.setContentProvider(new CPUTimeProcessContentProvider());
        tableViewer.setLabelProvider(new CPUTimeProcTableLabelProvider());

        // The process rows are set once here and are not refreshed later in this dialog.
        tableViewer.setInput(CPUTimeFeature.getInstance().getCPUTimeProcessArray());
        
        //====================
        Group groupTagSelected = new Group(groupTagSetting, SWT.NONE);
        data_2 = new GridData(GridData.FILL_BOTH);
        data_2.grabExcessHorizontalSpace = true;
        data_2.grabExcessVerticalSpace = true;
        data_2.horizontalAlignment = SWT.FILL;
        data_2.verticalAlignment = SWT.FILL;
        data_2.horizontalSpan = mCol;
        data_2.verticalSpan = 1;
        data_2.heightHint = 90;
        groupTagSelected.setLayoutData(data_2);
        groupTagSelected.setLayout(new GridLayout(1, false));
        groupTagSelected.setText("ISR");
        
        // This viewer gets no input until a process row is selected, so the ISR table starts
        // empty.
        final TableViewer isrTableViewer = new TableViewer(groupTagSelected, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
        selectProcISRTable = isrTableViewer.getTable();
        selectProcISRTable.setLayoutData(data = new GridData(GridData.FILL_BOTH));
        selectProcISRTable.setHeaderVisible(true);
        selectProcISRTable.setLinesVisible(true);
        
        TableColumn isrNameclmnNewColumn = new TableColumn(selectProcISRTable, SWT.RIGHT);
        // ISR columns get fixed pixel widths instead of being packed to sample text.
        isrNameclmnNewColumn.setWidth(200);
        isrNameclmnNewColumn.setText("ISR Name");
        isrNameclmnNewColumn.addSelectionListener(new SelectionAdapter() {
            boolean asc = true;
            @Override
            public void widgetSelected(SelectionEvent e) {
                isrTableViewer.setSorter(asc ? CPUTimeProcessSorter.ISR_NAME_ASC : CPUTimeProcessSorter.ISR_NAME_DESC);
                asc = !asc;
            }
        });

        TableColumn isrNumberclmnNewColumn = new TableColumn(selectProcISRTable, SWT.RIGHT);
        isrNumberclmnNewColumn.setText("Number");
        isrNumberclmnNewColumn.setWidth(100);
        isrNumberclmnNewColumn.addSelectionListener(new SelectionAdapter() {
            boolean asc = true;
            @Override
            public void widgetSelected(SelectionEvent e) {
                isrTableViewer.setSorter(asc ? CPUTimeProcessSorter.ISR_NUMBER_ASC : CPUTimeProcessSorter.ISR_NUMBER_DESC);
                asc = !asc;
            }
        });

        TableColumn isrCountlmnNewColumn = new TableColumn(selectProcISRTable, SWT.RIGHT);
        isrCountlmnNewColumn.setText("Count");
        isrCountlmnNewColumn.setWidth(100);
        isrCountlmnNewColumn.addSelectionListener(new SelectionAdapter() {
            boolean asc = true;
            @Override
            public void widgetSelected(SelectionEvent e) {
                isrTableViewer.setSorter(asc ? CPUTimeProcessSorter.ISR_COUNT_ASC : CPUTimeProcessSorter.ISR_COUNT_DESC);
                asc = !asc;
            }
        });

        TableColumn isrTotalTimelmnNewColumn = new TableColumn(selectProcISRTable, SWT.RIGHT);
        isrTotalTimelmnNewColumn.setText("Total Time");
        isrTotalTimelmnNewColumn.setWidth(100);
        isrTotalTimelmnNewColumn.addSelectionListener(new SelectionAdapter() {
            boolean asc = true;
            @Override
            public void widgetSelected(SelectionEvent e) {
                isrTableViewer.setSorter(asc ? CPUTimeProcessSorter.ISR_TOTAL_TIME_ASC : CPUTimeProcessSorter.ISR_TOTAL_TIME_DESC);
                asc = !asc;
            }
        });
        
        isrTableViewer.setContentProvider(new CPUTimeProcessContentProvider());
        isrTableViewer.setLabelProvider(new CPUTimeISRTableLavelProvider());
        
        // Listener
        allProcessInfoTable.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent arg0) {
            }

            public void widgetSelected(SelectionEvent arg0) {
                TableItem[] items;
                // The handler acts only when the selected process changes. Clicking the already
                // selected row does not reload the ISR table.
                items = allProcessInfoTable.getSelection();
                // Compares the row's data object by reference, so re-selecting the same process,
                // even after a re-sort, does nothing. An empty selection (length 0) is ignored.
                if (items.length == 1 && oldSelectProc != items[0].getData()) {
                    oldSelectProc = items[0].getData();
                    Object object = oldSelectProc;
                    if (object instanceof CPUTimeProcessInfo) {
                        CPUTimeProcessInfo proc = (CPUTimeProcessInfo) object;
                        // The selected row's pid is the lookup key into the feature's
                        // ISR-by-thread map.
                        int key = proc.getPid();
                        if (CPUTimeFeature.getInstance().getISRInfoByThreadMap().containsKey(key)) {
                            isrTableViewer.setInput(CPUTimeFeature.getInstance().getISRInfoByThreadMap()
                                    .get(key).getISRInfoArray());
                        } else {
                            // A process with no map entry gets an empty array, which clears the
                            // previous process's ISR rows instead of leaving them shown.
                            isrTableViewer.setInput(new Object[0]);
                        }
                    } else {
                        // Only a console message; the ISR table keeps its previous rows, although
                        // oldSelectProc has already moved to this object.
                        System.out.println("Not CPU time");
                    }
                }
            }
        });
        //===========================================
        Composite bottomComp = new Composite(mShell, SWT.NONE);

        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalAlignment = SWT.FILL;
        data.horizontalSpan = 1;
        data.grabExcessHorizontalSpace = false;
        data.grabExcessVerticalSpace = false;

        bottomComp.setLayoutData(data);
        // Five equal cells. Without file data the cells are filler, Export, filler, OK, filler.
        // With file data they are filler, hidden Export, OK, filler, filler, which puts OK in the
        // middle cell.
        bottomComp.setLayout(new GridLayout(5, true));

        // Add a label to fill the first colum
        Label fill = new Label(bottomComp, SWT.NULL);

        mExportButton = new Button(bottomComp, SWT.NULL);
        data = new GridData(GridData.FILL_HORIZONTAL);
        mExportButton.setLayoutData(data);
        mExportButton.setText("Export");
        mExportButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                exportFile();
            }
        });
        // A hidden control still holds its GridLayout cell, so Export's cell stays empty rather
        // than letting OK shift left.
        mExportButton.setVisible(!bLoadFromFile);
        if (!bLoadFromFile) {
            Label fill2 = new Label(bottomComp, SWT.NULL);
        }

        Button mOKButton = new Button(bottomComp, SWT.NULL);
        mOKButton.setText("OK");
        data = new GridData(GridData.FILL_HORIZONTAL);
        mOKButton.setLayoutData(data);
        mOKButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // close fires the Close event and disposes the shell, which ends the event loop in
                // open.
                mShell.close();
            }
        });

        // Add a label to fill the last colum if export button is hided
        if (bLoadFromFile) {
            Label fill3 = new Label(bottomComp, SWT.NULL);
        }
        Label fill4 = new Label(bottomComp, SWT.NULL);
    }

    /**
     * The message box is parented on this dialog's shell and blocks until dismissed. mIconType
     * takes combined SWT icon and button style bits, e.g. SWT.ICON_WARNING | SWT.OK.
     */
    void displayMSG(String msg, int mIconType) {
        MessageBox box = new MessageBox(mShell, mIconType);
        box.setMessage(msg);
        box.open();
    }

    private void exportFile() {
        FileDialog dlg = new FileDialog(mShell, SWT.SAVE);
        dlg.setText("Save CPU Time File");
        dlg.setFileName(CPUTIME_FILE); // Set the default file name;
        dlg.setFilterNames(new String[] {
                "Text Files (*.txt)"
        });
        dlg.setFilterExtensions(new String[] {
                "*.txt"
        });

        // The SWT FileDialog returns null when the user cancels, and then nothing is saved and no
        // message is shown.
        String fileName = dlg.open();

        if (null != fileName) {
            // Only a false return from saveFile produces the warning; a successful save gives no
            // confirmation.
            if (!generateFile(fileName)) {
                displayMSG("Save file failed!", SWT.ICON_WARNING | SWT.OK);
            }
        }
    }

    /**
     * Writes whatever data the feature currently holds, not the rows as sorted in this dialog. The
     * boolean result is passed back unchanged.
     */
    private boolean generateFile(String fileName) {
        return CPUTimeFeature.getInstance().saveFile(fileName);
    }
}
