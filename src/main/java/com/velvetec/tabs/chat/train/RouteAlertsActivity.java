/*
 * Shows the service alerts for the route currently selected in the application object: a header
 * with the route icon, name and status, and a list of alerts. onCreate first runs the same
 * application-instance check as the other screens, reloading state from file when the instance
 * changed. It then reads the transit type, route ID and alerts array from the application, and
 * looks the route up in the master transit map for its status and name. Finally it chooses the
 * icon style by transit type. Apart from onCreate and onSaveInstanceState, the listener callbacks
 * do nothing.
 */
package com.velvetec.tabs.chat.train;

import air.com.velvetec.velvetec.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velvetec.api.RouteInfo;
import com.velvetec.application.VelveTecApplication;
import com.velvetec.main.BaseActivity;
import com.velvetec.tabs.chat.listAdapters.ListAdapterRouteAlerts;

import org.acra.ACRA;
import org.json.JSONArray;

public class RouteAlertsActivity extends BaseActivity {

	private TextView headerTitle;
	private TextView headerSubtitle;
	private Button routeIcon;
	private ListView alertsListView;
	
	private VelveTecApplication myApp;
	private ListAdapterRouteAlerts adapter;
	
	
	/**
	 * Left null when the application holds no alerts array; it is handed to the adapter as is.
	 */
	private JSONArray routeAlertsArray;
	private String transitType;
	private String routeID;
	private String routeName;
	private String routeStatus;
	
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor sharedPrfEditor;
	private Boolean isNewApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.route_alerts_layout);
		
		sharedPreferences = this.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
		String lastAppId = sharedPreferences.getString("appId", "");
		myApp = (VelveTecApplication) getApplication(); 
		// A toString different from the stored "appId" marks a new application instance, whose
		// state is then reloaded from file.
		if(myApp.toString().equalsIgnoreCase(lastAppId)){
			isNewApp = false;
		}else{
			isNewApp = true;
		}
		
		sharedPrfEditor = sharedPreferences.edit();
		sharedPrfEditor.putString("appId", myApp.toString());
		sharedPrfEditor.commit();
		
		
		if(isNewApp){
			myApp.resetFromFile();
			ACRA.getErrorReporter().putCustomData("Rebuilt App on Activity = ", toString());
		}
		
		if(myApp.getCurrentTransitType() != null)
			transitType = myApp.getCurrentTransitType();

		// routeID is the key into the master transit map and also the icon name and bus label
		// below.
		if(myApp.getCurrentRouteID() != null)
			routeID = myApp.getCurrentRouteID();
		
		if(myApp.getCurrentRouteAlertsArray() != null)
			routeAlertsArray = myApp.getCurrentRouteAlertsArray();
		
		
		routeIcon = (Button) findViewById(R.id.header_icon);
		headerTitle = (TextView) findViewById(R.id.header_title);
		headerSubtitle = (TextView) findViewById(R.id.header_subtitle);
		alertsListView = (ListView) findViewById(R.id.route_alerts_list);

		
		//Use masterTransitMap to get routeName and routeStatus
		try {
			// Each check only attaches a custom-data entry naming the null link to any later ACRA
			// crash report; execution continues either way.
			if(myApp == null)
                ACRA.getErrorReporter().putCustomData("myApp", "IS NULL");
			if(myApp.getMasterTransitMap() == null)
                ACRA.getErrorReporter().putCustomData("myApp.getMasterTransitMap()", "IS NULL");
			if(routeID == null)
                ACRA.getErrorReporter().putCustomData("routeID", "IS NULL");
			if(myApp.getMasterTransitMap().get(routeID) == null)
                ACRA.getErrorReporter().putCustomData("((JSONArray) myApp.getMasterTransitMap().get(routeID))", "IS NULL");
			// JSONArray.getString throws JSONException when the index is missing, and a route that
			// isn't in the map throws NullPointerException; the catch below logs either.
			if (myApp.getMasterTransitMap().get(routeID).getString(RouteInfo.SERVICE_STATUS) == null)
                ACRA.getErrorReporter().putCustomData("((JSONArray) myApp.getMasterTransitMap().get(routeID)).getString(RouteInfo.SERVICE_STATUS)", "IS NULL");
			
			// If anything in the try block throws, routeStatus and routeName remain null and the
			// header texts are set from those nulls.
			routeStatus = myApp.getMasterTransitMap().get(routeID).getString(RouteInfo.SERVICE_STATUS);
			routeName = myApp.getMasterTransitMap().get(routeID).getString(RouteInfo.ROUTE_NAME);
						
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// For rail, the icon is a drawable found by name: route ID "Red" becomes
		// "drawable/red_list", resolved in this app's package.
		if("cta-rail".equalsIgnoreCase(transitType)){
			//Set routeIcon bkg if CTA-Rail or simply text name of route if CTA-Bus
			
			String iconUri = "drawable/" + routeID.toLowerCase() + "_list";
		    int iconResource = getResources().getIdentifier(iconUri, null, getPackageName());
			Drawable iconDrawable = getResources().getDrawable(iconResource);
			routeIcon.setBackgroundDrawable(iconDrawable);
		}else{
			// Buses share one generic background with the route ID drawn as text.
			routeIcon.setBackgroundResource(R.drawable.bus_icon_bkg);
			routeIcon.setText(routeID);
		}
		
		headerTitle.setText(routeName);
		headerSubtitle.setText(routeStatus);
		
		adapter = new ListAdapterRouteAlerts(this, routeAlertsArray);
		alertsListView.setAdapter(adapter);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		// Saves application state so a rebuilt instance can restore it in onCreate.
		myApp.writeToFile();
	}

	@Override
	public void initializeControls() { }

	@Override
	public void onClick(View v) { }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) { }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves touches to the views' normal handling.
		return false;
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}

}
