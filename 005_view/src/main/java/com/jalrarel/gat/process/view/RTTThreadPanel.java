/*
 * Shows the threads of a selected process and fetches a backtrace for one of them. createControl
 * builds a sash-split view: a thread table on top, and below it a Backtrace button over a
 * single-column log table. deviceSelected stores the device, and selectionChanged stores the
 * process and fills the thread table from `ps -t` output. The button reads the selected row's
 * ThreadInfo and runs Rtt.getRtt on a worker thread. The results are posted back to the UI thread,
 * and the button stays disabled until then.
 */
package com.jalrarel.gat.process.view;

import com.android.ddmlib.IDevice;
import com.android.ddmuilib.Panel;
import com.jalrarel.gat.common.lib.commands.GatAdbCommand;
import com.jalrarel.gat.common.lib.commands.GatOutputReceiver;
import com.jalrarel.gat.common.lib.symbol.SymbolPath;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class RTTThreadPanel extends Panel implements IRTTDeviceTreeSelecterListner{

	//adb
	private IDevice mCurrentDevice;
	/**
	 * Replaced from the SymbolPath singleton on each backtrace, so a value given to setSymbolPath
	 * lasts only until the next button press.
	 */
	private String mSymbolPath  = null;
	/**
	 * Static, so every panel instance shares the last process chosen in any of them.
	 */
	private static RTTPid currentPid =  null;
	
	//UI vars
	private Composite rttThreadComp;
	private Composite compParent;
	private Table rttThreadTable;
	private Button btnRtt;
	private Table rttThreadLogTable;

	//Sash var
	private static final String PREFS_RTT_THREAD_SASH = "RTTPanelTid.sash";
	/**
	 * May be null; createControl then places the sash at 50%.
	 */
	private IPreferenceStore mPrefStore;
	
	public RTTThreadPanel( IPreferenceStore prefStore){
		mPrefStore = prefStore;
	}
	
	@Override
	protected void postCreation() {
		
	}

	@Override
	protected Control createControl(Composite parent) {
		compParent = new Composite(parent, SWT.NONE);
		compParent.setLayout(new FillLayout());
		
		rttThreadComp = new Composite(compParent, SWT.NONE);
		Composite topPanel = new Composite(rttThreadComp,SWT.NONE);
		Sash sash = new Sash(rttThreadComp, SWT.HORIZONTAL);
		Color darkGray = compParent.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
		sash.setBackground(darkGray);
		Composite bottomPanel = new Composite(rttThreadComp,SWT.NONE);
		// The top panel ends at the sash and the bottom panel starts at it, so moving the sash's
		// top attachment resizes both.
		rttThreadComp.setLayout(new FormLayout());
		
		createRightRTTTopPanel(topPanel);
		createRightRTTBottomPanel(bottomPanel);
		
		FormData data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.bottom = new FormAttachment(sash, 0);
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        topPanel.setLayoutData(data);
        
        final FormData sashData = new FormData();
        // The stored value is a pixel offset from the top.
        if (mPrefStore != null && mPrefStore.contains(PREFS_RTT_THREAD_SASH)) {
        	sashData.top = new FormAttachment(0, mPrefStore.getInt(PREFS_RTT_THREAD_SASH));
        } else {
        	sashData.top = new FormAttachment(50, 0);
        }
        sashData.left = new FormAttachment(0, 0);
        sashData.right = new FormAttachment(100, 0);
        sash.setLayoutData(sashData);
        
        data = new FormData();
        data.top = new FormAttachment(sash, 0);
        data.bottom = new FormAttachment(100, 0);
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        bottomPanel.setLayoutData(data);
        
        // Clamps the drag so the sash stays at least 100 px from both edges. With a client height
        // of 600 and a sash height of 3, bottom is 497, so e.y=550 becomes 497 and e.y=40 becomes
        // 100. Only a changed position is saved and laid out again.
        sash.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                Rectangle sashRect = sash.getBounds();
                Rectangle panelRect = rttThreadComp.getClientArea();
                int bottom = panelRect.height - sashRect.height - 100;
                e.y = Math.max(Math.min(e.y, bottom), 100);
                if (e.y != sashRect.y) {
                    sashData.top = new FormAttachment(0, e.y);
                    mPrefStore.setValue(PREFS_RTT_THREAD_SASH, e.y);
                    rttThreadComp.layout();
                }
            }
        });
		return compParent;
	}

	/* (non-Javadoc)
	 * @see com.android.ddmuilib.Panel#setFocus()
	 */
	@Override
	public void setFocus() {

	}
	public void setSymbolPath(String mSymbol) {
		mSymbolPath = mSymbol;
	}
	
	/**
	 * Column order is TID, name, WCHAR, PC, status; UpdateTidTable writes setText indices 0 to 4
	 * in that same order.
	 */
	private void createRightRTTTopPanel(Composite parent){
		parent.setLayout(new GridLayout(1,false));
		rttThreadTable = new Table(parent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		GridData gridData;
		rttThreadTable.setLayoutData(gridData = new GridData(GridData.FILL_BOTH));
		gridData.horizontalSpan = 1;
		rttThreadTable.setHeaderVisible(true);
		rttThreadTable.setLinesVisible(true);
		
		rttThreadTable.setHeaderVisible(true);
		rttThreadTable.setLinesVisible(true);
		
		//总线第一栏TID
		TableColumn tblclmnNewColumn_tid = new TableColumn(rttThreadTable, SWT.NONE);
		tblclmnNewColumn_tid.setWidth(50);
		tblclmnNewColumn_tid.setText("TID");
		
		//总线第二栏Name
		TableColumn tblclmnNewColumn_tidname = new TableColumn(rttThreadTable, SWT.NONE);
		tblclmnNewColumn_tidname.setWidth(200);
		tblclmnNewColumn_tidname.setText("TID Name");
		
		//总线第三栏1
		TableColumn tblclmnNewColumn_WCHAR = new TableColumn(rttThreadTable, SWT.NONE);
		tblclmnNewColumn_WCHAR.setWidth(60);
		tblclmnNewColumn_WCHAR.setText("WCHAR");
		
		//第四栏
		TableColumn tblclmnNewColumn_PC= new TableColumn(rttThreadTable, SWT.NONE);
		tblclmnNewColumn_PC.setWidth(60);
		tblclmnNewColumn_PC.setText("PC");
		
		//第五栏
		TableColumn tblclmnNewColumn_Status = new TableColumn(rttThreadTable, SWT.NONE);
		tblclmnNewColumn_Status.setWidth(55);
		tblclmnNewColumn_Status.setText("Status");
		
	}
	private void createRightRTTBottomPanel(Composite parent){
		parent.setLayout(new GridLayout(1,false));
		btnRtt = new Button(parent, SWT.NONE);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gridData.widthHint = 80;
		btnRtt.setLayoutData(gridData);
		btnRtt.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				doRTT();
			}
		});
		btnRtt.setText("Backtrace");
		
		rttThreadLogTable = new Table(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		rttThreadLogTable.setLayoutData(gridData = new GridData(GridData.FILL_BOTH));
		gridData.horizontalSpan = 1;
		rttThreadLogTable.setHeaderVisible(true);
		rttThreadLogTable.setLinesVisible(false);

		//添加第一栏
		TableColumn tblclmnNewColumn = new TableColumn(rttThreadLogTable,SWT.LEFT);
		tblclmnNewColumn.setWidth(900);
		tblclmnNewColumn.setText("Log");
	}

	/**
	 * Refuses to run when the device's build-type property contains "user" as a substring.
	 */
	private void doRTT() {
		
		if(mCurrentDevice != null)
		{
			String value = mCurrentDevice.getProperty(
					IDevice.PROP_BUILD_TYPE);
			if (value != null && value.contains("user")) 
			{
				MessageDialog.openWarning(Display.getCurrent()
						.getActiveShell(),"Unable do RTT.","Target is user build.");
				return;
			}
		}
		
		// RTT
		TableItem[] items = rttThreadTable.getSelection();
		// Nothing happens when no row is selected.
		if (items.length != 1)
				return;
		Object object = items[0].getData();
		// Rows get a ThreadInfo as data in UpdateTidTable.
		if (object instanceof ThreadInfo)
		{	
			if (currentPid != null)
			{
				ThreadInfo tidInfor = (ThreadInfo) object;
				
				mSymbolPath = SymbolPath.getInstance().getSymbolPath();
				// An empty path is passed on as null, the same as a missing one.
				if(mSymbolPath == null || "".equals(mSymbolPath))
				{
					doOnceRTT(mCurrentDevice, currentPid.getPid(), tidInfor.getTid(), null,currentPid.GetDeviceIsAArch64(),currentPid.GetProcessIs64bit());
					System.out.println("is ThreadInfo once RTT sybol path: null");
				}
				else
					doOnceRTT(mCurrentDevice, currentPid.getPid(), tidInfor.getTid(),mSymbolPath,currentPid.GetDeviceIsAArch64(),currentPid.GetProcessIs64bit());
			}
			else 
			{
				System.out.println("current pid is null.");
			}
		}	
	}	
	/**
	 * Clears the log and disables the button before starting the worker. The worker builds Rtt
	 * from the mCurrentDevice field and parses the PID and TID with Integer.parseInt, so both must
	 * be decimal strings.
	 */
	private void doOnceRTT(final IDevice device, final String mPid, final String mTid, final String mSymbolPath,final boolean IsAArch64, final boolean Is64bit){
		//clear
		rttThreadLogTable.removeAll();
		
		//Disable button
		btnRtt.setText("Waiting...");
		btnRtt.setEnabled(false);
		Thread rttThread = new Thread("Rtt Loop") {
			Display display = compParent.getDisplay();
			public void run() {
				Rtt rtt = new Rtt(mCurrentDevice);
				final List<String> rsList = rtt.getRtt(Integer.parseInt(mPid),Integer.parseInt(mTid), -1, mSymbolPath,IsAArch64,Is64bit);
				display = rttThreadLogTable.getDisplay();
				// SWT widgets may only be touched on the UI thread, so the results are applied
				// through asyncExec.
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						// Closed while the trace ran: the bar, the redraw and the button throw too.
						if (rttThreadLogTable.isDisposed()) return;
						String logRet;
						int totalCount = rsList.size();
						boolean scroll = false;
						
						ScrollBar bar = rttThreadLogTable.getVerticalBar();
						// The view counts as scrolled to the bottom when selection plus thumb
						// reaches the maximum (for example 80 + 20 = 100); only then is the last
						// new row shown.
						scroll = bar.getMaximum() == bar.getSelection() + bar.getThumb();
						
						// Redraw is held off while rows are added in bulk.
						rttThreadLogTable.setRedraw(false);
						for(int i=0; i<totalCount; i++)
						{
							logRet = rsList.get(i);
							if (rttThreadLogTable.isDisposed()) return;
							TableItem item = new TableItem(rttThreadLogTable,SWT.NONE);
							item.setText(0,logRet);
							item.setData(logRet);
						}
						// An empty result still shows a row, so a finished run is visible.
						if (totalCount == 0)
						{
							TableItem item = new TableItem(rttThreadLogTable,SWT.NONE);
							item.setText(0,"Print data is null.");
							item.setData("Print data is null.");
						}
						rttThreadLogTable.setRedraw(true);
						if (scroll)
						{
						  totalCount = rttThreadLogTable.getItemCount();
					      if (totalCount > 0) 
					    	  rttThreadLogTable.showItem(rttThreadLogTable.getItem(totalCount - 1));
						}
						
						//Eable button
						btnRtt.setText("Backtrace");
						// Re-enabled only here, once the results are on screen.
						btnRtt.setEnabled(true);
					}
				});
			}
		};
		rttThread.start();	
	}
	/**
	 * Clears the table before the device check, so old rows are gone even without a device. The
	 * `ps -t` command runs on the calling thread, and results are read from the shared
	 * GatOutputReceiver instance. Lines without a parsable TID, such as headers, are skipped.
	 */
	private void UpdateTidTable(RTTPid pidInfo) {
		rttThreadTable.removeAll();
		
		if(mCurrentDevice == null)
			return;
		
		GatAdbCommand gatAdbCommand = new GatAdbCommand(mCurrentDevice);
		GatOutputReceiver devicePIDReceiver = GatOutputReceiver.getInstance();
		gatAdbCommand.executeShellCommand("ps -t " + pidInfo.getPid(),devicePIDReceiver);
		for (String threadInfoStr : devicePIDReceiver.getResults()) {
			ThreadInfo threadInfo = new ThreadInfo(threadInfoStr);
			if(threadInfo.getTid()==null)
				continue;
			TableItem itemRow = new TableItem(rttThreadTable, SWT.NONE);
			itemRow.setText(0, threadInfo.getTid());
			itemRow.setText(1, threadInfo.getName());
			itemRow.setText(2, threadInfo.getWchan());
			itemRow.setText(3, threadInfo.getPc());
			itemRow.setText(4, threadInfo.getState());
			itemRow.setData(threadInfo);
		}
	}
	@Override
	public void selectionChanged(RTTPid Pid) {
		if(Pid == null){
			rttThreadTable.removeAll();
			currentPid = null;
		}
		else{
			currentPid = Pid;
			UpdateTidTable(currentPid);
		}
	}

	@Override
	public void deviceSelected(IDevice currentDevice) {
		// A new device empties the thread table but leaves currentPid and the log as they were.
		mCurrentDevice = currentDevice;
		rttThreadTable.removeAll();
	}
}
