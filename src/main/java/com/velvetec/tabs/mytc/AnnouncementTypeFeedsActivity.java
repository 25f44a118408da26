/*
 * Shows announcement subtypes in one section per type and lets the user switch each one on or off.
 * Type and subtype names come as comma-separated lists from the DeviceInfo preferences, and each
 * subtype's JSON settings are read from the preferences under the subtype name. setUpListView
 * builds the sections and seeds the static annTypesArray with every subtype whose showType is on.
 * onItemClick toggles the row map, the stored JSON and that array together. onBackPressed then
 * joins the array into a comma-separated string, gives it to the application object and sends it
 * through the API.
 */
package com.velvetec.tabs.mytc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velvetec.application.VelveTecApplication;
import com.velvetec.http.RequestParams;
import com.velvetec.main.BaseActivity;
import com.velvetec.network.API;
import com.velvetec.tabs.mytc.listAdapters.AnnouncementTypesListAdapter;
import com.velvetec.tabs.mytc.listAdapters.MyTCListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementTypeFeedsActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private VelveTecApplication myApp;

	private API apiCalls;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor sharedPrfEditor;
	private Boolean isNewApp;
	MyTCListAdapter adapter;
	
	ListView list;
	public static final String SUB_TYPE_LABEL = "subtype_label";
	public static final String IS_ON = "isOn";
	public static final String TYPE = "type";
	public static final String SUBTYPE = "subtype";
	/**
	 * Static list of type_subtype keys currently switched on, for example news_local. onCreate
	 * recreates it before setUpListView fills it, and addAnnSubtypeToArray keeps out entries that
	 * differ only by case.
	 */
	private static ArrayList<String> annTypesArray;

	/**
	 * Builds one row map that AnnouncementTypesListAdapter and onItemClick read. isOn holds the
	 * showType text, on or off, and is overwritten in place when the row is toggled.
	 */
	public Map<String, ?> createItem(String typelabel, String isOn, String type, String subtype) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(SUB_TYPE_LABEL, typelabel);
		item.put(IS_ON, isOn);
		item.put(TYPE, type);
		item.put(SUBTYPE, subtype);
		return item;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// check if app was rebuilt from memory and then reload from file
		sharedPreferences = getSharedPreferences("DeviceInfo",
				Context.MODE_PRIVATE);
		// The application object's toString is stored as appId. A different value means the
		// process was recreated, so the state written to file in onSaveInstanceState is reloaded.
		String lastAppId = sharedPreferences.getString("appId", "");
		myApp = (VelveTecApplication) getApplication();
		if (myApp.toString().equalsIgnoreCase(lastAppId)) {
			isNewApp = false;
		} else {
			isNewApp = true;
		}
		sharedPrfEditor = sharedPreferences.edit();
		sharedPrfEditor.putString("appId", myApp.toString());
		sharedPrfEditor.commit();
		if (isNewApp) {
			myApp.resetFromFile();
			ACRA.getErrorReporter().putCustomData(
					"Rebuilt App on Activity = ", toString());
		}
		apiCalls = new API(myApp);
		// Must exist before setUpListView, which adds to it through addAnnSubtypeToArray.
		annTypesArray = new ArrayList<String>();
		try {
			setUpListView();
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		list.setOnItemClickListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// save to file just incase it gets killed and can pull data back
		myApp.writeToFile();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
	}

	public void setUpListView() throws JSONException {
		sharedPreferences = getSharedPreferences("DeviceInfo",
				Context.MODE_PRIVATE);
		String allTypesString = sharedPreferences.getString("all_types", "");
		// Splitting on a comma with optional whitespace on either side turns "news , deal" into
		// [news, deal].
		List<String> tempTypesArray = Arrays.asList(allTypesString
				.split("\\s*,\\s*"));
		String allSubtypesString = sharedPreferences
				.getString("all_subtypes", "");
		List<String> tempSubtypesArray = Arrays.asList(allSubtypesString
				.split("\\s*,\\s*"));
		adapter = new MyTCListAdapter(this);
		
		// create ListAdapter for each section
		for (int i = 0; i < tempTypesArray.size(); i++) {
			String currentType = tempTypesArray.get(i);
			List<Map<String, ?>> tempList = new LinkedList<Map<String, ?>>();
			String currentTypeLabel = null;
			for (int j = 0; j < tempSubtypesArray.size(); j++) {
				// Each subtype name is itself a prefs key holding its JSON settings. A subtype with
				// no stored settings (none are stored before the types first arrive) is left out.
				if (!sharedPreferences.contains(tempSubtypesArray.get(j)))
					continue;
				JSONObject tempSubtypeObject = new JSONObject(
						sharedPreferences.getString(tempSubtypesArray.get(j),
								"none"));
				String tempSettingsLabel = tempSubtypeObject.get("settings_label").toString();
				String tempShowType = tempSubtypeObject.get("showType").toString();
				String type = tempSubtypeObject.get("type").toString();
				String subtype = tempSubtypeObject.get("subtype").toString();
				String hidden = tempSubtypeObject.get("hidden").toString();
				if (currentType.equalsIgnoreCase(type)) {
					// Only subtypes whose hidden value is f get a row. The section label comes
					// from the last such subtype, so a type whose subtypes are all hidden is added
					// with a null label and an empty list.
					if (hidden.equalsIgnoreCase("f")) {
						tempList.add(createItem(tempSettingsLabel, tempShowType,
								type, subtype));
						currentTypeLabel = tempSubtypeObject.getString("type_label").toString();
					}
					// Hidden subtypes that are switched on are still recorded here, so they are
					// included in what onBackPressed sends.
					if (tempShowType.equalsIgnoreCase("on")){
						String stringToStore = type + "_" + subtype;
						addAnnSubtypeToArray(stringToStore);
					}
				}
			}
			adapter.addSection(currentTypeLabel, new AnnouncementTypesListAdapter(this, tempList));
		}

		list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		setContentView(list);
	}
	
	/**
	 * Appends subtypeName unless an equal string, ignoring case, is already present. The else
	 * branch handles the empty list, where the loop would not run.
	 */
	public static void addAnnSubtypeToArray(String subtypeName) {
		if (annTypesArray.size() != 0) {
			Boolean matchFound = null;
			for (int i = 0; i < annTypesArray.size(); i++) {
				if (subtypeName.equalsIgnoreCase(annTypesArray.get(i)
						.toString())) {
					matchFound = true;
					break;
				} else {
					matchFound = false;
				}
			}
			if (matchFound != true) {
				annTypesArray.add(subtypeName);
			}
		} else {
			annTypesArray.add(subtypeName);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is resolved through the sectioned adapter. Type and subtype are joined into
		// the key, so news and local give news_local.
		String typeString = ((Map<String, Object>)adapter.getItem(position)).get(TYPE).toString();
        String subtypeString = ((Map<String, Object>)adapter.getItem(position)).get(SUBTYPE).toString();
        String prefsKey = typeString + "_" + subtypeString;
	    // When nothing is stored under the key, the empty string fails to parse. The catch then
	    // prints the error, and neither the row nor the stored settings change.
	    String jsonForSubtype = sharedPreferences.getString(prefsKey, "");
	    // toggle the clicked subtype and store its settings in sharedPreferences
	    try {
	    	JSONObject tempSettingsJSONObject = new JSONObject(jsonForSubtype);
	    	// A value of on flips to off, and anything else flips to on. Each branch updates the
	    	// row map, the stored showType and annTypesArray so the three stay in step.
	    	if (((Map<String, Object>) adapter.getItem(position)).get(IS_ON).toString().equalsIgnoreCase("on")) {
	    		((Map<String, Object>) adapter.getItem(position)).put(IS_ON ,"off");
	    		tempSettingsJSONObject.put("showType", "off");
	    		sharedPrfEditor = sharedPreferences.edit();
	    		sharedPrfEditor.putString(prefsKey,
	    				tempSettingsJSONObject.toString());
	    		sharedPrfEditor.commit();
	    		annTypesArray.remove(prefsKey);
	    	} else {
	    		((Map<String, Object>) adapter.getItem(position)).put(IS_ON, "on");
	    		tempSettingsJSONObject.put("showType", "on");
	    		sharedPrfEditor = sharedPreferences.edit();
	    		sharedPrfEditor.putString(prefsKey,
	    				tempSettingsJSONObject.toString());
	    		sharedPrfEditor.commit();
	    		addAnnSubtypeToArray(prefsKey);
	    	}
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	}	    	
	    	// Runs even after a parse failure, so the list redraws with the row's current isOn
	    	// value.
	    	adapter.notifyDataSetChanged();
	}
		
	@Override
	public void onBackPressed() {
		// Nothing is saved or sent while no types are known; once they are, the chosen subtypes
		// are, none included.
		if (!sharedPreferences.getString("all_types", "").equals("")) {
			myApp.setListOfAnnToShow(annTypesArray);
			// The list's toString gives "[news_local, deal_food]". Dropping the first and last
			// characters and all spaces yields "news_local,deal_food".
			String annTypesToSend = annTypesArray.toString().substring(1, annTypesArray.toString().length()-1).replace(" ","");
			myApp.setGlobalAnnTypesToSend(annTypesToSend);
			RequestParams setAnnParams = new RequestParams();
			setAnnParams.put("ann_types", annTypesToSend);
			apiCalls.setAnnTypes(setAnnParams);
			// kept in the saved state too, which later screens restore and log in with
			myApp.writeToFile();
		}
		super.onBackPressed();
	}

}
