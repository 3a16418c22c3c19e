/*
 * Lets the user type or browse to a symbol directory in a modal title-area dialog and returns the
 * choice through getSymbolPath. Text given to setMessage before opening appears under the header
 * when the initial path is empty. OK with a non-empty entry sets the result and saves it to a
 * recent-path history. An empty OK or the Ignore button yields an empty result.
 */
package com.jalrarel.gat.common.lib.symbol;

import com.jalrarel.gat.common.lib.Activator;
import com.jalrarel.gat.common.lib.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

public class SelectSymbolPathDialog extends TitleAreaDialog {
	private static final String KEY_LASTPATH = "KEY_LASTPATH";
	private static final int HISTORY_LIMIT = 5;
	private static final String KEY_RECENT_PATH = "RECENT_PATH";
	
	private String mPath = "";
	private String mMessage = "";
	private static final String DIALOG_SETTINGS = "SELECTE_SYMBOL_DIALOG_SETTINGS";
	private Combo mComboPath;

	public SelectSymbolPathDialog(Shell _parentShell, String _initPath) {
		super(_parentShell);
		this.mPath = _initPath;
	}

	/**
	 * A one-column grid puts Browse above the combo; history is loaded before the initial path is
	 * set, so the field shows that path.
	 */
	protected Control createDialogArea(Composite _parent) {
		Composite composite = (Composite) super.createDialogArea(_parent);

		Composite pannel = new Composite(composite, SWT.NONE);
		pannel.setLayout(new GridLayout(1, true));
		GridData data_left = new GridData(GridData.VERTICAL_ALIGN_END);
		data_left.widthHint = 800;
		data_left.heightHint = 20;
		GridData data_right = new GridData(GridData.VERTICAL_ALIGN_END);
		data_right.widthHint = 100;
		data_right.heightHint = 20;

		Button browseButton = new Button(pannel, SWT.NONE);
		browseButton.setText("&Browse...");
		browseButton.setLayoutData(data_right);
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent _event) {
				DirectoryDialog dd = new DirectoryDialog(pannel.getShell(),
						SWT.OPEN);
				dd.setMessage("Select symbol path");
				// Opens at the folder chosen last time; a cancelled chooser returns null and
				// changes nothing.
				dd.setFilterPath(getDialogBoundsSettings().get(KEY_LASTPATH));
				String filePath = dd.open();
				if (filePath != null) {
					mComboPath.setText(filePath);
					getDialogBoundsSettings().put(KEY_LASTPATH, filePath);
				}
			}
		});

		mComboPath = new Combo(pannel, SWT.NONE);
		mComboPath.setVisibleItemCount(HISTORY_LIMIT);
		mComboPath.setLayoutData(data_left);
		restoreComboState();
		mComboPath.setText(mPath);

		return composite;
	}

	protected Control createContents(Composite _parent) {
		Control contents = super.createContents(_parent);
		setTitle("Comfirm Symbol path");
		// The header depends on the path given at construction, not on later typing.
		if(mPath != null && !"".equals(mPath)){
			setMessage("Find symbol correct..", IMessageProvider.INFORMATION);
		}else{
			setMessage("Symbol path was not exist:"+ System.getProperty("line.separator") + mMessage, IMessageProvider.NONE);
			Image image = ImageLoader.getDdmUiLibLoader().loadImage("warning.png", contents.getDisplay());
			setTitleImage(image);
		}
	    // The relabelled cancel button still runs cancelPressed, which clears the result.
	    getButton(IDialogConstants.CANCEL_ID).setText("Ignore");
		return contents;
	}

	public String getSymbolPath() {
		return mPath;
	}
	/**
	 * Overrides the one-argument title-area setMessage, so it only stores text for createContents
	 * to show; call it before open.
	 */
	public void setMessage(String _message){
		this.mMessage = _message;
	}

	private void restoreComboState() {
		String[] recentPath = getDialogBoundsSettings().getArray(KEY_RECENT_PATH);
		if ((recentPath != null) && (recentPath.length > 0)) {
		      for (int i = 0; (i < recentPath.length) && (i < HISTORY_LIMIT); i++)
		    	  mComboPath.add(recentPath[i]);
		}
	}

	/**
	 * Prepends the current text unless an identical item exists, e.g. items [a, b] with text c
	 * store [c, a, b], while text a stores [a, b]; restoreComboState reads back only the first
	 * five.
	 */
	private void saveComboState() {
		List<String> list = new ArrayList<String>();
		String newPath = mComboPath.getText();

		boolean addToHistory = true;

		for (int i = 0; i < mComboPath.getItemCount(); i++) {
			if (mComboPath.getItem(i).compareTo(newPath) == 0) {
				addToHistory = false;
				break;
			}
		}

		if (addToHistory) {
			list.add(newPath);
		}

		for (String s : mComboPath.getItems())
			list.add(s);

		String[] temp = new String[list.size()];
		list.toArray(temp);
		getDialogBoundsSettings().put(KEY_RECENT_PATH, temp);
	}

	/**
	 * JFace also persists the dialog bounds through this method, so bounds, history and the last
	 * browse folder share one plugin settings section, created on first use.
	 */
	protected IDialogSettings getDialogBoundsSettings() {
		IDialogSettings settings = Activator.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection(DIALOG_SETTINGS);
		if (section == null) {
			section = settings.addNewSection(DIALOG_SETTINGS);
		}

		return section;
	}

	/**
	 * Makes getSymbolPath return empty after Ignore.
	 */
	protected void cancelPressed() {
		mPath = "";
		super.cancelPressed();
	}

	protected void okPressed() {
		String newPath = mComboPath.getText();
		// Empty text yields an empty result and is not added to history.
		if ((newPath != null) && (newPath.length() > 0)) {
		    mPath = newPath;
		    saveComboState();
		  } else {
			  mPath = "";
		  }
	    super.okPressed();
	}

}
