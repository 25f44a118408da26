/*
 * Binds a JSON array of nearby stops to a list view, with one row per array element. Each element
 * supplies a name "n", a distance "d", a type "t" and a route array "r". getView reuses recycled
 * rows through a ViewHolder kept as the view's tag, then rebuilds the route area. Rail stops get
 * one icon per route, and other stops get a single line of route IDs. A JSONException is printed,
 * and the row keeps whatever was set before the error.
 */
package com.velvetec.tabs.tracking.listAdapter;

import air.com.velvetec.velvetec.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class ListAdapterForClosestStops extends BaseAdapter {

	private Context context;
	private JSONArray arrayOfStops;
	private LayoutInflater inflater;
	/**
	 * These fields are overwritten on every getView call, so they only refer to the row currently
	 * being bound.
	 */
	ViewHolder viewHolder;
	private int numberOfStopRoutes;
	boolean ignoreDisabled =false;
	private View view;
	
	public ListAdapterForClosestStops(Context ctx, JSONArray arrayOfStops) {
		this.context = ctx;
		this.arrayOfStops = arrayOfStops;
		inflater = LayoutInflater.from(context);
	}

	public static class ViewHolder {
		TextView text_Name;
		TextView text_distance;
		LinearLayout routesHolder;
	}

	@Override
	public int getCount() {
		return arrayOfStops.length();
	}

	@Override
	public Object getItem(int position) {
		// Stays null when the position is out of range or the element is not a JSON object,
		// because the exception is caught.
		Object itemToReturn=null;
		try {
		 itemToReturn=arrayOfStops.getJSONObject(position);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return itemToReturn;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		view = convertView;
		if (view == null) {
			viewHolder = new ViewHolder();
			// Inflating without a parent means the layout attributes on the item layout's root are
			// not applied.
			view = inflater.inflate(R.layout.custom_nearby_item, null);

			// Locate the views in the item layout
			viewHolder.text_Name = (TextView) view
					.findViewById(R.id.textV_nearby_name);
			viewHolder.text_distance = (TextView) view
					.findViewById(R.id.textV_nearby_distance);
			viewHolder.routesHolder = (LinearLayout) view.findViewById(R.id.linear_train_n_bus_no);

			// The tag lets a recycled convertView skip the findViewById lookups.
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		try {
			viewHolder.text_Name.setText(arrayOfStops.getJSONObject(position).getString("n"));
			// The value of "d" is appended as it is, so 0.4 shows as "0.4 mi".
			viewHolder.text_distance.setText(arrayOfStops.getJSONObject(position).get("d") + " mi");
		
			numberOfStopRoutes=(arrayOfStops.getJSONObject(position).getJSONArray("r")).length();
			// The comparison ignores case, so "Rail" and "RAIL" also take this branch.
			if(arrayOfStops.getJSONObject(position).getString("t").equalsIgnoreCase("rail"))
			{
				// A recycled row may still hold route views from another stop, so they are cleared
				// first.
				viewHolder.routesHolder.removeAllViews();
			
				// Rail stops show one route icon per line
				for(int i=0;i<numberOfStopRoutes;i++)
				{
					ImageView routeImage = new ImageView(context);
					
					// A route "Red" resolves to the resource name "drawable/red_destination" in
					// this app's package; a route with no such icon is left out of the row.
					String uri = "drawable/" + (arrayOfStops.getJSONObject(position).getJSONArray("r").getString(i)).toLowerCase()+"_destination";
					int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
					// getIdentifier returns 0 when no drawable has that name.
					if (imageResource == 0)
						continue;
					Drawable drawRouteIcon=context.getResources().getDrawable(imageResource);
					routeImage.setBackgroundDrawable(drawRouteIcon);
					// These LayoutParams sizes are in pixels, not dp.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(23,23);
					params.setMargins(3, 1, 4, 1);
					routeImage.setLayoutParams(params);
					routeImage.setMaxHeight(23);
					routeImage.setMaxWidth(23);
					
					viewHolder.routesHolder.addView(routeImage);
				
				}
			}
			else
			{
				// Other stops list their route numbers as comma-separated text
				viewHolder.routesHolder.removeAllViews();
				TextView routesText=new TextView(context);
				String busesString="";
				
				for(int j=0;j<numberOfStopRoutes;j++)
				{
					String routeID=arrayOfStops.getJSONObject(position).getJSONArray("r").getString(j);
					LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(5, 2, 5, 2);
					
					routesText.setLayoutParams(layoutParams);
					routesText.setMaxHeight(40);
					
					// A comma goes after every route except the last, so routes ["10","22","33"]
					// give "10, 22, 33", a single route gives "10", and an empty array leaves the
					// text blank.
					if(j!=numberOfStopRoutes-1)
						busesString+=routeID+", ";
					else
						busesString+=routeID;
					
				}
				routesText.setText(busesString);
				viewHolder.routesHolder.addView(routesText);
				
			}	
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return view;
	}
}
