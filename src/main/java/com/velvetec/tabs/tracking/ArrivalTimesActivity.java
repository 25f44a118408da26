/*
 * Shows the estimated arrival times at one transit stop for the route held in the application
 * object, grouped by direction, with a direction toggle, a favorite star, a route-alert button and
 * a swipeable strip of announcements. onCreate reads the current route, stop and arrival JSON from
 * the application and picks a starting direction: a saved favorite's last direction, then a
 * direction that carries this route, then the first key. Every network request goes through API,
 * and each reply comes back as a local broadcast. The receivers for those broadcasts are
 * registered in onResume and unregistered in onPause, and a Timer polls arrivals every 30 seconds
 * while the screen is resumed. Tapping an arrival enters a message-board room, after first asking
 * for a screen name when needed. Failures open retry dialogs that relogin with a selector string,
 * and the relogin-success receiver repeats the call that selector names.
 */
package com.velvetec.tabs.tracking;

import air.com.velvetec.velvetec.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvetec.api.RouteInfo;
import com.velvetec.application.VelveTecApplication;
import com.velvetec.beans.ChatRoomObject;
import com.velvetec.beans.TransitStopObject;
import com.velvetec.http.RequestParams;
import com.velvetec.main.BaseActivity;
import com.velvetec.network.API;
import com.velvetec.tabs.chat.train.RouteAlertsActivity;
import com.velvetec.tabs.chat.train.TrainChatRoomActivity;
import com.velvetec.tabs.chat.train.ViewAnnouncementActivity;
import com.velvetec.tabs.tracking.listAdapter.ListAdapterArrivalTimes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrivalTimesActivity extends BaseActivity {

	// Variables
	protected int whichmsg;

	private Bundle bundle;
	private API apiCalls;
	/**
	 * Announcements shown by the pager. Index i here belongs with index i of
	 * locationFromStopArray, so items must always be added to both lists together.
	 */
	private ArrayList<ChatRoomObject> annInfoItemsArray;

	private VelveTecApplication myApp;
	/**
	 * Maps each direction label to a JSONArray of arrival objects. Each refresh receiver replaces
	 * the whole object with the reply's "arrivals" member.
	 */
	private JSONObject arrivalTimesObject;

	private TextView noDataTextView, directionTextView, routeAndDestinationTextView,
			headerTitle, headerSubtitle, stopNameTextView, alertsFoundText;
	
	private ListView listView;
	private Button headerIcon, refreshBtn, alertBtn;
	private ImageButton directionBtn, favoriteBtn;
	/**
	 * isDefaultDirection only chooses which of two drawables the direction button shows, and it
	 * flips on every toggle. hasArrivalTimes is true only when the arrival JSON parses and has at
	 * least one key.
	 */
	private Boolean isFavorite = false, isFirstVisit, isDefaultDirection = true, isNewApp, hasArrivalTimes = false;
	/**
	 * routeIDSelected, destinationSelected, transitTypeSelected and roomNameSelected are filled by
	 * goToRoom. They wait there until onEnteredRoomSuccess copies them into the application before
	 * the chat room opens.
	 */
	private String transitType, routeID, routeIDSelected, routeName, routeService, destinationSelected,
			transitTypeSelected, roomNameSelected, stopName,
			arrivalTimeInfo, currentDirectionKey, directionToFavor, uuid;
	/**
	 * Set in onCreate before the bundle announcement is parsed, so every ChatRoomObject built by
	 * addToAnnArray carries these route and type values.
	 */
	String routeNameForSaving, transitTypeForSaving;
	private TransitStopObject currentStopObject;
	private JSONArray arrivalTimesArray;
	private ListAdapterArrivalTimes adapter;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor sharedPrfEditor;
	private ArrayList<TransitStopObject> favoriteStopsArray;
	private AlertDialog.Builder dialog;
	/**
	 * Position of currentDirectionKey inside directionLabelsArray. incrementDirectionKeyIndex
	 * advances it and wraps it back to 0.
	 */
	int currentDirectionArrayIndex;
	private ArrayList<String> directionLabelsArray;
	/**
	 * The Timer and its task are created in onResume and cancelled and nulled in onPause. A
	 * cancelled java.util.Timer cannot be scheduled again, so a new pair is built on every resume.
	 */
	private Timer getArrivalTimesTimer;
	private TimerTask onGetArrivalTimesTimer;
	private ProgressDialog progressDialog;
	private ViewPager annViewPager;
	private RelativeLayout annHolder, annFoundHolder, alertsCheckingHolder, innerHolder, alertsNoneHolder;
	private ScrollView alertsCheckingScrollHolder;
	/**
	 * Written by showErrorAlert and read later inside the runnable it posts, to choose which
	 * dialog text and retry action to use.
	 */
	private String currentAlert;
	public String screenName;
	/**
	 * Index of the arrival row last tapped. The screen-name success and relogin paths reuse it to
	 * enter that same row's room.
	 */
	private int position;
	private Handler handler;
	private Dialog dialogForSreenName;
	/**
	 * Selector strings passed to reloginWithSelector. The relogin broadcasts return one of them in
	 * the "selectorName" extra, and the receivers compare it with these constants to decide which
	 * action to repeat or which error to show.
	 */
	public static final String ARRIVAL_TIMES_ALERT = "arrivalTimesAlert", SCREEN_NAME_ALERT = "screenNameAlert",
			ENTER_ROOM_ALERT = "enterRoomAlert";
	/**
	 * Holds each announcement's "location_from_stop" text, in step with annInfoItemsArray. An
	 * empty string makes the pager hide the GPS icon and fall back to the footer text.
	 */
	private ArrayList<String> locationFromStopArray;

	/**
	 * Builds the whole screen. It first restores application state if the application instance
	 * looks new, then binds the views and chooses a direction. After that it fills the arrivals
	 * list or shows the no-data text, and finally it starts the announcement panel animation and
	 * requests route alerts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.estimated_arrival_time);
		// The "DeviceInfo" preferences hold appId, userName and uuid. They also hold the
		// per-"type_subtype" announcement style JSON that addToAnnArray reads.
		sharedPreferences = getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
		String lastAppId = sharedPreferences.getString("appId", "");
		myApp = (VelveTecApplication) getApplication();
		// Compares the application's current toString value with the one saved by the previous
		// onCreate. A different value is treated as a new application instance, which sets
		// isNewApp.
		if (myApp.toString().equalsIgnoreCase(lastAppId)) {
			isNewApp = false;
		} else {
			isNewApp = true;
		}
		
		sharedPrfEditor = sharedPreferences.edit();
		// Stores the current value so that the next creation of this activity compares against it.
		sharedPrfEditor.putString("appId", myApp.toString());
		sharedPrfEditor.commit();
		
		ACRA.getErrorReporter().putCustomData("Old myApp", lastAppId);
		ACRA.getErrorReporter().putCustomData("New myApp", myApp.toString());
		// Runs before the current route, stop and favorites are read below, so those getters see
		// the state reloaded from file. The ACRA custom data records the old and new values for
		// crash reports.
		if (isNewApp) {
			myApp.resetFromFile();
			ACRA.getErrorReporter().putCustomData("Rebuilt App on Activity = ", toString());			
		}
		annInfoItemsArray = new ArrayList<ChatRoomObject>();
		locationFromStopArray = new ArrayList<String>();
		isFirstVisit = true;
		apiCalls = new API(myApp);

		screenName = sharedPreferences.getString("userName", "");
		uuid = sharedPreferences.getString("uuid", "");
		// A fresh editor is kept in the field because onSetScreenNameSuccess writes the user name
		// and "ThirdTabSet" through it later.
		sharedPrfEditor = sharedPreferences.edit();

		transitType = myApp.getCurrentTransitType();
		routeID = myApp.getCurrentRouteID();
		routeName = myApp.getCurrentRouteName();
		stopName = myApp.getCurrentStopName();
		arrivalTimeInfo = myApp.getCurrentArrivalTimeInfo();
		favoriteStopsArray = myApp.getFavoriteStopsArray();
		// Reads the route's service status from the master transit map for the header subtitle. On
		// a JSONException the stack trace is printed and routeService stays null.
		try {
			routeService = myApp.getMasterTransitMap().get(routeID).getString(RouteInfo.SERVICE_STATUS);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		annViewPager = (ViewPager)findViewById(R.id.ann_view_pager);
		refreshBtn = (Button)findViewById(R.id.refresh_btn);
		favoriteBtn = (ImageButton)findViewById(R.id.favorite_btn);
		directionBtn = (ImageButton)findViewById(R.id.direction_btn);
		headerTitle = (TextView)findViewById(R.id.header_title);
		headerSubtitle = (TextView)findViewById(R.id.header_subtitle);
		stopNameTextView = (TextView)findViewById(R.id.stop_name);
		directionTextView = (TextView)findViewById(R.id.direction_text);
		routeAndDestinationTextView = (TextView)findViewById(R.id.route_and_destination);
		noDataTextView = (TextView)findViewById(R.id.no_data);
		headerIcon = (Button)findViewById(R.id.header_icon);
		listView = (ListView)findViewById(R.id.listview);
		annHolder =	(RelativeLayout)findViewById(R.id.ann_holder);
		alertsCheckingHolder = (RelativeLayout)findViewById(R.id.checking_holder);
		alertsCheckingScrollHolder = (ScrollView)findViewById(R.id.checking_scroll_holder);
		alertsFoundText = (TextView)findViewById(R.id.alerts_found_text);
		annFoundHolder = (RelativeLayout)findViewById(R.id.ann_found_holder);
		alertsNoneHolder = (RelativeLayout)findViewById(R.id.none_found_holder);
		innerHolder = (RelativeLayout)findViewById(R.id.inner_holder);
		alertBtn = (Button)findViewById(R.id.alert_btn);
		
		headerTitle.setText(routeName);
		headerSubtitle.setText(routeService);
		stopNameTextView.setText(stopName);
		alertBtn.setVisibility(View.INVISIBLE);
		directionBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.direction_switch_default_btn));
		// For the rail type, the header icon is a drawable looked up by a name built from the
		// lowercased route id; for example, route id "ABC" resolves
		// "drawable/abc_train_tracker_icon". The saved type becomes "rail" and the saved route is
		// the route name alone.
		if (transitType.equalsIgnoreCase("cta-rail")) {
			String iconUri = "drawable/" + routeID.toLowerCase() + "_train_tracker_icon";  
			int iconResource = getResources().getIdentifier(iconUri, null, getPackageName());  
			Drawable iconDrawable = getResources().getDrawable(iconResource);			
			headerIcon.setBackgroundDrawable(iconDrawable);
			transitTypeForSaving = "rail";
			routeNameForSaving = routeName;
		} else {
			// Other types show a generic stop background with the route id as text. The saved
			// route name puts the id first, so id "X9" and name "Main" give "X9 Main".
			headerIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.bus_stop_icon_bkg));
			headerIcon.setText(routeID);
			transitTypeForSaving = "bus";
			routeNameForSaving = routeID + " " + routeName;
		}


		// An optional "arrivalsAnn" extra carries an initial announcement payload in the same
		// shape as the refresh replies. It is parsed before the pager adapter is attached, so the
		// adapter's first getCount already includes it.
		bundle = getIntent().getExtras();
		if (null != bundle) {
			String bundleItemsString = bundle.getString("arrivalsAnn");
			addToAnnArray(bundleItemsString);
		}
		directionBtn.setOnClickListener(this);
		favoriteBtn.setOnClickListener(this);
		refreshBtn.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		// Cleared before direction selection, so that a favorite match or a route match below is
		// the only thing that sets them.
		currentDirectionKey = null;
		currentStopObject = null;
		directionLabelsArray = new ArrayList<String>();
		arrivalTimesObject = null;
		try {
			// Checks whether the arrival JSON has any direction keys. A parse failure is swallowed
			// and leaves hasArrivalTimes false, which leads to the no-data branch.
			Iterator<?> temp = new JSONObject(arrivalTimeInfo).keys();
			if (temp.hasNext()) {
				hasArrivalTimes = true;
			} else {
				hasArrivalTimes = false;
			}
		} catch (JSONException e) {
			
		}
		if (hasArrivalTimes) {
			try {
				arrivalTimesObject = new JSONObject(arrivalTimeInfo);
				Iterator<?> keys = arrivalTimesObject.keys(); 
				// Each key is one direction label, added to directionLabelsArray in iterator
				// order. Within a key, an arrival whose "r" equals routeID, ignoring case, makes
				// that key directionToFavor. When several keys match, the last one iterated wins.
				while (keys.hasNext()) {
					String key = (String)keys.next();
					JSONArray tempArrivalTimesArray = arrivalTimesObject.getJSONArray(key);
					for (int i = 0; i < tempArrivalTimesArray.length(); i ++) {
						if (transitType.equalsIgnoreCase("cta-rail")) {
							String dest = tempArrivalTimesArray.getJSONObject(i).getString("d");
							JSONObject routeObject = new JSONObject();
							routeObject.put(key, dest);
							String tempRouteID = tempArrivalTimesArray.getJSONObject(i).getString("r"); 
								if (tempRouteID.equalsIgnoreCase(routeID)) {
									directionToFavor = key;
								}
						} else if (transitType.equalsIgnoreCase("cta-bus")) {
							String route= tempArrivalTimesArray.getJSONObject(i).getString("r");
							JSONObject routeObject = new JSONObject();
							routeObject.put(key, route);
							String tempRouteID = tempArrivalTimesArray.getJSONObject(i).getString("r");
							if (tempRouteID.equalsIgnoreCase(routeID)) {
								directionToFavor = key;
							}
						}
					}
					directionLabelsArray.add(key);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			//check if there's already a favorite
			int i;
			// Looks for a saved favorite with the same stop name, ignoring case. If one is found,
			// its last direction is used when that direction is still a key, and the first label
			// is used otherwise. With keys "North" and "South", a saved "South" stays "South",
			// while a saved "East" becomes "North".
			for (i = 0; i < favoriteStopsArray.size(); i ++) {
				TransitStopObject tempStopObject = favoriteStopsArray.get(i);
				if (tempStopObject.getStopName().equalsIgnoreCase(stopName)) {
					String tempLastDirection = null;
					Iterator<?> keys = arrivalTimesObject.keys(); 
					while (keys.hasNext()) {
						String key = (String)keys.next();
						if (key.equalsIgnoreCase(tempStopObject.getLastDirection())) {
							tempLastDirection = tempStopObject.getLastDirection();
							break;
						} else {
							tempLastDirection = directionLabelsArray.get(0);
						}
					}
					currentStopObject = tempStopObject;
					currentDirectionKey = tempLastDirection;
					isFavorite = true;
					break;
				} else {
					currentStopObject = null;
				}
			}
			
			// A direction taken from a favorite only needs its index found. With no favorite, the
			// route-matching direction is preferred, and the first label is used after that.
			if (null != currentDirectionKey) {
				for (i = 0; i < directionLabelsArray.size(); i ++) {
					if (currentDirectionKey.equalsIgnoreCase(directionLabelsArray.get(i))) {
						currentDirectionArrayIndex = i;
						break;
					}
				}
			} else {
				if (directionLabelsArray.size() > 0) {
					if (directionToFavor != null) {
						currentDirectionKey = directionToFavor;
						currentDirectionArrayIndex = directionLabelsArray.indexOf(directionToFavor);					
					} else {
						currentDirectionKey = directionLabelsArray.get(0);
						currentDirectionArrayIndex = 0;
					}
				}
			}
			// Loads the arrivals for the chosen direction and builds the comma-separated
			// destination summary shown above the list.
			try {
				arrivalTimesArray = arrivalTimesObject.getJSONArray(currentDirectionKey);
				String destLabel = getCurrentDestinations();
				routeAndDestinationTextView.setText(destLabel);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (isFavorite) {
				favoriteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.favorite_star_selected));					
			} 
			// With a single direction there is nothing to toggle, so the direction button is
			// hidden.
			if (directionLabelsArray.size() < 2) {
				directionBtn.setVisibility(View.INVISIBLE);
			}
			directionTextView.setText(currentDirectionKey + ":");
			noDataTextView.setVisibility(View.GONE);
			adapter = new ListAdapterArrivalTimes(this, arrivalTimesArray, transitType);
			listView.setAdapter(adapter);
		} else {
			favoriteBtn.setVisibility(View.INVISIBLE);
			directionBtn.setVisibility(View.INVISIBLE);
			noDataTextView.setVisibility(View.VISIBLE);
			
		}
		// The adapter reads annInfoItemsArray directly on each call, so later additions only need
		// notifyDataSetChanged.
		AnnFeedAdapter annFeedAdapter = new AnnFeedAdapter();
		annViewPager.setAdapter(annFeedAdapter); 
		annViewPager.setCurrentItem(0);
        showAnnFeed();
		// The route-alert reply arrives as the "routeAlertsSuccess" broadcast. That receiver is
		// registered in onResume, which the lifecycle runs after onCreate.
		RequestParams routeParams = new RequestParams();
		routeParams.put("route_name", routeID);
		apiCalls.routeAlerts(routeParams);
	}
	
	/**
	 * Turns one arrivals/announcement payload into at most one pager item: only the first element
	 * of its "a" array is used. The styling comes from the preferences entry named "type_subtype".
	 * Its default "none" is not a JSON object, so a subtype with no stored style throws, the
	 * exception is printed, and nothing is added. An id already present, compared ignoring case,
	 * is skipped. A new id is appended to both parallel lists, the adapter is notified and the
	 * pager scrolls to it.
	 */
	public void addToAnnArray(String annPropertyString) {
		try {
			JSONObject tempArrivalsAnnObject = new JSONObject(annPropertyString);
			
			if (tempArrivalsAnnObject.has("a")) {
				if (null != tempArrivalsAnnObject) {
					JSONArray jsonArray = tempArrivalsAnnObject.getJSONArray("a");
					if (jsonArray.length() > 0) {
						JSONObject tempAnnObject = jsonArray.getJSONObject(0);
						String type = tempAnnObject.getString("type");
						String subtype = tempAnnObject.getString("subtype");
						String prefsKey = type + "_" + subtype;
						JSONObject tempAnnParamsObject = new JSONObject(sharedPreferences.getString(prefsKey, "none"));
						ChatRoomObject heartbeatObject = new ChatRoomObject();
						// "cell_background_colors" must hold at least two entries. Index 0 is the
						// gradient start and index 1 is the gradient end.
						String subtypeStartColor = tempAnnParamsObject.getJSONArray("cell_background_colors").get(0).toString();
						String subtypeEndColor = tempAnnParamsObject.getJSONArray("cell_background_colors").get(1).toString();
						// Each color string is parsed as base-16 text and then has the same
						// constant subtracted before it is stored. Every color field below follows
						// this pattern.
						heartbeatObject.setHeaderTextColor(Integer.parseInt(tempAnnParamsObject.getString("header_color"), 16) - 16777216);
						heartbeatObject.setTopTextColor(Integer.parseInt(tempAnnParamsObject.getString("top_color"), 16) - 16777216);
						heartbeatObject.setTopDataTextColor(Integer.parseInt(tempAnnParamsObject.getString("top_data_color"), 16) - 16777216);
						heartbeatObject.setBodyTextColor(Integer.parseInt(tempAnnParamsObject.getString("body_color"), 16) - 16777216);
						heartbeatObject.setFooter1TextColor(Integer.parseInt(tempAnnParamsObject.getString("footer1_color"), 16) - 16777216);
						heartbeatObject.setTimeTextColor(Integer.parseInt(tempAnnParamsObject.getString("location_color"), 16) - 16777216);
						heartbeatObject.setLocationTextColor(Integer.parseInt(tempAnnParamsObject.getString("location_color"), 16) - 16777216);
						heartbeatObject.setFooter2TextColor(Integer.parseInt(tempAnnParamsObject.getString("footer2_color"), 16) - 16777216);
						heartbeatObject.setSubtypeColor(Integer.parseInt(tempAnnParamsObject.getString("content_header_color"), 16) - 16777216);
						heartbeatObject.setSubtypeGradientStartColor(Integer.parseInt(subtypeStartColor, 16) - 16777216);
						heartbeatObject.setSubtypeGradientEndColor(Integer.parseInt(subtypeEndColor, 16) - 16777216);
						heartbeatObject.setTopTextData(tempAnnParamsObject.getString("top_text"));
						heartbeatObject.setUseTopData(tempAnnParamsObject.getString("use_top_data"));
						// Fields from the announcement itself, as opposed to the stored subtype
						// style, come from the element of "a" that is being used.
						heartbeatObject.setLink(tempAnnObject.getString("l"));
						heartbeatObject.setBody(tempAnnObject.getString("body"));
						heartbeatObject.setRoute(routeNameForSaving);
						heartbeatObject.setTransitType(transitTypeForSaving);
						heartbeatObject.setId(tempAnnObject.getString("id"));
						heartbeatObject.setType(tempAnnObject.getString("type"));
						heartbeatObject.setSubtype(tempAnnObject.getString("subtype"));
						heartbeatObject.setHeaderTextData(tempAnnObject.getString("header"));
						heartbeatObject.setLocationData(tempAnnObject.getString("location"));
						heartbeatObject.setFooter1TextData(tempAnnObject.getString("footer1"));
						heartbeatObject.setTimeData(tempAnnObject.getString("use_date"));
						heartbeatObject.setFooter2TextData(tempAnnObject.getString("footer2"));
						
						// Duplicate check. matchFound ends true on the first id that matches and
						// false when every id differs.
						if (annInfoItemsArray.size() != 0) {
							Boolean matchFound = null;
							for (int i = 0; i < annInfoItemsArray.size(); i ++) {
								if (heartbeatObject.getId().equalsIgnoreCase(annInfoItemsArray.get(i).getId())) {
									matchFound = true;
									break;
								} else {
									matchFound = false;
								}
							}
							if (!matchFound) {
								annInfoItemsArray.add(heartbeatObject);
								locationFromStopArray.add(tempAnnObject.getString("location_from_stop"));
								annViewPager.getAdapter().notifyDataSetChanged();
								// The page change is posted to the UI thread and targets the
								// newest page, which is the item just appended.
								runOnUiThread(new Runnable() {
									public void run() {
										annViewPager.setCurrentItem(annInfoItemsArray.size() - 1, true);		
									}
								});
								return;
							}
						} else {
							// The first item is added without notifying the adapter. During
							// onCreate the adapter is attached only after this call.
							annInfoItemsArray.add(heartbeatObject);
							locationFromStopArray.add(tempAnnObject.getString("location_from_stop"));
						}						
					}
				}					
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Persists the application state to file whenever the system saves this activity. onCreate
	 * reloads it with resetFromFile when it detects a new application instance.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		myApp.writeToFile();
	}

	/**
	 * Nothing to do here: every control is bound in onCreate.
	 */
	@Override
	public void initializeControls() {
		
	}
	
	/**
	 * Runs the announcement panel sequence. annHolder grows from 0 to 65 dp over 700 ms. One
	 * second after that ends, the found panel fades in if any announcement exists. Otherwise the
	 * checking panel fades out, the none panel fades in, and one second later annHolder shrinks
	 * back to 0 over 700 ms.
	 */
	private void showAnnFeed() {
		// Converts 65 dp to pixels with the screen density; at density 2.0 this gives 130 px.
		final int panelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
		final View v = annHolder; 
		// The found panel is fixed at the full panel height, so its content does not change size
		// while the holder animates.
		annFoundHolder.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, panelHeight));
		Animation anim = new Animation()
		{
		    @Override
		    protected void applyTransformation(final float interpolatedTime, final Transformation t) 
		    {
		    	super.applyTransformation(interpolatedTime, t);
		        // The height follows interpolatedTime. With a 130 px panel, time 0.5 gives 65 px
		        // and time 1.0 gives the full 130 px.
		        v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(panelHeight * interpolatedTime)));
		    }
		};

		anim.setDuration(700);
		v.startAnimation(anim);
		// The listener is attached right after startAnimation. The animation only advances on
		// later frames, so onAnimationEnd still reaches this listener.
		anim.setAnimationListener(new AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Handler removeAnnPanel = new Handler();
				removeAnnPanel.postDelayed(new Runnable() {
					
					public void run() {
        				Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        		        fadeIn.setDuration(500);
        		        // setFillAfter keeps the final alpha once the fade ends, so the faded-in
        		        // panel stays visible.
        		        fadeIn.setFillAfter(true);
						// Reads the list size about 1.7 seconds after the panel starts growing, so
						// any announcement added from the bundle or an early reply counts.
						if (annInfoItemsArray.size() > 0) {
	        		        annFoundHolder.startAnimation(fadeIn);
						} else {
	        				Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
	        		        fadeOut.setDuration(500);
	        		        fadeOut.setFillAfter(true);
	        		        alertsCheckingHolder.startAnimation(fadeOut);
	        		        alertsNoneHolder.startAnimation(fadeIn);
	        		        fadeIn.setAnimationListener(new AnimationListener()
	        				{

	        					@Override
	        					public void onAnimationStart(Animation animation) {
	        						
	        					}

	        					@Override
	        					public void onAnimationRepeat(Animation animation) {
	        						
	        					}

	        					@Override
	        					public void onAnimationEnd(Animation animation) {
	        						Handler removeAlertsPanel = new Handler();
	        						removeAlertsPanel.postDelayed(new Runnable() {
	        							
	        							public void run() {
	        								final int panelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
	        								final View v = annHolder; 
	        								Animation anim = new Animation()
	        								{
	        								    @Override
	        								    protected void applyTransformation(final float interpolatedTime, final Transformation t) 
	        								    {
	        								    	super.applyTransformation(interpolatedTime, t);
	        								        // The reverse of the opening animation: the height
	        								        // runs from panelHeight down to 0. With 130 px, time
	        								        // 0.5 gives 65 px.
	        								        v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, panelHeight - (int)(panelHeight * interpolatedTime)));
	        								    }
	        								};

	        								anim.setDuration(700);
	        								v.startAnimation(anim);
	        							}
	        							
	        						}, 1000);
	        					}
		        		        
	        				});
        						
						}
					}
		    	}, 1000);
						        		
			}	
		});
	}
	
	
	/**
	 * Builds the header summary from arrivalTimesArray, using destinations ("d") for rail and
	 * routes ("r") otherwise. Duplicates, compared ignoring case, are dropped and first-seen order
	 * is kept. The ArrayList's bracketed toString is stripped to give a comma-separated line, so
	 * "A", "a", "B" yields "A, B" and an empty array yields "".
	 */
	private String getCurrentDestinations() throws JSONException {
		ArrayList<String> tempArray = new ArrayList<String>();
		for(int i = 0; i < arrivalTimesArray.length(); i ++) {
			String stringToCheck;
			if (transitType.equalsIgnoreCase("cta-rail")) {
				stringToCheck = arrivalTimesArray.getJSONObject(i).getString("d");
			} else {
				stringToCheck = arrivalTimesArray.getJSONObject(i).getString("r");
			}
			if (tempArray.size() != 0) {
				Boolean matchFound = null;
				for (int j = 0; j < tempArray.size(); j  ++) {
					if (stringToCheck.equalsIgnoreCase(tempArray.get(j).toString())) {
						matchFound = true;
						break;
					} else {
						matchFound = false;
					}
				}
				if (!matchFound) {
					tempArray.add(stringToCheck);
				}
				
			} else {
				tempArray.add(stringToCheck);
			}
		}
		return tempArray.toString().substring(1, tempArray.toString().length() - 1);
	}
	
	/**
	 * Consumes ACTION_DOWN by returning true and reports every other action as not handled.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	      if (event.getAction() == MotionEvent.ACTION_DOWN) {
	         return true;
	       }
	      return false;
	}
	
	/**
	 * Advances the direction index and wraps from the last label back to the first. With three
	 * labels the index goes 0, 1, 2, 0.
	 */
	private int incrementDirectionKeyIndex () {
		//Check if index exceeds array length
		int max = directionLabelsArray.size() - 1;
		if (currentDirectionArrayIndex == max) {
			currentDirectionArrayIndex = 0;
			return currentDirectionArrayIndex;
		} else {
			currentDirectionArrayIndex += 1;
			return currentDirectionArrayIndex;
		}
	}
	
	/**
	 * Handles the three header buttons. The direction button reloads the list for the next
	 * direction. The star adds or removes this stop as a favorite and writes the change to file.
	 * The refresh button shows progress and requests fresh arrivals, whose reply or failure
	 * dismisses it through the receivers.
	 */
	@Override
	public void onClick(View v) {
		if (v == directionBtn) {
			// The index is advanced first, and the key at the new index then selects which arrival
			// array to show.
			currentDirectionKey = directionLabelsArray.get(incrementDirectionKeyIndex());
			try {
				arrivalTimesArray = arrivalTimesObject.getJSONArray(currentDirectionKey);
				directionTextView.setText(currentDirectionKey + ":");
				String destLabel = getCurrentDestinations();
				routeAndDestinationTextView.setText(destLabel);
				adapter = new ListAdapterArrivalTimes(this, arrivalTimesArray, transitType);
				listView.setAdapter(adapter);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The button drawable alternates on each tap whatever the number of directions. With
			// two directions, the drawable therefore tracks which one is shown.
			if (isDefaultDirection) {
				directionBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.direction_switch_alt_btn));
				isDefaultDirection = false;
			} else {
				directionBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.direction_switch_default_btn));
				isDefaultDirection = true;
			}
		} else if (v == favoriteBtn) {
			if (isFavorite) {
				favoriteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.favorite_star_deselected));
				myApp.removeFavoriteStop(currentStopObject);
				ShowAlert("Removed From Favorites");
				isFavorite = false;
				myApp.writeToFile();
			} else {
				favoriteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.favorite_star_selected));
				// The favorite stores the direction shown at the moment of starring. Toggling
				// afterwards does not update it, and on a later visit onCreate reopens that
				// direction.
				currentStopObject = new TransitStopObject();
				currentStopObject.setRouteID(routeID);
				currentStopObject.setLastDirection(currentDirectionKey);
				currentStopObject.setRouteName(routeName);
				currentStopObject.setStopName(stopName);
				currentStopObject.setTransitType(transitType);
				myApp.addFavoriteStop(currentStopObject);
				ShowAlert("Saved To Favorites");
				isFavorite = true;
				myApp.writeToFile();
			}
		} else if (v == refreshBtn) {
			runOnUiThread(new Runnable() {
				public void run() {
					progressDialog = new ProgressDialog(ArrivalTimesActivity.this);
					progressDialog.setCancelable(true);
					progressDialog.setMessage("Refreshing Arrival times...");
					progressDialog.show();								
				}
				});							
			// The result comes back as "arrivalsAnnSuccess" or "arrivalsAnnFailure". Those
			// receivers dismiss this progress dialog or show the retry dialog.
			apiCalls.arrivalsAnnCall(stopName);
		}
	}
	
	/**
	 * Remembers the tapped row and enters its room. When the current username equals the fixed
	 * value checked here, a screen-name dialog comes first, and onSetScreenNameSuccess then enters
	 * the room at the same position.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		position = index;
		if (myApp.getCurrentUsername().equalsIgnoreCase("LongestVelveTecAndroidScreenName")) {
			setSreenNameDialogBox(position);			
		} else {
			// Any earlier progress dialog is dismissed before a new one replaces the field, so the
			// old one does not stay on screen.
			runOnUiThread(new Runnable() {
				public void run() {
					if (null != progressDialog) {
						progressDialog.dismiss();
					}
					progressDialog = new ProgressDialog(ArrivalTimesActivity.this);
					progressDialog.setMessage("Entering Message Board...");
					progressDialog.show();
				};
			});
			goToRoom(position);
		}
	}
	
	/**
	 * Starts polling and listening. The first resume skips the immediate fetch because onCreate
	 * already has the data from the application, while later resumes fetch at once. The timer then
	 * fetches every 30 seconds, first after 30 seconds, on the Timer's own background thread.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (isFirstVisit) {
			isFirstVisit = false;
		} else {
			apiCalls.arrivalsAnnCallAuto(stopName);
		}
		onGetArrivalTimesTimer = new TimerTask() {

			@Override
			public void run() {
				apiCalls.arrivalsAnnCallAuto(stopName);					
			}
		};
		getArrivalTimesTimer = new Timer();
		getArrivalTimesTimer.schedule(onGetArrivalTimesTimer, 30000, 30000);
		// Registers ten local receivers. onPause unregisters the same ten, so replies arriving
		// while paused are not delivered.
		LocalBroadcastManager.getInstance(this).registerReceiver(onArrivalsAnnSuccess, new IntentFilter("arrivalsAnnSuccess"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onArrivalsAnnAutoSuccess, new IntentFilter("arrivalsAnnAutoSuccess"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onEnteredRoomSuccess, new IntentFilter("enteredRoom"));	
		LocalBroadcastManager.getInstance(this).registerReceiver(onSetScreenNameSuccess, new IntentFilter("setScreenName"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onReloginSuccess, new IntentFilter("reloginSuccess"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onRouteAlertsSuccess, new IntentFilter("routeAlertsSuccess"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onArrivalsAnnFailure, new IntentFilter("arrivalsAnnFailure"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onEnteredRoomFailure, new IntentFilter("enteredRoomFailure"));	
		LocalBroadcastManager.getInstance(this).registerReceiver(onSetScreenNameFailure, new IntentFilter("setScreenNameFailure"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onReloginFailure, new IntentFilter("reloginFailure"));
	}
	
	/**
	 * Shows a borderless message dialog and dismisses it after 2000 ms through a Handler on the
	 * calling thread. The padding is 12 raw pixels, not dp.
	 */
	private void ShowAlert(String title) {
		handler = new Handler() {};
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		TextView myMsg = new TextView(this);
		myMsg.setText(title);
		myMsg.setPadding(12, 12, 12, 12);
		myMsg.setGravity(Gravity.CENTER);
		dialogBuilder.setView(myMsg);
		final AlertDialog dialog = dialogBuilder.create();
		dialog.show();
		handler.postDelayed(new Runnable() {
		    public void run() {
				dialog.dismiss();
		     }
		}, 2000);	
	}

	/**
	 * Unregisters the same receivers as onPause. The support LocalBroadcastManager returns without
	 * effect for a receiver that is not registered, so repeating this after onPause does nothing
	 * further.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onEnteredRoomSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onSetScreenNameSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onArrivalsAnnSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onArrivalsAnnAutoSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onReloginSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onRouteAlertsSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onArrivalsAnnFailure);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onEnteredRoomFailure);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onSetScreenNameFailure);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onReloginFailure);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Both the Timer and its task are cancelled and dropped, because onResume always builds a
		// new pair.
		getArrivalTimesTimer.cancel();
		onGetArrivalTimesTimer.cancel();
		getArrivalTimesTimer = null;
		onGetArrivalTimesTimer = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onEnteredRoomSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onSetScreenNameSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onArrivalsAnnSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onArrivalsAnnAutoSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onReloginSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onRouteAlertsSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onArrivalsAnnFailure);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onEnteredRoomFailure);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onSetScreenNameFailure);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onReloginFailure);
	}

	/**
	 * Handles the route-alert list requested in onCreate. A non-empty array is stored in the
	 * application and reveals the alert button. The first alert's "severity_score" picks the
	 * button color: 39 or less is yellow, and anything higher is red, so a score of 45 shows red.
	 * An empty array leaves the button invisible.
	 */
	private BroadcastReceiver onRouteAlertsSuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String routeAlertsString = intent.getStringExtra("message");
			JSONArray tempAlertsArray;
			try {
				tempAlertsArray = new JSONArray(routeAlertsString);
				if (tempAlertsArray.length() > 0) {
					myApp.setCurrentRouteAlertsArray(tempAlertsArray);
					alertBtn.setVisibility(View.VISIBLE);
					String uri;
					int score = Integer.parseInt(tempAlertsArray.getJSONObject(0).getString("severity_score"));
					if (score <= 5){
						uri = "drawable/yellow_alert_btn_selector";
					} else if (score > 5 && score <= 39) {
						//yellow alert
						uri = "drawable/yellow_alert_btn_selector";
					} else if (score > 39 && score <= 99) {
						//red alert
						uri = "drawable/red_alert_btn_selector";
					} else {
						uri = "drawable/red_alert_btn_selector";
					}
					
					int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
					Drawable image = context.getResources().getDrawable(imageResource);
	 				alertBtn.setBackgroundDrawable(image);
	 				// The listener stores the same array and the transit type in the application
	 				// again before opening RouteAlertsActivity, which reads them from there.
	 				alertBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							myApp.setCurrentRouteAlertsArray(tempAlertsArray);
							myApp.setCurrentTransitType(transitType);
							Intent routeAlertsActivity = new Intent(ArrivalTimesActivity.this, RouteAlertsActivity.class);
							startActivity(routeAlertsActivity);
						}
	 				});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * After a successful relogin, repeats the action named by the "selectorName" extra: saving the
	 * screen name, entering the room at the stored position, or fetching arrivals for this stop.
	 */
	private BroadcastReceiver onReloginSuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String selectorName = intent.getStringExtra("selectorName");
			runOnUiThread(new Runnable() {
				public void run() {
					if (selectorName == SCREEN_NAME_ALERT) {
						RequestParams screenNameParams = new RequestParams();
						screenNameParams.put("username", screenName);
						apiCalls.setScreenName(screenNameParams);	
					} else if (selectorName == ENTER_ROOM_ALERT) {
						goToRoom(position);
					} else if (selectorName == ARRIVAL_TIMES_ALERT) {
						apiCalls.arrivalsAnnCall(stopName);
					}
				}
			});
		}
	};

	/**
	 * Handles a manual refresh reply. The arrival object is replaced with the reply's "arrivals"
	 * member and the list is rebuilt for the current direction. The announcement in the same
	 * payload is merged, and any progress dialog is dismissed. Direction labels are not rebuilt,
	 * so if the current key is missing, getJSONArray throws, the list keeps its old data and no
	 * announcement is merged.
	 */
	private BroadcastReceiver onArrivalsAnnSuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String arrivalTimesInfo = intent.getStringExtra("message");
			Log.d("receiver", "Got message: " + arrivalTimesInfo);
			try {
				JSONObject tempArrivalsAnnObject = new JSONObject(arrivalTimesInfo);
				arrivalTimesObject = tempArrivalsAnnObject.getJSONObject("arrivals");
				arrivalTimesArray = arrivalTimesObject.getJSONArray(currentDirectionKey); 
				adapter = new ListAdapterArrivalTimes(ArrivalTimesActivity.this, arrivalTimesArray, transitType);
				listView.setAdapter(adapter);
				addToAnnArray(arrivalTimesInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			runOnUiThread(new Runnable() {
				public void run() {
					if (null != progressDialog) {
						progressDialog.dismiss();
					}
				}
			});
		}
	};

	/**
	 * Same handling as the manual refresh, for replies to the timer and resume fetches. The
	 * progress dialog is also dismissed here in case one is showing.
	 */
	private BroadcastReceiver onArrivalsAnnAutoSuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String arrivalTimesInfo = intent.getStringExtra("message");
			Log.d("receiver", "Got message: " + arrivalTimesInfo);
			try {
				JSONObject tempArrivalsAnnObject = new JSONObject(arrivalTimesInfo);
				arrivalTimesObject = tempArrivalsAnnObject.getJSONObject("arrivals");
				arrivalTimesArray = arrivalTimesObject.getJSONArray(currentDirectionKey); 
				adapter = new ListAdapterArrivalTimes(ArrivalTimesActivity.this, arrivalTimesArray, transitType);
				listView.setAdapter(adapter);
				addToAnnArray(arrivalTimesInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			runOnUiThread(new Runnable() {
				public void run() {
					if (null != progressDialog) {
						progressDialog.dismiss();
					}
				}
			});
		}
	};

	/**
	 * Runs once the server confirms room entry. It copies the destination, route, type and room
	 * name chosen in goToRoom into the application, which the chat room screen reads, and then
	 * opens TrainChatRoomActivity.
	 */
	private BroadcastReceiver onEnteredRoomSuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String enteredRoomString = intent.getStringExtra("message");
			Log.d("receiver", "Got message: " + enteredRoomString);
			Intent chatRoomActivity = new Intent(ArrivalTimesActivity.this, TrainChatRoomActivity.class);      
			myApp.setCurrentDestination(destinationSelected);
			myApp.setCurrentRouteID(routeIDSelected);
			myApp.setCurrentTransitType(transitTypeSelected);
			myApp.setCurrentRoomName(roomNameSelected);
			startActivity(chatRoomActivity);	
			runOnUiThread(new Runnable() {
				public void run() {
					if (null != progressDialog) {
						progressDialog.dismiss();
					}
				}
			});
		}
	};

	/**
	 * After the server accepts the screen name, saves it to preferences with "ThirdTabSet" set to
	 * "true", to the application and to file. It then closes the name dialog, shows the entering
	 * progress and enters the room for the stored row.
	 */
	private BroadcastReceiver onSetScreenNameSuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String setScreenNameString = intent.getStringExtra("message");
			Log.d("receiver", "Got message: " + setScreenNameString);
			sharedPrfEditor.putString("userName", screenName);
			sharedPrfEditor.putString("ThirdTabSet", "true");
			myApp.setCurrentUsername(screenName);
			sharedPrfEditor.commit();
			myApp.writeToFile();
			runOnUiThread(new Runnable() {
				public void run() {
					if (null != progressDialog) {
						progressDialog.dismiss();
					}
				}
			});
			
			dialogForSreenName.dismiss();
			runOnUiThread(new Runnable() {
				public void run() {
					if (null != progressDialog) {
						progressDialog.dismiss();
					}
					progressDialog = new ProgressDialog(ArrivalTimesActivity.this);
					progressDialog.setMessage("Entering Message Board...");
					progressDialog.show();
				}
			});							
			goToRoom(position);
		}
	};
	
	/**
	 * A failed arrivals request opens the arrivals retry dialog.
	 */
	private BroadcastReceiver onArrivalsAnnFailure = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showErrorAlert(ARRIVAL_TIMES_ALERT);
		}
	};


	/**
	 * A failed screen-name save opens the screen-name retry dialog.
	 */
	private BroadcastReceiver onSetScreenNameFailure = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showErrorAlert(SCREEN_NAME_ALERT);
		}
	};

	/**
	 * A failed room entry opens the message-board retry dialog.
	 */
	private BroadcastReceiver onEnteredRoomFailure = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showErrorAlert(ENTER_ROOM_ALERT);
		}
	};

	/**
	 * A failed relogin reopens the retry dialog for the same selector, so the user can retry again
	 * or cancel.
	 */
	private BroadcastReceiver onReloginFailure = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String selectorName = intent.getStringExtra("selectorName");
			if (selectorName == SCREEN_NAME_ALERT) {
				showErrorAlert(SCREEN_NAME_ALERT);
			} else if (selectorName == ENTER_ROOM_ALERT) {
				showErrorAlert(ENTER_ROOM_ALERT);
			} else if (selectorName == ARRIVAL_TIMES_ALERT) {
				showErrorAlert(ARRIVAL_TIMES_ALERT);
			}
		}
	};

	/**
	 * Supplies one page per announcement. getCount reads the live list size, so the pager picks up
	 * a new item once notifyDataSetChanged is called. Pages are inflated on demand and removed in
	 * destroyItem, and no page state is saved or restored.
	 */
	private class AnnFeedAdapter extends PagerAdapter {
		
   	 	@Override
        public int getCount() {
            return annInfoItemsArray.size();
        }
   	 	
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        
		/**
		 * The subtitle shows the item's location text when it is non-empty. Otherwise the GPS icon
		 * is hidden and the subtitle uses footer1, or footer2 when footer1 is empty. The left icon
		 * comes from the asset path "type/subtype/settings_icon_andr_xhdpi.png", and when that
		 * asset cannot be opened the icon keeps its layout default.
		 */
		@Override
		public Object instantiateItem(View container, final int position) {
			// A final copy of the position, captured by the click listener below to look up this
			// page's announcement.
			final int currentIndex = position;
			LayoutInflater inflater = (LayoutInflater) container.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dynamic_ann_feed_item, null);
			TextView tempBodyText = (TextView)view.findViewById(R.id.body_text);
			TextView tempSubtitleTextView = (TextView)view.findViewById(R.id.subtitle_text);
			ImageView tempGpsIcon = (ImageView)view.findViewById(R.id.gps_icon);
			ImageView tempLeftIcon = (ImageView)view.findViewById(R.id.left_icon);
			ChatRoomObject tempItemObject = annInfoItemsArray.get(position);
			String type = tempItemObject.getType();
			String subtype = tempItemObject.getSubtype();
			String tempBodyString = tempItemObject.getBody();
			String tempLocationString = locationFromStopArray.get(position);
			String tempFooter1String = tempItemObject.getFooter1TextData();
			String tempFooter2String = tempItemObject.getFooter2TextData();

			tempBodyText.setText(tempBodyString);
			if (tempLocationString.equalsIgnoreCase("")) {
				tempGpsIcon.setVisibility(View.GONE);
				if (!tempFooter1String.equalsIgnoreCase("")) {
					tempSubtitleTextView.setText(tempFooter1String);
				} else if (!tempFooter2String.equalsIgnoreCase("")) {
					tempSubtitleTextView.setText(tempFooter2String);
				}
			} else {
				tempSubtitleTextView.setText(tempLocationString);
			}
			
			String leftIconUri = type + "/" + subtype + "/" + "settings_icon_andr_xhdpi.png"; 
        	InputStream leftIconStream = null;
			try {
				leftIconStream = getResources().getAssets().open(leftIconUri);
			} catch (IOException e) {
				// no icon asset for this type/subtype
			}
			if (leftIconStream != null) {
				Bitmap leftIconImage = BitmapFactory.decodeStream(leftIconStream);
				BitmapDrawable drawLeftIconImage = new BitmapDrawable(leftIconImage);				              
				tempLeftIcon.setVisibility(View.VISIBLE);
				tempLeftIcon.setBackgroundDrawable(drawLeftIconImage);
				try {
					leftIconStream.close();
				} catch (IOException e) {
					// already decoded
				}
			}
			
			// Tapping a page stores its announcement in the application and opens
			// ViewAnnouncementActivity with the link, the colors and the top text as extras.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view)
				{
					myApp.setCurrentChatRoomObject(annInfoItemsArray.get(currentIndex));
					Intent viewAnnActivity = new Intent(ArrivalTimesActivity.this, ViewAnnouncementActivity.class);
					viewAnnActivity.putExtra("link", annInfoItemsArray.get(currentIndex).getLink());
					viewAnnActivity.putExtra("subtypeColor", annInfoItemsArray.get(currentIndex).getSubtypeColor());
					viewAnnActivity.putExtra("subtypeStartColor", annInfoItemsArray.get(currentIndex).getSubtypeGradientStartColor());
					viewAnnActivity.putExtra("subtypeEndColor", annInfoItemsArray.get(currentIndex).getSubtypeGradientEndColor());
					viewAnnActivity.putExtra("topTextColor", annInfoItemsArray.get(currentIndex).getTopTextColor());
					viewAnnActivity.putExtra("topTextData", annInfoItemsArray.get(currentIndex).getTopTextData());
					startActivity(viewAnnActivity);
				}
			});
			((ViewPager) container).addView(view, 0);
			return view;
		}
		
		@Override
	    public void destroyItem(View container, int position, Object object) {
	        ((ViewPager) container).removeView((View) object);
		}
		
		@Override
        public void finishUpdate(View arg0) {
    	}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
			
		}

		/**
		 * Returning null means the pager keeps no saved adapter state across recreation.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
			
		}
    }

	@Override 
	protected void onStart(){
		super.onStart();
	}

	/**
	 * Shows the screen-name dialog, but only while the username still equals the fixed value
	 * checked in onItemClick. Save requires non-empty text. It stores the text in screenName
	 * before the request, because the success, relogin and retry paths all read that field. The
	 * progress dialog cannot be cancelled, and the "setScreenName" receivers end it.
	 */
	private void setSreenNameDialogBox(int selectedPosition) {
		if (myApp.getCurrentUsername().equalsIgnoreCase("LongestVelveTecAndroidScreenName")) {
			dialogForSreenName = new Dialog(this);
			dialogForSreenName.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogForSreenName.setContentView(R.layout.change_screen_name);
			Button btn_changeScreenName 	= (Button)dialogForSreenName.findViewById(R.id.btn_save_screen_name);
			final EditText edit_newScreenName 	= (EditText)dialogForSreenName.findViewById(R.id.editT_new_screen_name);
			Button btn_cancel 				= (Button)dialogForSreenName.findViewById(R.id.btn_change_name_cancel);
			dialogForSreenName.show();

			btn_cancel.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					dialogForSreenName.dismiss();
				}
			});

			btn_changeScreenName.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (edit_newScreenName.getText().length() > 0) {
						RequestParams screenNameParams = new RequestParams();
						screenNameParams.put("username", edit_newScreenName.getText().toString());
						screenName = edit_newScreenName.getText().toString();
						runOnUiThread(new Runnable() {
							public void run() {
								progressDialog = new ProgressDialog(ArrivalTimesActivity.this);
								progressDialog.setCancelable(false);
								progressDialog.setMessage("Saving Screen Name...");
								progressDialog.show();								
							}
							});							
						apiCalls.setScreenName(screenNameParams);
					} else {
						Toast.makeText(ArrivalTimesActivity.this, "Please enter a screen name", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
	
	/**
	 * Enters the room for one arrival row. The room name joins the transit type, the row's "r"
	 * route and its "rd" destination with dashes; for example, type "T", route "5" and destination
	 * "Loop" give "T-5-Loop". The chosen values are kept in fields for onEnteredRoomSuccess. A
	 * JSONException is printed and no request is sent.
	 */
	public void goToRoom(int pos) {
		try {
			destinationSelected = arrivalTimesArray.getJSONObject(pos).getString("rd");
			routeIDSelected = arrivalTimesArray.getJSONObject(pos).getString("r");
			transitTypeSelected = transitType;
			String roomName = transitType + "-" + routeIDSelected + "-" + destinationSelected;
			apiCalls.enterRoom(roomName);
			roomNameSelected = roomName;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Shows a non-cancelable error dialog for the given selector on the UI thread. Retry shows
	 * progress and sends reloginWithSelector with the stored screen name and uuid, whose relogin
	 * broadcast then repeats or re-reports the action. Cancel only dismisses any progress dialog.
	 */
	private void showErrorAlert(final String alertToShow)
	{
		currentAlert = alertToShow;
		runOnUiThread(new Runnable() {

				public void run() {
					if (null != dialog) {
						dialog = null;
					}
					// A new builder is made on every call, so the buttons and message always match
					// the selector just received.
					dialog = new AlertDialog.Builder(ArrivalTimesActivity.this);
					dialog.setCancelable(false);
					if (currentAlert == SCREEN_NAME_ALERT)	{
						dialog.setTitle("We're Sorry");
		
						dialog.setMessage("Couldn't save your screen name.  Please make sure you are connected to the internet and try again.");
		
						dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								runOnUiThread(new Runnable() {
									public void run() {
										if (null != progressDialog) {
											progressDialog.dismiss();
										}
										progressDialog.setCancelable(false);
										progressDialog.setMessage("Saving Screen Name...");
										progressDialog.show();								
									}
									});							
								RequestParams params = new RequestParams();
								params.put("username", screenName);
								params.put("uuid", uuid);
								apiCalls.reloginWithSelector(myApp, params, SCREEN_NAME_ALERT);
							}
						});
		
						dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								runOnUiThread(new Runnable() {
									public void run() {
										if (null != progressDialog) {
											progressDialog.dismiss();
										}
									}
								});
							}
						});
		
						dialog.show();
					} else if (currentAlert == ENTER_ROOM_ALERT) {
						dialog.setTitle("We're Sorry");
						
						dialog.setMessage("There was a problem entering the message board.  Please make sure you are connected to the internet and try again.");
		
						dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								runOnUiThread(new Runnable() {
									public void run() {
										if (null != progressDialog) {
											progressDialog.dismiss();
										}
										progressDialog.setCancelable(false);
										progressDialog.setMessage("Entering Message Board...");
										progressDialog.show();								
									}
								});							
						        RequestParams params = new RequestParams();
						        params.put("username", screenName);
						        params.put("uuid", uuid);
						        apiCalls.reloginWithSelector(myApp, params, ENTER_ROOM_ALERT);
							}
						});
		
						dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								runOnUiThread(new Runnable() {
									public void run() {
										if (null != progressDialog) {
											progressDialog.dismiss();
										}
									}
								});
							}
						});
		
						dialog.show();
					} else if (currentAlert == ARRIVAL_TIMES_ALERT) {
						dialog.setTitle("We're Sorry");
		
						dialog.setMessage("There was a problem getting the arrival times.  Please make sure you are connected to the internet and try again.");
		
						dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								runOnUiThread(new Runnable() {
									public void run() {
										if (null != progressDialog) {
											progressDialog.dismiss();
										}
										// Unlike the other two retries, this branch creates a
										// fresh progress dialog before showing it.
										progressDialog = new ProgressDialog(ArrivalTimesActivity.this);
										progressDialog.setCancelable(false);
										progressDialog.setMessage("Getting Estimated Arrival times...");
										progressDialog.show();								
									}
								});							
								RequestParams params = new RequestParams();
								params.put("username", screenName);
								params.put("uuid", uuid);
								// The relogin carries ARRIVAL_TIMES_ALERT, so onReloginSuccess
								// follows it with a manual arrivals call for this stop.
								apiCalls.reloginWithSelector(myApp, params, ARRIVAL_TIMES_ALERT);
							}
						});
	
						dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								runOnUiThread(new Runnable() {
									public void run() {
										if (null != progressDialog) {
											progressDialog.dismiss();
										}
									}
								});
							}
						});
		
						dialog.show();					
					}
				}
				});
	}
	
}
