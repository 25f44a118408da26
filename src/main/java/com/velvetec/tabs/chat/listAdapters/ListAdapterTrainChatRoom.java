/*
 * Adapts the chat entries in the static TrainChatRoomActivity.listOfChat list into rows of the
 * dynamic_chat_list_item layout. The adapter keeps no copy of its own, so the count and the
 * contents always reflect that shared list at the moment the ListView asks. getView fills the
 * texts and colours of each row. An empty type renders a plain user message. Any other type
 * renders a richer card: it can show a branding image, shows a left icon when one is found in the
 * assets under the type and subtype, hides empty sections, and uses a background selector named
 * after the type.
 */
package com.velvetec.tabs.chat.listAdapters;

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

import com.velvetec.tabs.chat.train.TrainChatRoomActivity;

import java.io.IOException;
import java.io.InputStream;

public class ListAdapterTrainChatRoom extends BaseAdapter {
	/*
	 * These are class variables used for the Adapter 
	 */
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Holds the row most recently built by getView; each call overwrites it first.
	 */
	private View view;
	
	public ListAdapterTrainChatRoom(Context context){
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	/**
	 * Counts and items come straight from the activity's static list, so rows follow whatever that
	 * list holds.
	 */
	public int getCount() {
		return TrainChatRoomActivity.listOfChat.size();
	}

	public Object getItem(int position) {

		return TrainChatRoomActivity.listOfChat.get(position);
	}

	public long getItemId(int position) {

		return position;
	}
	
	/**
	 * Rows are recycled, so every branch below sets each child's visibility and drawable
	 * explicitly. Otherwise a reused row would keep the state of whatever entry it showed before.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		view = convertView;
		
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.dynamic_chat_list_item, null);
			
			holder.topBranding = (ImageView) view.findViewById(R.id.top_branding);
			holder.topLeftText = (TextView) view.findViewById(R.id.top_left_text);
			holder.topRightText = (TextView) view.findViewById(R.id.top_right_text);
			holder.headerTextView = (TextView) view.findViewById(R.id.header_text);
			holder.bodyText = (TextView) view.findViewById(R.id.body_text);
    		holder.listItemHolder = (RelativeLayout) view.findViewById(R.id.dynamic_list_item);
    		holder.timeInfoHolder = (RelativeLayout) view.findViewById(R.id.time_holder);
    		holder.locationInfoHolder = (RelativeLayout) view.findViewById(R.id.location_holder);
    		holder.footer1View = (TextView) view.findViewById(R.id.footer1);
    		holder.timeText = (TextView) view.findViewById(R.id.time_text);
    		holder.locationText = (TextView) view.findViewById(R.id.location_text);
    		holder.footer2View = (TextView) view.findViewById(R.id.footer2);
    		holder.mainItemsHolder = (LinearLayout) view.findViewById(R.id.main_items_holder);
    		holder.chatArrow = (ImageView) view.findViewById(R.id.chat_arrow);
    		holder.leftIcon = (ImageView) view.findViewById(R.id.left_icon);
    		holder.disclosureArrow = (ImageView) view.findViewById(R.id.disclosure_arrow);
			
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
	
		//display data
		holder.topRightText.setText(TrainChatRoomActivity.listOfChat.get(position).getTimeSeconds());
		holder.bodyText.setText(TrainChatRoomActivity.listOfChat.get(position).getBody());
		holder.type = TrainChatRoomActivity.listOfChat.get(position).getType();
		holder.subtype = TrainChatRoomActivity.listOfChat.get(position).getSubtype();
		holder.headerTextView.setText(TrainChatRoomActivity.listOfChat.get(position).getHeaderTextData());
		holder.timeText.setText(TrainChatRoomActivity.listOfChat.get(position).getTimeData());
		holder.locationText.setText(TrainChatRoomActivity.listOfChat.get(position).getLocationData());
		holder.footer1View.setText(TrainChatRoomActivity.listOfChat.get(position).getFooter1TextData());
		holder.footer2View.setText(TrainChatRoomActivity.listOfChat.get(position).getFooter2TextData());
		
			holder.topLeftText.setTextColor(TrainChatRoomActivity.listOfChat.get(position).getTopTextColor());
			holder.topRightText.setTextColor(TrainChatRoomActivity.listOfChat.get(position).getTopDataTextColor());
			holder.headerTextView.setTextColor(TrainChatRoomActivity.listOfChat.get(position).getHeaderTextColor());
			holder.bodyText.setTextColor(TrainChatRoomActivity.listOfChat.get(position).getBodyTextColor());
			holder.footer1View.setTextColor(TrainChatRoomActivity.listOfChat.get(position).getFooter1TextColor());
    		holder.timeText.setTextColor(TrainChatRoomActivity.listOfChat.get(position).getTimeTextColor());
    		holder.locationText.setTextColor(TrainChatRoomActivity.listOfChat.get(position).getLocationTextColor());
    		holder.footer2View.setTextColor(TrainChatRoomActivity.listOfChat.get(position).getFooter2TextColor());
		
		// icons are optional assets stored under "<type>/<subtype>/"
		String leftIconUri = holder.type + "/" + holder.subtype + "/left_icon_andr_xhdpi.png";
		String topBrandingImageUri = holder.type + "/" + holder.subtype + "/top_andr_xhdpi.png";
		InputStream leftIconStream = null;
		// A missing asset throws IOException, which is ignored; the stream then stays null and the
		// row is drawn without that image.
		try
		{ leftIconStream  = context.getResources().getAssets().open(leftIconUri); 
		}catch (IOException e) {
		
		}
		
		InputStream topBrandingStream = null;
		try
		{ topBrandingStream  = context.getResources().getAssets().open(topBrandingImageUri);
		}catch (IOException e) {
		
		}
		
		
	
		// A "t" flag in any case shows the top right text. Otherwise the text is made INVISIBLE,
		// so it still takes up its space in the layout.
		if (TrainChatRoomActivity.listOfChat.get(position).getUseTopData().equalsIgnoreCase("t")) {
			holder.topRightText.setVisibility(View.VISIBLE);
		}
		else {
			holder.topRightText.setVisibility(View.INVISIBLE);
		}
		
		//set background image
		String uri;
		// An empty type marks an ordinary user message. It shows the user name and the chat arrow,
		// and hides the card-only parts: header, time, location, footers, branding, left icon and
		// disclosure arrow.
		if (holder.type.equalsIgnoreCase("")) {
			holder.topLeftText.setText(TrainChatRoomActivity.listOfChat.get(position).getUserName());
			holder.chatArrow.setVisibility(View.VISIBLE);
			uri = "drawable/message_unselected_bkg";
			holder.leftIcon.setVisibility(View.GONE);
			holder.leftIcon.setBackgroundDrawable(null);
			holder.mainItemsHolder.setPadding(8,12,5,4);
			holder.headerTextView.setVisibility(View.GONE);
			holder.timeInfoHolder.setVisibility(View.GONE);
			holder.locationInfoHolder.setVisibility(View.GONE);
			holder.footer1View.setVisibility(View.GONE);
    		holder.footer2View.setVisibility(View.GONE);
			holder.topBranding.setBackgroundDrawable(null);
			holder.topBranding.setVisibility(View.GONE);
			holder.topLeftText.setVisibility(View.VISIBLE);
			holder.disclosureArrow.setVisibility(View.GONE);
			
			// Plain message rows are made non-focusable.
			view.setFocusable(false);
		}
		else {
			
			//top left text data
			holder.topLeftText.setText(TrainChatRoomActivity.listOfChat.get(position).getTopTextData());
			holder.disclosureArrow.setVisibility(View.VISIBLE);
			//top branding image
			if (topBrandingStream != null)
			{	
				holder.topBranding.setVisibility(View.VISIBLE);
				Bitmap topBrandingImage = BitmapFactory.decodeStream(topBrandingStream);
				BitmapDrawable drawTopBrandingImage = new BitmapDrawable(topBrandingImage);	
				holder.topBranding.setBackgroundDrawable(drawTopBrandingImage);			
				holder.topLeftText.setVisibility(View.GONE);
			}
			else
			{
				holder.topBranding.setBackgroundDrawable(null);
				holder.topBranding.setVisibility(View.GONE);
				holder.topLeftText.setVisibility(View.VISIBLE);
			}
			holder.chatArrow.setVisibility(View.INVISIBLE);
			// Card rows use different padding (left, top, right, bottom, in pixels) than plain
			// message rows, including a much wider right edge.
			holder.mainItemsHolder.setPadding(5,12,40,7);
			
			//header text
			if (holder.headerTextView.getText().toString().equalsIgnoreCase("")) {
				holder.headerTextView.setVisibility(View.GONE);
			}
			else {
				holder.headerTextView.setVisibility(View.VISIBLE);
			}
			
			//footer 1
			if (holder.footer1View.getText().toString().equalsIgnoreCase("")) {
				holder.footer1View.setVisibility(View.GONE);
			}
			else {
				holder.footer1View.setVisibility(View.VISIBLE);
			}
			
			//time data
			if (holder.timeText.getText().toString().equalsIgnoreCase("")) {
				holder.timeInfoHolder.setVisibility(View.GONE);
			}
			else {
				holder.timeInfoHolder.setVisibility(View.VISIBLE);
			}
			
			//location data
			if (holder.locationText.getText().toString().equalsIgnoreCase("") || holder.locationText.getText() == null) {
				holder.locationInfoHolder.setVisibility(View.GONE);
			}
			else {
				holder.locationInfoHolder.setVisibility(View.VISIBLE);
			}
			
			//footer 2
			if (holder.footer2View.getText().toString().equalsIgnoreCase("")) {
				holder.footer2View.setVisibility(View.GONE);
			}
			else {
				holder.footer2View.setVisibility(View.VISIBLE);
			}
			
			// The left icon is cleared first, then shown only when its asset stream opened.
			holder.leftIcon.setVisibility(View.GONE);
			holder.leftIcon.setBackgroundDrawable(null);
			if (leftIconStream != null)
		    {
				Bitmap leftIconImage = BitmapFactory.decodeStream(leftIconStream);
				BitmapDrawable drawLeftIconImage = new BitmapDrawable(leftIconImage);
				
				holder.leftIcon.setVisibility(View.VISIBLE);
				holder.leftIcon.setBackgroundDrawable(drawLeftIconImage);

			}
			
			// The background name comes from the type, for example type "wiki" gives
			// "drawable/wiki_bkg_selector".
			uri = "drawable/" + holder.type + "_bkg_selector";
		}
		// Both icon streams are closed once the row is set, whether or not it used them.
		try
		{ if (leftIconStream != null) leftIconStream.close();
		  if (topBrandingStream != null) topBrandingStream.close();
		}catch (IOException e) {
		
		}
		// getIdentifier returns 0 when no drawable has that name, and 0 is also the value kept if
		// the lookup throws.
		int imageResource = 0;
		try {
			imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
		}
		catch (Exception e) {
			
		}
		// fall back to the default background when the type has no selector
		if (imageResource == 0) {
			uri = "drawable/wiki_bkg_selector";
			imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
		}
		Drawable image = context.getResources().getDrawable(imageResource);
		holder.listItemHolder.setBackgroundDrawable(image);
		
		return view;
	}
	
	 /**
	  * Reports every row as enabled, so any row can be selected or clicked.
	  */
	 @Override
	  public boolean isEnabled(int position) {
	    return(true);
	  }
	
	/**
	 * Caches a row's child views so they are looked up once per inflated row. type and subtype are
	 * refreshed on each getView call to build the asset paths and the background name.
	 */
	public static class ViewHolder {
		ImageView topBranding;
		TextView topLeftText;
		TextView topRightText;
		TextView headerTextView;
		TextView bodyText;
		String type;
		String subtype;
		RelativeLayout listItemHolder;
		RelativeLayout timeInfoHolder;
		RelativeLayout locationInfoHolder;
		TextView footer1View;
		TextView timeText;
		TextView locationText;
		TextView footer2View;
		LinearLayout mainItemsHolder;
		ImageView chatArrow;
		ImageView leftIcon;
		ImageView disclosureArrow;
		String headerTextColor;
		String headerTextData;
		String timeData;
		String locationData;
	}
}
