/*
 * Lists the types the user has saved content for, except deal and event, and opens
 * SavedItemsActivity for the chosen type. Saved type names come from the application object. Each
 * type's label is read from the JSON stored in the DeviceInfo preferences under that type name.
 * onResume rebuilds arrayOfSavedTypes, switches between the list and the none-saved placeholder,
 * and sets a fresh adapter. onCreate makes the same rebuilt-app check as
 * AnnouncementTypeFeedsActivity and reloads state from file when the application instance has
 * changed.
 */
package com.velvetec.tabs.mytc;

import air.com.velvetec.velvetec.R;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvetec.application.VelveTecApplication;
import com.velvetec.main.BaseActivity;
import com.velvetec.tabs.mytc.listAdapters.ListAdapterOtherSavedTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class ListOfOtherTypesActivity extends BaseActivity {

	private ListView listView;
	/**
	 * Each map holds a type and a label. onItemClick indexes this list by position, so it must
	 * match the adapter's rows.
	 */
	private ArrayList<Map<String, String>> arrayOfSavedTypes;
	private ListAdapterOtherSavedTypes listAdapter;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor sharedPrfEditor;
	private VelveTecApplication myApp;

	private RelativeLayout noneSavedHolder;

	private TextView headerLabel;

	private Boolean isNewApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_of_other_types);
		// check if app was rebuilt from memory and then reload from file
		sharedPreferences = getSharedPreferences("DeviceInfo",
				Context.MODE_PRIVATE);
		String lastAppId = sharedPreferences.getString("appId", "");
		myApp = (VelveTecApplication) getApplication();
		// A stored appId that differs from the current application's toString means the process
		// was rebuilt, so resetFromFile restores the saved state.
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
		listView = (ListView) findViewById(R.id.listview);
		headerLabel = (TextView) findViewById(R.id.header_title);
		noneSavedHolder = (RelativeLayout) findViewById(R.id.none_saved_holder);
		headerLabel.setText("Other Saved Content");
	}
	
	@Override
	public void initializeControls() {
	}
	
	/**
	 * Adds entries directly to arrayOfSavedTypes, which onResume has just replaced. onResume reads
	 * that field, not the returned list.
	 */
	private ArrayList<Map<String, String>> createListOfOtherSavedTypes() {
		ArrayList<Map<String, String>> tempList = new ArrayList<Map<String, String>>();
		//get user saved types from global app variable
		ArrayList<String> tempListOfSavedTypes = myApp.getSavedTypesArray();
		if (tempListOfSavedTypes.size() > 0) { //if there are any saved types
			for (int i = 0; i < tempListOfSavedTypes.size(); i++) {
				try {
					// A type with nothing stored gives an empty string, which does not parse, so
					// the catch skips it. A stored object without type_label is skipped the same
					// way.
					JSONObject tempObject = new JSONObject(sharedPreferences.getString(tempListOfSavedTypes.get(i), ""));
					// Matched ignoring case, so Deal or EVENT is also left out.
					if (tempListOfSavedTypes.get(i).equalsIgnoreCase("deal") || tempListOfSavedTypes.get(i).equalsIgnoreCase("event") ) {
						//dont add deals and events to this list as they are handled by different lists
					} else {
						//add item to array list here
						Map<String, String> tempItem = new HashMap<String, String>();
						tempItem.put("type", tempListOfSavedTypes.get(i));
						tempItem.put("label", tempObject.getString("type_label"));
						arrayOfSavedTypes.add(tempItem); 
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return tempList;
	}
			
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// save to file just incase it gets killed and can pull data back
		myApp.writeToFile();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// rebuild the list of saved types each time the page is shown
		arrayOfSavedTypes = new ArrayList<Map<String, String>>();
		createListOfOtherSavedTypes();
		// With no rows, the list is hidden and the none-saved placeholder is shown in its place.
		if (arrayOfSavedTypes.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			noneSavedHolder.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			noneSavedHolder.setVisibility(View.VISIBLE);
		}
		listView.setOnItemClickListener(this);
		// A new adapter over the rebuilt list is set on every resume instead of refreshing the old
		// one.
		listAdapter = new ListAdapterOtherSavedTypes(this, arrayOfSavedTypes);
		listView.setAdapter(listAdapter);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the press-down is consumed, and every other touch action returns false.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// opens the saved items of the clicked type
		Intent savedItemsActivity = new Intent(this, SavedItemsActivity.class);
		// Passes the raw type name, for example news, as the type extra that SavedItemsActivity
		// receives.
		savedItemsActivity.putExtra("type", arrayOfSavedTypes.get(position).get("type"));
		startActivity(savedItemsActivity);
	}
	
	@Override
	public void onClick(View v) {
	}
}
