/*
 * Shows one directory field that edits the DB puller folder in the DDMS plugin's preference store,
 * the same store and key the puller action reads. Its default is the user's home folder.
 */
package com.jalrarel.gat.actions.dbpuller;

import com.android.ide.eclipse.ddms.DdmsPlugin;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for the db puller UI.
 */
public class DBPullerPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
    private IPreferenceStore mPreStroe = DdmsPlugin.getDefault().getPreferenceStore();

    /**
     * Constructs a DBPullerPreferencePage.
     */
    public DBPullerPreferencePage() {
        // GRID lays each field editor's label, text box and browse button out in columns.
        super(GRID);

        setPreferenceStore(mPreStroe);
    }

    public void init(IWorkbench workbench) {
        // Registering this default is what lets Restore Defaults refill the field with the home
        // folder.
        mPreStroe.setDefault("db.puller.path", System.getProperty("user.home"));
    }

    @Override
    protected void createFieldEditors() {
        DirectoryFieldEditor dBPullerPath =
                new DirectoryFieldEditor("db.puller.path", "Please input DB puller path: ", getFieldEditorParent());
        addField(dBPullerPath);
    }

    @Override
    protected void performDefaults() {
        super.performDefaults();
    }
}
