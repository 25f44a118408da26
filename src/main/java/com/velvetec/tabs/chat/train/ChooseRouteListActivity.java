/*
 * Lists the trains or buses that the application object currently holds. Tapping a row stores that
 * route's ID and name in the application object, then opens ChooseRouteDestinationActivity.
 * onCreate checks whether the application object is a different instance from the one recorded in
 * the "DeviceInfo" preferences and, if so, reloads its state from file. It then picks the list and
 * header from the current transit type. onResume attaches the matching adapter, and
 * onSaveInstanceState writes application state back to file.
 */
package com.velvetec.tabs.chat.train;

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
import android.widget.TextView;

import com.velvetec.api.RouteInfo;
import com.velvetec.application.VelveTecApplication;
import com.velvetec.main.BaseActivity;
import com.velvetec.tabs.chat.listAdapters.ListAdapterBusChat;
import com.velvetec.tabs.chat.listAdapters.ListAdapterTrainChat;

import java.util.ArrayList;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;

public class ChooseRouteListActivity extends BaseActivity{

	private ListView 						listView; 
	private ListAdapterTrainChat			trainAdapter;
	private ListAdapterBusChat				busAdapter;
	private String 							transitType;
	/**
	 * Each entry is one route as a JSONArray whose fields sit at the indexes RouteInfo.ROUTE_ID
	 * and ROUTE_NAME; onItemClick relies on list position matching the index into this list.
	 */
	private ArrayList<JSONArray> 			transitList;
	private TextView 						headerLabel;
	
	
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor sharedPrfEditor;
	private VelveTecApplication myApp;
	private Boolean isNewApp;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_train_chat);
		
		sharedPreferences = this.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
		String lastAppId = sharedPreferences.getString("appId", "");
		myApp = (VelveTecApplication) getApplication(); 
		// A toString that differs from the value stored by the previous screen marks a new
		// application instance, so its state is reloaded from file below.
		if(myApp.toString().equalsIgnoreCase(lastAppId)){
			isNewApp = false;
		}else{
			isNewApp = true;
		}
		
		// Recording this instance's id means the next screen sees a match and skips the reload;
		// commit writes synchronously before continuing.
		sharedPrfEditor = sharedPreferences.edit();
		sharedPrfEditor.putString("appId", myApp.toString());
		sharedPrfEditor.commit();
		
		
		if(isNewApp){
			myApp.resetFromFile();
			ACRA.getErrorReporter().putCustomData("Rebuilt App on Activity = ", toString());
		}
		
		// If the application has no transit type, transitType stays null and the branch below
		// treats it as buses.
		if(myApp.getCurrentTransitType() != null)
			transitType = myApp.getCurrentTransitType();
		
		listView = (ListView)findViewById(R.id.list_view_train_chat);		
		headerLabel = (TextView)findViewById(R.id.textV_header);
		// Only "cta-rail" (any case) selects trains; every other type, or none, is listed as buses.
		if("cta-rail".equalsIgnoreCase(transitType))
		{
			transitList = myApp.getCurrentTrains();
			headerLabel.setText("Trains");
		}else{
			transitList = myApp.getCurrentBuses();
			headerLabel.setText("Buses");
		}
		
		listView.setOnItemClickListener(this);		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		// Persisting here lets a later onCreate that sees a new application instance restore the
		// same state through resetFromFile.
		myApp.writeToFile();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		boolean result = false;
		
		// Only ACTION_DOWN is consumed; every other action returns false.
		if (event.getAction() == MotionEvent.ACTION_DOWN){
			result = true;
		}
		
		return result;
	}

	@Override
	public void onClick(View arg0){
		
	}
	
	@Override
	public void initializeControls(){}
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("===> ChooseRouteListActivity destroyed"+this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		
		// noUpdate is static and shared by screens; it closes this one and is cleared so it takes
		// effect only once.
		if(VelveTecApplication.noUpdate == true){
			finish();
			VelveTecApplication.noUpdate = false;
			
		}else{
			// With no list, no adapter is set and the list stays empty; otherwise a new adapter is
			// built on every resume over the list captured in onCreate.
			if(transitList == null){
			
			}else{

				if("cta-rail".equalsIgnoreCase(transitType)) {
					trainAdapter = new ListAdapterTrainChat(this, transitList);
			
					listView.setAdapter(trainAdapter);
				
				}else{
					busAdapter = new ListAdapterBusChat(this, transitList);
					listView.setAdapter(busAdapter);
				}
			
			}	
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id){		
		
		Intent chooseDestinationActivity = new Intent(this,ChooseRouteDestinationActivity.class);  
		// Tapping position 2 reads transitList.get(2); on a JSONException the stack trace is
		// printed and the destination screen still opens with whatever route the application held
		// before.
		try {
			myApp.setCurrentRouteID(transitList.get(position).getString(RouteInfo.ROUTE_ID));
			myApp.setCurrentRouteName(transitList.get(position).getString(RouteInfo.ROUTE_NAME));
		} catch (JSONException e) {
			e.printStackTrace();
		}  
        startActivity(chooseDestinationActivity); 
	}

}
