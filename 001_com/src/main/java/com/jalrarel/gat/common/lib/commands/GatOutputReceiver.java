/*
 * Collects every line ddmlib passes in into one list, in arrival order, and never asks to cancel
 * the command.
 */
package com.jalrarel.gat.common.lib.commands;

import com.android.ddmlib.MultiLineReceiver;

import java.util.ArrayList;
import java.util.List;

public class GatOutputReceiver extends MultiLineReceiver {

	/**
	 * Returns a new receiver on each call, so results from different commands never mix.
	 */
	public static GatOutputReceiver getInstance() {
		return new GatOutputReceiver();
	}

	private GatOutputReceiver() {

	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	public void processNewLines(String[] lines) {
		for (String line : lines) {
			mResults.add(line);
		}
	}
	
	public List<String> getResults() {
		return mResults;
	}
	
	// /////////////////private section//////////////
	private List<String> mResults = new ArrayList<String>();
}
