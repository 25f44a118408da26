package com.velvetec.tabs.chat.listAdapters;

import air.com.velvetec.velvetec.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvetec.api.RouteInfo;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * One row per route record (see api/RouteInfo): route icon, name and service status. The tracker's
 * favourite, nearby-route and arrival rows are drawn with routeRow too.
 */
public class ListAdapterForAllRoutes extends ArrayAdapter<JSONArray> {

	// row layout, then the ids of its route icon, title and sub title TextViews
	public static final int[] ROUTE_ROW = { R.layout.list_view_item_tracker_all_routes, R.id.img_tracker_all_routes_numbering,
			R.id.textV_tracker_all_route_title, R.id.textV_tracker_all_route_sub_title };

	public ListAdapterForAllRoutes(Context context, ArrayList<JSONArray> routes) {
		super(context, 0, routes);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONArray route = getItem(position);
		return routeRow(getContext(), convertView, ROUTE_ROW, route.optString(RouteInfo.TRANSIT_TYPE), route.optString(RouteInfo.ROUTE_ID), route.optString(RouteInfo.ROUTE_NAME), route.optString(RouteInfo.SERVICE_STATUS));
	}

	/**
	 * Fills a row laid out as given by row (see ROUTE_ROW), inflating it when there is none to
	 * recycle. transitType is "rail"/"bus" or "cta-rail"/"cta-bus".
	 */
	public static View routeRow(Context context, View convertView, int[] row, String transitType, String routeID, String title, String subTitle) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(row[0], null);
			// the row's TextViews are kept in the tag: icon, title, sub title
			view.setTag(new TextView[] { (TextView) view.findViewById(row[1]), (TextView) view.findViewById(row[2]),
					(TextView) view.findViewById(row[3]) });
		}
		TextView[] textViews = (TextView[]) view.getTag();
		// A rail route shows the drawable "<id lowercase>_list" (e.g. red_list) and no text; a bus
		// route shows the bus background with its id as text.
		if (transitType.endsWith("rail")) {
			String uri = "drawable/" + routeID.toLowerCase() + "_list";
			textViews[0].setBackgroundResource(context.getResources().getIdentifier(uri, null, context.getPackageName()));
			textViews[0].setText("");
		} else {
			textViews[0].setBackgroundResource(R.drawable.bus_icon_bkg);
			textViews[0].setText(routeID);
		}
		textViews[1].setText(title);
		textViews[2].setText(subTitle);
		return view;
	}
}
