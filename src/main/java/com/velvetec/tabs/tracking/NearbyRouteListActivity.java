/*
 * Shows the routes that serve the currently selected stop and, when one is tapped, fetches its
 * estimated arrival times before opening ArrivalTimesActivity. onItemClick records the chosen
 * route, shows a progress dialog and starts the arrivals call. The outcome comes back as local
 * broadcasts, handled by receivers that are registered only between onResume and onPause. On
 * failure, an alert offers a retry that first logs in again and, on the relogin success broadcast,
 * repeats the arrivals call. The selected-route fields and the progress dialog are shared by the
 * click handler, the receivers and the alert buttons.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvetec.api.RouteInfo;
import com.velvetec.application.VelveTecApplication;
import com.velvetec.http.RequestParams;
import com.velvetec.main.BaseActivity;
import com.velvetec.network.API;
import com.velvetec.tabs.tracking.listAdapter.ListAdapterForNearByRoute;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyRouteListActivity extends BaseActivity {
	/**
	 * Selector name passed to the relogin call and carried back in the relogin broadcasts, so the
	 * receivers can tell the relogin was for the arrival-times request; it also picks the alert
	 * text in showErrorAlert.
	 */
	public static final String ARRIVAL_TIMES_ALERT = "arrivalTimesAlert";

	private ProgressDialog progressDialog;
	private ListView listView;
	private ListAdapterForNearByRoute adapter;
	private VelveTecApplication myApp;
	private Boolean isNewApp;
	/**
	 * Route IDs serving the current stop; onItemClick reads an ID by list position and looks it up
	 * in the application's master transit map.
	 */
	private JSONArray listOfRoutes;
	private TextView headerTitle;
	/**
	 * Name of the current stop, shown in the header and also passed to every arrivals call,
	 * including the retry after relogin.
	 */
	private String title;
	private API apiCalls;
	private AlertDialog.Builder dialog;
	private String currentAlert;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor sharedPrfEditor;

	// For the API call after selecting a route
	private String selectedRouteID;
	private String selectedRouteName;
	private String selectedTransitType;

	private BroadcastReceiver onReloginFailure = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getStringExtra("selectorName") == ARRIVAL_TIMES_ALERT){
				showErrorAlert(ARRIVAL_TIMES_ALERT);
			}
		}
	};
	
	/**
	 * Copies the route chosen in onItemClick into the application, along with the raw arrivals
	 * array, then opens ArrivalTimesActivity with the full response. If the message has no
	 * parsable arrivals field, an empty string is stored instead. The progress dialog is not
	 * dismissed here; onPause does that once the new activity covers this one.
	 */
	private BroadcastReceiver onArrivalsAnnSuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String arrivalTimesInfo = intent.getStringExtra("message");
			String arrivalTimesString = "";
			try {
				arrivalTimesString = new JSONObject(arrivalTimesInfo).get("arrivals").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.d("receiver", "Got message: " + arrivalTimesInfo);

			myApp.setCurrentRouteID(selectedRouteID);
			myApp.setCurrentRouteName(selectedRouteName);
			myApp.setCurrentTransitType(selectedTransitType);
			myApp.setCurrentArrivalTimeInfo(arrivalTimesString);

			Intent goToArrivalTimes = new Intent(NearbyRouteListActivity.this,
					ArrivalTimesActivity.class);
			goToArrivalTimes.putExtra("arrivalsAnn", arrivalTimesInfo);
			startActivity(goToArrivalTimes);
		}
	};
	
	private BroadcastReceiver onArrivalsAnnFailure = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showErrorAlert(ARRIVAL_TIMES_ALERT);
		}
	};
	
	/**
	 * Repeats the arrivals call for the same stop. The selected-route fields still hold the last
	 * click, so the success receiver stores that same route.
	 */
	private BroadcastReceiver onReloginSuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Retry the arrivals call after a successful relogin
			final String selectorName = intent.getStringExtra("selectorName");
			NearbyRouteListActivity.this.runOnUiThread(new Runnable() {
	            public void run() {
	    			if(selectorName == ARRIVAL_TIMES_ALERT){
	    				apiCalls.arrivalsAnnCall(title);
	    			}
	            }
			});
		}
	};

 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bus_chat_list);
		
        // The application object's string form is saved under appId. If it differs from the saved
        // value, the application has been created anew since the last run, so its state is
        // reloaded from the file that onSaveInstanceState writes.
        this.sharedPreferences = this.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
		String lastAppId = this.sharedPreferences.getString("appId", "");

		// Check whether app is a new app or not
		myApp = ((VelveTecApplication)this.getApplication());
		if (myApp.toString().equalsIgnoreCase(lastAppId)) {
			this.isNewApp = false;
		} else {
			this.isNewApp = true;
		}

		// Save current app ID
        this.sharedPrfEditor = this.sharedPreferences.edit();
		this.sharedPrfEditor.putString("appId", myApp.toString());
		this.sharedPrfEditor.commit();
		
		if (this.isNewApp) {
			myApp.resetFromFile();
			
			// Update error report with app ID
			ACRA.getErrorReporter().putCustomData("Rebuilt App on Activity = ", this.toString());
		}

		// Create the API Object
		this.apiCalls = new API(myApp);

		headerTitle = (TextView) findViewById(R.id.header_title);
		listView = (ListView) findViewById(R.id.listview);
		listView.setDividerHeight(0);

		// Set the header title to the selected stops name
		title = myApp.getCurrentStopName();

		// Get the list of routes serving the current stop
		listOfRoutes = myApp.getCurrentStopRoutesArray();

		// Update title
		headerTitle.setText(title);

		// List view item click listener
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    // Persists application state, so a later onCreate that sees a new application object can
	    // restore it through resetFromFile.
	    myApp.writeToFile();
	}

	@Override
	public void initializeControls() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Reports the touch as handled for ACTION_DOWN; every other action returns false.
		return event.getAction() == MotionEvent.ACTION_DOWN;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Receivers listen only while the activity is in the foreground; onPause removes them, so
		// a response that arrives while paused is not handled.
		LocalBroadcastManager.getInstance(NearbyRouteListActivity.this).registerReceiver(onArrivalsAnnSuccess, new IntentFilter("arrivalsAnnSuccess"));
		LocalBroadcastManager.getInstance(NearbyRouteListActivity.this).registerReceiver(onArrivalsAnnFailure, new IntentFilter("arrivalsAnnFailure"));
		LocalBroadcastManager.getInstance(NearbyRouteListActivity.this).registerReceiver(onReloginSuccess, new IntentFilter("reloginSuccess"));
		LocalBroadcastManager.getInstance(NearbyRouteListActivity.this).registerReceiver(onReloginFailure, new IntentFilter("reloginFailure"));

		FavoriteRoutesActivity.fav_activity = true;
		// The adapter is rebuilt on every resume from the same route array read in onCreate.
		adapter = new ListAdapterForNearByRoute(this, listOfRoutes, myApp);
		listView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			final int position, long id) {

		// onItemClick runs on the UI thread, so runOnUiThread executes this at once, and
		// progressDialog is set before the catch block can dismiss it.
		runOnUiThread(new Runnable() {
            public void run() {
            	progressDialog = new ProgressDialog(NearbyRouteListActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Getting Estimated Arrival Times...");
                progressDialog.show();
            }
		});
		
		try {
			String routeID = listOfRoutes.getString(position);
			selectedRouteName = myApp.getMasterTransitMap().get(routeID).getString(RouteInfo.ROUTE_NAME);
			// The transit type gets a "cta-" prefix: "bus" becomes "cta-bus".
			selectedTransitType = "cta-" + myApp.getMasterTransitMap().get(routeID).getString(RouteInfo.TRANSIT_TYPE);
			// The selected fields are set before the call because the success receiver reads them
			// when the response arrives.
			selectedRouteID = routeID;
			apiCalls.arrivalsAnnCall(title);
		} catch (JSONException e) {
			e.printStackTrace();
			// no call was made, so nothing will dismiss the dialog
			progressDialog.dismiss();
		}
	}

	@Override 
	protected void onDestroy(){
		super.onDestroy();
        LocalBroadcastManager.getInstance(NearbyRouteListActivity.this).unregisterReceiver(onArrivalsAnnSuccess);
        LocalBroadcastManager.getInstance(NearbyRouteListActivity.this).unregisterReceiver(onArrivalsAnnFailure);
        LocalBroadcastManager.getInstance(NearbyRouteListActivity.this).unregisterReceiver(onReloginSuccess);
        LocalBroadcastManager.getInstance(NearbyRouteListActivity.this).unregisterReceiver(onReloginFailure);
        if(this.progressDialog != null) this.progressDialog.dismiss();
	}

	@Override
	public void onPause() {
		super.onPause();
        LocalBroadcastManager.getInstance(NearbyRouteListActivity.this).unregisterReceiver(onArrivalsAnnSuccess);
        LocalBroadcastManager.getInstance(NearbyRouteListActivity.this).unregisterReceiver(onArrivalsAnnFailure);
        LocalBroadcastManager.getInstance(NearbyRouteListActivity.this).unregisterReceiver(onReloginSuccess);
        LocalBroadcastManager.getInstance(NearbyRouteListActivity.this).unregisterReceiver(onReloginFailure);
        // This also clears the progress dialog left showing when the success receiver starts
        // ArrivalTimesActivity.
        if(this.progressDialog != null) this.progressDialog.dismiss();
	}

	private void showErrorAlert(final String alertToShow){
		this.currentAlert = alertToShow;
		runOnUiThread(new Runnable() {
            public void run() {
            	if(NearbyRouteListActivity.this.dialog != null){
            		NearbyRouteListActivity.this.dialog = null;
            	}
				// A fresh builder is made for each alert, with cancelling disabled, so the user
				// has to choose Retry or Cancel.
				NearbyRouteListActivity.this.dialog = new AlertDialog.Builder(NearbyRouteListActivity.this);
				NearbyRouteListActivity.this.dialog.setCancelable(false);
				if(NearbyRouteListActivity.this.currentAlert == ARRIVAL_TIMES_ALERT){
					NearbyRouteListActivity.this.dialog.setTitle("We're Sorry");
					NearbyRouteListActivity.this.dialog.setMessage("Couldn't get the arrival times.  Please make sure you are connected to the internet.");
					NearbyRouteListActivity.this.dialog.setPositiveButton("Retry",
						new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						    	NearbyRouteListActivity.this.runOnUiThread(new Runnable() {
						            public void run() {
						            	// The earlier progress dialog is dismissed before a new
						            	// one is assigned; otherwise the field would drop its
						            	// reference while that dialog is still on screen.
						            	if(NearbyRouteListActivity.this.progressDialog != null) NearbyRouteListActivity.this.progressDialog.dismiss();
						            	progressDialog = new ProgressDialog(NearbyRouteListActivity.this);
						                progressDialog.setCancelable(false);
						                progressDialog.setMessage("Getting Estimated Arrival Times...");
						                progressDialog.show();
						            }
								});
						    	dialog.dismiss();
								RequestParams params = new RequestParams();			
								// Retry logs in again instead of repeating the arrivals call
								// directly. The ARRIVAL_TIMES_ALERT selector comes back in the
								// relogin broadcast, and onReloginSuccess then makes the arrivals
								// call.
								NearbyRouteListActivity.this.apiCalls.reloginWithSelector(myApp, params, ARRIVAL_TIMES_ALERT);
						    }
						});
					NearbyRouteListActivity.this.dialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	NearbyRouteListActivity.this.runOnUiThread(new Runnable() {
					            public void run() {
					            	// Cancel only clears the progress dialog, leaving the list
					            	// ready for another selection.
					            	if(NearbyRouteListActivity.this.progressDialog != null) NearbyRouteListActivity.this.progressDialog.dismiss();
					            }
							});
				        }
					});
				NearbyRouteListActivity.this.dialog.show();
				}
            }
		});
	}

}
