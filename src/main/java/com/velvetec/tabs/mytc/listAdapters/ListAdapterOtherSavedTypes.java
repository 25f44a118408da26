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
import java.util.ArrayList;
import java.util.Map;

/**
 * Adapter for displaying a list of saved types, each with a label and an icon.
 * The "other" type uses a built-in icon; all other types load theirs from the assets.
 */
public class ListAdapterOtherSavedTypes  extends BaseAdapter {

	private LayoutInflater inflater;
	private View view;
	private Context context;
	/**
	 * Every map needs a non-null "type" value because getView calls equalsIgnoreCase on it.
	 */
	private ArrayList<Map<String, String>> arrayOfTypes;

	public static class ViewHolder {
		TextView label;
		ImageView icon;
	}
	
	public ListAdapterOtherSavedTypes(Context c, ArrayList<Map<String, String>> arrayOfTypes) {
		this.arrayOfTypes = arrayOfTypes;
		context = c;
		inflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		return arrayOfTypes.size();
	}

	public Object getItem(int position) {
		return arrayOfTypes.get(position);
	}

	public long getItemId(int position) {
		// The id is the position, so it changes when the list is reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup viewgroup) {
		ViewHolder holder;
		view = convertView;

		if (view == null) {
			// Create a new view
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.other_types_list_item, null);
			holder.label = (TextView) view.findViewById(R.id.label);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			view.setTag(holder);
		} else {
			// View has been saved as tag, recycle it
			holder = (ViewHolder) view.getTag();
		}

		String type = arrayOfTypes.get(position).get("type");
		holder.label.setText(arrayOfTypes.get(position).get("label"));
		// The check ignores case, so "Other" or "OTHER" also get the built-in icon.
		if (!type.equalsIgnoreCase("other")) {
			// For example, type "bus" loads "bus/type_icon.png" from the root of the assets.
			String iconUri = arrayOfTypes.get(position).get("type") + "/type_icon.png";
			InputStream iconStream = null;
			try {
				iconStream = context.getResources().getAssets().open(iconUri);
			} catch (IOException e) {
				// Missing icon: the stream stays null and no image is decoded
			}
			Bitmap iconImage = BitmapFactory.decodeStream(iconStream);
			try {
				if (iconStream != null) iconStream.close();
			} catch (IOException e) {
				// already decoded
			}
			BitmapDrawable drawIconImage = new BitmapDrawable(iconImage);
			// Both branches replace the background, so a recycled row never keeps the icon of the
			// item shown before.
			holder.icon.setBackgroundDrawable(drawIconImage);
		} else {
			holder.icon.setBackgroundResource(R.drawable.other_type_icon);
		}

		return view;
	}

}
