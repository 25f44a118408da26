/*
 * Feeds a ListView with route alerts from a JSONArray, one row per element. getView inflates a row
 * once, keeps its child views in a ViewHolder stored as the row's tag, and fills the texts from
 * the element's headline, impact, short_description, event_start and event_end fields. The
 * element's severity_score picks a yellow or red icon. Rows alternate between two translucent
 * background colours.
 */
package com.velvetec.tabs.chat.listAdapters;

import air.com.velvetec.velvetec.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class ListAdapterRouteAlerts extends BaseAdapter{
	/*
	 * These are class variables used for the Adapter 
	 */
	private JSONArray arrayOfAlerts;
	private LayoutInflater inflater;
	/**
	 * Two row colours with the same low alpha, picked by position parity in getView.
	 */
	private int[] colors;
	private Context context;
	private View view;
	
	public ListAdapterRouteAlerts(Context context, JSONArray arrayOfAlerts) {
		this.arrayOfAlerts = arrayOfAlerts;
		inflater = LayoutInflater.from(context);
		colors = new int[] {0x30ffffff, 0x30808080};
		this.context = context;
	}
	public int getCount() {
		return arrayOfAlerts.length();
	}

	/**
	 * Returns the JSONObject at position, or null when that element is missing or is not an
	 * object, because the JSONException is only logged.
	 */
	public Object getItem(int position) {

		Object itemToReturn = null;
		try {
			itemToReturn = arrayOfAlerts.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return (itemToReturn);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		view = convertView;
		
		// A null convertView means there is no recycled row, so the layout is inflated and its
		// child views are cached on the tag. A recycled row reuses that holder instead of
		// searching the view tree again.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.route_alert_list_item, null);
			
			holder.headlineTextView = (TextView) view.findViewById(R.id.alert_headline);
			holder.impactTextView = (TextView) view.findViewById(R.id.alert_impact);
			holder.descriptionTextView = (TextView) view.findViewById(R.id.alert_description);
			holder.startDateTextView = (TextView) view.findViewById(R.id.start_date);
			holder.endDateTextView = (TextView) view.findViewById(R.id.end_date);
			holder.alertIcon = (ImageView) view.findViewById(R.id.alert_severity_icon);
			
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
	
		//display data
		try {
			holder.headlineTextView.setText(arrayOfAlerts.getJSONObject(position).getString("headline"));
			holder.impactTextView.setText(arrayOfAlerts.getJSONObject(position).getString("impact"));
			holder.descriptionTextView.setText(arrayOfAlerts.getJSONObject(position).getString("short_description"));
			holder.startDateTextView.setText("Begins: " + arrayOfAlerts.getJSONObject(position).getString("event_start"));
			holder.endDateTextView.setText("Ends: " + arrayOfAlerts.getJSONObject(position).getString("event_end"));
			
			//determine alert icon
			int severityScore = Integer.parseInt(arrayOfAlerts.getJSONObject(position).getString("severity_score"));
			
			String uri;
			if (severityScore <= 5){
				uri = "drawable/yellow_alert_icon";
			}
			else if (severityScore > 5 && severityScore <= 39) {
				uri = "drawable/yellow_alert_icon";
			}
			else if (severityScore > 39 && severityScore <= 99) {
				uri = "drawable/red_alert_icon";
			}
			else {
				uri = "drawable/red_alert_icon";
			}
			
			// Resolves the drawable by resource name within this app's package at runtime.
			int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
			Drawable image = context.getResources().getDrawable(imageResource);
			holder.alertIcon.setBackgroundDrawable(image);
			
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Even positions get the white tint and odd positions the grey one; for example, position
		// 3 gives index 1.
		int colorPos = position % colors.length;
		view.setBackgroundColor(colors[colorPos]);
		
		return (view);
	}
	
	public static class ViewHolder {
		TextView headlineTextView;
		TextView impactTextView;
		TextView descriptionTextView;
		TextView startDateTextView;
		TextView endDateTextView;
		ImageView alertIcon;
	}
}
