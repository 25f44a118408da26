package com.velvetec.tabs.tracking.listAdapter;

import android.content.Context;

import com.velvetec.application.VelveTecApplication;
import com.velvetec.tabs.chat.listAdapters.ListAdapterForAllRoutes;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The routes serving one stop, drawn like the All Routes rows: each route id is looked up in
 * myApp.getMasterTransitMap() for its record.
 */
public class ListAdapterForNearByRoute extends ListAdapterForAllRoutes {

	public ListAdapterForNearByRoute(Context context, JSONArray routeIds, VelveTecApplication myApp) {
		super(context, routeRecords(routeIds, myApp));
	}

	private static ArrayList<JSONArray> routeRecords(JSONArray routeIds, VelveTecApplication myApp) {
		ArrayList<JSONArray> routes = new ArrayList<JSONArray>();
		for (int i = 0; i < routeIds.length(); i++) {
			routes.add(myApp.getMasterTransitMap().get(routeIds.optString(i)));
		}
		return routes;
	}
}
