package com.velvetec.tabs.chat;

import air.com.velvetec.velvetec.R;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.velvetec.application.VelveTecApplication;
import com.velvetec.beans.ChatRoomObject;
import com.velvetec.beans.RecentPostObject;
import com.velvetec.http.RequestParams;
import com.velvetec.main.BaseActivity;
import com.velvetec.network.API;
import com.velvetec.tabs.chat.listAdapters.ListAdapterRecentPosts;
import com.velvetec.tabs.chat.train.ChooseRouteListActivity;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root screen of the chat tab: Train and Bus buttons and the recent posts. The first resume in a
 * process also runs the app's start-up: identity, getAPI, login, then routes, announcement types
 * and recent posts.
 */
public class HomePageActivity extends BaseActivity {

	/**
	 * Rows of ListAdapterRecentPosts; replaced on every recentActivity reply.
	 */
	public static ArrayList<RecentPostObject> listOfRecentPosts = new ArrayList<RecentPostObject>();
	/**
	 * Polling cursor of the chat room (id of the last message shown).
	 */
	public static String lastMessageId;

	private VelveTecApplication myApp;
	private API apiCalls;
	private SharedPreferences sharedPreferences;
	private ListAdapterRecentPosts adapter;
	private ProgressBar progress;
	private AlertDialog.Builder dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_page);
		myApp = (VelveTecApplication) getApplication();
		sharedPreferences = getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
		apiCalls = new API(myApp);
		progress = (ProgressBar) findViewById(R.id.recent_post_progress);
		adapter = new ListAdapterRecentPosts(this);
		((ListView) findViewById(R.id.list_view_recent_posts)).setAdapter(adapter);
		findViewById(R.id.btn_trainChat).setOnClickListener(this);
		findViewById(R.id.btn_busChat).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.registerReceiver(onGetAPISuccess, new IntentFilter("getAPISuccess"));
		lbm.registerReceiver(onLoginUserSuccess, new IntentFilter("loginUserSuccess"));
		lbm.registerReceiver(onAllRoutesSuccess, new IntentFilter("allRoutesSuccess"));
		lbm.registerReceiver(onGetNewAnnTypesSuccess, new IntentFilter("getNewAnnTypesSuccess"));
		lbm.registerReceiver(onRecentActivitySuccess, new IntentFilter("recentActivitySuccess"));
		IntentFilter failures = new IntentFilter("getAPIFailure");
		failures.addAction("loginUserFailure");
		failures.addAction("allRoutesFailure");
		failures.addAction("getNewAnnTypesFailure");
		failures.addAction("recentActivityFailure");
		lbm.registerReceiver(onFailure, failures);
		// Replies that came while paused were missed, so an unfinished start-up starts again.
		if (myApp.getIsInitialized()) {
			progress.setVisibility(View.VISIBLE);
			apiCalls.recentActivity();
		} else {
			startUp();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(onGetAPISuccess);
		lbm.unregisterReceiver(onLoginUserSuccess);
		lbm.unregisterReceiver(onAllRoutesSuccess);
		lbm.unregisterReceiver(onGetNewAnnTypesSuccess);
		lbm.unregisterReceiver(onRecentActivitySuccess);
		lbm.unregisterReceiver(onFailure);
	}

	@Override
	public void onClick(View v) {
		// ChooseRouteListActivity lists trains for "cta-rail" and buses otherwise
		if (v.getId() == R.id.btn_trainChat) {
			myApp.setCurrentTransitType("cta-rail");
		} else {
			myApp.setCurrentTransitType("cta-bus");
		}
		startActivity(new Intent(this, ChooseRouteListActivity.class));
	}

	/**
	 * Identity for the login (a stored uuid, the user name or the placeholder for "not set"), then
	 * getAPI; the receivers below chain the rest.
	 */
	private void startUp() {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// the other screens reload the app state from file when "appId" is not this application
		editor.putString("appId", myApp.toString());
		if (!sharedPreferences.contains("uuid")) {
			editor.putString("uuid", UUID.randomUUID().toString());
		}
		editor.commit();
		myApp.setCurrentUUID(sharedPreferences.getString("uuid", ""));
		myApp.setCurrentUsername(sharedPreferences.getString("userName", "LongestVelveTecAndroidScreenName"));
		try {
			myApp.setAppVersionNumber(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		myApp.loadFavoriteStops();
		progress.setVisibility(View.VISIBLE);
		apiCalls.getAPI();
	}

	private BroadcastReceiver onGetAPISuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// the same login as VelveTecApplication.resetFromFile sends
			RequestParams tempParams = new RequestParams();
			tempParams.put("app_platform", "Android");
			tempParams.put("app_version", myApp.getAppVersionNumber());
			tempParams.put("ann_types", myApp.getGlobalAnnTypesToSend());
			tempParams.put("phone_mcc", myApp.getPhoneMcc());
			tempParams.put("phone_mnc", myApp.getPhoneMnc());
			tempParams.put("phone_type", myApp.getPhoneType());
			tempParams.put("username", myApp.getCurrentUsername());
			tempParams.put("uuid", myApp.getCurrentUUID());
			apiCalls.loginUser(tempParams);
		}
	};

	private BroadcastReceiver onLoginUserSuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			apiCalls.allRoutes();
			apiCalls.getNewAnnouncementTypes();
			apiCalls.recentActivity();
		}
	};

	private BroadcastReceiver onAllRoutesSuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myApp.setAllRoutesResult(intent.getStringExtra("message"));
			checkStartUpDone();
		}
	};

	/**
	 * Writes the DeviceInfo entries the feeds, saved-items and chat screens read: "all_types",
	 * "<type>" (type JSON), "all_subtypes" and "<type>_<subtype>" (subtype JSON, keeping the
	 * user's showType), and the matching lists on the application.
	 */
	private BroadcastReceiver onGetNewAnnTypesSuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONObject annTypesObject = new JSONObject(intent.getStringExtra("message"));
				JSONArray types = annTypesObject.getJSONArray("types");
				JSONArray subtypes = annTypesObject.getJSONArray("subtypes");
				SharedPreferences.Editor editor = sharedPreferences.edit();
				ArrayList<String> typeList = new ArrayList<String>();
				ArrayList<String> subtypeList = new ArrayList<String>();
				ArrayList<ArrayList<String>> annTypes = new ArrayList<ArrayList<String>>();
				ArrayList<String> annToShow = new ArrayList<String>();
				for (int i = 0; i < types.length(); i++) {
					String type = types.getJSONObject(i).getString("type");
					editor.putString(type, types.getJSONObject(i).toString());
					typeList.add(type);
					// the "<type>_<subtype>" keys of this type
					ArrayList<String> keysOfType = new ArrayList<String>();
					for (int j = 0; j < subtypes.length(); j++) {
						JSONObject subtypeObject = subtypes.getJSONObject(j);
						if (!type.equals(subtypeObject.getString("type"))) {
							continue;
						}
						String prefsKey = type + "_" + subtypeObject.getString("subtype");
						if (sharedPreferences.contains(prefsKey)) {
							subtypeObject.put("showType", new JSONObject(sharedPreferences.getString(prefsKey, "")).getString("showType"));
						}
						editor.putString(prefsKey, subtypeObject.toString());
						keysOfType.add(prefsKey);
						if (subtypeObject.getString("showType").equalsIgnoreCase("on")) {
							annToShow.add(prefsKey);
						}
					}
					subtypeList.addAll(keysOfType);
					annTypes.add(keysOfType);
				}
				editor.putString("all_types", TextUtils.join(",", typeList));
				editor.putString("all_subtypes", TextUtils.join(",", subtypeList));
				editor.commit();
				myApp.setMasterListOfTypes(typeList);
				myApp.setMasterListOfSubtypes(subtypeList);
				myApp.setAnnTypes(annTypes);
				myApp.setListOfAnnToShow(annToShow);
				// "a_b,c_d", the form AnnouncementTypeFeedsActivity sends
				myApp.setGlobalAnnTypesToSend(TextUtils.join(",", annToShow));
				checkStartUpDone();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	private BroadcastReceiver onRecentActivitySuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONArray posts = new JSONArray(intent.getStringExtra("message"));
				ArrayList<RecentPostObject> tempList = new ArrayList<RecentPostObject>();
				for (int i = 0; i < posts.length(); i++) {
					JSONObject post = posts.getJSONObject(i);
					RecentPostObject recentPost = new RecentPostObject();
					recentPost.setRouteType(post.optString("route_type"));
					recentPost.setRouteID(post.optString("route"));
					recentPost.setUserName(post.optString("u"));
					recentPost.setTimeSeconds(post.optString("ts"));
					recentPost.setBody(post.optString("body"));
					tempList.add(recentPost);
				}
				listOfRecentPosts = tempList;
				myApp.setListOfRecentPostObject(tempList);
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			progress.setVisibility(View.GONE);
		}
	};

	private BroadcastReceiver onFailure = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showErrorAlert(intent.getAction());
		}
	};

	// Start-up is done once routes and announcement types are both in
	private void checkStartUpDone() {
		if (myApp.getAllRoutesResult() != null && myApp.getMasterListOfTypes() != null) {
			myApp.setIsInitialized(true);
			myApp.writeToFile();
		}
	}

	/**
	 * "We're Sorry" alert. Retry repeats the failed call, or the whole start-up when getAPI or the
	 * login failed; Cancel only closes it. Built on the tab group, which hosts this screen.
	 */
	private void showErrorAlert(final String failedAction) {
		progress.setVisibility(View.GONE);
		dialog = new AlertDialog.Builder(getParent() != null ? getParent() : this);
		dialog.setCancelable(false);
		dialog.setTitle("We're Sorry");
		dialog.setMessage("There was a problem connecting to the server.  Please make sure you are connected to the internet and try again.");
		dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (failedAction.equals("allRoutesFailure")) {
					apiCalls.allRoutes();
				} else if (failedAction.equals("getNewAnnTypesFailure")) {
					apiCalls.getNewAnnouncementTypes();
				} else if (failedAction.equals("recentActivityFailure")) {
					progress.setVisibility(View.VISIBLE);
					apiCalls.recentActivity();
				} else {
					startUp();
				}
			}
		});
		dialog.setNegativeButton("Cancel", null);
		dialog.show();
	}

	/**
	 * Chat messages (oldest first) from <room>/messages/last-50 or since-<id>. Returns null for an
	 * empty array or a body that is not a JSON array, so the chat room's poll is not held up.
	 * Announcements keep their plain fields; their styles are not applied here.
	 */
	public static ArrayList<ChatRoomObject> parseJSONChatRoomDataObject(String json) {
		ArrayList<ChatRoomObject> listToReturn = new ArrayList<ChatRoomObject>();
		try {
			JSONArray messages = new JSONArray(json);
			for (int i = 0; i < messages.length(); i++) {
				JSONObject message = messages.getJSONObject(i);
				ChatRoomObject chatObject = new ChatRoomObject();
				chatObject.setId(message.optString("id"));
				chatObject.setUserName(message.optString("u"));
				chatObject.setTimeSeconds(message.optString("ts"));
				chatObject.setBody(message.optString("body"));
				chatObject.setType(message.optString("type"));
				chatObject.setSubtype(message.optString("subtype"));
				chatObject.setLink(message.optString("l"));
				chatObject.setRoute(message.optString("route"));
				chatObject.setTransitType(message.optString("transit_type"));
				chatObject.setHeaderTextData(message.optString("header"));
				chatObject.setLocationData(message.optString("location"));
				chatObject.setFooter1TextData(message.optString("footer1"));
				chatObject.setTimeData(message.optString("use_date"));
				chatObject.setFooter2TextData(message.optString("footer2"));
				listToReturn.add(chatObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		if (listToReturn.size() == 0) {
			return null;
		}
		return listToReturn;
	}
}
