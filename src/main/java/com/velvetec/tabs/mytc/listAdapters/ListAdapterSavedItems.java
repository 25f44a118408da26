/*
 * Binds a list of ChatRoomObject entries to the rows of a saved-items list. getView inflates the
 * row layout only when no recycled view is passed in, keeps its child views in a ViewHolder stored
 * as the view's tag, and then refills text, colours and visibility from the item at that position.
 * Icons come from two places: a PNG opened from the assets by type and subtype, and drawable
 * resources looked up by name from the transit type and type. getCount, getItem and getItemId read
 * the same list by index, and the position doubles as the id.
 */
package com.velvetec.tabs.mytc.listAdapters;

import air.com.velvetec.velvetec.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvetec.beans.ChatRoomObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Adapter for the list of saved chat room items.
 * Shows header, body, time, route, location and footers, hiding the ones without text.
 * For each type and subtype, an image is applied from the assets bundle.
 */
public class ListAdapterSavedItems extends BaseAdapter {

	/**
	 * The caller's list is stored as given and read on every getCount and getView call, so the
	 * positions the list view asks for must stay within its size.
	 */
	private ArrayList<ChatRoomObject> listOfItems;
	private LayoutInflater inflater;
	/**
	 * Reassigned at the start of every getView call and returned at the end, so it holds only the
	 * row produced by the latest call.
	 */
	private View view;
	private Context context;

	/**
	 * Caches the findViewById results once per inflated row; the three strings record which item
	 * was last bound to that row.
	 */
	public static class ViewHolder {
		RelativeLayout listItemHolder;
		LinearLayout mainItemsHolder;
		TextView headerTextView;
		TextView bodyText;
		TextView footer1View;
		TextView footer2View;
		RelativeLayout transitTypeHolder;
		ImageView transitTypeIcon;
		TextView routeName;
		RelativeLayout locationInfoHolder;
		ImageView leftIcon;
		ImageView disclosureArrow;
		TextView timeText;
		RelativeLayout timeInfoHolder;
		TextView locationText;
		String transitType;
		String type;
		String subtype;
	}

	// Class constructor.
	public ListAdapterSavedItems(Context context, ArrayList<ChatRoomObject> alist) {
		listOfItems = alist;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return listOfItems.size();
	}

	public Object getItem(int position) {
		return listOfItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Every field is set on each call, whatever the row showed before, because a recycled view
	 * still carries the text, colours and visibility of an earlier item.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		view = convertView;

		// A null convertView means there is no row to reuse, so the layout lookups run only here,
		// once per new row.
		if (view == null) {
			// Create a new view
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.dynamic_saved_list_item, null);
			holder.bodyText = (TextView) view.findViewById(R.id.list_checkbox_item_title);
			holder.headerTextView = (TextView) view.findViewById(R.id.header_text);
			holder.bodyText = (TextView) view.findViewById(R.id.body_text);
			holder.listItemHolder = (RelativeLayout) view.findViewById(R.id.dynamic_list_item);
			holder.timeInfoHolder = (RelativeLayout) view.findViewById(R.id.time_holder);
			holder.locationInfoHolder = (RelativeLayout) view.findViewById(R.id.location_holder);
			holder.footer1View = (TextView) view.findViewById(R.id.footer1);
			holder.timeText = (TextView) view.findViewById(R.id.time_text);
			holder.transitTypeHolder = (RelativeLayout) view.findViewById(R.id.transit_type_holder);
			holder.transitTypeIcon = (ImageView) view.findViewById(R.id.transit_type_icon);
			holder.routeName = (TextView) view.findViewById(R.id.route_name);
			holder.locationText = (TextView) view.findViewById(R.id.location_text);
			holder.footer2View = (TextView) view.findViewById(R.id.footer2);
			
			holder.mainItemsHolder = (LinearLayout) view.findViewById(R.id.main_items_holder);
			holder.leftIcon = (ImageView) view.findViewById(R.id.left_icon);
			holder.disclosureArrow = (ImageView) view.findViewById(R.id.disclosure_arrow);
			view.setTag(holder);
		} else {
			// View has been saved as tag, recycle it
			holder = (ViewHolder) view.getTag();
		}
		
		holder.transitType = listOfItems.get(position).getTransitType();
		
