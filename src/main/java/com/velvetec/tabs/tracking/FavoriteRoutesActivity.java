/*
 * Shows one of three transit lists in a single screen: nearby stops, favorite stops and all
 * routes. The static currentListView ('N', 'F' or 'A') records which one is showing. onCreate
 * builds the all-routes list from the application's trains followed by its buses, starts on
 * favorites when any exist, and calls switchListView. switchListView toggles list visibility and
 * tab selection, and for nearby it requests stops around the application's stored location. Row
 * clicks save the chosen stop or route in the selected* fields and fire an API call; local
 * broadcast receivers copy those fields into the shared application object and open the next
 * screen. Receivers are registered in onResume and removed in onPause, and failures go through
 * showErrorAlert, whose retries re-login before repeating the call named by a selector string.
 */
package com.velvetec.tabs.tracking;

import air.com.velvetec.velvetec.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvetec.api.RouteInfo;
import com.velvetec.application.VelveTecApplication;
import com.velvetec.beans.TransitStopObject;
import com.velvetec.http.RequestParams;
import com.velvetec.main.BaseActivity;
import com.velvetec.network.API;
import com.velvetec.tabs.chat.listAdapters.ListAdapterForAllRoutes;
import com.velvetec.tabs.tracking.listAdapter.ListAdapterForClosestStops;
import com.velvetec.tabs.tracking.listAdapter.ListAdapterForFavorite;
import com.velvetec.widget.PullToRefreshListView;

import java.util.ArrayList;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click and item-click listener for its own tab buttons, retry button and lists,
 * through the onClick and onItemClick overrides below.
 */
public class FavoriteRoutesActivity extends BaseActivity {

	//===============================================================================
	// STATIC VARS
	//===============================================================================

	private static char currentListView = 'N';	//default is Nearby
	/**
	 * Created by click handlers and retry buttons before a request, and dismissed by the result
	 * receivers, onPause and the Cancel buttons. Being static, it outlives this instance, so a new
	 * instance may dismiss a dialog an earlier one showed.
	 */
	public static ProgressDialog progressDialog;
	public static boolean fav_activity = true;

	//===============================================================================
	// VARS
	//===============================================================================

	public SharedPreferences sharedPreferences;
	private SharedPreferences.Editor sharedPrfEditor;
	/**
	 * Trains followed by buses, copied from the application in onCreate; the all-routes list, the
	 * search filter and the relogin retry all index into it.
	 */
	private ArrayList<JSONArray> allRoutes;
	/**
	 * Rows of allRoutes whose name contains the search text. When it holds any rows, route clicks
	 * and the route-stops retry read from it instead of allRoutes. It is created in search(), so
	 * search() must run before switchListView clears it in the 'A' case.
	 */
	private ArrayList<JSONArray> searchedlistOfAllRoutes;
	/**
	 * Reloaded from the application in onResume, so favorites added on other screens appear when
	 * this one returns to the front.
	 */
	private ArrayList<TransitStopObject> favoriteStops;
	private ListAdapterForAllRoutes adapterAllRoutes;
	private ListAdapterForFavorite adapter;
	protected ListAdapterForClosestStops adapterForNearBy;	//nearby

	private EditText searchAllRoutesTextView;
	private ListView allRoutesListView;
	private ListView favoritesListView;
	private TextView noDataTextView;
	private LinearLayout noDataHolder;
	private Button retryBtn;
	private PullToRefreshListView listView;	//nearby
	private VelveTecApplication myApp;
	private API apiCalls;
	private Button allRoutesBtn;
	private Button nearbyBtn;
	private Button favoritesBtn;
	protected boolean flagBtn = true;
	/**
	 * Row index of the last all-routes click, kept so a ROUTE_STOPS_ALERT retry after re-login can
	 * read the same row again.
	 */
	private int position;
	/**
	 * The selected* fields hold the last clicked stop or route until its API result arrives; the
	 * success receivers then copy them into the application object for the next screen to read.
	 */
	private String selectedTransitType;
	private String selectedRouteID;
	private String selectedRouteName;
	private String selectedStopName;
	/**
	 * Route IDs of the clicked nearby stop; only nearby clicks set it.
	 */
	private JSONArray selectedStopRoutesArray;
	/**
	 * The "s" array of the last good nearby-stops response. Nearby row clicks read from it, and
	 * showErrorAlert checks its length to choose between ending the pull refresh and showing the
	 * error panel.
	 */
	private JSONArray listOfClosestStops;	//nearby
	private ProgressBar progressBar;
	/**
	 * Which selector showErrorAlert is handling; its Runnable reads this field rather than the
	 * method argument.
	 */
	private String currentAlert;
	/**
	 * Builder for the retry alert; switchListView and onPause drop the reference, and
	 * showErrorAlert builds a new one each time it runs.
	 */
	private AlertDialog.Builder dialog;
	private Boolean isNewApp;
	//===============================================================================
	// METHODS
	//===============================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Setup order matters: application state is reloaded first, then lists are built, views
		// bound, cached nearby results shown, search wired, and finally the current tab drawn.
		super.onCreate(savedInstanceState);

