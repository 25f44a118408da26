/*
 * Turns a route record's destinations array into list rows: getCount and getItem read
 * destinations, and getView pairs each destination with the directions entry at the same index and
 * draws the icon named by destinationIcon, which ListAdapterBusChatLine overrides.
 */
package com.velvetec.tabs.chat.listAdapters;

import air.com.velvetec.velvetec.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * One row per destination of a rail route, in the order of the record's destinations; each row
 * shows the destination and its direction (the parallel directions array).
 */
public class ListAdapterTrainChatLine extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private JSONArray destinations;
	private JSONArray directions;
	/**
	 * Read only by destinationIcon, which lowercases it, so it must not be null.
	 */
	protected String routeID;

	public ListAdapterTrainChatLine(Context c, JSONArray destinations, JSONArray directions, String routeID) {
		context = c;
		inflater = LayoutInflater.from(context);
		this.destinations = destinations;
		this.directions = directions;
		this.routeID = routeID;
	}

	public static class ViewHolder {
		ImageView routeIcon;
		TextView destinationText;
	}

	@Override
	public int getCount() {
		// Only destinations sets the row count; if directions is shorter, optString gives an empty
		// direction.
		return destinations.length();
	}

	@Override
	public Object getItem(int position) {
		return destinations.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		// The row is inflated once and its views are kept in the tag, so a recycled row skips
		// findViewById.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = inflater.inflate(R.layout.train_chat_line_list_item, null);
			viewHolder.routeIcon = (ImageView) view.findViewById(R.id.btn_train_chat_line);
			viewHolder.destinationText = (TextView) view.findViewById(R.id.textV_train_chat_line);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		String uri = "drawable/" + destinationIcon();
		// getIdentifier returns 0 when no drawable has that name, and a background of 0 leaves the
		// icon blank.
		viewHolder.routeIcon.setBackgroundResource(context.getResources().getIdentifier(uri, null, context.getPackageName()));
		// Destination on the first line, direction on the second.
		viewHolder.destinationText.setText(destinations.optString(position) + "\n" + directions.optString(position));
		return view;
	}

	/**
	 * Rail rows use the route's destination icon, e.g. "Red" gives red_destination.
	 */
	protected String destinationIcon() {
		return routeID.toLowerCase() + "_destination";
	}
}