		holder.bodyText.setText(listOfItems.get(position).getBody());
		holder.type = listOfItems.get(position).getType();
		holder.subtype = listOfItems.get(position).getSubtype();
		holder.headerTextView.setText(listOfItems.get(position).getHeaderTextData());
		holder.timeText.setText(listOfItems.get(position).getTimeData());
		holder.locationText.setText(listOfItems.get(position).getLocationData());
		holder.footer1View.setText(listOfItems.get(position).getFooter1TextData());
		holder.footer2View.setText(listOfItems.get(position).getFooter2TextData());
		holder.routeName.setText(listOfItems.get(position).getRoute());
		holder.headerTextView.setTextColor(listOfItems.get(position).getHeaderTextColor());
		holder.bodyText.setTextColor(listOfItems.get(position).getBodyTextColor());
		holder.footer1View.setTextColor(listOfItems.get(position).getFooter1TextColor());
		holder.timeText.setTextColor(listOfItems.get(position).getTimeTextColor());
		holder.routeName.setTextColor(listOfItems.get(position).getTimeTextColor()); // Route name uses same color as time
		holder.locationText.setTextColor(listOfItems.get(position).getLocationTextColor());
		holder.footer2View.setTextColor(listOfItems.get(position).getFooter2TextColor());
		
		// Asset path built from the item's type and subtype, for example type "alert" and subtype
		// "road" give "alert/road/left_icon_andr_xhdpi.png".
		String iconUri = holder.type + "/" + holder.subtype + "/left_icon_andr_xhdpi.png" ;
		InputStream leftIconStream = null;
		try {
			leftIconStream = context.getResources().getAssets().open(iconUri);
		} catch (IOException e) {
			// Missing icon: the stream stays null and no image is decoded
		}
		
		// Set on every bind, as rows are reused. The padding is in pixels (left 5, top 12, right
		// 40, bottom 7).
		holder.disclosureArrow.setVisibility(View.VISIBLE);
		holder.mainItemsHolder.setPadding(5, 12, 40, 7);
		
		// Hide the fields that have no text.
		if (holder.headerTextView.getText().toString().equalsIgnoreCase("")) {
			holder.headerTextView.setVisibility(View.GONE);
		} else {
			holder.headerTextView.setVisibility(View.VISIBLE);
		}
		// The empty check runs against the text just set on the view, so an item with an empty
		// footer text ends up with a GONE footer.
		if (holder.footer1View.getText().toString().equalsIgnoreCase("")) {
			holder.footer1View.setVisibility(View.GONE);
		} else {
			holder.footer1View.setVisibility(View.VISIBLE);
		}
		// An empty route name hides the whole transit holder, which also hides the transit icon
		// set further down.
		if (holder.routeName.getText().toString().equalsIgnoreCase("")) {
			holder.transitTypeHolder.setVisibility(View.GONE);
		} else {
			holder.transitTypeHolder.setVisibility(View.VISIBLE);
		}
		// An empty time hides its holder rather than only the text view.
		if (holder.timeText.getText().toString().equalsIgnoreCase("")) {
			holder.timeInfoHolder.setVisibility(View.GONE);
		} else {
			holder.timeInfoHolder.setVisibility(View.VISIBLE);
		}
		if (holder.locationText.getText().toString().equalsIgnoreCase("") || holder.locationText.getText() == null) {
			holder.locationInfoHolder.setVisibility(View.GONE);
		} else {
			holder.locationInfoHolder.setVisibility(View.VISIBLE);
		}
		if (holder.footer2View.getText().toString().equalsIgnoreCase("")) {
			holder.footer2View.setVisibility(View.GONE);
		} else {
			holder.footer2View.setVisibility(View.VISIBLE);
		}
		
		// For example, transit type "bus" gives "drawable/bus_icon". getIdentifier returns 0 when
		// no resource has that name, so every transit type that reaches this line needs a matching
		// drawable before getDrawable can resolve it.
		String transitTypeUri = "drawable/" + holder.transitType + "_icon";
		int transitTypeImageResource = context.getResources().getIdentifier(transitTypeUri, null, context.getPackageName());
		Drawable transitTypeImage = context.getResources().getDrawable(transitTypeImageResource);
		holder.transitTypeIcon.setImageDrawable(transitTypeImage);
		// The asset stream opened above stays open through the visibility and transit work, and is
		// decoded and closed only here.
		Bitmap leftIconImage = BitmapFactory.decodeStream(leftIconStream);
		try {
			if (leftIconStream != null) leftIconStream.close();
		} catch (IOException e) {
			// already decoded
		}
		BitmapDrawable drawLeftIconImage = new BitmapDrawable(leftIconImage);
		holder.leftIcon.setVisibility(View.VISIBLE);
		holder.leftIcon.setBackgroundDrawable(drawLeftIconImage);

		// The row background is a per-type selector drawable; for example, type "alert" resolves
		// "drawable/alert_saved_bkg_selector". As with the transit icon, every type needs such a
		// resource.
		String bkgUri = "drawable/" + holder.type + "_saved_bkg_selector";
		int imageResource = context.getResources().getIdentifier(bkgUri, null, context.getPackageName());
		Drawable image = context.getResources().getDrawable(imageResource);
		holder.listItemHolder.setBackgroundDrawable(image);
		
		return view;
	}
}