		//turn off title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.favorites_routes);
		sharedPreferences = getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
		sharedPreferences.getString("appId", "");
		myApp = (VelveTecApplication)this.getApplication();
		// Runs before the getters below read trains, buses, favorites and the closest-stops result
		// from the application object; writeToFile in onSaveInstanceState and onResume is its
		// counterpart.
		myApp.resetFromFile();
		// Tags later crash reports with this activity instance.
		ACRA.getErrorReporter().putCustomData("Rebuilt App on Activity = ", this.toString());

		// No call on this object returns a result here. The activity reacts to the matching
		// success and failure broadcasts registered in onResume.
		apiCalls = new API(myApp);

		//TEST NULL STATUS FOR DEBUGGING---------------------------------------------------
		if (myApp == null)
			ACRA.getErrorReporter().putCustomData("myApp", "IS NULL");

		// Recorded in crash reports because the ArrayList copy below throws if the train list is
		// null.
		if (myApp.getCurrentTrains() == null)
			ACRA.getErrorReporter().putCustomData("(myApp.getCurrentTrains()", "IS NULL");

		//---------------------------------------------------------------------------------
		// ALL ROUTES SUB LIST-----------------------------------------------------------------
		//set up up all routes array
		allRoutes = new ArrayList<JSONArray>(myApp.getCurrentTrains());

		//FAVORITE ROUTES SUB LIST-------------------------------------------------------------
		favoriteStops = myApp.getFavoriteStopsArray();

		//if favorites exist, open them up else go with nearby
		if (favoriteStops.size() > 0)
			currentListView = 'F';

		//---------------------------------------------------------------------------------
		//append list of buses for full list of all routes
		allRoutes.addAll(myApp.getCurrentBuses());


		//---------------------------------------------------------------------------------
		//interface variables
		nearbyBtn = (Button)findViewById(R.id.nearby_btn);
		allRoutesBtn = (Button)findViewById(R.id.all_routes_btn);
		favoritesBtn = (Button)findViewById(R.id.favorites_btn);
		//no data views
		noDataHolder = (LinearLayout)findViewById(R.id.no_data_holder);
		noDataTextView = (TextView)findViewById(R.id.no_data);
		// The nearby list; pulling it down fires the refresh listener set later in onCreate.
		listView = (PullToRefreshListView)findViewById(R.id.nearby_listview);
		favoritesListView = (ListView)findViewById(R.id.favorites_listview);
		allRoutesListView = (ListView)findViewById(R.id.allroutes_listview);
		//---------------------------
		searchAllRoutesTextView = (EditText)findViewById(R.id.search_all_routes);
		progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		retryBtn = (Button)findViewById(R.id.retry_btn);
		//listeners----------------------------------
		nearbyBtn.setOnClickListener(this);
		allRoutesBtn.setOnClickListener(this);
		favoritesBtn.setOnClickListener(this);

		// One onItemClick serves all three lists and dispatches on currentListView, not on the
		// clicked view; search() later replaces the all-routes listener.
		listView.setOnItemClickListener(this);	//nearby click listener
		allRoutesListView.setOnItemClickListener(this);	//all routes click listener
		favoritesListView.setOnItemClickListener(this);
		retryBtn.setOnClickListener(this);

