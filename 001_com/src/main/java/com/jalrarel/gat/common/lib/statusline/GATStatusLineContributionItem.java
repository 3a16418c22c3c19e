/*
 * Lazily creates one shared status line item with a fixed id; getInstance is synchronized so
 * concurrent first calls cannot build two.
 */
package com.jalrarel.gat.common.lib.statusline;

import org.eclipse.jface.action.StatusLineContributionItem;

public class GATStatusLineContributionItem extends StatusLineContributionItem {
	
	public static synchronized GATStatusLineContributionItem getInstance() {
		if (mInstance == null) {
			mInstance = new GATStatusLineContributionItem(GAT_STATUS_LINE_CONTRIBUTION_ITEM_ID);
		}
		
		return mInstance;
		
	}
	
	private static GATStatusLineContributionItem mInstance = null;
	
	private static final String GAT_STATUS_LINE_CONTRIBUTION_ITEM_ID = "GATStatusLineContributionItem";
	private GATStatusLineContributionItem(String id) {
		super(id);
	}
}
