/*
 * Supplies the text for each column of the ISR table, one ISRInfo per row, and no images.
 */
package com.jalrarel.gat.profile.cputime;

import java.text.DecimalFormat;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class CPUTimeISRTableLavelProvider extends LabelProvider implements ITableLabelProvider {

	private static final DecimalFormat df_Time = new DecimalFormat("0.000000");

	private static final int 
		COLUMN_ISR_NAME = 0, 
		COLUMN_ISR_NUMBER = 1, 
		COLUMN_ISR_COUNT = 2,
		COLUMN_ISR_TOTAL_TIME = 3;

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	/**
	 * Column 0 is the name, 1 the number, 2 the count and 3 the total time with six decimals, so
	 * 0.5 shows as "0.500000". Any other element or column gives null.
	 */
	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof ISRInfo) {
			ISRInfo isr = (ISRInfo) element;
			if (columnIndex == COLUMN_ISR_NAME) {
				return isr.getISRName();
			} else if (columnIndex == COLUMN_ISR_NUMBER) {
				return Integer.toString(isr.getISRNumber());
			} else if (columnIndex == COLUMN_ISR_COUNT) {
				return Integer.toString(isr.getISRCount());
			} else if (columnIndex == COLUMN_ISR_TOTAL_TIME) {
				return df_Time.format(isr.getISRTotalTime());
			}
		}
		return null;
	}
}