		//setup nearby stuff---
		//test if myApp has the nearest stops info
		if (myApp.getClosestStopsResult() != null)
		{
			//set up the closest nearby stops page
			try {
				// Reuses the last nearby-stops response cached on the application, so a list
				// appears at once while switchListView fetches a fresh one.
				JSONObject tempClosestStops = new JSONObject(myApp.getClosestStopsResult());

				//get s object
				JSONArray tempClosestStopsArray = tempClosestStops.getJSONArray("s");

				listOfClosestStops = tempClosestStopsArray;

				if (tempClosestStopsArray != null)
				{
					adapterForNearBy = new ListAdapterForClosestStops(this.getParent(), tempClosestStopsArray);
					adapterForNearBy.notifyDataSetChanged();
					listView.setAdapter(adapterForNearBy);
				}
				else
				{
					//show the no stops message
					noDataHolder.setVisibility(View.VISIBLE);
					retryBtn.setVisibility(View.VISIBLE);
					noDataTextView.setText("Sorry, no stops nearby.");
				}

			} catch (JSONException e) {
				// A malformed cached response leaves the nearby list without an adapter; the fresh
				// request from switchListView can still fill it.
				e.printStackTrace();
			}
			// progressDialog is static, so this may close a dialog an earlier screen left open.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null)
					{
						progressDialog.dismiss();
					}
				}
			});
		}
		// Set a listener to be invoked when the list should be refreshed.
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			// A pull requests nearby stops again for the stored coordinates; onNearbyStopsSuccess
			// ends the pull animation with onRefreshComplete.
			@Override
			public void onRefresh() {

				//get closest stops

				// Update list of closest stops with latest LocationManager info
				RequestParams params = new RequestParams();
				params.put("latitude", myApp.getLocationLatitude());
				params.put("longitude", myApp.getLocationLongitude());

				apiCalls.getNearbyStops(params);
			}
		});
		// Must come before switchListView, because the 'A' case clears searchedlistOfAllRoutes,
		// which search() creates.
		search();	//setup search
		//show the current list
		switchListView();
	}

	//============================================================================
	// OVERRIDES
	//============================================================================
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the application object to file, the counterpart of resetFromFile in onCreate.
		super.onSaveInstanceState(savedInstanceState);

		// Persist the app state
		myApp.writeToFile();

	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns true only for ACTION_DOWN; every other action is reported as not handled.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			return true;
		return false;
	}
	@Override
	public void initializeControls() {

	}

	/**
	 * Shows the list chosen by currentListView, hides the other two and marks the matching tab
	 * button selected. Any value other than 'N', 'F' or 'A' changes nothing. Because
	 * currentListView is static, a new instance with no favorites keeps the tab the last instance
	 * left, and 'N' only applies on first load.
	 */
	public void switchListView()
	{
		if (dialog != null)
			dialog = null;
		switch (currentListView) {
			case 'N':
				favoritesListView.setVisibility(View.GONE);
				allRoutesListView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				//nearby stops
				nearbyBtn.setSelected(true);
				allRoutesBtn.setSelected(false);
				favoritesBtn.setSelected(false);
				noDataHolder.setVisibility(View.GONE);
				// With no cached result yet, shows the loading text and spinner in place of an
				// empty list.
				if (myApp.getClosestStopsResult() == null)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							noDataHolder.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.VISIBLE);
							retryBtn.setVisibility(View.GONE);
							noDataTextView.setText("Getting Closest Stops...");

						}
					});
				}
				// Update list of closest stops with latest LocationManager info
				RequestParams params = new RequestParams();
				// The nearby tab always requests fresh stops, even when a cached list is already
				// showing.
				params.put("latitude", myApp.getLocationLatitude());
				params.put("longitude", myApp.getLocationLongitude());
				apiCalls.getNearbyStops(params);


				break;
			case 'F':
				favoritesListView.setVisibility(View.VISIBLE);
				allRoutesListView.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				favoritesBtn.setSelected(true);
				nearbyBtn.setSelected(false);
				allRoutesBtn.setSelected(false);
				updateFavoritesTable();
				break;
			case 'A':
				favoritesListView.setVisibility(View.GONE);
				allRoutesListView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				allRoutesBtn.setSelected(true);
				nearbyBtn.setSelected(false);
				favoritesBtn.setSelected(false);
				// Clears the adapter and the search's rows, then shows the full list, so that item
				// clicks read from the full list.
				allRoutesListView.setAdapter(null);
				searchedlistOfAllRoutes.clear();
				noDataHolder.setVisibility(View.GONE);
				retryBtn.setVisibility(View.GONE);
				searchAllRoutesTextView.setVisibility(View.VISIBLE);
				if (allRoutes != null)
				{
					//show table
					adapterAllRoutes = new ListAdapterForAllRoutes(this.getParent(), allRoutes);
					allRoutesListView.setAdapter(adapterAllRoutes);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Rebuilds the favorites adapter from favoriteStops, or shows the no-favorites text when that
	 * list is null or empty. Callers must refresh favoriteStops first, as onResume does.
	 */
	public void updateFavoritesTable()
	{
		noDataHolder.setVisibility(View.GONE);
		//clear favorite
		favoritesListView.setAdapter(null);
		if (favoriteStops != null && favoriteStops.size() > 0)
		{
			//show table
			adapter = new ListAdapterForFavorite(this.getParent(), favoriteStops);
			adapter.notifyDataSetChanged();
			favoritesListView.setAdapter(adapter);

		}
		else
		{
			//show no favorites message
			noDataHolder.setVisibility(View.VISIBLE);
			retryBtn.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			try {
				noDataTextView.setText("You have not added any favorite stops yet");
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Registers the eight receivers each time the activity comes to the front. onPause removes
	 * them, so results arriving while another screen is in front are not handled here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Register the receivers for the API results
		LocalBroadcastManager.getInstance(this).registerReceiver(onNearbyStopsSuccess,
				new IntentFilter("nearbyStopsSuccess"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onRouteStopsSuccess,
				new IntentFilter("routeStopsSuccess"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onArrivalsAnnSuccess,
				new IntentFilter("arrivalsAnnSuccess"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onReloginSuccess,
				new IntentFilter("reloginSuccess"));

		LocalBroadcastManager.getInstance(this).registerReceiver(onNearbyStopsFailure,
				new IntentFilter("nearbyStopsFailure"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onRouteStopsFailure,
				new IntentFilter("routeStopsFailure"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onArrivalsAnnFailure,
				new IntentFilter("arrivalsAnnFailure"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onReloginFailure,
				new IntentFilter("reloginFailure"));

		//update favorites
		favoriteStops = myApp.getFavoriteStopsArray();
		// Redraws favorites only while that tab is showing; the other tabs pick up the new list on
		// their next switch to 'F'.
		if (currentListView == 'F')
			updateFavoritesTable();	//update if current view is fav
		myApp.writeToFile();

	}

	@Override
	public void onClick(View v) {

		// Tab buttons change currentListView through the three helpers below; the retry button
		// restarts the nearby request.
		if (v == allRoutesBtn)
			allRoutes();
		else if (v == nearbyBtn)
			nearbyRoutes();
		else if (v == favoritesBtn)
			favoriteRoutes();
		else if (v == retryBtn)
		{
			// Shows the loading panel, then re-logs in. onReloginSuccess sees NEARBY_STOPS_ALERT
			// and repeats the nearby request with the stored coordinates; onReloginFailure shows
			// the error panel instead.
			noDataHolder.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			retryBtn.setVisibility(View.GONE);
			noDataTextView.setText("Getting Closest Stops...");
			//RETRY CLOSEST STOPS
			RequestParams params = new RequestParams();
			//re do login call then execute original api call again
			apiCalls.reloginWithSelector(myApp, params, NEARBY_STOPS_ALERT);

		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, final int index, long id) {
		switch (currentListView) {
			case 'N':
				try {

					// Nearby rows are read at index - 1: a tap on index 1 reads element 0 of
					// listOfClosestStops. From each stop, "n" goes to selectedStopName, "t"
					// becomes the "cta-" prefixed transit type, and "r" holds the route IDs.
					int numberOfRoutes = listOfClosestStops.getJSONObject(index - 1).getJSONArray("r").length();
					selectedStopName = listOfClosestStops.getJSONObject(index - 1).getString("n");
					selectedStopRoutesArray = listOfClosestStops.getJSONObject(index - 1).getJSONArray("r");
					selectedTransitType = "cta-" + listOfClosestStops.getJSONObject(index - 1).getString("t");
					selectedRouteID = listOfClosestStops.getJSONObject(index - 1).getJSONArray("r").getString(0);
					// Only the stop's first route is named, through the application's master map,
					// even when "r" lists several.
					selectedRouteName = myApp.getMasterTransitMap().get(selectedRouteID).getString(RouteInfo.ROUTE_NAME);	//get full string from map
					// A single-route stop goes straight to arrival times. A stop with several
					// routes stores its name and route IDs on the application and opens
					// NearbyRouteListActivity.
					if (numberOfRoutes == 1)
					{
						//only one route call arrivals ann
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog = new ProgressDialog(getParent());
								progressDialog.setCancelable(false);
								progressDialog.setMessage("Getting Estimated Arrival Times...");
								progressDialog.show();
							}
						});
						//call arrivals ann
						apiCalls.arrivalsAnnCall(selectedStopName);

					}
					else
					{
						//more than one route
						myApp.setCurrentStopName(selectedStopName);
						myApp.setCurrentStopRoutesArray(selectedStopRoutesArray);
						Intent goToNearbySubPage = new Intent(this, NearbyRouteListActivity.class);
						startActivity(goToNearbySubPage);
					}

				} catch (JSONException e) {

					e.printStackTrace();
				}

				break;
			// Serves all-routes clicks only until search() replaces this list's item listener on
			// the first text change.
			case 'A':

				//set the progress dialog
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog = new ProgressDialog(getParent());
						progressDialog.setCancelable(false);
						progressDialog.setMessage("Getting stops for this route...");
						progressDialog.show();
					}
				});

				try {
					// use the filtered list if a search is active
					if (searchedlistOfAllRoutes != null && searchedlistOfAllRoutes.size() > 0) {
						// The transit type gets a "cta-" prefix, the same form the nearby path
						// builds.
						selectedTransitType = "cta-" + (String) searchedlistOfAllRoutes.get(position).get(RouteInfo.TRANSIT_TYPE);
						selectedRouteID = (String) searchedlistOfAllRoutes.get(position).get(RouteInfo.ROUTE_ID);
						selectedRouteName = (String) searchedlistOfAllRoutes.get(position).get(RouteInfo.ROUTE_NAME);
						apiCalls.getRouteStops((String) searchedlistOfAllRoutes.get(position).get(RouteInfo.ROUTE_ID));
					}
					// otherwise use the full list
					else {
						// Saving the index lets onReloginSuccess retry the same row after a
						// route-stops failure.
						position = index;
						selectedTransitType = "cta-" + (String) allRoutes.get(position).get(RouteInfo.TRANSIT_TYPE);
						selectedRouteID = (String) allRoutes.get(position).get(RouteInfo.ROUTE_ID);
						selectedRouteName = (String) allRoutes.get(position).get(RouteInfo.ROUTE_NAME);
						apiCalls.getRouteStops((String) allRoutes.get(position).get(RouteInfo.ROUTE_ID));
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}

				break;
			case 'F':
				//set the progress dialog
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog = new ProgressDialog(getParent());
						progressDialog.setCancelable(false);
						progressDialog.setMessage("Getting Estimated Arrival Times...");
						progressDialog.show();
					}
				});
				//call arrivalsAnnouncements
				selectedStopName = favoriteStops.get(index).getStopName();
				selectedRouteID = favoriteStops.get(index).getRouteID();
				selectedRouteName = favoriteStops.get(index).getRouteName();
				selectedTransitType = favoriteStops.get(index).getTransitType();
				apiCalls.arrivalsAnnCall(selectedStopName);
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The three tab helpers set currentListView and the search box visibility, then let
	 * switchListView redraw.
	 */
	public void favoriteRoutes()
	{
		currentListView = 'F';

		searchAllRoutesTextView.setVisibility(View.GONE);
		switchListView();
	}

	public void allRoutes()
	{
		currentListView = 'A';

		searchAllRoutesTextView.setVisibility(View.VISIBLE);
		switchListView();
	}

	public void nearbyRoutes()
	{
		currentListView = 'N';

		searchAllRoutesTextView.setVisibility(View.GONE);
		switchListView();
	}

	//search
	public void search() {
		// Created once; each later text change clears and refills this same list, which
		// switchListView also clears.
		searchedlistOfAllRoutes = new ArrayList<JSONArray>();

		searchAllRoutesTextView.addTextChangedListener(new TextWatcher()
		{
			// Matches a case-insensitive substring of the route name. For example, the text "AIN"
			// lowers to "ain", and a route named "Main St" lowers to "main st", which contains it,
			// so that route is kept.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				//Publish All Routes List View-----------------------------------------------------------
				//clear list
				searchedlistOfAllRoutes.clear();
				for (int i = 0; i < allRoutes.size(); i++) {
					String currentRouteName = null;
					try {
						currentRouteName = ((String) allRoutes.get(i).get(RouteInfo.ROUTE_NAME)).toLowerCase();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (currentRouteName.contains(s.toString().toLowerCase())) {
						searchedlistOfAllRoutes.add(allRoutes.get(i));
					}
				}
				// A new adapter is built on each text change over the same filtered list.
				ListAdapterForAllRoutes adapter = new ListAdapterForAllRoutes(getParent(), searchedlistOfAllRoutes);
				allRoutesListView.setAdapter(adapter);
				// Replaces the activity-wide item listener on this list, so from the first text
				// change on, all-routes clicks are handled here rather than in onItemClick.
				allRoutesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog = new ProgressDialog(getParent());
								progressDialog.setCancelable(false);
								progressDialog.setMessage("Getting stops for this route...");
								progressDialog.show();
							}
						});

						// Stored before either branch reads it, so the relogin retry can find the
						// same row.
						position = index;
						try {
							// use the filtered list if a search is active
							if (searchedlistOfAllRoutes != null && searchedlistOfAllRoutes.size() > 0) {
								selectedTransitType = "cta-" + (String) searchedlistOfAllRoutes.get(position).get(RouteInfo.TRANSIT_TYPE);
								selectedRouteID = (String) searchedlistOfAllRoutes.get(position).get(RouteInfo.ROUTE_ID);
								selectedRouteName = (String) searchedlistOfAllRoutes.get(position).get(RouteInfo.ROUTE_NAME);
								apiCalls.getRouteStops(searchedlistOfAllRoutes.get(position).getString(RouteInfo.ROUTE_ID));
							}
							// otherwise use the full list
							else {
								selectedTransitType = "cta-" + (String) allRoutes.get(position).get(RouteInfo.TRANSIT_TYPE);
								selectedRouteID = (String) allRoutes.get(position).get(RouteInfo.ROUTE_ID);
								selectedRouteName = (String) allRoutes.get(position).get(RouteInfo.ROUTE_NAME);
								apiCalls.getRouteStops(allRoutes.get(position).getString(RouteInfo.ROUTE_ID));
							}
						} catch (JSONException ex) {
							ex.printStackTrace();
						}
					}
				});
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}

		});

		// Hides the soft keyboard when the route list is touched; returning false lets the list
		// still scroll and take clicks.
		allRoutesListView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				try {
					InputMethodManager inputManager = (InputMethodManager)
							getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

					// getCurrentFocus() can be null when no view has focus; the catch absorbs that
					// case along with any other failure.
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		});
	}

	//----------------------------------------------------------------------------------------------------------------------
	// BROADCAST RECEIVERS
	// -----------------------------------------------------------------------------------------------------------------------
	private BroadcastReceiver onNearbyStopsSuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Caches the raw response on the application before parsing, so onCreate can show it
			// on a later launch.
			String nearbyStopsString = intent.getStringExtra("message");
			Log.d("receiver", "Got message: " + nearbyStopsString);
			myApp.setClosestStopsResult(nearbyStopsString);	//set the results in case they go away and come back
			String error = null;

			JSONArray tempClosestStopsArray = null;
			//set up the closest nearby stops page
			try {
				// The "s" value is accepted only when it is a JSONArray; any other type, or a
				// parse error, takes the error branch.
				JSONObject tempClosestStops = new JSONObject(nearbyStopsString);

				//get s object
				if (tempClosestStops.get("s").getClass().getName().equalsIgnoreCase("org.json.JSONArray"))
				{
					tempClosestStopsArray = tempClosestStops.getJSONArray("s");
					listOfClosestStops = tempClosestStopsArray;
				}
				else
					error = "error";	//trip the error
			} catch (JSONException e) {
				error = "error";
				e.printStackTrace();
			}
			if (error != null)
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null)
						{
							progressDialog.dismiss();
						}
						// Panel changes apply only while the nearby tab shows, so a late response
						// does not overwrite another tab's view.
						if (currentListView == 'N')
						{
							//show the no stops message
							listView.setVisibility(View.GONE);
							progressBar.setVisibility(View.INVISIBLE);	//hide icon
							noDataHolder.setVisibility(View.VISIBLE);
							retryBtn.setVisibility(View.VISIBLE);
							noDataTextView.setText("No nearby stops found.");
						}
					}
				});
			}
			else
			{
				// LocalBroadcastManager delivers to registered receivers on the main thread, so
				// these view calls run there even outside runOnUiThread.
				adapterForNearBy = new ListAdapterForClosestStops(getParent(), tempClosestStopsArray);
				adapterForNearBy.notifyDataSetChanged();
				listView.setAdapter(adapterForNearBy);
				// Ends the pull-to-refresh animation started by onRefresh.
				listView.onRefreshComplete();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null)
						{
							progressDialog.dismiss();
						}
						if (currentListView == 'N')
						{
							listView.setVisibility(View.VISIBLE);
							//hide the no data views
							noDataHolder.setVisibility(View.GONE);
							progressBar.setVisibility(View.INVISIBLE);
							retryBtn.setVisibility(View.INVISIBLE);
							noDataTextView.setText("");
						}
					}
				});
			}
		}
	};
	private BroadcastReceiver onRouteStopsSuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Passes the selected route and the raw stops response to RouteStopsActivity through
			// the application object, not the Intent, so the selected* fields must be set before
			// getRouteStops is called.
			String routeStopsString = intent.getStringExtra("message");
			Log.d("receiver", "Got message: " + routeStopsString);

			//first set access to route list activity
			Intent routeStop = new Intent(FavoriteRoutesActivity.this, RouteStopsActivity.class);

			//set global vars for route stops
			myApp.setCurrentTransitType(selectedTransitType);
			myApp.setCurrentRouteID(selectedRouteID);
			myApp.setCurrentRouteName(selectedRouteName);
			myApp.setListOfRouteStops(routeStopsString);

			//go to route list activity
			startActivity(routeStop);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null)
					{
						progressDialog.dismiss();
					}
				}
			});
		}
	};
	private BroadcastReceiver onArrivalsAnnSuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String arrivalTimesInfo = intent.getStringExtra("message");
			String arrivalTimesString = "";
			// Only the "arrivals" member is stored on the application; if parsing fails it stays
			// an empty string, while the full raw response still travels in the Intent extra.
			try {
				arrivalTimesString = new JSONObject(arrivalTimesInfo).get("arrivals").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.d("receiver", "Got message: " + arrivalTimesInfo);

			//set global vars for arrival times
			myApp.setCurrentStopName(selectedStopName);
			myApp.setCurrentRouteID(selectedRouteID);
			myApp.setCurrentRouteName(selectedRouteName);
			myApp.setCurrentTransitType(selectedTransitType);
			// Copies the nearby stop's route IDs too; after a favorite click this is whatever the
			// last nearby click left.
			myApp.setCurrentStopRoutesArray(selectedStopRoutesArray);
			myApp.setCurrentArrivalTimeInfo(arrivalTimesString);

			//first set access to arrival times activity
			Intent goToArrivalTimes = new Intent(FavoriteRoutesActivity.this, ArrivalTimesActivity.class);
			goToArrivalTimes.putExtra("arrivalsAnn", arrivalTimesInfo);

			//go to arrival times activity
			startActivity(goToArrivalTimes);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null)
					{
						progressDialog.dismiss();
					}
				}
			});
		}
	};
	private BroadcastReceiver onReloginSuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// After a successful re-login, repeats the request named by selectorName from saved
			// state: the stored location for nearby, position for route stops, and
			// selectedStopName for arrivals.
			final String selectorName = intent.getStringExtra("selectorName");

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (selectorName == NEARBY_STOPS_ALERT)
					{
						// Update list of closest stops with latest LocationManager info
						RequestParams params = new RequestParams();
						params.put("latitude", myApp.getLocationLatitude());
						params.put("longitude", myApp.getLocationLongitude());

						apiCalls.getNearbyStops(params);
					}
					else if (selectorName == ROUTE_STOPS_ALERT)
					{
						//get route stops for selected route
						//check if searchArray exists, if so, use it for selecting object in the list
						try {
							if (searchedlistOfAllRoutes != null && searchedlistOfAllRoutes.size() > 0)
								apiCalls.getRouteStops((String) searchedlistOfAllRoutes.get(position).get(RouteInfo.ROUTE_ID));
							else
								apiCalls.getRouteStops((String) allRoutes.get(position).get(RouteInfo.ROUTE_ID));
						}catch (JSONException ex) {
							ex.printStackTrace();
						}
					}
					else if (selectorName == ARRIVAL_TIMES_ALERT)
					{
						//query the arrival times for the selected stop
						apiCalls.arrivalsAnnCall(selectedStopName);
					}
				}
			});
		}
	};
	private BroadcastReceiver onReloginFailure = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A failed re-login shows the same alert as a failed request for that selector; an
			// unrecognised selector shows nothing.
			String selectorName = intent.getStringExtra("selectorName");

			//respond to error data
			if (selectorName == NEARBY_STOPS_ALERT)
			{
				showErrorAlert(NEARBY_STOPS_ALERT);
			}
			else if (selectorName == ROUTE_STOPS_ALERT)
			{
				showErrorAlert(ROUTE_STOPS_ALERT);
			}
			else if (selectorName == ARRIVAL_TIMES_ALERT)
			{
				showErrorAlert(ARRIVAL_TIMES_ALERT);
			}
		}
	};

	//error alerts for connection failures------------------------------------------

	private BroadcastReceiver onArrivalsAnnFailure = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each request failure maps to its alert selector; retrying from that alert re-logs in
			// before repeating the call.
			showErrorAlert(ARRIVAL_TIMES_ALERT);
		}
	};
	private BroadcastReceiver onNearbyStopsFailure = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showErrorAlert(NEARBY_STOPS_ALERT);
		}
	};
	private BroadcastReceiver onRouteStopsFailure = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showErrorAlert(ROUTE_STOPS_ALERT);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the same receivers again after onPause has normally removed them;
		// LocalBroadcastManager ignores a receiver that is not registered.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onNearbyStopsSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onRouteStopsSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onReloginSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onArrivalsAnnSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onNearbyStopsFailure);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onArrivalsAnnFailure);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onRouteStopsFailure);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onReloginFailure);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		//unregister all broadcast receivers
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onNearbyStopsSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onRouteStopsSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onReloginSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onArrivalsAnnSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onNearbyStopsFailure);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onArrivalsAnnFailure);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onRouteStopsFailure);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onReloginFailure);
		// Closes any progress dialog so it is not left over the next screen, and drops the builder
		// so showErrorAlert starts a fresh one.
		if (progressDialog != null)
			progressDialog.dismiss();
		if (dialog != null)
			dialog = null;
	}

	/**
	 * Selector strings passed to reloginWithSelector and read back from the relogin broadcasts'
	 * "selectorName" extra to choose what to retry.
	 */
	public static final String NEARBY_STOPS_ALERT = "nearbyStopsAlert";
	public static final String ROUTE_STOPS_ALERT = "routeStopsAlert";
	public static final String ARRIVAL_TIMES_ALERT = "arrivalTimesAlert";

	/**
	 * Route-stops and arrival-time failures get a non-cancelable alert with Retry and Cancel.
	 * Nearby failures never show a dialog: they end the pull refresh when a list is already shown,
	 * or otherwise switch to the error panel with the retry button.
	 */
	private void showErrorAlert(String alertToShow) {
		//set private alert string
		currentAlert = alertToShow;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dialog != null)
					dialog = null;
				dialog = new AlertDialog.Builder(getParent());
				dialog.setCancelable(false);
				if(currentAlert == NEARBY_STOPS_ALERT)
				{
					// With stops already listed, a failed refresh keeps the old list and only
					// stops the spinner.
					if (listOfClosestStops != null && listOfClosestStops.length() > 0) {
						listView.onRefreshComplete();
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								if (currentListView == 'N') {
									//show the error message
									listView.setVisibility(View.GONE);
									progressBar.setVisibility(View.INVISIBLE);	//hide icon
									noDataHolder.setVisibility(View.VISIBLE);
									retryBtn.setVisibility(View.VISIBLE);
									noDataTextView.setText("There was a problem getting closest stops.");
								}
							}
						});
					}
				}
				else if(currentAlert == ROUTE_STOPS_ALERT)
				{
					dialog.setTitle("We're Sorry");
					dialog.setMessage("Couldn't get stops for this route.  Please make sure you are connected to the internet.");
					// Retry shows a new progress dialog, closes the alert and re-logs in;
					// onReloginSuccess then repeats getRouteStops for the saved position.
					dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (progressDialog != null) {
										progressDialog.dismiss();
									}
									progressDialog = new ProgressDialog(getParent());
									progressDialog.setCancelable(false);
									progressDialog.setMessage("Getting stops for this route...");
									progressDialog.show();

								}
							});
							// This dialog is the callback's DialogInterface parameter, not the
							// builder field.
							dialog.dismiss();	//close dialog

							RequestParams params = new RequestParams();
							apiCalls.reloginWithSelector(myApp, params, ROUTE_STOPS_ALERT);
						}
					});
					// Cancel only closes the progress dialog, since an AlertDialog closes itself
					// when any of its buttons is pressed.
					dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//cancel out of progress dialog
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (progressDialog != null) {
										progressDialog.dismiss();
									}
								}
							});
						}
					});
					dialog.show();
				}
				else if(currentAlert == ARRIVAL_TIMES_ALERT)
				{
					dialog.setTitle("We're Sorry");
					dialog.setMessage("Couldn't get the arrival times.  Please make sure you are connected to the internet.");
					// Same flow as the route-stops alert, except the retry after re-login repeats
					// arrivalsAnnCall for selectedStopName.
					dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (progressDialog != null) {
										progressDialog.dismiss();
									}
									progressDialog = new ProgressDialog(getParent());
									progressDialog.setCancelable(false);
									progressDialog.setMessage("Getting Estimated Arrival Times...");
									progressDialog.show();
								}
							});
							dialog.dismiss();	//close dialog

							RequestParams params = new RequestParams();
							apiCalls.reloginWithSelector(myApp, params, ARRIVAL_TIMES_ALERT);

						}
					});
					dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//cancel out of progress dialog
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (progressDialog != null) {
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
