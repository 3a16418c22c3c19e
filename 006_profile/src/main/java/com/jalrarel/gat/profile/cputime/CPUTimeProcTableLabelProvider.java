/*
 * Supplies the text for each column of the process table from a CPUTimeProcessInfo, and no images.
 * Times use six decimals, and the percentage uses four decimals with a "%" appended. Anything else
 * gives null.
 */
package com.jalrarel.gat.profile.cputime;

import java.text.DecimalFormat;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class CPUTimeProcTableLabelProvider extends LabelProvider implements ITableLabelProvider {

	private static final DecimalFormat df_Time = new DecimalFormat("0.000000");
	private static final DecimalFormat df_Percenta = new DecimalFormat("0.0000");	

	/**
	 * The column order follows the capture groups of patternProcessData in CPUTimeFeature, from
	 * the process name in column 0 to the ISR time in column 10.
	 */
	private static final int 
		COLUMN_PROCESS_NAME = 0,        
		COLUMN_PROCESS_STATUS = 1,
		COLUMN_PROCESS_PID = 2,         
		COLUMN_PROCESS_TGID = 3,        
		COLUMN_PROCESS_CPUTIME = 4,     
		COLUMN_PROCESS_PERCENTAGE = 5,  
		COLUMN_PROCESS_ELAPSED = 6,     
		COLUMN_PROCESS_USER = 7,        
		COLUMN_PROCESS_KERNEL = 8,      
		COLUMN_PROCESS_ISR_TYPE = 9,    
		COLUMN_PROCESS_ISR_TIME = 10;

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof CPUTimeProcessInfo) {
			CPUTimeProcessInfo p = (CPUTimeProcessInfo) element;
			if (columnIndex == COLUMN_PROCESS_NAME) {
				return p.getProcessName();
			} else if (columnIndex == COLUMN_PROCESS_STATUS) {
				return p.getStatus();
			} else if (columnIndex == COLUMN_PROCESS_PID) {
				return Integer.toString(p.getPid());
			} else if (columnIndex == COLUMN_PROCESS_TGID) {
				return Integer.toString(p.getTgid());
			} else if (columnIndex == COLUMN_PROCESS_CPUTIME) {
				return df_Time.format(p.getCPUTime());
			} else if (columnIndex == COLUMN_PROCESS_PERCENTAGE) {
				// The parser stores the percentage without its sign, so it is added back here: 1.2
				// shows as "1.2000%".
				return df_Percenta.format(p.getPercentage()) + "%";
			} else if (columnIndex == COLUMN_PROCESS_ELAPSED) {
				return df_Time.format(p.getElapsed());
			} else if (columnIndex == COLUMN_PROCESS_USER) {
				return Integer.toString(p.getUser());
			} else if (columnIndex == COLUMN_PROCESS_KERNEL) {
				return Integer.toString(p.getKernel());					
			} else if (columnIndex == COLUMN_PROCESS_ISR_TYPE) {
				return Integer.toString(p.getISRType());      				
			} else if (columnIndex == COLUMN_PROCESS_ISR_TIME) {
				return df_Time.format(p.getISRTime());
			}
		}
		return null;
	}

}
