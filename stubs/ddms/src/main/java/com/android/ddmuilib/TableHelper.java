/*
 * Stand-in for ddmuilib's TableHelper (Android DDMS UI library, not served by any registry):
 * tree columns whose width is kept in a preference store.
 */
package com.android.ddmuilib;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public final class TableHelper {

	private TableHelper() {
	}

	/**
	 * Creates a column sized from the stored width, or else from the sample text, and stores the
	 * width whenever the column is resized.
	 */
	public static TreeColumn createTreeColumn(Tree parent, String header, int style, String sampleText,
			final String prefName, final IPreferenceStore prefs) {
		TreeColumn col = new TreeColumn(parent, style);
		col.setText(header);
		if (prefs != null && prefs.contains(prefName)) {
			col.setWidth(prefs.getInt(prefName));
		} else {
			col.setText(sampleText);
			col.pack();
			col.setText(header);
			if (prefs != null) {
				prefs.setValue(prefName, col.getWidth());
			}
		}
		if (prefs != null) {
			col.addControlListener(new ControlAdapter() {
				@Override
				public void controlResized(ControlEvent e) {
					prefs.setValue(prefName, ((TreeColumn) e.widget).getWidth());
				}
			});
		}
		return col;
	}
}
