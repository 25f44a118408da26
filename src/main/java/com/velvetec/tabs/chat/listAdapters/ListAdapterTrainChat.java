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
 * One row per rail route record (see api/RouteInfo): route icon, name and service status.
 * ListAdapterBusChat reuses it with its own row layout and icon.
 */
public class ListAdapterTrainChat extends ArrayAdapter<JSONArray> {

	private int rowLayout;
	private int iconId;
	private int titleId;
	private int subTitleId;

	public ListAdapterTrainChat(Context context, ArrayList<JSONArray> routes) {
		this(context, routes, R.layout.train_chat_list_item, R.id.img_train_chat_item,
				R.id.textV_train_chat_item_titele, R.id.textV_train_chat_sub_title);
	}

	// row layout and the ids of its icon, title and sub title views
	protected ListAdapterTrainChat(Context context, ArrayList<JSONArray> routes, int rowLayout, int iconId, int titleId, int subTitleId) {
		super(context, 0, routes);
		this.rowLayout = rowLayout;
		this.iconId = iconId;
		this.titleId = titleId;
		this.subTitleId = subTitleId;
	}

	public static class ViewHolder {
		View icon;
		TextView title;
		TextView subTitle;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(getContext()).inflate(rowLayout, null);
			viewHolder.icon = view.findViewById(iconId);
			viewHolder.title = (TextView) view.findViewById(titleId);
			viewHolder.subTitle = (TextView) view.findViewById(subTitleId);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		JSONArray route = getItem(position);
		showIcon(viewHolder.icon, route.optString(RouteInfo.ROUTE_ID));
		viewHolder.title.setText(route.optString(RouteInfo.ROUTE_NAME));
		viewHolder.subTitle.setText(route.optString(RouteInfo.SERVICE_STATUS));
		return view;
	}

	/**
	 * Rail icon: the drawable named after the route id, e.g. "Red" gives drawable/red.
	 */
	protected void showIcon(View icon, String routeID) {
		Context context = getContext();
		String uri = "drawable/" + routeID.toLowerCase();
		icon.setBackgroundResource(context.getResources().getIdentifier(uri, null, context.getPackageName()));
	}
}
