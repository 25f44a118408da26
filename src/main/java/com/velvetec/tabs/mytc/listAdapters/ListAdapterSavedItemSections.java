package com.velvetec.tabs.mytc.listAdapters;

import air.com.velvetec.velvetec.R;

import android.content.Context;

/**
 * The saved items, one section per subtype: MyTCListAdapter with the saved-items header.
 */
public class ListAdapterSavedItemSections extends MyTCListAdapter {

	public ListAdapterSavedItemSections(Context context) {
		super(context, R.layout.saved_items_header);
	}
}
