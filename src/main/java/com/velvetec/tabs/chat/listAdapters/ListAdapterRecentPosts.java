/*
 * Supplies the rows of a recent-posts list. Each call reads the static
 * HomePageActivity.listOfRecentPosts, so the row count and row content follow whatever that list
 * currently holds. A reused row keeps its child views in a ViewHolder tag, so the inflation and
 * findViewById lookups happen only for new rows.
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

import com.velvetec.tabs.chat.HomePageActivity;

public class ListAdapterRecentPosts extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private View view;


	public ListAdapterRecentPosts(Context c) {
		context = c;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Reading the shared list directly means the adapter holds no copy; the list must change
		// on the main thread before notifying the view.
		return HomePageActivity.listOfRecentPosts.size();
	}

	@Override
	public Object getItem(int position) {
		return HomePageActivity.listOfRecentPosts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable across changes to the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		view = convertView;

		// A null convertView means no recycled row is available, so one is inflated and its
		// ViewHolder is attached as the tag.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = inflater.inflate(R.layout.recent_post_list_item, null);
			viewHolder.routeIcon = (ImageView) view.findViewById( R.id.routeIcon );
			viewHolder.routeText = (TextView) view.findViewById( R.id.routeText );
			viewHolder.textV_chatterName = (TextView) view.findViewById( R.id.textV_chatter_name );
			viewHolder.textV_dayAgo = (TextView) view.findViewById( R.id.textV_msg_days_ago );
			viewHolder.textV_mgsBody = (TextView) view.findViewById( R.id.textV_chat_body );
			view.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) view.getTag();
		}

		if (HomePageActivity.listOfRecentPosts.get(position).getRouteType().toString().equals("rail") ){

			// For a rail route with id "Red", the name becomes "drawable/red_list", which
			// getIdentifier resolves within this package.
			String uri = "drawable/" + HomePageActivity.listOfRecentPosts.get(position).getRouteID().toLowerCase()+"_list";
			int imageResource =context.getResources().getIdentifier(uri, null, context.getPackageName() );
			Drawable image = context.getResources().getDrawable(imageResource);
			viewHolder.routeIcon.setBackgroundDrawable(image);

			viewHolder.routeText.setText("");              // no route number shown for rail

		} else {

			// Non-rail routes share one bus background and show the route id as text instead of an
			// icon.
			viewHolder.routeIcon.setBackgroundResource(R.drawable.bus_icon_bkg);
			viewHolder.routeText.setText( HomePageActivity.listOfRecentPosts.get(position).getRouteID() );
		}

		viewHolder.textV_chatterName.setText( HomePageActivity.listOfRecentPosts.get(position).getUserName() );
		viewHolder.textV_dayAgo.setText( HomePageActivity.listOfRecentPosts.get(position).getTimeSeconds() );                   // time in seconds

		String messageText = HomePageActivity.listOfRecentPosts.get(position).getBody() ;    // full message body

		String finalString;
		// For example, a 450-character body shows its first 400 characters followed by "...", 403
		// in all, while a body of exactly 400 is shown unchanged.
		if (messageText.length() > 400) {
			finalString = messageText.substring(0, 400) + "...";                                     // limits char on screen
		} else {
			finalString = messageText;
		}

		viewHolder.textV_mgsBody.setText( finalString );

		return view;
	}

	public static class ViewHolder {
		ImageView routeIcon;
		TextView routeText;
		TextView textV_chatterName;
		TextView textV_dayAgo;
		TextView textV_mgsBody;
	}

}
