/*
 * Runs a modal SWT dialog for log levels: global xlog and Android log combos per layer, a database
 * table of tags from MTKXlogFilter, and a table of tags with Java, native and kernel levels. Tags
 * move between the two tables with the >> and << buttons. Each table is backed by a vector and,
 * while its search box filters it, by an index list mapping shown rows to vector positions. Open
 * cell editors are written back by resetEditors before moves, filtering, file actions and clicks.
 * Apply and OK write a dump file, remount the device over adb, push the file and have
 * MTKXlogFilter import it; Export and Import save or load such files.
 */
package com.jalrarel.gat.actions.xlogsettings;

import com.jalrarel.gat.common.lib.commands.GatOutputReceiver;
import com.jalrarel.gat.common.lib.commands.IGatAdbCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The base Dialog only holds the parent shell and style; open() builds its own shell through
 * createUI and blocks until that shell is disposed.
 */
public class MTKNewLogFilterDialog extends Dialog {

    /**
     * Used both as the shell's minimum size and as the size open() centres on the parent.
     */
    private static final int DLG_WIDTH = 600;
    private static final int DLG_HEIGHT = 500;

    /**
     * Backing rows of the tag table, each {tag, Java level, native level, kernel level} indexed by
     * the *_COL constants; the dump file and the cell editors read from here, not from the table.
     */
    private Vector<String[]> vectorTagFilter = new Vector<String[]>();
    /**
     * Backing tag names of the database table, accessed under its own lock wherever it is filled,
     * moved or filtered.
     */
    private Vector<String> vectorTagDB = new Vector<String>();

    /**
     * Vector positions of the rows shown in the tag table while it is filtered, one entry per
     * shown row in order; when empty and no filter is set, table rows and vector positions
     * coincide.
     */
    private ArrayList<Integer> tagFilterIndex = new ArrayList<Integer>();
    /**
     * Same mapping for the database table into vectorTagDB, rebuilt by updateAllTagFilteringWith.
     */
    private ArrayList<Integer> dbFilterIndex = new ArrayList<Integer>();

    /**
     * Tag names taken from mFilterExist by the loader thread, kept out of the database table when
     * it is first filled.
     */
    private ArrayList<String> tagIsUsed = new ArrayList<String>();

    /**
     * Set while a search filter is applied, so an empty index list still counts as a filter that
     * matched no rows, and rows added afterwards still get a mapping entry.
     */
    boolean isDBInFilterMode = false;
    boolean isTagInFilterMode = false;

    private Shell mParent = null;
    private Shell mShell = null;

    /**
     * Becomes true only when OK is pressed; open() returns it.
     */
    private boolean mOk = false;

    /**
     * Name of the dump file written under the working directory by Apply and OK, and the default
     * name offered by Export.
     */
    private final String DUMP_FILTER_FILE = "xlog-dump.txt";
    /**
     * Prefix of the dump file's first line, followed by the version from MTKXlogFilter.
     */
    private final String XLOG_VSERSION = "XLOG-FILTER-V";
    /**
     * Full path built in createUI from the user.dir property and DUMP_FILTER_FILE.
     */
    private String filterDumpFile = null;

    private Button mOkButton = null;
    private Combo filterLevelCombo = null;
    private Text filterNameText = null;
    /**
     * Supplies the tag list, parses imported files, holds the xlog version and imports the pushed
     * file on the device.
     */
    private MTKXlogFilter mMTKLogFilter = null;
    /**
     * Filter list in the order initSelectTable reads it: "ALL", the global levels, then
     * alternating tag name and slash-separated levels; replaced on Import.
     */
    private List<String> mFilterExist = new ArrayList<String>();
    /**
     * Filled by the loader thread from MTKXlogFilter and read afterwards on the UI thread.
     */
    private List<String> mAllTag = new ArrayList<String>();

    private Table tagAllTable;
    private Table tagSelectTable;

    private Button newFilterBT;
    /**
     * Row under the latest mouse-down in the tag table; the editors attach to it.
     */
    private TableItem newItem;
    /**
     * Row of the previous click, so that a second click on the same row opens the editors.
     */
    private TableItem lastSelected;

    private CCombo javaLevelCombo;
    private CCombo nativeLevelCombo;
    private CCombo kernelLevelCombo;

    /**
     * Positions both of the table columns and of the entries in each vectorTagFilter row.
     */
    private static final int TAG_COL = 0;
    private static final int JAVA_LEVEL_COL = 1;
    private static final int NATIVE_LEVEL_COL = 2;
    private static final int KERNEL_LEVEL_COL = 3;
    private static final int TOTAL_COLS = 4;

    private Text tagText;

    /**
     * Levels offered in every combo; DEBUG_STR is the default for new rows, and OFF_STR is forced
     * by the Off All boxes.
     */
    private final String[] LEVEL_STRS = new String[]{"verbose", "debug", "info", "warn", "error", "assert", "off"};
    private final String DEBUG_STR = LEVEL_STRS[1];
    private final String OFF_STR = LEVEL_STRS[6];

    /**
     * Number of layers (Java, native, kernel), matching LEVEL_TYPE_STRS and the part count of each
     * slash-separated level string.
     */
    private final int LEVEL_COUNT = 3;
    private final String[] LEVEL_TYPE_STRS = new String[]{"JavaLayer", "NativeLayer", "KernelLayer"};
    /**
     * Index i of both arrays is the layer named LEVEL_TYPE_STRS[i].
     */
    private Combo[] mXlogGlobalCombos = new Combo[LEVEL_COUNT];
    private Combo[] mAndroidLogGlobalCombos = new Combo[LEVEL_COUNT];
    private Button mXlogOffAllButton;
    private Button mAndroidLogOffAllButton;
    private Text selectfilterNameText;
    /**
     * Opened and closed within each generateFilterDumpFile call.
     */
    private FileWriter mFilterwriter;
    /**
     * Whether this editor holds an item is how resetEditors and the mouse handler tell that cell
     * editing is open; disposeEditors clears only this one.
     */
    private TableEditor comboLevelEditor;
    private TableEditor tagEditor;
    private TableEditor nativeLevelEditor;
    private TableEditor kernelLevelEditor;
    /**
     * Parsed search terms shared by both filter boxes: updateAllTagFilteringWith or
     * updateTagFilteringWith sets them and acceptAllTag reads them, so the latest parse wins.
     */
    private String tempFilterTag;
    private String tempFilterLevel;
    private ArrayList<String> keywordsFilter;
    private Text filterSelectTagText;
    /**
     * Static like mGatAdbCommand below, although both are set per instance, so every dialog uses
     * the values from the latest five-argument construction.
     */
    private static IPreferenceStore mPrefStore = null;
    private static IGatAdbCommand mGatAdbCommand;

