/*
 * Edits xlog filter settings in a modal SWT dialog: a global level chosen with seven radio
 * buttons, and a list of tags that each carry their own level. Tags move between a database table
 * and a selected table. The database table is filled in the background from
 * mMTKLogFilter.getAllTag(). vectorTagDB and vectorTagFilter hold the full data, and dbFilterIndex
 * and tagFilterIndex map visible rows back to them whenever search text narrows a table. In-place
 * editors on the selected table write back through resetEditors, which every row-changing
 * operation calls first, so an open edit is committed against the current row mapping. Apply and
 * OK write a text dump, remount the device over adb, push the dump and have mMTKLogFilter import
 * it; Export and Import write or load the same format at a chosen path.
 */
package com.jalrarel.gat.actions.xlogsettings;

import com.android.ddmlib.Log;
import com.jalrarel.gat.common.lib.commands.GatOutputReceiver;
import com.jalrarel.gat.common.lib.commands.IGatAdbCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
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

/**
 * Use the five-argument constructor before open(), because createUI and the background tag load
 * dereference mMTKLogFilter, and export and apply use the static preference store and adb command.
 */
public class MTKLogFilterDialog extends Dialog {

  /**
   * Fixed size, used both as the minimum size and to centre the dialog over its parent in open().
   */
  private final static int DLG_WIDTH = 600;
  private final static int DLG_HEIGHT = 500;
  /**
   * Full list of selected tag entries, each a {tag, level} pair; it is written to the dump in this
   * order whether or not a search hides some rows.
   */
  private Vector<String[]> vectorTagFilter = new Vector<String[]>();
  /**
   * Full list of database tags; the loader, the move methods and the database search all access it
   * under synchronized(vectorTagDB).
   */
  private Vector<String> vectorTagDB = new Vector<String>();
  /**
   * While the selected table is filtered, entry i holds the vectorTagFilter index of visible row
   * i; toFilterIndex treats an empty list as no mapping.
   */
  private ArrayList<Integer> tagFilterIndex = new ArrayList<Integer>();
  /**
   * Same mapping for the database table into vectorTagDB, used by dbToTag to find which element to
   * remove.
   */
  private ArrayList<Integer> dbFilterIndex = new ArrayList<Integer>();
  /**
   * Tags already present in mFilterExist, kept out of the database table when it is first filled.
   */
  private ArrayList<String> tagIsUsed = new ArrayList<String>();

  /**
   * Set while a search is applied; this is needed besides the index lists because a search can
   * match nothing, which leaves a list empty while rows added later still have to be mapped.
   */
  private boolean isDBInFilterMode = false;
  private boolean isTagInFilterMode = false;

  private Shell mParent;
  private Shell mShell;
  /**
   * Becomes true only when OK is pressed; open() returns it.
   */
  private boolean mOk = false;
  private final String DUMP_FILTER_FILE = "xlog-dump.txt";
  private final String XLOG_VSERSION = "XLOG-FILTER-V1";
  /**
   * Dump path used by Apply: xlog-dump.txt under the working directory, set in createUI.
   */
  private String filterDumpFile = null;
  /**
   * Chooses the branch of the New/Edit Filter button: true rewrites the selected row, false
   * appends a new one.
   */
  private boolean isEditFilter = false;
  /**
   * Global level as a ddmlib priority (2 for verbose up to 7 for assert), 8 for off and -1 while
   * unknown; radio button i stands for priority i + 2.
   */
  private int mAllLevel = -1;
  private Button mOkButton;
  private Combo filterLevelCombo = null;
  private Text filterNameText = null;
  private MTKXlogFilter mMTKLogFilter = null;
  /**
   * Filter list laid out as pairs: element 0 is "ALL" and element 1 the global level, then tag and
   * level alternate from element 2.
   */
  private List<String> mFilterExist = new ArrayList<String>();
  private List<String> mAllTag = new ArrayList<String>();
  private Table tagAllTable;
  private Table tagSelectTable;
  private Button newFilterBT;
  /**
   * Row under the latest mouse press in the selected table; createTextEditor and createComboEditor
   * attach to it.
   */
  private TableItem newItem;
  /**
   * Row of the previous press, so a second press on the same row can be told apart from a first
   * one.
   */
  private TableItem lastSelected;
  private CCombo levelCombo;
  private static final int TAG_COL = 0;
  private static final int LEVEL_COL = 1;
  private static final int TOTAL_COLS = 2;
  private Text tagText;
  /**
   * Seven levels: indexes 0 to 5 of the radio buttons and the level combos are verbose to assert,
   * and 6 is off.
   */
  private final int BUTTON_NUM = 7;
  private Button[] radioButtons = new Button[BUTTON_NUM];
  private Text selectfilterNameText;
  private FileWriter mFilterwriter;
  /**
   * Its current item shows whether an in-place edit is open; resetEditors checks it and
   * disposeEditors clears it.
   */
  private TableEditor comboLevelEditor;
  private TableEditor tagEditor;

  private String tempFilterTag;
  private String tempFilterLevel;
  /**
   * Parsed search state shared by both search methods and read by acceptAllTag, so each search
   * parses its own text right before filtering.
   */
  private ArrayList<String> keywordsFilter;
  private Text filterSelectTagText;

  /**
   * Static, so each newly constructed dialog replaces the store and adb command seen by every
   * instance.
   */
  private static IPreferenceStore mPrefStore = null;
  private static IGatAdbCommand mGatAdbCommand;

  public MTKLogFilterDialog(Shell parent) {
    super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
  }

