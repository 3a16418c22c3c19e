/*
 * Modal dialog titled "About GAT" that shows the name and Utils.GAT_VERSION and has only an OK
 * button.
 */
package com.jalrarel.gat.actions;

import com.jalrarel.gat.common.lib.Utils;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the GAT version read from the install's version file.
 */
public class AboutDialog extends Dialog {

    public AboutDialog() {
        // Display.getCurrent() is null off the UI thread, so the dialog must be built on it; its
        // parent is the shell active at that moment.
        super(Display.getCurrent().getActiveShell());
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("About GAT");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(new GridLayout(1, false));
        new Label(composite, SWT.NONE).setText("GAT");
        new Label(composite, SWT.NONE).setText("Version: " + Utils.GAT_VERSION);
        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the only button and is the default, so there is no Cancel path.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }
}
