package com.velvetec.tabs.chat.listAdapters;

import android.content.Context;

import org.json.JSONArray;

/**
 * Destination rows of a bus route: the rail rows with the bus destination icon.
 */
public class ListAdapterBusChatLine extends ListAdapterTrainChatLine {

	public ListAdapterBusChatLine(Context c, JSONArray destinations, JSONArray directions, String routeID) {
		super(c, destinations, directions, routeID);
	}

	@Override
	protected String destinationIcon() {
		return "bus_destination";
	}
}
