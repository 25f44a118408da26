package com.velvetec.tabs.tracking.listAdapter;

import air.com.velvetec.velvetec.R;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velvetec.tabs.chat.listAdapters.ListAdapterForAllRoutes;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row per arrival object {"r" route id, "d" destination, "rd", "t" time such as "4 min"} of
 * one direction: route icon as in the route lists, destination and time.
 */
public class ListAdapterArrivalTimes extends ArrayAdapter<JSONObject> {

	private static final int[] ARRIVAL_ROW = { R.layout.custom_route_item, R.id.arrival_route_id, R.id.arrival_route_name, R.id.arrival_time };

	private String transitType;

	public ListAdapterArrivalTimes(Context context, JSONArray arrivals, String transitType) {
		super(context, 0);
		for (int i = 0; i < arrivals.length(); i++) {
			add(arrivals.optJSONObject(i));
		}
		this.transitType = transitType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject arrival = getItem(position);
		return ListAdapterForAllRoutes.routeRow(getContext(), convertView, ARRIVAL_ROW, transitType, arrival.optString("r"),
				arrival.optString("d"), arrival.optString("t"));
	}
}
