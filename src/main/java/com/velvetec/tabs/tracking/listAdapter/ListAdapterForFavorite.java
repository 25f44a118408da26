package com.velvetec.tabs.tracking.listAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velvetec.beans.TransitStopObject;
import com.velvetec.tabs.chat.listAdapters.ListAdapterForAllRoutes;

import java.util.ArrayList;

/**
 * One row per favourite stop, drawn like the All Routes rows: route icon, stop name, and the route
 * name with the saved direction.
 */
public class ListAdapterForFavorite extends ArrayAdapter<TransitStopObject> {

	public ListAdapterForFavorite(Context context, ArrayList<TransitStopObject> favoriteStops) {
		super(context, 0, favoriteStops);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TransitStopObject stop = getItem(position);
		return ListAdapterForAllRoutes.routeRow(getContext(), convertView, ListAdapterForAllRoutes.ROUTE_ROW, stop.getTransitType(),
				stop.getRouteID(), stop.getStopName(), stop.getRouteName() + " - " + stop.getLastDirection());
	}
}
