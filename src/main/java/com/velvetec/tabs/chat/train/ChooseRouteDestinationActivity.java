/*
 * Lists the destinations of the application's current route and lets the user enter the chat room
 * for one of them. onCreate reads the route id, name, destination and direction arrays and service
 * status from the application's master transit map, fills the header and requests the route's
 * alerts. onResume registers seven local broadcast receivers and builds a rail or bus list
 * adapter. A row tap builds a room name, then either asks for a screen name or asks the API to
 * enter the room. Results come back as local broadcasts whose receivers open the chat room, save
 * the name, replay a request after relogin or show a retry dialog, all sharing the selection
 * fields set on the tap.
 */
package com.velvetec.tabs.chat.train;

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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvetec.api.RouteInfo;
import com.velvetec.application.VelveTecApplication;
import com.velvetec.http.RequestParams;
import com.velvetec.main.BaseActivity;
import com.velvetec.network.API;
import com.velvetec.tabs.chat.listAdapters.ListAdapterBusChatLine;
import com.velvetec.tabs.chat.listAdapters.ListAdapterTrainChatLine;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Passes itself to setOnItemClickListener and overrides onItemClick, onTouch and onClick, so
 * BaseActivity must supply those listener interfaces.
 */
public class ChooseRouteDestinationActivity extends BaseActivity{
	/**
	 * Indexed by the tapped row position, so it must line up with the rows the adapters build from
	 * it.
	 */
	private JSONArray destinationsArray;
	/**
	 * Only handed to the list adapters; row clicks never read it.
	 */
	private JSONArray directionsArray;
	private ListAdapterTrainChatLine trainAdapter;
	private ListAdapterBusChatLine busAdapter;
	/**
	 * Set to routeID on each row click and copied to the application as the current route id once
	 * the room is entered.
	 */
	private String routeColorSelected;
	private String routeDestinationSelected;
	/**
	 * Built as transitType-routeID-destination, e.g. "cta-rail", "Red" and " Howard " give
	 * "cta-rail-Red-Howard"; goToRoom sends it to enterRoom.
	 */
	private String roomNameSelected;
	/**
	 * Set before the save request so the success receiver can store it and the relogin receiver
	 * can resend it.
	 */
	public String screenName;
	public String routeID;
	private String transitType;
	private String title;
	private String subtitle;
	private String routeStatus;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor sharedPrfEditor;
	private AlertDialog.Builder dialog;
	/**
	 * Read inside the UI-thread runnable of showErrorAlert to pick which dialog to build.
	 */
	private String currentAlert;
	private API apiCalls;
	private VelveTecApplication myApp;
	/**
	 * These two selector values go to reloginWithSelector and are compared against the
	 * "selectorName" extra of relogin broadcasts.
	 */
	public static final String SCREEN_NAME_ALERT = "screenNameAlert";
	public static final String ENTER_ROOM_ALERT = "enterRoomAlert";
	private ListView listView;
	private	TextView headerTitle;
	private	TextView headerSubtitle;
	private Button headerIcon;
	private ScrollView warningHolder;
	private Button alertBtn;
	private RelativeLayout alertsCheckingHolder;
	private TextView alertsFoundText;
	private RelativeLayout alertsFoundHolder;
	private RelativeLayout alertsNoneHolder;
	private RelativeLayout innerHolder;
	/**
	 * Shared by the save-name and enter-room flows and not cancelable, so only a receiver or a
	 * dialog button dismisses it.
	 */
	public ProgressDialog progressDialog;
	public Dialog dialogForSreenName;
	private Boolean isNewApp;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_view_train_chat_line);
		/*
		 * THIS IS JUST FOR STICKING STUFF IN SHARED PREFERENCES - NOT FOR features 
		 */
		sharedPreferences = getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
		// The string recorded for the previous application instance; "" when nothing has been
		// stored yet.
		String lastAppId = sharedPreferences.getString("appId", "");
		myApp = (VelveTecApplication)getApplication();
		// A mismatch with the stored string marks the application object as new, which triggers a
		// rebuild from file below.
		if (myApp.toString().equalsIgnoreCase(lastAppId)) {
			isNewApp = false;
		} else {
			isNewApp = true;
		}
		// Records the current instance so later creations in the same process match and skip the
		// rebuild; commit writes synchronously.
		sharedPrfEditor = sharedPreferences.edit();
		sharedPrfEditor.putString("appId", myApp.toString());
		sharedPrfEditor.commit();
		// if coming from a different app that has been closed...
		if (isNewApp == true) {
			// Restores the application's state from the file that onSaveInstanceState writes, and
			// tags crash reports with the activity that did it.
			myApp.resetFromFile();
			ACRA.getErrorReporter().putCustomData("Rebuilt App on Activity = ", this.toString());
		} 
		/*
		 * END 
		 */
		apiCalls = new API(myApp);
		// transitType stays null when the application has none; a null value takes the bus
		// branches, since equalsIgnoreCase(null) returns false.
		if (myApp.getCurrentTransitType() != null) {
			transitType = myApp.getCurrentTransitType();
		}
		if (myApp.getCurrentRouteID() != null) {
			routeID = myApp.getCurrentRouteID();
		}
		title = myApp.getCurrentRouteName();
		routeID = myApp.getCurrentRouteID();
		// Read destinations, directions and route status for this route...
		try {
			// If any read throws, the remaining fields stay null, and the subtitle becomes null too.
			destinationsArray = myApp.getMasterTransitMap().get(routeID).getJSONArray(RouteInfo.DESTINATIONS_ARRAY);
			directionsArray = myApp.getMasterTransitMap().get(routeID).getJSONArray(RouteInfo.DIRECTIONS_ARRAY);
			routeStatus = myApp.getMasterTransitMap().get(routeID).getString(RouteInfo.SERVICE_STATUS);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Created once and reused by every later progress message.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		// The subtitle shows the route's service status string.
		subtitle = routeStatus;
		listView = (ListView) findViewById(R.id.listview);
		headerTitle = (TextView) findViewById(R.id.header_title);
		headerSubtitle = (TextView) findViewById(R.id.header_subtitle);
		headerIcon = (Button) findViewById(R.id.header_icon);
		warningHolder = (ScrollView) findViewById(R.id.warningHolder);
		alertBtn = (Button) findViewById(R.id.alert_btn);
		alertsCheckingHolder = (RelativeLayout) findViewById(R.id.checking_holder);
		alertsFoundText = (TextView) findViewById(R.id.alerts_found_text);
		alertsFoundHolder = (RelativeLayout) findViewById(R.id.alerts_found_holder);
		alertsNoneHolder = (RelativeLayout) findViewById(R.id.none_found_holder);
		innerHolder = (RelativeLayout) findViewById(R.id.innerHolder);
		// Hidden until onRouteAlertsSuccess receives at least one alert.
		alertBtn.setVisibility(View.INVISIBLE);
		if ("cta-rail".equalsIgnoreCase(transitType)) {
			// Rail icons are looked up by name, e.g. routeID "Red" gives "drawable/red_list"; a
			// drawable of that name must exist, because getIdentifier returns 0 otherwise and
			// getDrawable then throws.
			String uri = "drawable/" + routeID.toLowerCase() + "_list";
			int imageResource = getResources().getIdentifier(uri, null, getPackageName());
			Drawable image = getResources().getDrawable(imageResource);
			headerIcon.setBackgroundDrawable(image);
		} else {
			// Buses share one background and show the route id as the button text.
			headerIcon.setBackgroundResource(R.drawable.bus_icon_bkg);	
			headerIcon.setText(routeID);
		}
		headerTitle.setText(title);
		headerSubtitle.setText(subtitle);
		listView.setOnItemClickListener(this);
		// Check for alerts...
		RequestParams routeParams = new RequestParams();
		routeParams.put("route_name", routeID);
		apiCalls.routeAlerts(routeParams);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	   super.onSaveInstanceState(savedInstanceState);
	   // Persists application state on each save, which is what resetFromFile in onCreate reads
	   // back.
	   myApp.writeToFile();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes only ACTION_DOWN; every other action is reported as unhandled.
		if (event.getAction() == MotionEvent.ACTION_DOWN) { return true; }
		return false;
	}
	
	@Override
	public void initializeControls() {
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so API results are only handled while the
		// activity is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(onEnteredRoomSuccess, new IntentFilter("enteredRoom"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onSetScreenNameSuccess, new IntentFilter("setScreenName"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onReloginSuccess, new IntentFilter("reloginSuccess"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onRouteAlertsSuccess, new IntentFilter("routeAlertsSuccess"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onSetScreenNameFailure, new IntentFilter("setScreenNameFailure"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onEnteredRoomFailure, new IntentFilter("enteredRoomFailure"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onReloginFailure, new IntentFilter("reloginFailure"));
		// The adapter is rebuilt on every resume from the arrays read in onCreate, using the same
		// rail test as the header icon.
		if ("cta-rail".equalsIgnoreCase(transitType)) {
			trainAdapter = new ListAdapterTrainChatLine(this, destinationsArray, directionsArray, routeID);
			listView.setAdapter(trainAdapter);	
		}
		else {
			busAdapter = new ListAdapterBusChatLine(this, destinationsArray, directionsArray, routeID);
			listView.setAdapter(busAdapter);
		}
	}

	@Override
	public void onClick(View v)
	{
	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onEnteredRoomSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onSetScreenNameSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onReloginSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onRouteAlertsSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onSetScreenNameFailure);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onEnteredRoomFailure);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onReloginFailure);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Unregisters exactly the seven receivers that onResume registered.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onEnteredRoomSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onSetScreenNameSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onReloginSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onRouteAlertsSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onSetScreenNameFailure);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onEnteredRoomFailure);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onReloginFailure);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		try {
			// arg2 is the tapped row position and picks the destination; the room name uses the
			// trimmed destination.
			roomNameSelected = transitType + "-" + routeID + "-" + ((String)destinationsArray.get(arg2)).trim();
			// The stored destination keeps its surrounding whitespace; only the room name is
			// trimmed.
			routeDestinationSelected = (String)destinationsArray.get(arg2);
			routeColorSelected = routeID;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// When the current username equals this fixed name, a screen name is asked for before
		// entering the room; otherwise the room is entered directly.
		if (myApp.getCurrentUsername().equalsIgnoreCase("LongestVelveTecAndroidScreenName")) {
			launchUsernameModal();
		} else {
			goToRoom();
		}
	}
	
	private void launchUsernameModal() {
		// A new dialog is built on each call; the field keeps it so onSetScreenNameSuccess can
		// dismiss it.
		dialogForSreenName = new Dialog(this);
		dialogForSreenName.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogForSreenName.setContentView(R.layout.change_screen_name);
		Button btn_changeScreenName = (Button)dialogForSreenName.findViewById(R.id.btn_save_screen_name);
		final EditText edit_newScreenName = (EditText)dialogForSreenName.findViewById(R.id.editT_new_screen_name);
		Button btn_cancel = (Button)dialogForSreenName.findViewById(R.id.btn_change_name_cancel);
		dialogForSreenName.show();
		btn_cancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v)
			{
				dialogForSreenName.dismiss();	
			}
		});
		btn_changeScreenName.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v)
			{
				// An empty entry only shows a toast and sends no request.
				if (edit_newScreenName.getText().length() > 0) {
					RequestParams screenNameParams = new RequestParams();
					screenNameParams.put("username", edit_newScreenName.getText().toString());
					screenName = edit_newScreenName.getText().toString();
					// The save result arrives as a "setScreenName" or "setScreenNameFailure"
					// broadcast, which dismisses or replaces this progress message.
					runOnUiThread(new Runnable() {
			      		  public void run() {
			      			progressDialog.setMessage("Saving Screen Name...");
			    			progressDialog.show();
			      		  }
			      	});
					apiCalls.setScreenName(screenNameParams);
				} else {
					Toast.makeText(ChooseRouteDestinationActivity.this, "Please enter a screen name", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Also called after a screen name is saved and when a relogin succeeds for ENTER_ROOM_ALERT;
	 * the result arrives as "enteredRoom" or "enteredRoomFailure".
	 */
	public void goToRoom() {
		runOnUiThread(new Runnable() {
      		  public void run() {
      			progressDialog.setMessage("Entering Message Board...");
    			progressDialog.show();
      		  }
      	});
		apiCalls.enterRoom(roomNameSelected);
	}
	
	private BroadcastReceiver onRouteAlertsSuccess = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String routeAlertsString = intent.getStringExtra("message");
	    	try {
	    		// The "message" extra is parsed as a JSON array of alerts; an empty array leaves
	    		// the alert button hidden and stores nothing.
	    		final JSONArray tempAlertsArray = new JSONArray(routeAlertsString);
	    		if (tempAlertsArray.length() > 0) {
	    			myApp.setCurrentRouteAlertsArray(tempAlertsArray);
		    		alertBtn.setVisibility(View.VISIBLE);
		    		// Only the first alert's severity_score picks the colour: 39 or less gives
		    		// yellow and 40 or more gives red, e.g. 12 is yellow and 45 is red.
		    		int score = Integer.parseInt(tempAlertsArray.getJSONObject(0).getString("severity_score"));
		    		String uri = "";
		    		if (score <= 5) {
		    			uri = "drawable/yellow_alert_btn_selector";
		    		} else if (score > 5 && score <= 39) {
		    			uri = "drawable/yellow_alert_btn_selector";
		    		} else if (score > 39 && score <= 99) {
		    			uri = "drawable/red_alert_btn_selector";
		    		} else {
		    			uri = "drawable/red_alert_btn_selector";
		    		}
		    		int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
		    		Drawable image = context.getResources().getDrawable(imageResource);
		    		alertBtn.setBackgroundDrawable(image);
		    		// The click handler captures this reply's array and copies it and the transit
		    		// type into the application just before opening RouteAlertsActivity.
		    		alertBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{	
							myApp.setCurrentRouteAlertsArray(tempAlertsArray);
							myApp.setCurrentTransitType(transitType);
							Intent openRouteAlerts = new Intent(ChooseRouteDestinationActivity.this, RouteAlertsActivity.class);
							startActivity(openRouteAlerts);
						}					
					});
		    	} 
	    	} catch (JSONException ex) {
	    		ex.printStackTrace();
	    	} 
	    }
	};
	
	private BroadcastReceiver onEnteredRoomSuccess = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String enteredRoomString = intent.getStringExtra("message");
	    	Log.d("receiver", "Got message: " + enteredRoomString);
	    	
	    	// The selection made on the row tap is copied into the application before the chat
	    	// room starts, then the progress dialog is closed.
	    	Intent chatRoomActivity = new Intent(ChooseRouteDestinationActivity.this, TrainChatRoomActivity.class);
	    	myApp.setCurrentTransitType(transitType);
	    	myApp.setCurrentDestination(routeDestinationSelected);
	    	myApp.setCurrentRouteID(routeColorSelected);
	    	myApp.setCurrentRoomName(roomNameSelected);
	    	startActivity(chatRoomActivity);
	    	
	    	runOnUiThread(new Runnable() {
	      		  public void run() {
	      			  if (progressDialog != null) {
	      				  progressDialog.dismiss();
	      			  }
	      		  }
	      	});
	    }
	};
	
	private BroadcastReceiver onReloginSuccess = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// Relogin is started by the Retry buttons in showErrorAlert, which pass the selector
	    	// this extra carries back.
	    	final String selectorName = intent.getStringExtra("selectorName");
	    	
	    	runOnUiThread(new Runnable() {
	      		  public void run() {
	      			// retry whatever failed, based on the selector
	      			if (selectorName == SCREEN_NAME_ALERT) {
			      		RequestParams screenNameParams = new RequestParams();
						// Resends the name typed in the modal, which was kept in screenName.
						screenNameParams.put("username", screenName);
						apiCalls.setScreenName(screenNameParams);
	      			} else if (selectorName == ENTER_ROOM_ALERT){
	      				goToRoom();
	      			}
	      		  }
	      	});
	    }
	};
	
	private BroadcastReceiver onSetScreenNameSuccess = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String setScreenNameString = intent.getStringExtra("message");
	    	Log.d("receiver", "Got message: " + setScreenNameString);
	    	// Saves the name and a "ThirdTabSet" flag to the "DeviceInfo" preferences, updates the
	    	// application and writes it to file, so the placeholder check no longer matches next
	    	// time.
	    	sharedPrfEditor.putString("userName", screenName);
	    	sharedPrfEditor.putString("ThirdTabSet", "true");
			myApp.setCurrentUsername(screenName);
			sharedPrfEditor.commit();
			myApp.writeToFile();
	    	dialogForSreenName.dismiss();
	    	runOnUiThread(new Runnable() {
	      		  public void run() {
	      			  if (progressDialog != null) {
	      				  progressDialog.dismiss();
	      			  }
	      		  }
	      	});
	    	// Continues into the room the user tapped before being asked for a name, reusing
	    	// roomNameSelected.
	    	goToRoom();
	    }
	};
	
	private BroadcastReceiver onSetScreenNameFailure = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// A failed save leads to the retry dialog that goes through relogin.
	    	showErrorAlert(SCREEN_NAME_ALERT);
	    }
	};
	
	private BroadcastReceiver onEnteredRoomFailure = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	showErrorAlert(ENTER_ROOM_ALERT);
	    }
	};
	
	private BroadcastReceiver onReloginFailure = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// Values other than the two selectors show no dialog.
	    	String selectorName = intent.getStringExtra("selectorName");
	    	// show the error alert matching the selector that failed
	    	if (selectorName == SCREEN_NAME_ALERT) {
	    		showErrorAlert(SCREEN_NAME_ALERT);
	    	} else if (selectorName == ENTER_ROOM_ALERT){
	    		showErrorAlert(ENTER_ROOM_ALERT);
	    	}
	    }
	};
	
	private void showErrorAlert(String alertToShow) {
		// Kept in a field because the dialog is built later in the runnable below.
		currentAlert = alertToShow;
		runOnUiThread(new Runnable() {
  		  public void run() {
  			if (dialog != null) {
	    		dialog = null;
  			}
	      	// A new builder is made each time so buttons and text from an earlier alert never
	      	// carry over.
	      	dialog = new AlertDialog.Builder(ChooseRouteDestinationActivity.this);
			// Not cancelable, so the user must choose Retry or Cancel.
			dialog.setCancelable(false);
			if (currentAlert == SCREEN_NAME_ALERT) {
				dialog.setTitle("We're Sorry");
				dialog.setMessage("Couldn't save your screen name.  Please make sure you are connected to the internet and try again.");
				dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						runOnUiThread(new Runnable() {
				      		  public void run() {
				      			  // The earlier progress is closed and shown again with this
				      			  // flow's message while the relogin runs.
				      			  if (progressDialog != null) {
				      				  progressDialog.dismiss();
				      			  }
				      			progressDialog.setMessage("Saving Screen Name...");
				    			progressDialog.show();
				      		  }
				      	});
			    		RequestParams params = new RequestParams();
					 	// Relogin sends empty params; its result arrives as "reloginSuccess" or
					 	// "reloginFailure" with this selector, which either replays the save or
					 	// brings this dialog back.
					 	apiCalls.reloginWithSelector(myApp, params, SCREEN_NAME_ALERT);
					}
				});
				dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Cancel only closes the progress dialog; the name modal stays open for
						// another attempt.
						runOnUiThread(new Runnable() {
				      		  public void run() {
				      			  if (progressDialog != null) {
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
				dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						runOnUiThread(new Runnable() {
				      		  public void run() {
				      			if (progressDialog != null) {
				      				progressDialog.dismiss();
				      			}
				      			progressDialog.setMessage("Entering Message Board...");
				    			progressDialog.show();
				      		  }
				      	});
			    		RequestParams params = new RequestParams();
					 	// Same relogin path as the screen-name retry, but a success replays
					 	// goToRoom with the room chosen earlier.
					 	apiCalls.reloginWithSelector(myApp, params, ENTER_ROOM_ALERT);
					}
				});
				dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Cancel closes the progress dialog and leaves the user on the destination
						// list.
						runOnUiThread(new Runnable() {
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