    /**
     * Application-modal with a title bar and trim; this form leaves the filter handle and adb
     * command unset.
     */
    public MTKNewLogFilterDialog(Shell parent) {
        super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    /**
     * dataFilterEnum is the initial filter list in the layout described at mFilterExist; prefStore
     * keeps the last export directory.
     */
    public MTKNewLogFilterDialog(Shell shell, List<String> dataFilterEnum,
                                 MTKXlogFilter logFilterHandle, IGatAdbCommand gatAdbCommand, IPreferenceStore prefStore) {
        this(shell);
        this.mFilterExist = dataFilterEnum;
        this.mMTKLogFilter = logFilterHandle;
        this.mGatAdbCommand = gatAdbCommand;
        this.mPrefStore = prefStore;
    }

    /**
     * Builds the widgets, centres the shell on the parent and runs the event loop until OK, Cancel
     * or the window close disposes the shell. Returns false without showing anything when the
     * dialog has no parent shell.
     */
    public boolean open() {

        createUI();
        if (mParent != null && mShell != null) {

            mShell.setMinimumSize(DLG_WIDTH, DLG_HEIGHT);

            // Adjust the bounds to the center of parent shell.
            Rectangle r = mParent.getBounds();
            // For a parent at x=100 that is 1000 wide, cx is 600 and the dialog's left edge is
            // 300; y is worked out the same way.
            int cx = r.x + r.width / 2;
            int x = cx - DLG_WIDTH / 2;

            int cy = r.y + r.height / 2;
            int y = cy - DLG_HEIGHT / 2;

            mShell.setBounds(x, y, DLG_WIDTH, DLG_HEIGHT);
            mShell.open();
            Display display = mParent.getDisplay();
            // The caller blocks here, so open() returns only after the dialog is gone.
            while (!mShell.isDisposed()) {
                if (!display.readAndDispatch())
                    display.sleep();
            }

            return mOk;
        }
        return false;
    }

    /**
     * Two groups each hold an Off All box and one label and combo per layer; the combos start
     * empty unless initSelectTable fills them.
     */
    private void createGlobalSettings(final Shell parent) {
        //create log global level setting
        Group xlogGroup = new Group(mShell, SWT.NONE);
        GridData data = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
        xlogGroup.setLayoutData(data);
        // Seven equal columns: the check box plus three label and combo pairs.
        xlogGroup.setLayout(new GridLayout(7, true));
        xlogGroup.setText("XLog Global Settings");

        //create set log global level "off all"
        mXlogOffAllButton = new Button(xlogGroup, SWT.CHECK);
        mXlogOffAllButton.setText("Off All");
        mXlogOffAllButton.setSelection(false);
        // Checking sets every xlog combo to off and disables it; unchecking enables them again but
        // keeps the off text.
        mXlogOffAllButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent selectionEvent) {
                for (Combo combo : mXlogGlobalCombos) {
                    if (mXlogOffAllButton.getSelection()) {
                        combo.setText(OFF_STR);
                    }
                    combo.setEnabled(!mXlogOffAllButton.getSelection());
                }
            }
        });
        //create log global level combo box
        for (int i = 0; i < LEVEL_COUNT; i++) {
            Label label = new Label(xlogGroup, SWT.NONE);
            label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
            label.setText(LEVEL_TYPE_STRS[i] + ":");
            // Read-only, so the user can only pick one of LEVEL_STRS.
            mXlogGlobalCombos[i] = new Combo(xlogGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
            mXlogGlobalCombos[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            mXlogGlobalCombos[i].setItems(LEVEL_STRS);
        }

        //create android log global level setting
        Group androidLogGroup = new Group(mShell, SWT.NONE);
        data = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
        androidLogGroup.setLayoutData(data);
        androidLogGroup.setLayout(new GridLayout(7, true));
        androidLogGroup.setText("Android Log Global Settings");

        //create set log global level "off all"
        mAndroidLogOffAllButton = new Button(androidLogGroup, SWT.CHECK);
        mAndroidLogOffAllButton.setText("Off All");
        mAndroidLogOffAllButton.setSelection(false);
        mAndroidLogOffAllButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent selectionEvent) {
                for (Combo combo : mAndroidLogGlobalCombos) {
                    if (mAndroidLogOffAllButton.getSelection()) {
                        combo.setText(OFF_STR);
                    }
                    combo.setEnabled(!mAndroidLogOffAllButton.getSelection());
                }
            }
        });

        //create log global level combo box
        for (int i = 0; i < LEVEL_COUNT; i++) {
            Label label = new Label(androidLogGroup, SWT.NONE);
            label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
            label.setText(LEVEL_TYPE_STRS[i] + ":");
            mAndroidLogGlobalCombos[i] = new Combo(androidLogGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
            mAndroidLogGlobalCombos[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            mAndroidLogGlobalCombos[i].setItems(LEVEL_STRS);
        }

    }

    /**
     * Creates the shell and its widgets in this order: global settings, the two tag tables with
     * their move buttons and filter boxes, then the button row. It then loads the initial filter
     * list into the tag table.
     */
    private void createUI() {
        // Apply writes to this working-directory path every time, overwriting the previous dump.
        filterDumpFile = System.getProperty("user.dir");
        filterDumpFile += File.separator + DUMP_FILTER_FILE;

        mParent = getParent();
        mShell = new Shell(mParent, getStyle());
        mShell.setText("Xlog Filter");
        mShell.setLayout(new GridLayout(1, false));
        createGlobalSettings(mShell);

        Group groupTagSetting = new Group(mShell, SWT.NONE);
        groupTagSetting.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Nine columns: the database group spans three, the arrow buttons one and the
        // selected-tags group five.
        groupTagSetting.setLayout(new GridLayout(9, true));
        groupTagSetting.setText("Tag Filter Settings");

        Group groupTagDataBase = new Group(groupTagSetting, SWT.NONE);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
        groupTagDataBase.setLayoutData(data);
        groupTagDataBase.setLayout(new GridLayout(1, false));
        groupTagDataBase.setText("Tag Database");
        //new table
        tagAllTable = new Table(groupTagDataBase, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
        data = new GridData(GridData.FILL_BOTH);
        tagAllTable.setLayoutData(data);
        data.horizontalSpan = 2;
        tagAllTable.setHeaderVisible(true);
        tagAllTable.setLinesVisible(true);
        //new colum
        TableColumn tblclmnNewColumn = new TableColumn(tagAllTable, SWT.LEFT);
        tblclmnNewColumn.setWidth(155);
        tblclmnNewColumn.setText("Tag");
        // Cache the TAG database
        initTagDatabase();
        filterNameText = new Text(groupTagDataBase, SWT.SINGLE | SWT.BORDER);
        filterNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Every keystroke rebuilds the database table through the filter;
        // updateAllTagFilteringWith holds the query syntax.
        filterNameText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updateAllTagFilteringWith(filterNameText.getText().trim());
            }
        });

        Composite selectComposite = new Composite(groupTagSetting, SWT.NONE);
        selectComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
        selectComposite.setLayout(new GridLayout(1, false));
        Button rightBT = new Button(selectComposite, SWT.PUSH);
        rightBT.setText(">>");
        data = new GridData(GridData.FILL_HORIZONTAL, GridData.FILL_VERTICAL, true, true, 1, 1);
        rightBT.setLayoutData(data);
        rightBT.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                dbToTag();
            }
        });

        new Label(selectComposite, SWT.NONE);
        new Label(selectComposite, SWT.NONE);

        Button lefttBT = new Button(selectComposite, SWT.PUSH);
        lefttBT.setText("<<");
        data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER, GridData.CENTER, true, true, 1, 1);
        lefttBT.setLayoutData(data);
        lefttBT.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                tagToDB();
            }
        });

        Group groupTagSelected = new Group(groupTagSetting, SWT.NONE);
        data = new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1);
        groupTagSelected.setLayoutData(data);
        groupTagSelected.setLayout(new GridLayout(1, false));
        groupTagSelected.setText("Tag To Be Set");

        Composite editFilterComposite = new Composite(groupTagSelected, SWT.NONE);
        editFilterComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        editFilterComposite.setLayout(new GridLayout(2, false));

        newFilterBT = new Button(editFilterComposite, SWT.PUSH);
        newFilterBT.setText("New Filter");
        // Adds a row from the typed name with one level for all three layers, using debug when no
        // level is chosen; blank names add nothing.
        newFilterBT.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                String tag = selectfilterNameText.getText().trim();
                if (tag != null && !"".equals(tag)) {
                    TableItem item = new TableItem(tagSelectTable, SWT.LEFT);
                    String levelStr = filterLevelCombo.getText();
                    if (levelStr == null || "".equals(levelStr))
                        levelStr = DEBUG_STR;
                    // Spaces are stripped from the tag, so "my tag" becomes "mytag", as
                    // resetEditors does for edited names.
                    String[] insert =
                            new String[]{tag.replaceAll(" ", ""), levelStr,
                                    levelStr, levelStr};

                    filterLevelCombo.deselectAll();
                    item.setText(insert);
                    vectorTagFilter.addElement(insert);
                    // The row is appended to the shown table even if the active filter would hide
                    // it, so it also gets a mapping entry that points at the new last vector
                    // position.
                    if (tagFilterIndex.size() > 0 || isTagInFilterMode == true) {
                        tagFilterIndex.add(vectorTagFilter.size() - 1);
                    }
                    selectfilterNameText.setText("");
                }
            }
        });

        selectfilterNameText = new Text(editFilterComposite, SWT.SINGLE | SWT.BORDER);
        selectfilterNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        new Label(editFilterComposite, SWT.NONE).setText("Filter Level:");
        filterLevelCombo = new Combo(editFilterComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        filterLevelCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        filterLevelCombo.setItems(LEVEL_STRS);
        //new table
        tagSelectTable = new Table(groupTagSelected,
                SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        tagSelectTable.setLayoutData(new GridData(GridData.FILL_BOTH));
        tagSelectTable.setHeaderVisible(true);
        tagSelectTable.setLinesVisible(true);
        //new colum
        tblclmnNewColumn = new TableColumn(tagSelectTable, SWT.LEFT);
        tblclmnNewColumn.setWidth(100);
        tblclmnNewColumn.setText("Tag");

        tblclmnNewColumn = new TableColumn(tagSelectTable, SWT.LEFT);
        tblclmnNewColumn.setWidth(55);
        tblclmnNewColumn.setText("JLevel");

        tblclmnNewColumn = new TableColumn(tagSelectTable, SWT.LEFT);
        tblclmnNewColumn.setWidth(55);
        tblclmnNewColumn.setText("NLevel");
        tblclmnNewColumn = new TableColumn(tagSelectTable, SWT.LEFT);
        tblclmnNewColumn.setWidth(55);
        tblclmnNewColumn.setText("KLevel");

        // One editor per column; all four sit on the clicked row while editing.
        comboLevelEditor = new TableEditor(tagSelectTable);
        tagEditor = new TableEditor(tagSelectTable);
        nativeLevelEditor = new TableEditor(tagSelectTable);
        kernelLevelEditor = new TableEditor(tagSelectTable);
        // Commits any open edit first, then opens editors only when the clicked row is the one
        // clicked last, so editing takes one click to select and a second click on the same row.
        tagSelectTable.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                resetEditors();
                int index = tagSelectTable.getSelectionIndex();
                Point pt = new Point(e.x, e.y);
                newItem = tagSelectTable.getItem(pt);
                if (newItem == null)
                    return;
                TableItem oldItem = comboLevelEditor.getItem();
                if ((newItem != oldItem) && (newItem == lastSelected)) {
                    tagSelectTable.showSelection();
                    tagText = new Text(tagSelectTable, SWT.SINGLE);
                    // The tag field and each combo take their starting text from the backing row,
                    // mapped through the filter index when the table is filtered.
                    tagText.setText(vectorTagFilter.elementAt(toFilterIndex(index))[0]);
                    createTextEditor(tagText, tagEditor, TAG_COL);

                    javaLevelCombo = new CCombo(tagSelectTable, SWT.READ_ONLY);
                    createComboEditor(javaLevelCombo, comboLevelEditor, JAVA_LEVEL_COL);

                    nativeLevelCombo = new CCombo(tagSelectTable, SWT.READ_ONLY);
                    createComboEditor(nativeLevelCombo, nativeLevelEditor,
                            NATIVE_LEVEL_COL);
                    kernelLevelCombo = new CCombo(tagSelectTable, SWT.READ_ONLY);
                    createComboEditor(kernelLevelCombo, kernelLevelEditor,
                            KERNEL_LEVEL_COL);
                    // Only the column containing the click point gets focus, so the user lands in
                    // the cell they clicked.
                    for (int i = 0; i < tagSelectTable.getColumnCount(); i++) {
                        Rectangle rect = newItem.getBounds(i);
                        if (rect.contains(pt)) {
                            switch (i) {
                                case 0:
                                    tagText.setFocus();
                                    break;
                                case 1:
                                    javaLevelCombo.setFocus();
                                    break;
                                case 2:
                                    nativeLevelCombo.setFocus();
                                    break;
                                case 3:
                                    kernelLevelCombo.setFocus();
                                    break;
                                default:
                                    resetEditors();
                                    break;
                            }
                        }
                    }
                } else {
                    // A first click on a row only records it.
                    lastSelected = newItem;
                }
            }
        });
        filterSelectTagText = new Text(groupTagSelected, SWT.SINGLE | SWT.BORDER);
        filterSelectTagText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Every change rebuilds the tag table through the filter; besides keywords and tag:, this
        // box accepts level:.
        filterSelectTagText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updateTagFilteringWith(filterSelectTagText.getText().trim());
            }
        });

        Composite bottomComp = new Composite(mShell, SWT.NONE);
        data = new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1);
        bottomComp.setLayoutData(data);
        bottomComp.setLayout(new GridLayout(8, true));

        new Label(bottomComp, SWT.NONE);

        mOkButton = new Button(bottomComp, SWT.NONE);
        mOkButton.setLayoutData(new GridData(GridData.FILL_BOTH));
        mOkButton.setText("OK");
        // OK applies and then closes with mOk set, even when applySetting stopped at a warning,
        // which it shows before returning.
        mOkButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                applySetting();
                mOk = true;
                mShell.close();
            }
        });

        Button applyButton = new Button(bottomComp, SWT.NULL);
        applyButton.setText("Apply");
        applyButton.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Runs the same steps as OK but keeps the dialog open.
        applyButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                applySetting();
            }
        });

        Button cancelButton = new Button(bottomComp, SWT.NONE);
        cancelButton.setText("Cancel");
        cancelButton.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Closes without writing anything, so open() returns false.
        cancelButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                mShell.close();
            }
        });

        new Label(bottomComp, SWT.NONE);

        Button exportButton = new Button(bottomComp, SWT.NONE);
        exportButton.setLayoutData(new GridData(GridData.FILL_BOTH));
        exportButton.setText("Export");
        // Writes the current settings to a chosen .txt file in the dump format, without touching
        // the device.
        exportButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                FileDialog dlg = new FileDialog(mShell, SWT.SAVE);
                dlg.setText("Save Filter Dump File");
                // Set a default file name
                dlg.setFileName(DUMP_FILTER_FILE);
                // The preference key remembers the directory of the last successful export and
                // seeds both file dialogs.
                dlg.setFilterPath(mPrefStore.getString("lastFilterDumpSaveDir"));

                // Set filter for file name
                dlg.setFilterNames(new String[]{"Text Files (*.txt)"});
                dlg.setFilterExtensions(new String[]{"*.txt"});

                // Commits an open cell edit so the export includes it.
                resetEditors();
                String fileName = dlg.open();
                if (fileName != null) {
                    if (generateFilterDumpFile(fileName)) {
                        // save last effective path
                        mPrefStore.setValue("lastFilterDumpSaveDir", dlg.getFilterPath());
                    }
                }
            }
        });

        Button importButton = new Button(bottomComp, SWT.NONE);
        importButton.setText("Import");
        importButton.setLayoutData(new GridData(GridData.FILL_BOTH));
        importButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                FileDialog fileDialog = new FileDialog(mShell, SWT.OPEN);
                fileDialog.setText("Open Filter Dump File");
                fileDialog.setFilterPath(mPrefStore.getString("lastFilterDumpSaveDir"));
                fileDialog.setFilterNames(new String[]{"Text Files (*.txt)"});
                fileDialog.setFilterExtensions(new String[]{"*.txt"});
                resetEditors();

                String fileName = fileDialog.open();
                if (fileName != null) {
                    File f = new File(fileName);
                    // A missing file gets a warning here; a file that cannot be read gets the
                    // warning from importDumpFilterFile.
                    if (f.exists()) {
                        importDumpFilterFile(f);
                    }
                    else {
                        MessageBox msg = new MessageBox(mShell, SWT.ICON_WARNING | SWT.OK);
                        msg.setMessage("The file doesn't exsit!\n" + fileName);
                        msg.open();
                    }
                }

            }
        });
        new Label(bottomComp, SWT.NONE);
        // Runs last because it fills the combos and the tag table created above.
        initSelectTable();
    }

    /**
     * Loads mFilterExist into the six global combos and the tag table, replacing every row; a list
     * with fewer than two entries changes nothing.
     */
    private void initSelectTable() {
        int total = mFilterExist.size();
        if (total >= 2) {
            int i = 0;
            // The global levels are read only when the first entry is ALL, yet the first two
            // entries are skipped before the tag pairs in either case.
            if ("ALL".equalsIgnoreCase(mFilterExist.get(0))) {
                // Each of the three layer parts may be "xlog+android": for "debug/info+warn/off",
                // Java gets debug in both, native gets info for xlog and warn for Android, and
                // kernel gets off in both.
                String[] globalLevels = mFilterExist.get(1).split("/");
                if (globalLevels.length == LEVEL_COUNT) {
                    for (i = 0; i < LEVEL_COUNT; i++) {
                        int index = globalLevels[i].indexOf("+");
                        if (index != -1) {
                            mXlogGlobalCombos[i].setText(globalLevels[i].substring(0, index));
                            mAndroidLogGlobalCombos[i].setText(globalLevels[i].substring(index + 1));
                        }
                        else {
                            mXlogGlobalCombos[i].setText(globalLevels[i]);
                            mAndroidLogGlobalCombos[i].setText(globalLevels[i]);
                        }

                    }
                }
                else {
                    // Any other part count, such as a single "info", puts the first part into all
                    // six combos.
                    for (i = 0; i < LEVEL_COUNT; i++) {
                        mXlogGlobalCombos[i].setText(globalLevels[0]);
                        mAndroidLogGlobalCombos[i].setText(globalLevels[0]);
                    }
                }
            }
            i = 2;

            vectorTagFilter.clear();
            tagSelectTable.removeAll();
            // Every row is shown again, so no filter mapping holds any more.
            tagFilterIndex.clear();
            isTagInFilterMode = false;
            // Reads two entries per row, tag then levels, so the list after the first two needs an
            // even length.
            while (i < total) {
                TableItem item = new TableItem(tagSelectTable, SWT.LEFT);
                String tagName = mFilterExist.get(i++);
                String[] levels = mFilterExist.get(i++).split("/");
                String[] insert;
                // Three parts go to the three level columns; otherwise the first part is used for
                // all of them, so "warn" gives warn/warn/warn.
                if (levels.length == LEVEL_COUNT)
                    insert = new String[]{tagName, levels[0], levels[1], levels[2]};
                else
                    insert = new String[]{tagName, levels[0], levels[0], levels[0]};

                item.setText(insert);
                vectorTagFilter.addElement(insert);
            }
        }
    }

    /**
     * Maps a position in LEVEL_STRS to a number counting down from 6: debug at 1 gives 6, off at 6
     * gives 1, and verbose at 0 gives -1.
     */
    protected int getLogLevel(int index) {
        if (index == 0) {
            return -1;
        }
        return 7 - index;
    }

    /**
     * Writes the version line, an ALL line with the global levels and one TAG line per row of
     * vectorTagFilter, rows hidden by a filter included. Returns false if the file cannot be
     * opened, written or closed.
     */
    private boolean generateFilterDumpFile(String filePath) {
        try {
            mFilterwriter = new FileWriter(filePath);

        } catch (IOException e) {
            e.printStackTrace();
            return false;

        }

        if (mFilterwriter != null) {

            try {
                // Gives XLOG-FILTER-V2, for example, when MTKXlogFilter reports version 2.
                mFilterwriter.write(XLOG_VSERSION + mMTKLogFilter.getXlogVersion());
                mFilterwriter.write('\n');// new line

                mFilterwriter.write("ALL");
                mFilterwriter.write('\t');// write tab
                // Each layer writes one level when xlog and Android agree, else both joined by +;
                // xlog debug/info/warn and Android debug/debug/warn give "debug/info+debug/warn",
                // the form initSelectTable splits again.
                String allLevels = "";
                for (int i = 0; i < LEVEL_COUNT; i++) {
                    if (mXlogGlobalCombos[i].getText().equals(mAndroidLogGlobalCombos[i].getText())) {
                        allLevels += mXlogGlobalCombos[i].getText();
                    }
                    else {
                        allLevels +=
                                mXlogGlobalCombos[i].getText() + "+" +
                                        mAndroidLogGlobalCombos[i].getText();
                    }

                    if (i != LEVEL_COUNT - 1) {
                        allLevels += "/";
                    }
                }
                mFilterwriter.write(allLevels);
                mFilterwriter.write('\n');// new line

                int total = vectorTagFilter.size();
                int index = 0;
                while (index < total) {
                    String[] elements = vectorTagFilter.elementAt(index);

                    // Each row comes out as TAG, the tag and its j/n/k levels, separated by tabs.
                    if (elements.length == 4 && elements[0] != null) {
                        mFilterwriter.write("TAG");
                        mFilterwriter.write('\t');// write tab
                        mFilterwriter.write(elements[0]);

                        mFilterwriter.write('\t');// write tab
                        mFilterwriter.write(elements[1] + "/" + elements[2] + "/" + elements[3]);
                        // Tag lines end in CR LF, while the two header lines end in LF only.
                        mFilterwriter.write('\r');// RETURN
                        mFilterwriter.write('\n');// new line
                    }
                    ++index;
                }
                mFilterwriter.flush();

            } catch (IOException e) {

                // On a write failure the writer is closed and the field cleared before returning
                // false.
                try {
                    mFilterwriter.close();
                    mFilterwriter = null;

                } catch (IOException e1) {
                    mFilterwriter = null;
                    e1.printStackTrace();
                }

                return false;
            }

            try {
                mFilterwriter.close();
                mFilterwriter = null;

            } catch (IOException e1) {
                mFilterwriter = null;
                e1.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Commits and closes any open cell editors.
     */
    private void resetEditors() {
        resetEditors(false);
    }

    /**
     * Copies the open editors' values into vectorTagFilter and the shown row. tab true keeps the
     * editors open after Tab or Return in the tag field; false disposes them. Does nothing when no
     * editor is attached.
     */
    private void resetEditors(boolean tab) {
        TableItem oldItem = comboLevelEditor.getItem();
        if (oldItem != null) {
            // The row's table position is mapped to its vector position, so edits in a filtered
            // table land on the right entry.
            int row = toFilterIndex(tagSelectTable.indexOf(oldItem));
            if (tagText.getText().trim() != null) {
                // Inner spaces are removed as well, so " a b " is stored as "ab".
                if (tagText.getText().trim().contains(" ")) {
                    tagText.setText(tagText.getText().trim().replaceAll(" ", ""));
                } else {
                    tagText.setText(tagText.getText().trim());
                }

                // An emptied name falls back to the cell's previous text instead of storing a
                // blank tag.
                if ("".equals(tagText.getText())) {
                    tagText.setText(oldItem.getText(TAG_COL));
                }
            } else {
                tagText.setText(oldItem.getText(TAG_COL));
            }
            String[] insert =
                    new String[]{tagText.getText(), javaLevelCombo.getText(),
                            nativeLevelCombo.getText(), kernelLevelCombo.getText()};

            // The vector row is replaced with a new array rather than changed in place, then
            // copied cell by cell back to the table.
            vectorTagFilter.setElementAt(insert, row);
            for (int i = 0; i < TOTAL_COLS; i++) {
                oldItem.setText(i, vectorTagFilter.elementAt(row)[i]);
            }

            if (!tab) {
                disposeEditors();
            }
        }
    }

    /**
     * Fills a level combo from the backing row of the selected table row and attaches it to the
     * given column of newItem.
     */
    private void createComboEditor(final CCombo combo, final TableEditor comboEditor, final int column) {
        combo.setItems(LEVEL_STRS);
        combo.setText(vectorTagFilter.elementAt(toFilterIndex(tagSelectTable.getSelectionIndex()))[column]);

        comboEditor.horizontalAlignment = SWT.LEFT;
        comboEditor.grabHorizontal = true;
        comboEditor.minimumWidth = 50;
        comboEditor.setEditor(combo, newItem, column);
        combo.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent e) {
                // Tab or Return commits and closes the editors; Escape closes them and drops the
                // changes, since disposeEditors writes nothing back.
                if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_RETURN) {
                    resetEditors(false);
                }
                if (e.detail == SWT.TRAVERSE_ESCAPE) {
                    disposeEditors();
                }
            }
        });
    }

    /**
     * Detaches the Java-level editor and disposes all four editing widgets; afterwards
     * comboLevelEditor has no item, which resetEditors and the mouse handler read as no edit in
     * progress.
     */
    private void disposeEditors() {
        comboLevelEditor.setEditor(null, null, -1);

        javaLevelCombo.dispose();
        nativeLevelCombo.dispose();
        kernelLevelCombo.dispose();
        tagText.dispose();
    }

    /**
     * Sets up the tag name field in the table's font with its text selected, so typing replaces
     * the name.
     */
    private void createTextEditor(final Text text, final TableEditor textEditor, final int column) {

        text.setFont(tagSelectTable.getFont());
        text.selectAll();
        textEditor.horizontalAlignment = SWT.LEFT;
        textEditor.grabHorizontal = true;
        textEditor.setEditor(text, newItem, column);
        text.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent e) {
                // Unlike in the combos, Tab or Return here commits but keeps the editors open for
                // more changes.
                if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_RETURN) {
                    resetEditors(true);

                }
                if (e.detail == SWT.TRAVERSE_ESCAPE) {
                    disposeEditors();
                }
            }
        });

    }

    /**
     * Reads every line of the file, lets MTKXlogFilter turn them into a filter list, stores it in
     * mFilterExist and reloads the tag table and global combos. On a read error it shows a warning
     * and returns false.
     */
    private boolean importDumpFilterFile(File file) {
        BufferedReader reader = null;
        try {
            ArrayList<String> result = new ArrayList<String>();
            reader = new BufferedReader(new FileReader(file));

            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                result.add(tempString);
            }
            reader.close();

            // The parsed list goes to initSelectTable, which reads it in the layout described at
            // mFilterExist.
            mFilterExist = mMTKLogFilter.getXLogFilterByLog(result);

            // If the handle reports version 1 after parsing, it is moved to 2, which later dumps
            // write into their header.
            if (mMTKLogFilter.getXlogVersion().equals("1")) {
                mMTKLogFilter.setXlogVersion("2");
            }

            initSelectTable();
            return true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
        }
        String message = "Can not open the file:\n" + file.getPath();
        displayMSG(message, SWT.ICON_WARNING | SWT.OK);
        return false;
    }

    /**
     * Modal message box on the dialog shell; blocks until dismissed.
     */
    private void displayMSG(String msg, int mIconType) {
        MessageBox box = new MessageBox(mShell,mIconType);
        box.setMessage(msg);
        box.open();
    }

    /**
     * Loads the tag list on a background thread, then fills the database table on the UI thread
     * with every tag not already in the filter list. It returns at once, so the table may still be
     * empty while the rest of the dialog is built and shown.
     */
    private void initTagDatabase() {
        new Thread("initTagDatabase") {
            public void run() {
                // Runs off the UI thread, so no widget is touched until the asyncExec below.
                mAllTag = mMTKLogFilter.getAllTag();

                // Tag names sit at every other entry after the two global entries
                for (int i = 2, total = mFilterExist.size(); i < total; i++, i++) {
                    tagIsUsed.add(mFilterExist.get(i));
                }

                // The parent's display, as the dialog may have been closed meanwhile.
                Display display = mParent.getDisplay();
                display.asyncExec(new Runnable() {
                    public void run() {
                        // Skips filling when the dialog's widgets are already gone.
                        if (tagAllTable.isDisposed()) {
                            return;
                        }
                        synchronized (vectorTagDB) {
                            for (String tag : mAllTag) {
                                // Tags already set stay out, so a tag is not offered in both
                                // tables.
                                if (!tagIsUsed.contains(tag)) {
                                    TableItem item = new TableItem(tagAllTable, SWT.LEFT);
                                    item.setText(tag);
                                    vectorTagDB.addElement(tag);
                                }
                            }
                        }
                    }
                });

            }
        }.start();
    }

    /**
     * Moves the selected database tag to the end of the tag table with debug for all three layers,
     * removing it from the database table and its vector. One row moves per click even though the
     * table allows multiple selection.
     */
    private void dbToTag() {
        int index = tagAllTable.getSelectionIndex();
        if ((index >= 0) && (index < tagAllTable.getItemCount())) {
            resetEditors();
            TableItem item = new TableItem(tagSelectTable, SWT.NONE);
            String[] insert =
                    new String[]{tagAllTable.getItem(index).getText(), DEBUG_STR, DEBUG_STR,
                            DEBUG_STR};
            item.setText(insert);
            // In a filtered database table the shown row maps to another vector position: row 1
            // with mapping [0,3,5] removes vectorTagDB entry 3.
            if (dbFilterIndex.size() > 0) {
                vectorTagFilter.addElement(insert);

                synchronized (vectorTagDB) {
                    vectorTagDB.removeElementAt(dbFilterIndex.get(index));
                }
                tagAllTable.remove(index);
                // The new tag-table row is shown at the end even under a filter, so it gets a
                // mapping entry too.
                if (tagFilterIndex.size() > 0 || isTagInFilterMode == true) {
                    tagFilterIndex.add(vectorTagFilter.size() - 1);
                }
                // Keeps the remaining database mapping in step with the shortened vector.
                removeAndRefreshArrayByIndex(dbFilterIndex, index);
            } else {
                vectorTagFilter.addElement(insert);
                synchronized (vectorTagDB) {
                    vectorTagDB.removeElementAt(index);
                }
                tagAllTable.remove(index);

                if (tagFilterIndex.size() > 0 || isTagInFilterMode == true) {
                    tagFilterIndex.add(vectorTagFilter.size() - 1);
                }
            }
            // Keeps a database row selected for repeated clicks: the same position if one remains,
            // else the new last row. With 5 rows and index 4, 4 rows remain and row 3 is chosen;
            // an emptied table selects nothing.
            if (index < tagAllTable.getItemCount()) {
                tagAllTable.select(index);
            } else if (--index >= 0) {
                tagAllTable.select(tagAllTable.getItemCount() - 1);
            }
            // Selects the row just added.
            tagSelectTable.setSelection(tagSelectTable.getItemCount() - 1);
            tagAllTable.showSelection();
            tagSelectTable.showSelection();
        }
    }

    /**
     * Moves the selected tag-table row back to the end of the database table, dropping its levels;
     * the reverse of dbToTag.
     */
    private void tagToDB() {
        int index = tagSelectTable.getSelectionIndex();
        if ((index >= 0) && (index < tagSelectTable.getItemCount())) {
            resetEditors();
            TableItem item = new TableItem(tagAllTable, SWT.NONE);
            // getText() without a column returns the tag column.
            String tag = tagSelectTable.getItem(index).getText();
            item.setText(0, tag);

            // A filtered tag table maps the shown row to its vector position before removal, then
            // renumbers the rest of the mapping.
            if (tagFilterIndex.size() > 0) {
                synchronized (vectorTagDB) {
                    vectorTagDB.addElement(tag);
                }
                vectorTagFilter.removeElementAt(tagFilterIndex.get(index));
                tagSelectTable.remove(index);

                // The returned tag is shown at the end of a filtered database table as well,
                // mapped to the new last vectorTagDB entry.
                if (dbFilterIndex.size() > 0 || isDBInFilterMode == true) {
                    dbFilterIndex.add(vectorTagDB.size() - 1);
                }
                removeAndRefreshArrayByIndex(tagFilterIndex, index);
            } else {
                synchronized (vectorTagDB) {
                    vectorTagDB.addElement(tag);
                }
                vectorTagFilter.removeElementAt(index);
                tagSelectTable.remove(index);

                if (dbFilterIndex.size() > 0 || isDBInFilterMode == true) {
                    dbFilterIndex.add(vectorTagDB.size() - 1);
                }
            }

            // Same selection rule as dbToTag, applied to the tag table, with the returned tag
            // selected in the database table.
            if (index < tagSelectTable.getItemCount()) {
                tagSelectTable.select(index);
            } else if (--index >= 0) {
                tagSelectTable.select(tagSelectTable.getItemCount() - 1);
            }
            tagAllTable.setSelection(tagAllTable.getItemCount() - 1);
            tagAllTable.showSelection();
            tagSelectTable.showSelection();

        }

    }

    /**
     * Commits open edits, writes the dump to the working directory, remounts the device over adb,
     * pushes the file and has MTKXlogFilter import it; a failing step shows a warning and the
     * later steps are not run.
     */
    private void applySetting() {
        resetEditors();

        if (generateFilterDumpFile(filterDumpFile)) {
            System.out.println("Dump file path "+filterDumpFile);
            GatOutputReceiver xLogReceiver = GatOutputReceiver.getInstance();
            // Remount output is collected by the receiver from GatOutputReceiver.getInstance() and
            // scanned for a line containing both remount and succeeded; any other output counts as
            // failure.
            mGatAdbCommand.executeAdbCommand("remount", xLogReceiver);
            boolean isRemountSucceeded = false;
            Iterator<String> it = xLogReceiver.getResults().iterator();
            while (it.hasNext()) {
                String line = it.next();
                if (line.contains("remount") && line.contains("succeeded")) {
                    isRemountSucceeded = true;
                    break;
                }
            }
            if (isRemountSucceeded) {
                System.out.println("adb remount ok");
                // The push goes to a fixed device path, and the import runs only after it.
                mGatAdbCommand.pushFile(filterDumpFile, "/data/local/xlog-dump.txt");
                String ret = mMTKLogFilter.importXlogFilterFile();
                // A non-blank return from the import is treated as its error text and shown; null
                // or blank means success.
                if (ret != null && !"".equals(ret.trim())) {
                    String msg = "xlog import filter file error:\n" + ret;
                    displayMSG(msg, SWT.ICON_WARNING | SWT.OK);
                    return;
                }
                System.out.println("import filter sucess");
            } else {
                String msg = "adb remount failed.";
                displayMSG(msg, SWT.ICON_WARNING | SWT.OK);
                return;
            }
        } else {
            String msg = "Dump filter file error:\n" + filterDumpFile;
            displayMSG(msg, SWT.ICON_WARNING | SWT.OK);
        }

    }

    /**
     * Rebuilds the database table from vectorTagDB with only the tags acceptAllTag accepts,
     * recording each shown row's vector position in dbFilterIndex.
     */
    protected void updateAllTagFilteringWith(String text) {
        resetEditors();
        synchronized (vectorTagDB) {
            // Splits on single spaces, so an empty box yields one empty keyword, which every tag
            // contains; clearing the box therefore shows all tags again with a one-to-one mapping.
            String[] segments = text.split(" ");

            if (keywordsFilter != null) {
                keywordsFilter.clear();
                keywordsFilter = null;
            }
            keywordsFilter = new ArrayList<String>();
            tempFilterTag = null;
            tempFilterLevel = null;
            for (int i = 0; i < segments.length; i++) {
                String s = segments[i];
                // The first well-formed "tag:name" token is taken as an exact tag match and later
                // ones become keywords; "tag:" with nothing after it, or with a second colon, is
                // dropped.
                if (tempFilterTag == null && s.startsWith("tag:")) {
                    String[] seg = segments[i].split(":");

                    if (seg.length == 2) {
                        tempFilterTag = seg[1];
                    }
                } else {
                    keywordsFilter.add(s);
                }
            }

            dbFilterIndex.clear();
            isDBInFilterMode = false;

            // Any term switches on filter mode, and the flag stays set even if nothing matches.
            if (tempFilterTag != null || keywordsFilter.size() > 0) {
                isDBInFilterMode = true;
                tagAllTable.removeAll();
                tagAllTable.setRedraw(false);

                int total = vectorTagDB.size();
                for (int index = 0; index < total; index++) {
                    String tag = vectorTagDB.elementAt(index);
                    if (acceptAllTag(tag, null)) {
                        TableItem item = new TableItem(tagAllTable, SWT.NONE);
                        item.setText(0, tag);
                        dbFilterIndex.add(index);
                        item.setData(tag);
                    }
                }

                tagAllTable.setRedraw(true);
            }
        }
    }

    /**
     * Accepts a tag when every keyword occurs in the tag or in the level string, as a substring or
     * a whole-string regex. tempFilterTag, if set, must equal the tag exactly, and
     * tempFilterLevel, if set, must occur in or match the level string. With a null level,
     * keywords must hit the tag.
     */
    private boolean acceptAllTag(String tag, String level) {
        if (tag == null) {
            return false;
        }

        if (keywordsFilter != null) {
            for (String kw : keywordsFilter) {
                try {
                    // The keyword "Act.*" accepts "ActivityManager" by regex though it is not a
                    // substring, and "info" accepts a row whose level string is "debug/info/off".
                    if (tag.contains(kw) == false && tag.matches(kw) == false) {
                        if (level == null || (level.contains(kw) == false && level.matches(kw) == false)) {
                            return false;
                        }
                    }
                } catch (PatternSyntaxException e) {
                    // A keyword that is not in the tag and is not a valid regex rejects the row,
                    // even if it occurs in the level string.
                    return false;
                }
            }
        }

        // Exact, case-sensitive comparison.
        if (tempFilterTag != null && tempFilterTag.length() > 0 && tempFilterTag.equals(tag) == false) {
            return false;
        }

        if (tempFilterLevel != null && tempFilterLevel.length() > 0) {
            if (level == null || (level.contains(tempFilterLevel) == false && level.matches(tempFilterLevel) == false)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same parsing as updateAllTagFilteringWith plus a level: token, matched against the row's
     * levels joined as java/native/kernel; rebuilds the tag table and tagFilterIndex from
     * vectorTagFilter.
     */
    protected void updateTagFilteringWith(String text) {
        resetEditors();
        synchronized (vectorTagFilter) {
            String[] segments = text.split(" ");

            if (keywordsFilter != null) {
                keywordsFilter.clear();
                keywordsFilter = null;
            }
            keywordsFilter = new ArrayList<String>();

            tempFilterTag = null;
            tempFilterLevel = null;
            for (int i = 0; i < segments.length; i++) {
                String s = segments[i];
                if (tempFilterTag == null && s.startsWith("tag:")) {
                    String[] seg = segments[i].split(":");
                    if (seg.length == 2) {
                        tempFilterTag = seg[1];
                    }
                } else if (tempFilterLevel == null && s.startsWith("level:")) {
                    String[] seg = segments[i].split(":");
                    if (seg.length == 2) {
                        tempFilterLevel = seg[1];
                        System.out.println("level:" + tempFilterLevel);
                    }
                } else {
                    keywordsFilter.add(s);
                }
            }

            isTagInFilterMode = false;

            if (tempFilterTag != null || keywordsFilter.size() > 0 || tempFilterLevel != null) {
                isTagInFilterMode = true;
                tagSelectTable.removeAll();
                tagSelectTable.setRedraw(false);
                int total = vectorTagFilter.size();
                // The mapping is rebuilt in the same pass as the rows, so row n of the table maps
                // to tagFilterIndex entry n.
                tagFilterIndex.clear();

                for (int index = 0; index < total; index++) {
                    String[] vectorTags = vectorTagFilter.elementAt(index);
                    String tag = vectorTags[0];
                    // level:warn therefore accepts a row with warn in any of the three layers.
                    String level = vectorTags[1] + "/" + vectorTags[2] + "/" + vectorTags[3];

                    if (acceptAllTag(tag, level)) {
                        TableItem item = new TableItem(tagSelectTable, SWT.NONE);
                        item.setText(vectorTags);
                        tagFilterIndex.add(index);
                    }
                }
                tagSelectTable.setRedraw(true);
            }
        }

    }

    /**
     * The vectorTagFilter index of a row of tagSelectTable: mapped through tagFilterIndex once the
     * table has been filtered, else the row itself.
     */
    private int toFilterIndex(int row) {
        return tagFilterIndex.size() > 0 ? tagFilterIndex.get(row) : row;
    }

    /**
     * Removes the mapping entry for a shown row and shifts every later vector position down by one
     * to match the removal from the vector: [1,4,6] with row 1 removed becomes [1,5].
     */
    private void removeAndRefreshArrayByIndex(ArrayList<Integer> array, int index) {
        int indexToRemoved = array.get(index);
        array.remove(index);
        int total = array.size();
        for (int i = 0; i < total; i++) {
            index = array.get(i);
            if (index > indexToRemoved) {
                array.set(i, index - 1);
            }
        }

    }

}