  /**
   * dataFilterEnum is kept by reference as mFilterExist and read in the ALL-then-pairs layout.
   */
  public MTKLogFilterDialog(Shell shell, List<String> dataFilterEnum,
      MTKXlogFilter logFilterHandle, IGatAdbCommand gatAdbCommand, IPreferenceStore prefStore) {
    this(shell);
    mFilterExist = dataFilterEnum;
    mMTKLogFilter = logFilterHandle;
    mGatAdbCommand = gatAdbCommand;
    mPrefStore = prefStore;
  }

  /**
   * Builds the widgets, centres the shell over the parent and runs a nested event loop until the
   * shell is disposed, so the call blocks until OK, Cancel or the close box. Example: a parent at
   * x 100 with width 1000 has its centre at 600, which puts the 600-wide dialog at x 300. Returns
   * false without showing anything when no shell could be built.
   */
  public boolean open() {
    createUI();

    if (mParent != null && mShell != null) {
      mShell.setMinimumSize(DLG_WIDTH, DLG_HEIGHT);
      Rectangle r = mParent.getBounds();
      int cx = r.x + r.width / 2;
      int x = cx - DLG_WIDTH / 2;
      int cy = r.y + r.height / 2;
      int y = cy - DLG_HEIGHT / 2;
      mShell.setBounds(x, y, DLG_WIDTH, DLG_HEIGHT);
      mShell.open();
      // Changes the caption set to "Edit Filter" in createUI to the add mode that isEditFilter
      // false stands for.
      newFilterBT.setText("New Filter");

      Display display = mParent.getDisplay();
      while (!mShell.isDisposed()) {
        if (!display.readAndDispatch()) {
          display.sleep();
        }
      }
    } else {
      return false;
    }

    return mOk;
  }

  /**
   * Builds three areas from top to bottom: the global level radios, the two tag tables with the
   * move buttons, and the button row. initTagDatabase starts its background load partway through,
   * and initSelectTable fills the selected table at the end.
   */
  private void createUI() {

    // The Apply dump always goes to the process working directory, not to a user-chosen path.
    filterDumpFile = System.getProperty("user.dir");
    filterDumpFile += File.separator + DUMP_FILTER_FILE;

    mParent = getParent();
    mShell = new Shell(mParent, getStyle());
    mShell.setText("Xlog Filter");
    mShell.setLayout(new GridLayout(1, false));

    // The empty listener leaves doit untouched, so closing the window disposes the shell and ends
    // the loop in open().
    mShell.addListener(SWT.Close, new Listener() {

      @Override
      public void handleEvent(Event event) {
      }
    });

    Group group = new Group(mShell, SWT.NONE);
    GridData data = new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1);
    group.setLayoutData(data);
    group.setLayout(new GridLayout(7, true));
    group.setText("Global Settings");

