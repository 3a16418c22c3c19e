/*
 * Shows the current device's kernel log in an SWT table narrowed by level and regex text.
 * Selecting a device replaces the receiver and rebuilds the table from the receiver's buffer
 * through refill. Later batches arrive through bufferChanged, which removes the rows of evicted
 * messages and appends new ones on the UI thread. mShown mirrors the table rows, so a message's
 * row index is its position in mShown. Filter changes and Clear always rebuild the table from
 * scratch.
 */
package com.jalrarel.gat.kernellog.view;

import com.android.ddmlib.IDevice;
import com.android.ddmuilib.SelectionDependentPanel;
import com.android.ide.eclipse.ddms.DdmsPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Table of the selected device's kernel log, narrowed by a level and a text filter. The receiver
 * calls bufferChanged off the UI thread; the table and the list of shown messages are only touched
 * on the UI thread.
 */
public class KernelLogPanel extends SelectionDependentPanel implements IKernelLogBufferChangeListener {

	private KernelLogReceiver mReceiver;
	private Table mTable;
	private Combo mLevelCombo;
	private Text mFilterText;
	private KernelLogFilter mFilter = new KernelLogFilter("", KernelLogLevel.DEBUG);

	/** Messages shown in the table, in row order. */
	private final List<KernelLogMessage> mShown = new ArrayList<KernelLogMessage>();
	/**
	 * Membership here is by reference, so two messages with equal content are still two rows. It
	 * keeps addRow from adding a message twice, as when refill has already read a batch from the
	 * receiver before that batch's bufferChanged runnable runs.
	 */
	private final Set<KernelLogMessage> mShownSet = Collections
			.newSetFromMap(new IdentityHashMap<KernelLogMessage, Boolean>());

	/**
	 * The save-log choice is remembered so deviceSelected can start saving again on each new
	 * receiver.
	 */
	private boolean mIsSaveLog;
	private String mSaveLogPath;

	@Override
	protected Control createControl(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new GridLayout(4, false));

		new Label(panel, SWT.NONE).setText("Level:");
		mLevelCombo = new Combo(panel, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (KernelLogLevel level : KernelLogLevel.values()) {
			mLevelCombo.add(level.getStringValue());
		}
		// The row index equals DEBUG's priority only if values() is ordered by priority;
		// updateFilter relies on the same order when it maps the index back to a level.
		mLevelCombo.select(KernelLogLevel.DEBUG.getPriority());
		mLevelCombo.addListener(SWT.Selection, e -> updateFilter());

		mFilterText = new Text(panel, SWT.BORDER | SWT.SEARCH);
		mFilterText.setMessage("Filter text (regular expression)");
		mFilterText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		mFilterText.addListener(SWT.Modify, e -> updateFilter());

		Button clear = new Button(panel, SWT.PUSH);
		clear.setText("Clear");
		clear.addListener(SWT.Selection, e -> clearMessages());

		mTable = new Table(panel, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		mTable.setHeaderVisible(true);
		mTable.setLinesVisible(true);
		GridData tableData = new GridData(GridData.FILL_BOTH);
		tableData.horizontalSpan = 4;
		mTable.setLayoutData(tableData);
		String[] headers = { "Android Time", "Kernel Time", "Level", "Message" };
		int[] widths = { 150, 100, 70, 600 };
		for (int i = 0; i < headers.length; i++) {
			TableColumn column = new TableColumn(mTable, SWT.LEFT);
			column.setText(headers[i]);
			column.setWidth(widths[i]);
		}
		return panel;
	}

	@Override
	protected void postCreation() {
	}

	@Override
	public void setFocus() {
		mFilterText.setFocus();
	}

	@Override
	public void deviceSelected() {
		// The old receiver is detached and stopped first, so it stops sending batches meant for
		// the previous device.
		stopReceiver();
		IDevice device = getCurrentDevice();
		if (device != null) {
			mReceiver = KernelLogReceiverFactory.INSTANCE.newReceiver(device,
					DdmsPlugin.getDefault().getPreferenceStore());
			mReceiver.addMessageReceivedEventListener(this);
			if (mIsSaveLog) {
				mReceiver.startSaveLog(mSaveLogPath);
			}
		}
		// deviceSelected can run after the table is disposed, and refill would then touch a
		// disposed widget.
		if (!mTable.isDisposed()) {
			refill();
		}
	}

	@Override
	public void clientSelected() {
	}

	/** Starts or stops writing the kernel log into dir/kernel_log; kept across device changes. */
	public void updateSaveLogStatus(boolean isSaveLog, String dir) {
		mIsSaveLog = isSaveLog;
		mSaveLogPath = dir;
		if (mReceiver != null) {
			if (isSaveLog) {
				mReceiver.startSaveLog(dir);
			} else {
				mReceiver.stopSavingLog();
			}
		}
	}

	public void clearMessages() {
		if (mReceiver != null) {
			mReceiver.clearMessages();
		}
		refill();
	}

	public void dispose() {
		stopReceiver();
	}

	@Override
	public void bufferChanged(final List<KernelLogMessage> newMessages,
			final List<KernelLogMessage> deletedMessages) {
		// This runs on the receiver thread. Disposal is checked here and again inside the
		// runnable, because the table can be disposed between posting and running.
		if (mTable.isDisposed()) {
			return;
		}
		mTable.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (mTable.isDisposed()) {
					return;
				}
				// Removals come first because rows are found by their index in mShown. A deleted
				// message missing from the set was filtered out and never had a row.
				for (KernelLogMessage m : deletedMessages) {
					if (mShownSet.remove(m)) {
						int row = mShown.indexOf(m);
						mShown.remove(row);
						mTable.remove(row);
					}
				}
				for (KernelLogMessage m : newMessages) {
					addRow(m);
				}
			}
		});
	}

	private void stopReceiver() {
		if (mReceiver != null) {
			mReceiver.removeMessageReceivedEventListener(this);
			mReceiver.stop();
			mReceiver = null;
		}
	}

	/**
	 * The combo's selection index is used directly as an index into KernelLogLevel.values().
	 */
	private void updateFilter() {
		mFilter = KernelLogFilter.fromString(mFilterText.getText(),
				KernelLogLevel.values()[mLevelCombo.getSelectionIndex()]);
		refill();
	}

	/** Rebuilds the table from the receiver's current messages. */
	private void refill() {
		// Redraw is switched off so the rebuild repaints once.
		mTable.setRedraw(false);
		mTable.removeAll();
		mShown.clear();
		mShownSet.clear();
		if (mReceiver != null) {
			for (KernelLogMessage m : mReceiver.getMessages().getAllMessages()) {
				addRow(m);
			}
		}
		mTable.setRedraw(true);
	}

	/** Adds a row for a message that passes the filter and is not shown yet. */
	private void addRow(KernelLogMessage m) {
		// The filter is checked first so rejected messages never enter mShownSet. add returning
		// false means the message already has a row.
		if (!mFilter.matches(m) || !mShownSet.add(m)) {
			return;
		}
		mShown.add(m);
		TableItem item = new TableItem(mTable, SWT.NONE);
		item.setText(new String[] { m.getAndroidTime(), m.getKernelTime(),
				m.getLogLevel().getStringValue(), m.getMessage() });
	}
}
