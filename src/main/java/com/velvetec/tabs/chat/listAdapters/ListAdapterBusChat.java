package com.velvetec.tabs.chat.listAdapters;

import air.com.velvetec.velvetec.R;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * One row per bus route record, drawn like the rail rows but with the bus row layout.
 */
public class ListAdapterBusChat extends ListAdapterTrainChat {

	public ListAdapterBusChat(Context context, ArrayList<JSONArray> routes) {
		super(context, routes, R.layout.bus_chat_list_item, R.id.routeText,
				R.id.textV_bus_chat_item_titele, R.id.textV_bus_chat_sub_title);
	}

	/**
	 * Bus icon: the route id as text over the row's bus_icon_bkg image.
	 */
	@Override
	protected void showIcon(View icon, String routeID) {
		((TextView) icon).setText(routeID);
	}
}