    // The radio buttons have no behaviour of their own; their selection is read only when a dump
    // is written.
    Button verboseBT = new Button(group, SWT.RADIO);
    verboseBT.setText("Verbose");
    verboseBT.setLayoutData(new GridData(GridData.FILL_BOTH));
    verboseBT.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {

      }
    });
    // Array position must follow priority order, because generateFilterDumpFile and
    // initSelectTable convert between index and priority by adding or subtracting 2.
    radioButtons[0] = verboseBT;

    Button debugBT = new Button(group, SWT.RADIO);
    debugBT.setText("Debug");
    data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
    debugBT.setLayoutData(new GridData(GridData.FILL_BOTH));
    debugBT.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {

      }
    });
    radioButtons[1] = debugBT;

    Button InfoBT = new Button(group, SWT.RADIO);
    InfoBT.setText("Info");
    data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
    InfoBT.setLayoutData(new GridData(GridData.FILL_BOTH));
    InfoBT.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {

      }
    });
    radioButtons[2] = InfoBT;

    Button warnBT = new Button(group, SWT.RADIO);
    warnBT.setText("Warn");
    data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
    warnBT.setLayoutData(new GridData(GridData.FILL_BOTH));
    warnBT.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {

      }
    });
    radioButtons[3] = warnBT;

    Button errorBT = new Button(group, SWT.RADIO);
    errorBT.setText("Error");
    data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
    errorBT.setLayoutData(new GridData(GridData.FILL_BOTH));
    errorBT.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {

      }
    });
    radioButtons[4] = errorBT;

    Button assertBT = new Button(group, SWT.RADIO);
    assertBT.setText("Assert");
    data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
    assertBT.setLayoutData(new GridData(GridData.FILL_BOTH));
    assertBT.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {

      }
    });
    radioButtons[5] = assertBT;

    Button offBT = new Button(group, SWT.RADIO);
    offBT.setText("OFF");
    data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
    offBT.setLayoutData(new GridData(GridData.FILL_BOTH));
    offBT.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {

      }
    });
    radioButtons[6] = offBT;

    Group groupTagSetting = new Group(mShell, SWT.NONE);
    groupTagSetting
        .setLayoutData(new GridData(GridData.FILL_BOTH));
    groupTagSetting.setLayout(new GridLayout(9, true));
    groupTagSetting.setText("Tag Filter Settings");

    Group groupTagDataBase = new Group(groupTagSetting, SWT.NONE);
    data =
        new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1);
    groupTagDataBase.setLayoutData(data);
    groupTagDataBase.setLayout(new GridLayout(1, false));
    groupTagDataBase.setText("Tag Database");

    tagAllTable =
        new Table(groupTagDataBase,
            SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
    tagAllTable.setLayoutData(data = new GridData(GridData.FILL_BOTH));
    data.horizontalSpan = 2;
    tagAllTable.setHeaderVisible(true);
    tagAllTable.setLinesVisible(true);

    TableColumn tblclmnNewColumn = new TableColumn(tagAllTable, SWT.LEFT);
    tblclmnNewColumn.setWidth(155);
    tblclmnNewColumn.setText("Tag");
    // Starts the background tag load; rows appear later through asyncExec, after this method has
    // returned.
    initTagDatabase();

    filterNameText = new Text(groupTagDataBase, SWT.BORDER | SWT.SINGLE);
    filterNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    filterNameText.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        // Every keystroke in the database search box refilters that table.
        updateAllTagFilteringWith(filterNameText.getText().trim());
      }
    });

    Composite selectComposite = new Composite(groupTagSetting, SWT.NONE);
    selectComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
    selectComposite.setLayout(new GridLayout(1, false));

    Button rightBT = new Button(selectComposite, SWT.PUSH);
    rightBT.setText(">>");
    data =
        new GridData(GridData.FILL_HORIZONTAL, GridData.FILL_VERTICAL, true, true, 1, 1);
    rightBT.setLayoutData(data);
    rightBT.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        dbToTag();
      }
    });

    new Label(selectComposite, SWT.NONE);
    new Label(selectComposite, SWT.NONE);

    Button lefttBT = new Button(selectComposite, SWT.PUSH);
    lefttBT.setText("<<");
    data =
        new GridData(GridData.HORIZONTAL_ALIGN_CENTER, GridData.CENTER, true, true, 1,
            1);
    lefttBT.setLayoutData(data);
    lefttBT.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        tagToDB();
      }
    });

    Group groupTagSelected = new Group(groupTagSetting, SWT.NONE);
    data =
        new GridData(GridData.FILL, GridData.FILL, true, true, 5, 1);
    groupTagSelected.setLayoutData(data);
    groupTagSelected.setLayout(new GridLayout(1, false));
    groupTagSelected.setText("Tag To Be Set");

    Composite editFilterComposite = new Composite(groupTagSelected, SWT.NONE);
    editFilterComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    editFilterComposite.setLayout(new GridLayout(2, false));

    newFilterBT = new Button(editFilterComposite, SWT.PUSH);
    newFilterBT.setText("Edit Filter");
    newFilterBT.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {

        // Edit mode overwrites the selected row's table text with the box contents and the chosen
        // level, then returns the button to add mode.
        if (isEditFilter) {
          String tag = selectfilterNameText.getText().trim();
          if (tag != null) {
            TableItem[] items = tagSelectTable.getSelection();
            if (items.length == 1) {
              items[0].setText(TAG_COL, tag);
              // A combo index maps to a ddmlib priority by adding 2, so index 2 gives priority 4,
              // "info"; index 6 is off, and no selection falls back to debug.
              int index = filterLevelCombo.getSelectionIndex();
              if (index == BUTTON_NUM - 1) {
                items[0].setText(LEVEL_COL, "off");
              } else if (index >= 0) {
                String level = getLogLevelStringByInt(index + 2);
                if (level == null) {
                  items[0].setText(LEVEL_COL, "debug");
                } else {
                  items[0].setText(LEVEL_COL, level);
                }
              } else {
                items[0].setText(LEVEL_COL, "debug");
              }
              filterLevelCombo.deselect(index);
              isEditFilter = false;
              selectfilterNameText.setText("");
              newFilterBT.setText("New Filter");
            }
          }
        } else {

          // Add mode ignores a blank name and removes spaces from the tag, so "my tag" becomes
          // "mytag".
          String tag = selectfilterNameText.getText().trim();
          if (tag == null || "".equals(tag)) {
            return;
          }

          TableItem item = new TableItem(tagSelectTable, SWT.LEFT);
          tag = tag.replaceAll(" ", "");
          item.setText(TAG_COL, tag);
          int index = filterLevelCombo.getSelectionIndex();
          if (index == BUTTON_NUM - 1) {
            item.setText(LEVEL_COL, "off");
          } else if (index >= 0) {
            String level = getLogLevelStringByInt(index + 2);
            if (level == null) {
              item.setText(LEVEL_COL, "debug");
            } else {
              item.setText(LEVEL_COL, level);
            }
          } else {
            item.setText(LEVEL_COL, "debug");
          }
          filterLevelCombo.deselect(index);

          String[] insert = new String[]{item.getText(TAG_COL), item.getText(LEVEL_COL)};
          vectorTagFilter.addElement(insert);
          // When the selected table is filtered, the new row is shown at the end, so its model
          // index is appended to the mapping. The mode flag covers a search that matched nothing:
          // the list is then empty, but the new row still has to be mapped.
          if (tagFilterIndex.size() > 0 || isTagInFilterMode) {
            tagFilterIndex.add(vectorTagFilter.size() - 1);
          }

          selectfilterNameText.setText("");
        }
      }
    });

    selectfilterNameText = new Text(editFilterComposite, SWT.BORDER | SWT.SINGLE);
    selectfilterNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    selectfilterNameText.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
      }
    });

    Label l1 = new Label(editFilterComposite, SWT.NONE);
    l1.setText("Filter Level:");
    // Same order as the radio buttons, so a combo index is also a button index.
    filterLevelCombo = new Combo(editFilterComposite, SWT.READ_ONLY | SWT.DROP_DOWN);
    filterLevelCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    filterLevelCombo.add("verbose");
    filterLevelCombo.add("debug");
    filterLevelCombo.add("info");
    filterLevelCombo.add("warn");
    filterLevelCombo.add("error");
    filterLevelCombo.add("assert");
    filterLevelCombo.add("off");

    tagSelectTable =
        new Table(groupTagSelected, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL
            | SWT.V_SCROLL | SWT.FULL_SELECTION);
    tagSelectTable.setLayoutData(data = new GridData(GridData.FILL_BOTH));
    tagSelectTable.setHeaderVisible(true);
    tagSelectTable.setLinesVisible(true);

    tblclmnNewColumn = new TableColumn(tagSelectTable, SWT.LEFT);
    tblclmnNewColumn.setWidth(155);
    tblclmnNewColumn.setText("Tag");

    tblclmnNewColumn = new TableColumn(tagSelectTable, SWT.LEFT);
    tblclmnNewColumn.setWidth(100);
    tblclmnNewColumn.setText("Level");


    comboLevelEditor = new TableEditor(tagSelectTable);
    tagEditor = new TableEditor(tagSelectTable);

    // Each press first commits any open edit. Only a second press on the same row opens the tag
    // text and level combo editors, and the editor in the clicked column gets focus.
    tagSelectTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(MouseEvent e) {

        // Committing before the rows are inspected keeps the model in step with the table, since
        // the old editors are disposed here.
        resetEditors();

        int index = tagSelectTable.getSelectionIndex();

        Point pt = new Point(e.x, e.y);
        newItem = tagSelectTable.getItem(pt);
        if (newItem == null)
          return;

        TableItem oldItem = comboLevelEditor.getItem();
        // a second click on the selected row opens the in-place editors
        if (newItem != oldItem && newItem == lastSelected) {
          tagSelectTable.showSelection();

          tagText = new Text(tagSelectTable, SWT.SINGLE);
          // The tag is read from the model through toFilterIndex, using the selection index taken
          // above, so the right entry is used while a search has narrowed the visible rows.
          tagText.setText(vectorTagFilter.elementAt(toFilterIndex(index))[0]);
          createTextEditor(tagText, tagEditor, TAG_COL);

          levelCombo = new CCombo(tagSelectTable, SWT.READ_ONLY);
          createComboEditor(levelCombo, comboLevelEditor);
          levelCombo.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent e) {
              if (e.detail == SWT.TRAVERSE_TAB_NEXT
                  || e.detail == SWT.TRAVERSE_RETURN) {
                resetEditors();
              }
              if (e.detail == SWT.TRAVERSE_ESCAPE) {
                disposeEditors();
              }
            }
          });

          // Only the editor under the pressed point gets focus: the text for TAG_COL, the combo
          // for LEVEL_COL.
          for (int i = 0; i < tagSelectTable.getColumnCount(); i++) {
            Rectangle rect = newItem.getBounds(i);
            if (rect.contains(pt)) {
              switch (i) {
                case TAG_COL:
                  tagText.setFocus();
                  break;
                case LEVEL_COL:
                  levelCombo.setFocus();
                  break;
                default:
                  resetEditors();

                  break;
              }
            }
          }

          return;
        } else {
          // A first press only records the row, so the next press on it opens the editors.
          lastSelected = newItem;
        }
      }
    });
    filterSelectTagText = new Text(groupTagSelected, SWT.BORDER | SWT.SINGLE);
    filterSelectTagText.setLayoutData(new GridData(
        GridData.FILL_HORIZONTAL));
    filterSelectTagText.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        // Refilters the selected table on each keystroke.
        updateTagFilteringWith(filterSelectTagText.getText().trim());
      }
    });
    Composite bottomComp = new Composite(mShell, SWT.NONE);
    data =
        new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1);

    bottomComp.setLayoutData(data);
    bottomComp.setLayout(new GridLayout(8, true));

    new Label(bottomComp, SWT.NONE);


    mOkButton = new Button(bottomComp, SWT.NONE);
    mOkButton.setLayoutData(new GridData(GridData.FILL_BOTH));
    mOkButton.setText("OK");
    mOkButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Applies the settings and then closes whether or not applying succeeded; failures are
        // reported only in message boxes.
        applaySetting();
        mOk = true;
        mShell.close();
      }
    });

    Button applayButton = new Button(bottomComp, SWT.NONE);
    applayButton.setText("Apply");
    applayButton.setLayoutData(new GridData(GridData.FILL_BOTH));
    applayButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        applaySetting();
      }
    });

    Button cancelButton = new Button(bottomComp, SWT.NONE);
    cancelButton.setText("Cancel");
    cancelButton.setLayoutData(new GridData(GridData.FILL_BOTH));
    cancelButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Closes without writing anything, so open() returns false.
        mShell.close();
      }
    });

    new Label(bottomComp, SWT.NONE);

    Button exportButton = new Button(bottomComp, SWT.NONE);
    exportButton.setLayoutData(new GridData(GridData.FILL_BOTH));
    exportButton.setText("Export");
    exportButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        FileDialog dlg = new FileDialog(mShell, SWT.SAVE);
        dlg.setText("Save Filter Dump File");
        dlg.setFileName(DUMP_FILTER_FILE);
        dlg.setFilterPath(mPrefStore.getString("lastFilterDumpSaveDir"));
        dlg.setFilterNames(new String[]{"Text Files (*.txt)"});
        dlg.setFilterExtensions(new String[]{"*.txt"});

        // Commits any open edit before the file dialog so that the dump includes it.
        resetEditors();
        String fileName = dlg.open();
        if (fileName != null) {

          // The folder is remembered only when the file was written.
          if (generateFilterDumpFile(fileName)) {
            mPrefStore.setValue("lastFilterDumpSaveDir",
                dlg.getFilterPath());
          }
        }
      }
    });
    
    
    Button importButton = new Button(bottomComp, SWT.NONE);
    importButton.setText("Import");
    importButton.setLayoutData(new GridData(GridData.FILL_BOTH));
    importButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        FileDialog fileDialog = new FileDialog(mShell, SWT.OPEN);
        fileDialog.setText("Open Filter Dump File");
        fileDialog.setFilterPath(mPrefStore.getString("lastFilterDumpSaveDir"));
        fileDialog.setFilterNames(new String[]{"Text Files (*.txt)"});
        fileDialog.setFilterExtensions(new String[]{"*.txt"});
        
        resetEditors();
        String fileName = fileDialog.open();
        if (fileName !=null) {
          File f = new File(fileName);
          // A missing path is reported here instead of reaching importDumpFilterFile.
          if (f.exists()){
            importDumpFilterFile(f);
          }else {
            MessageBox msg = new MessageBox(mShell, SWT.ICON_WARNING | SWT.OK);
            msg.setMessage("The file doesn't exsit!\n" + fileName);
            msg.open();
          }

        }
        
      }
    });
    
  
    new Label(bottomComp, SWT.NONE);

    // Runs after both tables exist, because it fills tagSelectTable and sets the radio buttons.
    initSelectTable();

  }

  /**
   * Searches ddmlib's levels by priority, so 4 gives "info"; 8 and -1 match nothing and return
   * null, which callers turn into off or debug.
   */
  private String getLogLevelStringByInt(int level) {
    for (Log.LogLevel mode : Log.LogLevel.values()) {
      if (mode.getPriority() == level) {
        return mode.getStringValue();
      }
    }
    return null;
  }

  /**
   * Loads mFilterExist into the selected table and the radios. A leading ALL with a known level
   * sets mAllLevel to that level's priority; an unknown level string sets it to 8. The table and
   * model are cleared only when tag pairs follow or the level was known, and tag pairs are then
   * read two at a time from index 2.
   */
  private void initSelectTable() {
    
    boolean isRightFile = false;
    int total = mFilterExist.size(); 
    if (total >= 2) {
      if ("ALL".equalsIgnoreCase(mFilterExist.get(0))) {
        Log.LogLevel logLevel = Log.LogLevel.getByString(mFilterExist.get(1));
        if (logLevel == null) {
          // getByString found no level, which is treated as off (8) and selects the last radio.
          mAllLevel = 8;
        } else {
          mAllLevel = Log.LogLevel.getByString(mFilterExist.get(1)).getPriority();
          isRightFile = true;
        }
      }
     
      int index = 2;
    
      total = mFilterExist.size();    
      if (total > 2 || isRightFile) {
        vectorTagFilter.clear();
        tagSelectTable.removeAll();
        // Every row is shown again, so no filter mapping holds any more.
        tagFilterIndex.clear();
        isTagInFilterMode = false;
        // Skipped while mAllLevel is still -1, which has no button.
        if (mAllLevel > 0) {
          int i = 0;
          while (i < BUTTON_NUM) {
            radioButtons[i++].setSelection(false);
          }
          // Priority minus 2 gives the button, so warn (5) selects button 3 and off (8) selects
          // button 6.
          radioButtons[mAllLevel - 2].setSelection(true);
        }
      }
      while (index < total) {
        TableItem item = new TableItem(tagSelectTable, SWT.LEFT);
       
        String[] insert = new String[]{mFilterExist.get(index++), mFilterExist.get(index++)};
        item.setText(insert);
        vectorTagFilter.addElement(insert);
      }

    }
  }



  /**
   * Counts from the other end of the buttons: 0 gives -1, 1 gives 6 and 6 gives 1.
   */
  protected int getLogLevel(int index) {
    if (index == 0) {
      return -1;
    }

    return BUTTON_NUM - index;
  }

  /**
   * Writes the dump format: a version line, an "ALL" line with the global level, then one "TAG",
   * tag, level line per model entry, with fields separated by tabs. The whole model is written,
   * not just the rows visible under a search. Returns false when the file cannot be opened or a
   * write fails, and closes the writer after the write phase whether it succeeds or fails.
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
        // The first selected radio sets the global priority; with none selected, the previous
        // mAllLevel is kept, and -1 is written as debug.
        for (int index = 0; index < BUTTON_NUM; index++) {
          if (radioButtons[index].getSelection()) {
            mAllLevel = index + 2;
            break;
          }
        }
        mFilterwriter.write(XLOG_VSERSION);
        mFilterwriter.write('\n');
        // Priority 8 has no ddmlib level, so off is spelled out here; the Error button, for
        // example, gives 6 and the line ALL, tab, error.
        if (mAllLevel == 8) {
          mFilterwriter.write("ALL");
          mFilterwriter.write('\t');
          mFilterwriter.write("off");
        } else {
          String level = getLogLevelStringByInt(mAllLevel);
          if (level == null) {
            mFilterwriter.write("ALL");
            mFilterwriter.write('\t');
            mFilterwriter.write("debug");
          } else {
            mFilterwriter.write("ALL");
            mFilterwriter.write('\t');
            mFilterwriter.write(level);
          }
        }
        mFilterwriter.write('\n');

        int total = vectorTagFilter.size();
        String tag;
        String level;
        for (int index = 0; index < total; index++) {
          tag = vectorTagFilter.elementAt(index)[0];
          level = vectorTagFilter.elementAt(index)[1];
          // Entries with a missing tag or level are left out of the file.
          if (tag == null || level == null) {
            continue;
          }
          mFilterwriter.write("TAG");
          mFilterwriter.write('\t');
          mFilterwriter.write(tag);
          mFilterwriter.write('\t');
          mFilterwriter.write(level);
          // Tag lines end in a carriage return plus line feed, while the two header lines end in a
          // line feed only.
          mFilterwriter.write('\r');
          mFilterwriter.write('\n');

        }
        mFilterwriter.flush();
      } catch (IOException e) {
        // After a failed write the file is closed and false is returned; the field is cleared so
        // no stale writer remains.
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
   * Commits an open edit and closes the editors.
   */
  void resetEditors() {

    resetEditors(false);
  }

  /**
   * If an edit is open, copies the editors' tag and level into the model entry for the edited row,
   * then back onto the row. Spaces are removed from the tag, and a tag left blank falls back to
   * the row's previous tag. With tab true the editors stay open, so Tab from the tag text can move
   * on to the level combo.
   */
  void resetEditors(boolean tab) {

    TableItem oldItem = comboLevelEditor.getItem();
    if (oldItem != null) {
      // Maps the visible row to its model entry; with a search active, visible row 1 might be
      // model entry 4.
      int row = toFilterIndex(tagSelectTable.indexOf(oldItem));
      if (tagText.getText().trim() != null) {
        if (tagText.getText().trim().contains(" ")) {
          tagText.setText(tagText.getText().trim().replaceAll(" ", ""));
        } else {
          tagText.setText(tagText.getText().trim());
        }
        if ("".equals(tagText.getText())) {
          tagText.setText(oldItem.getText(0));
        }
      } else {
        tagText.setText(oldItem.getText(0));
      }
      // The level is taken from the combo as shown, so it is one of the seven level words.
      String[] insert = new String[]{tagText.getText(), levelCombo.getText()};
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
   * Fills the combo with the seven level words, preselects the row's current level and places the
   * combo over column 1 of newItem, so newItem must be set first.
   */
  void createComboEditor(CCombo combo, TableEditor comboEditor) {
    combo.setItems(new String[]{"verbose", "debug",
        "info", "warn", "error",
        "assert", "off"});
    combo.setText(newItem.getText(LEVEL_COL));
    comboEditor.horizontalAlignment = SWT.LEFT;
    comboEditor.grabHorizontal = true;
    comboEditor.minimumWidth = 50;

    comboEditor.setEditor(combo, newItem, 1);
    // Tab or Return commits and closes; Escape drops the edit without touching the model.
    combo.addTraverseListener(new TraverseListener() {
      public void keyTraversed(TraverseEvent e) {
        if (e.detail == SWT.TRAVERSE_TAB_NEXT
            || e.detail == SWT.TRAVERSE_RETURN) {
          resetEditors();
        }
        if (e.detail == SWT.TRAVERSE_ESCAPE) {
          disposeEditors();
        }
      }
    });
  }



  /**
   * Discards the editors without saving; clearing the combo editor's item is what tells
   * resetEditors that no edit is open.
   */
  void disposeEditors() {

    comboLevelEditor.setEditor(null, null, -1);
    levelCombo.dispose();
    tagText.dispose();

  }

  /**
   * Places the text over the given column of newItem with all text selected for overtyping; Tab or
   * Return commits but keeps the editors open, and Escape discards.
   */
  void createTextEditor(Text text, TableEditor textEditor, int column) {

    text.setFont(tagSelectTable.getFont());
    text.selectAll();

    textEditor.horizontalAlignment = SWT.LEFT;
    textEditor.grabHorizontal = true;
    textEditor
        .setEditor(text, newItem, column);

    text.addTraverseListener(new TraverseListener() {
      public void keyTraversed(TraverseEvent e) {
        if (e.detail == SWT.TRAVERSE_TAB_NEXT
            || e.detail == SWT.TRAVERSE_RETURN) {
          resetEditors(true);
        }
        if (e.detail == SWT.TRAVERSE_ESCAPE) {
          disposeEditors();
        }
      }
    });
  }
  
  /**
   * Reads the file line by line, has mMTKLogFilter turn the lines into the ALL-then-pairs list,
   * and reloads the selected table and radios from it. On an IOException a warning names the file
   * and false is returned.
   */
  private boolean importDumpFilterFile (File file) {

    BufferedReader reader = null;
    try {
        ArrayList<String> result = new ArrayList<String>();
        reader = new BufferedReader(new FileReader(file));
        String tempString = null;
        int line = 1;

        while ((tempString = reader.readLine()) != null) {
            result.add(tempString);
            System.out.println("line " + line + ": " + tempString);
            line++;
        }
        reader.close();
        // mFilterExist is replaced, so later code sees the imported list.
        mFilterExist = mMTKLogFilter.getXLogFilterByLog(result);
        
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
    
   String message =  "Can not open the file:\n" + file.getPath();
   displayMSG(message, SWT.ICON_WARNING | SWT.OK);
   return false;
  }

  /**
   * Modal message box over this dialog; mIconType takes SWT icon and button styles together.
   */
  void displayMSG(String msg, int mIconType) {
    MessageBox box = new MessageBox(mShell, mIconType);
    box.setMessage(msg);
    box.open();
  }

  /**
   * Runs getAllTag on a separate thread so the UI thread stays free, then adds the tags not
   * already in the filter list on the UI thread through asyncExec.
   */
  private void initTagDatabase() {

    new Thread("initTagDatabase") {
      @Override
      public void run() {
        mAllTag = mMTKLogFilter.getAllTag();
        int total = mFilterExist.size();
        // Tags sit at even positions from 2 in mFilterExist; the levels at odd positions are
        // skipped.
        for (int index = 2; index < total; index = index + 2) {
          tagIsUsed.add(mFilterExist.get(index));
        }
        // The parent's display, as the dialog may have been closed meanwhile.
        Display display = mParent.getDisplay();
        display.asyncExec(new Runnable() {
          public void run() {
            // The dialog may be closed before the tags arrive, and adding rows to a disposed table
            // would throw.
            if (tagAllTable.isDisposed()) {
              return;
            }

            synchronized (vectorTagDB) {
              for (String tag : mAllTag) {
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
   * Moves the selected database tag to the end of the selected table with level debug. With a
   * database search active, the visible row is mapped through dbFilterIndex to find the
   * vectorTagDB element to remove, and the mapping is shrunk and shifted to match. The selection
   * then stays at the same database position or moves to the last row, and the new filter row is
   * selected.
   */
  private void dbToTag() {

    int index = tagAllTable.getSelectionIndex();
    if (index >= 0 && index < tagAllTable.getItemCount()) {

      // Commits any edit first, so it is written before the tables change.
      resetEditors();
      TableItem item = new TableItem(tagSelectTable, SWT.NONE);
      String tag = tagAllTable.getItem(index).getText();
      item.setText(TAG_COL, tag);
      item.setText(LEVEL_COL, "debug");

      String[] insert = new String[]{item.getText(TAG_COL), item.getText(LEVEL_COL)};
      if (dbFilterIndex.size() > 0) {

        vectorTagFilter.addElement(insert);
        synchronized (vectorTagDB) {
          vectorTagDB.removeElementAt(dbFilterIndex.get(index));
        }
        tagAllTable.remove(index);
        if (tagFilterIndex.size() > 0 || isTagInFilterMode) {
          tagFilterIndex.add(vectorTagFilter.size() - 1);
        }
        removeAndRefreshArrayByIndex(dbFilterIndex, index);
      } else {
        vectorTagFilter.addElement(insert);
        synchronized (vectorTagDB) {
          vectorTagDB.removeElementAt(index);
        }

        tagAllTable.remove(index);
        if (tagFilterIndex.size() > 0 || isTagInFilterMode) {
          tagFilterIndex.add(vectorTagFilter.size() - 1);
        }
      }

      // Removing row 4 of 5 leaves 4 rows, so the new last row, 3, is selected; removing the only
      // row selects nothing.
      if (index < tagAllTable.getItemCount()) {
        tagAllTable.select(index);
      } else if (--index >= 0) {
        tagAllTable.select(tagAllTable.getItemCount() - 1);
      }
      tagSelectTable.setSelection(tagSelectTable.getItemCount() - 1);
      tagAllTable.showSelection();
      tagSelectTable.showSelection();

    }
  }

  /**
   * Moves the selected filter row's tag back to the end of the database and drops its level. The
   * model entry is found through tagFilterIndex while a search is active, and the new database
   * element is mapped if the database table is filtered.
   */
  private void tagToDB() {
    int index = tagSelectTable.getSelectionIndex();
    if (index >= 0 && index < tagSelectTable.getItemCount()) {
      resetEditors();
      TableItem item = new TableItem(tagAllTable, SWT.NONE);
      // getText() with no column returns column 0, the tag.
      String tag = tagSelectTable.getItem(index).getText();
      item.setText(TAG_COL, tag);
      if (tagFilterIndex.size() > 0) {
        synchronized (vectorTagDB) {
          vectorTagDB.addElement(tag);
        }
        vectorTagFilter.removeElementAt(tagFilterIndex.get(index));
        tagSelectTable.remove(index);
        if (dbFilterIndex.size() > 0 || isDBInFilterMode) {
          dbFilterIndex.add(vectorTagDB.size() - 1);
        }
        removeAndRefreshArrayByIndex(tagFilterIndex, index);
      } else {
        synchronized (vectorTagDB) {
          vectorTagDB.addElement(tag);
        }
        vectorTagFilter.removeElementAt(index);
        tagSelectTable.remove(index);
        if (dbFilterIndex.size() > 0 || isDBInFilterMode) {
          dbFilterIndex.add(vectorTagDB.size() - 1);
        }
      }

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
   * Commits edits, writes the dump to the working directory, then runs adb remount and accepts it
   * only if some output line contains both "remount" and "succeeded". On success the dump is
   * pushed to /data/local/xlog-dump.txt and mMTKLogFilter imports it; a non-blank string from the
   * import is shown as an error. Each failing stage shows its own warning and stops the later
   * steps.
   */
  private void applaySetting() {

    resetEditors();

    if (generateFilterDumpFile(filterDumpFile)) {
      System.out.println("Dump file path " + filterDumpFile);

      GatOutputReceiver xLogReceiver = GatOutputReceiver.getInstance();
      mGatAdbCommand.executeAdbCommand("remount", xLogReceiver);
      
      boolean isRemountSucceeded = false;
      for (String line : xLogReceiver.getResults()) {
        if (line.contains("remount") && line.contains("succeeded")) {
          isRemountSucceeded = true;
          break;
        }
      }
      
      if (isRemountSucceeded) {
        System.out.println("adb remount ok");
        mGatAdbCommand.pushFile(filterDumpFile, "/data/local/xlog-dump.txt");
        String ret = mMTKLogFilter.importXlogFilterFile();
        
        if (ret != null && !"".equals(ret.trim())) {
          String msg = "xlog import filter file error:\n" + ret;
          displayMSG(msg, SWT.ICON_WARNING | SWT.OK);
        } else {
          System.out.println("import filter sucess");
        }
      } else {
        String msg = "adb remount failed.";
        displayMSG(msg, SWT.ICON_WARNING | SWT.OK);
      }

    } else {

      String msg = "Dump filter file error:\n" + filterDumpFile;
      displayMSG(msg, SWT.ICON_WARNING | SWT.OK);
    }

  }

  /**
   * Parses the search into the shared fields: the first "tag:X" token sets an exact tag, the first
   * "level:Y" token an exact level, and every other token becomes a keyword. The database table is
   * then rebuilt from vectorTagDB with the matching tags, and dbFilterIndex records each shown
   * row's model index.
   */
  protected void updateAllTagFilteringWith(String text) {

    resetEditors();

    synchronized (vectorTagDB) {
      // split(" ") yields empty tokens for an empty box or double spaces; an empty keyword is
      // contained in every tag, so clearing the box still rebuilds the table with all tags mapped.
      String[] segments = text.split(" ");
      keywordsFilter = new ArrayList<String>();
      keywordsFilter.clear();
      tempFilterTag = null;
      tempFilterLevel = null;

      for (int i = 0; i < segments.length; i++) {
        String s = segments[i];
        if (tempFilterTag == null && s.startsWith("tag:")) {
          String[] seg = segments[i].split(":");
          // A token with more than one colon, such as "tag:a:b", splits into three parts and is
          // dropped rather than kept as a keyword.
          if (seg.length == 2) {
            tempFilterTag = seg[1];
          }
        } else if (tempFilterLevel == null && s.startsWith("level:")) {
          String[] seg = segments[i].split(":");
          if (seg.length == 2) {
            tempFilterLevel = seg[1];
          }
        } else {

          keywordsFilter.add(s);

        }
      }

      dbFilterIndex.clear();
      isDBInFilterMode = false;

      // A level alone does not filter this table, since database tags carry no level. Combined
      // with a keyword or a tag, a level rejects every tag, because acceptAllTag gets no level to
      // compare.
      if (tempFilterTag != null || keywordsFilter.size() > 0) {
        isDBInFilterMode = true;
        tagAllTable.removeAll();
        // Redraw is suspended during the rebuild so the table repaints once.
        tagAllTable.setRedraw(false);

        int total = vectorTagDB.size();
        for (int index = 0; index < total; index++) {
          String tag = vectorTagDB.elementAt(index);
          if (acceptAllTag(tag, null)) {
            TableItem item = new TableItem(tagAllTable, SWT.NONE);
            item.setText(TAG_COL, tag);
            dbFilterIndex.add(index);
            item.setData(tag);
          }
        }

        tagAllTable.setRedraw(true);
      }
    }

  }

  /**
   * Every keyword must match the tag, either as a substring or as a full regular expression, or
   * else match the level when one is given. Then tempFilterTag and tempFilterLevel, when set, must
   * equal the tag and level exactly. For example, the keyword "Act.*" passes "ActivityManager"
   * through the regex. A keyword that is neither a substring nor a valid regex rejects the tag.
   */
  boolean acceptAllTag(String tag, String level) {
    if (tag == null) {
      return false;
    }

    if (keywordsFilter != null) {

      for (String kw : keywordsFilter) {
        try {

          if (tag.contains(kw) || tag.matches(kw)) {
            continue;
          }
          if (level == null) {
            return false;

          }

          if (!level.contains(kw) && !level.matches(kw)) {
            return false;
          }
        } catch (PatternSyntaxException e) {
          return false;
        }
      }
    }

    if (tempFilterTag != null && tempFilterTag.length() > 0) {

      if (!tempFilterTag.equals(tag)) {
        return false;
      }
    }

    if (tempFilterLevel != null && tempFilterLevel.length() > 0) {
      if (level == null) {
        return false;
      }

      if (!tempFilterLevel.equals(level)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Uses the same parsing as the database search, but here a level alone also filters, since each
   * entry has a level. Matching entries are shown with their levels, and tagFilterIndex maps each
   * shown row to its vectorTagFilter index.
   */
  protected void updateTagFilteringWith(String text) {

    resetEditors();

    synchronized (vectorTagFilter) {

      String[] segments = text.split(" ");
     keywordsFilter = new ArrayList<String>();
      keywordsFilter.clear();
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

      if (tempFilterTag != null || keywordsFilter.size() > 0
          || tempFilterLevel != null) {
        isTagInFilterMode = true;
        tagSelectTable.removeAll();
        tagSelectTable.setRedraw(false);

        int total = vectorTagFilter.size();
        tagFilterIndex.clear();
        for (int index = 0; index < total; index++) {
          String tag = vectorTagFilter.elementAt(index)[0];
          String level = vectorTagFilter.elementAt(index)[1];
          if (acceptAllTag(tag, level)) {
            TableItem item = new TableItem(tagSelectTable, SWT.NONE);
            item.setText(TAG_COL, tag);
            item.setText(LEVEL_COL, level);
            item.setData(tag);
            tagFilterIndex.add(index);
          }
        }
        tagSelectTable.setRedraw(true);
      }
    }

  }
  
  /**
   * The vectorTagFilter index of a row of the filter table: mapped through tagFilterIndex once the
   * table has been filtered, else the row itself.
   */
  private int toFilterIndex(int row) {
    return tagFilterIndex.size() > 0 ? tagFilterIndex.get(row) : row;
  }

  // removes one entry and shifts the remaining model indexes above it down by one
  private void removeAndRefreshArrayByIndex(ArrayList<Integer> array, int index) {
    // For example, [0, 3, 5, 7] with index 1 removes model index 3 and becomes [0, 4, 6], because
    // every model element after 3 moved down by one.
    int indexToRemoved = array.get(index);
    array.remove(index);
    int total = array.size();
    int value = 0;
    for (index = 0; index < total; index++) {
      value = array.get(index);
      if (value > indexToRemoved) {
        array.set(index, --value);
      }

    }
  }




}
