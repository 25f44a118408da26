package com.velvetec.tabs.mytc.listAdapters;

import air.com.velvetec.velvetec.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the list of announcement types that can be turned on/off.
 * Turned on/off is indicated by a check mark on the image.
 */
public class AnnouncementTypesListAdapter extends BaseAdapter {

	/**
	 * Each map needs "subtype_label" and "isOn" values, or getView throws a NullPointerException
	 * on toString.
	 */
	private List<Map<String, ?>> listOfItems;
	private LayoutInflater inflater;
	private View view;
	private Context context;

	public static class ViewHolder {
		TextView subtypeLabel;
		ImageView checkbox;
		ImageView typeIcon;
		String type;
		String subtype;
		String isOn;
	}

	// Class constructor.
	// It takes the context and the list of items to display.
	public AnnouncementTypesListAdapter(Context context, List<Map<String, ?>> listOfItems) {
		this.listOfItems = listOfItems;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return listOfItems.size();
	}

	public Object getItem(int position) {
		return listOfItems.get(position);
	}

	/**
	 * The id is the position, so ids shift when items are added or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		view = convertView;

		if (view == null) {
			// Create a new view
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.list_checkbox_item, null);
			holder.subtypeLabel = (TextView) view.findViewById(R.id.list_checkbox_item_title);
			holder.checkbox = (ImageView) view.findViewById(R.id.list_checkbox_checkbox);
			holder.typeIcon = (ImageView) view.findViewById(R.id.settings_icon);
			view.setTag(holder);
		} else {
			// View has been saved as tag, recycle it
			holder = (ViewHolder) view.getTag();
		}

		// Title of type or subtype
		holder.subtypeLabel.setText(listOfItems.get(position).get("subtype_label").toString());

		// Check on off value of the type
		if (listOfItems.get(position).get("isOn").toString().equalsIgnoreCase("on")) {
			// The match ignores case, so "ON" also shows the check mark and any other value, such
			// as "off", hides it. Both branches set visibility because a recycled row keeps the
			// earlier item's state.
			holder.checkbox.setVisibility(View.VISIBLE);
		} else {
			holder.checkbox.setVisibility(View.GONE);
		}

		// Icon of type or subtype
		String uri = listOfItems.get(position).get("type") + "/" + listOfItems.get(position).get("subtype") + "/settings_icon_andr_xhdpi.png";
		// The asset path comes from type and subtype. For example, type "alerts" and subtype
		// "delays" give "alerts/delays/settings_icon_andr_xhdpi.png", and a missing key puts
		// "null" into the path.
		InputStream is = null;
		try {
			is = context.getResources().getAssets().open(uri);
		} catch (IOException e) {
			// Missing icon: the stream stays null and no image is decoded
		}
		Bitmap image = BitmapFactory.decodeStream(is);
		try {
			if (is != null) is.close();
		} catch (IOException e) {
			// already decoded
		}
		BitmapDrawable dImage = new BitmapDrawable(image);
		// The background is replaced even when no image was decoded, so a recycled row never keeps
		// the earlier item's icon.
		holder.typeIcon.setBackgroundDrawable(dImage);

		return view;
	}

}
