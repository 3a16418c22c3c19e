/*
 * Shows a flat preference page of five checkboxes kept in the DDMS plugin's preference store: a
 * master switch and four parser switches indented beneath it. The parser boxes are greyed out
 * while the master is off. This is set when the page is built (from the stored value), whenever
 * the master box changes, and after defaults are restored. FrameworkAnalyzer reads the same keys
 * to decide what to capture.
 */
package com.jalrarel.gat.framework.analyzer;

import com.android.ide.eclipse.ddms.DdmsPlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class FAPreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {
	
	private BooleanFieldEditor mMainFE;
	private BooleanFieldEditor mWMSFE;
	private BooleanFieldEditor mAMSFE;
	private BooleanFieldEditor mSurfaceFlingerFE;
	private BooleanFieldEditor mViewRootFE;
	
	/**
	 * These keys are also read by FrameworkAnalyzer.setEnable, so renaming one loses the value
	 * already stored under the old key.
	 */
	public static final String FAPREFS_MAIN = "faPreferenceMain";
	public static final String FAPREFS_WMS = "faPreferenceWMS";
	public static final String FAPREFS_AMS = "faPreferenceAMS";
	public static final String FAPREFS_SURFACE_FLINGER = "faPreferenceSurfaceFlinger";
	public static final String FAPREFS_VIEW_ROOT = "faPreferenceViewRoot";
	
	private Composite mParent;
	
	public FAPreferencePage() {
		super(FieldEditorPreferencePage.FLAT);
		setPreferenceStore(DdmsPlugin.getDefault().getPreferenceStore());
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		mMainFE = new BooleanFieldEditor(FAPREFS_MAIN,
				"Support Framework Analyzer", getFieldEditorParent());
		addField(mMainFE);
		
		// In FLAT style each getFieldEditorParent call makes a new child composite with GridData
		// layout data, which the cast below relies on. This second composite holds only the four
		// parser editors, so the 20-pixel indent shifts them and not the master box.
		mParent = getFieldEditorParent();
		GridData gd = (GridData)mParent.getLayoutData(); 
		gd.horizontalIndent = 20;
		mParent.setLayoutData(gd);
		
		mWMSFE = new BooleanFieldEditor(
				FAPREFS_WMS,
				"Support WMS Parser",
				mParent);
		addField(mWMSFE);
		
		mAMSFE = new BooleanFieldEditor(
				FAPREFS_AMS,
				"Support AMS Parser",
				mParent);
		addField(mAMSFE);
		
		mSurfaceFlingerFE = new BooleanFieldEditor(
				FAPREFS_SURFACE_FLINGER,
				"Support SurfaceFlinger Parser",
				mParent);
		addField(mSurfaceFlingerFE);
		
		mViewRootFE = new BooleanFieldEditor(
				FAPREFS_VIEW_ROOT,
				"Support ViewRoot Parser",
				mParent);
		addField(mViewRootFE);
		
		// Initial greying follows the stored master value, not whatever the master editor might
		// show later.
		setParserEnable(DdmsPlugin.getDefault().getPreferenceStore().getBoolean(FAPREFS_MAIN));
	}
	
	/**
	 * Only events whose source is the master editor change the parser boxes; changes from the four
	 * parser editors are ignored here.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getSource().equals(mMainFE)) {
			setParserEnable(mMainFE.getBooleanValue());
		}
	}
	
	/**
	 * BooleanFieldEditor.setEnabled needs the composite the editor was created in, which is why
	 * mParent is kept as a field.
	 */
	private void setParserEnable(boolean enable) {
		mWMSFE.setEnabled(enable, mParent);
		mAMSFE.setEnabled(enable, mParent);
		mSurfaceFlingerFE.setEnabled(enable, mParent);
		mViewRootFE.setEnabled(enable, mParent);
	}
	
	/**
	 * After the stored defaults are loaded, the parser boxes are greyed out whatever the master
	 * default is.
	 */
	@Override
	protected void performDefaults() {
		super.performDefaults();
		setParserEnable(false);
	}
	
}
