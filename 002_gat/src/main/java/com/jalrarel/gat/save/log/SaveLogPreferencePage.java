/*
 * Defines a preference page with one directory field bound to the log.save.path key in the DDMS
 * preference store, the same key GATSaveLog reads when it builds a session folder. init registers
 * the user's home directory as the default, which is the value Restore Defaults puts back.
 */
package com.jalrarel.gat.save.log;

import com.android.ide.eclipse.ddms.DdmsPlugin;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class SaveLogPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /**
     * This is the same store GATSaveLog reads, so a value saved here takes effect at the next
     * session start.
     */
    private IPreferenceStore mPreStroe = DdmsPlugin.getDefault().getPreferenceStore();

    public SaveLogPreferencePage() {
        super(GRID);
        setPreferenceStore(mPreStroe);
    }

    @Override
    public void init(IWorkbench workbench) {
        // init default value
        mPreStroe.setDefault(GATSaveLog.LOG_SAVE_PATH_PREFKEY, System.getProperty("user.home"));
    }

    @Override
    protected void createFieldEditors() {
        // The editor loads and stores its value under the key on the page's preference store, with
        // a browse button for picking a folder.
        DirectoryFieldEditor logSavePath = new DirectoryFieldEditor(GATSaveLog.LOG_SAVE_PATH_PREFKEY,
                "Please input save log path: ", getFieldEditorParent());

        addField(logSavePath);
    }

    @Override
    protected void performDefaults() {
        super.performDefaults();
    }

}
