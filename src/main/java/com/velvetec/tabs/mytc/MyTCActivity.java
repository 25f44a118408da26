/*
 * Shows a sectioned list of saved-item categories, message settings and an app tour entry, and
 * lets the user change their screen name. onCreate restores the application state and reads the
 * stored credentials, and onResume registers four local broadcast receivers and rebuilds the list.
 * A tap is routed by its absolute list position to another activity or to the screen-name dialog.
 * Saving a name stores it in screenName and calls the API, whose outcome comes back as broadcasts.
 * A failure offers a retry that logs in again and then resends the same name.
 */
package com.velvetec.tabs.mytc;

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
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.velvetec.application.VelveTecApplication;
import com.velvetec.http.RequestParams;
import com.velvetec.main.AppTourActivity;
import com.velvetec.main.BaseActivity;
import com.velvetec.network.API;
import com.velvetec.tabs.mytc.listAdapters.ListAdapterOtherSavedTypes;
import com.velvetec.tabs.mytc.listAdapters.MyTCListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;

/**
 * Dialogs, alerts and progress spinners are all built on getParent(), so this activity expects to
 * run inside a parent activity that owns the window.
 */
public class MyTCActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	// Data Variables
	public static final String ITEM_TITLE="title";
	public static final String ITEM_CAPTION="caption";
	/**
	 * Used both as the alert kind for showErrorAlert and as the selector name sent with a relogin,
	 * so relogin broadcasts can be matched back to the screen-name flow.
	 */
	public static final String SCREEN_NAME_ALERT = "screenNameAlert";
	private Boolean hasOtherTypesSaved;
	
	/**
	 * Builds one two-line row for the Message Settings section, as a title and caption keyed by
	 * the constants above.
	 */
	public Map<String,?> createItem(String title, String caption){
		Map<String,String> item =new HashMap<String,String>();
		item.put(ITEM_TITLE, title);
		item.put(ITEM_CAPTION, caption);
		return item;
	}

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor sharedPrfEditor;
	private VelveTecApplication myApp;
	private API apiCalls;
	private Dialog dialogForSreenName;
	private ProgressDialog progressDialog;
	/**
	 * Holds the name typed into the dialog until the server confirms it, because the success
	 * receiver and a relogin retry both read it from here.
	 */
	private String screenName;
	private String currentAlert;
	private AlertDialog.Builder dialog;
	/**
	 * uuid and userName are read from preferences in onCreate and are sent as credentials when the
	 * retry button logs in again.
	 */
	private String uuid;
	private String userName;

	/**
	 * Persists the application's in-memory state to file, and onCreate reads it back with
	 * resetFromFile when the activity is rebuilt.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		myApp.writeToFile();
	  }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPreferences = getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
		sharedPreferences.getString("appId", "");
		myApp = (VelveTecApplication)getApplication();
		myApp.resetFromFile();
		// Tags crash reports with the activity instance that rebuilt the application state.
		ACRA.getErrorReporter().putCustomData("Rebuilt App on Activity = ", this.toString());
		sharedPrfEditor = sharedPreferences.edit();
		userName = sharedPreferences.getString("userName", "");
		uuid = sharedPreferences.getString("uuid", "");
		apiCalls = new API(myApp);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Register the broadcasts
		LocalBroadcastManager.getInstance(this).registerReceiver(onSetScreenNameSuccess, new IntentFilter("setScreenName"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onReloginSuccess, new IntentFilter("reloginSuccess"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onSetScreenNameFailure, new IntentFilter("setScreenNameFailure"));
		LocalBroadcastManager.getInstance(this).registerReceiver(onReloginFailure, new IntentFilter("reloginFailure"));
		
		// Determine whether the user has any saved items other than deals or events
		hasOtherTypesSaved = otherTypesSaved();
		
		setUpListView();
	}
	
	// Find out whether types other than deals or events are saved by the user
	private Boolean otherTypesSaved(){
		Boolean valueToReturn = false;
		// Do we have any other types?
		ArrayList<String> tempArray = myApp.getSavedTypesArray();
		for(int i = 0;i<tempArray.size();i++){
			if(tempArray.get(i).equalsIgnoreCase("deal") || tempArray.get(i).equalsIgnoreCase("event")){
				// Don't do anything
			}else{
				valueToReturn = true;
				break;
			}
		}
		return valueToReturn;
	}
	
	/**
	 * Builds a new ListView and replaces the whole content view on each call, which is how
	 * onResume and the save-success path refresh the displayed screen name.
	 */
	public void setUpListView(){
		List<Map<String, ?>> messageSettings = new LinkedList<Map<String, ?>>();
		ArrayList<Map<String,String>> savedItemLabels = new ArrayList<Map<String,String>>();
		
		Map<String,String> dealItem = new HashMap<String,String>();
		dealItem.put("type","deal");
		dealItem.put("label","My Deals");
		
		Map<String,String> eventItem = new HashMap<String,String>();
		eventItem.put("type","event");
		eventItem.put("label","My Events");
		
		Map<String,String> otherItem = new HashMap<String,String>();
		otherItem.put("type","other");
		otherItem.put("label","Other");
		
		savedItemLabels.add(dealItem);
		savedItemLabels.add(eventItem);
		savedItemLabels.add(otherItem);
		
		String userNameString;
		// This fixed username means no real name has been chosen yet, so the row shows "Not Set"
		// instead.
		if(myApp.getCurrentUsername().equalsIgnoreCase("LongestVelveTecAndroidScreenName")){
			userNameString = "Not Set";
		}else{
			userNameString = myApp.getCurrentUsername();
		}
		
		// Message Settings
		messageSettings.add(createItem("Set Screen Name",userNameString));
		messageSettings.add(createItem("Set Content Feeds","Delivery of Deals, Events and More"));	
					
		MyTCListAdapter adapter = new MyTCListAdapter(this);
		
		// The order of the sections fixes the row positions that onItemClick checks, so adding or
		// reordering rows here means changing those numbers too.
		adapter.addSection("Saved Items", new ListAdapterOtherSavedTypes(this,savedItemLabels));
		
		adapter.addSection("Message Settings", new SimpleAdapter(this, messageSettings, R.layout.list_complex, new String[]{ ITEM_TITLE, ITEM_CAPTION }, new int[] { R.id.list_complex_title, R.id.list_complex_caption }));
		
		adapter.addSection("About", new ArrayAdapter<String>(this, R.layout.list_item, new String[]{ "App Tour" }));
		
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		setContentView(list);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
		
		
		// Positions 1 to 3 are the three saved-item rows, 5 is Set Screen Name, 6 is Set Content
		// Feeds and 8 is App Tour. Every other position, such as 0, 4 or 7, does nothing.
		if(position == 1 || position ==2 || position == 3){
			Intent savedItemsActivity = new Intent(this, SavedItemsActivity.class);
				if(position == 1){
					savedItemsActivity.putExtra("type","deal");
					startActivity(savedItemsActivity);
				}else if(position == 2){
					savedItemsActivity.putExtra("type","event");
					startActivity(savedItemsActivity);
				}else if(position == 3){
					// The "other" row opens a separate list activity, so the savedItemsActivity
					// intent built above is left unused on this path.
					Intent otherSavedTypes = new Intent(this, ListOfOtherTypesActivity.class);
					startActivity(otherSavedTypes);
					System.out.println("===> go to other view");
			}
		}
		
		if(position == 5){
			setSreenNameDialogBox();
		}else if(position == 6){
			Intent feedsActivity = new Intent(this,AnnouncementTypeFeedsActivity.class);
			startActivity(feedsActivity);
		}else if(position == 8){
			Intent tour = new Intent(this,AppTourActivity.class);
			startActivity(tour);
		}
	}

	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Saves the confirmed name to preferences, to the application's memory and to file. Dismissing
	 * the dialogs touches views, so it is posted to the UI thread. The list is rebuilt only when
	 * the name dialog exists, so the new name shows in its row.
	 */
	private BroadcastReceiver onSetScreenNameSuccess = new BroadcastReceiver() {   
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  sharedPrfEditor.putString("userName", screenName);
			  myApp.setCurrentUsername(screenName);
			  //Write to both on-disk and in-memory presistence layers.
			  sharedPrfEditor.commit();
		  	  userName = screenName;
			  myApp.writeToFile();
			  runOnUiThread(new Runnable() {
									            	
					public void run() {
						if (progressDialog != null ){
							progressDialog.dismiss();
						}
						  
						if(dialogForSreenName != null){
							dialogForSreenName.dismiss();
						  	setUpListView();
						}
					}						
			 });
		  }
	};
	
	/**
	 * A failed save goes straight to the retry alert, with no relogin first.
	 */
	private BroadcastReceiver onSetScreenNameFailure = new BroadcastReceiver() {   
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  showErrorAlert(SCREEN_NAME_ALERT);
		  }

	};
	/**
	 * When the relogin was started from the screen-name retry, resends the pending name held in
	 * screenName, not the stored userName.
	 */
	private BroadcastReceiver onReloginSuccess = new BroadcastReceiver() {   
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  final String selectorName = intent.getStringExtra("selectorName");
			  runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (SCREEN_NAME_ALERT.equals(selectorName)){
							RequestParams params = new RequestParams();
							params.put("username", screenName);
							apiCalls.setScreenName(params);
						}
					}						
				 });
		  }

	};
	/**
	 * A relogin that fails for the screen-name flow shows the same alert again, so the user can
	 * retry repeatedly.
	 */
	private BroadcastReceiver onReloginFailure= new BroadcastReceiver() {   
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  final String selectorName = intent.getStringExtra("selectorName");
			  if (SCREEN_NAME_ALERT.equals(selectorName)){
				  showErrorAlert(SCREEN_NAME_ALERT);
			  }
		  }
	};
	
	/**
	 * Builds and shows the change-name dialog each time it is called, replacing
	 * dialogForSreenName, which the success receiver later dismisses.
	 */
	private void setSreenNameDialogBox(){
		    dialogForSreenName = new Dialog(getParent());
			dialogForSreenName.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogForSreenName.setContentView(R.layout.change_screen_name);
			TextView textV_title = (TextView) dialogForSreenName.findViewById(R.id.textV_header_change_screenName);
			TextView textV_newScreen_name = (TextView) dialogForSreenName.findViewById(R.id.textV_logo_newName);
			Button btn_changeScreenName = (Button) dialogForSreenName.findViewById(R.id.btn_save_screen_name);
			final EditText edit_newScreenName = (EditText) dialogForSreenName.findViewById(R.id.editT_new_screen_name);
			final Button btn_cancel = (Button) dialogForSreenName.findViewById(R.id.btn_change_name_cancel);
			textV_title.setText("Change Screen Name");
			textV_newScreen_name.setText("New Screen Name:");
			btn_changeScreenName.setText("Save Screen Name");
			dialogForSreenName.show();
			
			btn_cancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialogForSreenName.dismiss();
				}					
			});
	
			btn_changeScreenName.setOnClickListener(new View.OnClickListener() {
				// tell the server to change the screen name

				public void onClick(View arg0) {
					String newScreenName;
					// An empty field is ignored: no request is sent and the dialog stays open.
					if (edit_newScreenName.getText().length() > 0){
						RequestParams params = new RequestParams();
						newScreenName = edit_newScreenName.getText().toString();	
						params.put("username", newScreenName);
						// Stored before the request goes out, because the success receiver and any
						// later relogin retry read the name from this field.
						screenName = edit_newScreenName.getText().toString();
						runOnUiThread(new Runnable() {									
							public void run() {
								progressDialog = new ProgressDialog(getParent());
								progressDialog.setCancelable(false);
								progressDialog.setMessage("Saving Screen Name...");
								progressDialog.show();
							}						
						});
						// Returns without a result; the outcome arrives as a "setScreenName" or
						// "setScreenNameFailure" broadcast.
						apiCalls.setScreenName(params);
					}
				}
			});		  	  
	}
	
	/**
	 * Records which alert to show and builds it on the UI thread. Only SCREEN_NAME_ALERT has
	 * content, so any other value builds an alert that is never shown.
	 */
	private void showErrorAlert(final String alertToShow) {
		currentAlert = alertToShow;
		runOnUiThread(new Runnable() {
			public void run() {
					if (dialog != null) {
						dialog = null;
					}
					// A fresh builder is made each time, so no title, message or buttons carry
					// over from an earlier alert.
					dialog = new AlertDialog.Builder(getParent());
					dialog.setCancelable(false);
					if (currentAlert == SCREEN_NAME_ALERT){
							dialog.setTitle("We're Sorry");
							dialog.setMessage("Couldn't save your screen name.  Please "
									  + "make sure you are connected to the internet and try again.");
							// Retry restarts the spinner and logs in again with the stored
							// userName and uuid, tagged with SCREEN_NAME_ALERT. A successful
							// relogin then resends the pending name through onReloginSuccess.
							dialog.setPositiveButton("Retry",	new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									runOnUiThread(new Runnable() {
										public void run() {
											if (progressDialog != null) {
												progressDialog.dismiss();
											}
											progressDialog = new ProgressDialog(getParent());
											progressDialog.setCancelable(false);
											progressDialog.setMessage("Saving Screen Name...");
											progressDialog.show();
										}

									});
									RequestParams params = new RequestParams();
								    params.put("username", userName);
								    params.put("uuid", uuid);
									apiCalls.reloginWithSelector(myApp, params, SCREEN_NAME_ALERT);
								}
							});
							// Cancel only dismisses the progress spinner; the screen-name dialog
							// stays as it is, so the user can edit the name and save again.
							dialog.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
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

	/**
	 * Unregisters the same four receivers that onPause already removes.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onSetScreenNameSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onReloginSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onSetScreenNameFailure);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onReloginFailure);
	}
	
	/**
	 * Mirrors the registrations in onResume so the receivers are active only while the activity is
	 * in the foreground.
	 */
	@Override
	public void onPause(){
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onSetScreenNameSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onReloginSuccess);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onSetScreenNameFailure);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onReloginFailure);
	}

}
