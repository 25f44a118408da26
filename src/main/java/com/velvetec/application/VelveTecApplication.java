/*
 * Holds the app-wide state that activities share: route lists, favorite stops, chat and post
 * lists, and the device's latest location and cell-network details. onCreate registers telephony
 * listeners and starts location updates. onActivityPause and onActivityResume then switch between
 * frequent GPS-plus-network updates and slow network-only updates, depending on whether the same
 * activity stays paused for three seconds. writeToFile serializes most of this state into one
 * AppSaver file, and resetFromFile reads it back, reloads favorites from the database, restarts
 * location updates and sends a login request. Chat room objects can also be stored one file per
 * item under files/types/<type>/<id>.
 */
package com.velvetec.application;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.velvetec.api.RouteInfo;
import com.velvetec.beans.AppSaver;
import com.velvetec.beans.ChatRoomObject;
import com.velvetec.beans.RecentPostObject;
import com.velvetec.beans.TransitStopObject;
import com.velvetec.database.AllQueriesFavoriteRouteClass;
import com.velvetec.http.RequestParams;
import com.velvetec.main.BaseActivity;
import com.velvetec.network.API;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * ACRA reads this annotation when ACRA.init(this) runs in onCreate. The custom data added in
 * onCreate, onLowMemory and onTerminate is attached to the reports it sends.
 */
@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY") 
/**
 *
 * The main Application of Transit Chatter.  Retrieves and updates the devices location,
    will hold and manage all data used in the application, between the various activities.
 *
 */
public class VelveTecApplication extends Application {
    /**
     * Assigned in onCreate, so getAppContext returns null if it is called before the application
     * has been created.
     */
    private static Context context; 
    /**
     * Static and assigned in onCreate before any runnable that uses it can be posted; all three
     * location runnables and both init methods read it.
     */
    private static LocationManager locManager;
    /**
     * Assigned in initTelephonyListeners and read again inside the phone state listener to fetch
     * the network operator whenever the cell location changes.
     */
    private static TelephonyManager telManager;
    
    private String currentRouteName;
    private String currentStopName;
    private String currentDestination;
    private String appVersionNumber;
    private String currentArrivalTimeInfo; //The currently requested arrival time information (train or bus)
    private String currentUsername; //The username of the current user
    /**
     * Both lists stay null until setAllRoutesInfo runs, which replaces them with new lists on
     * every call.
     */
    private ArrayList<JSONArray> currentTrains = null; //Current list of train routes
    private ArrayList<JSONArray> currentBuses = null; //Current list of bus routes
    private ArrayList<TransitStopObject> favoriteStops; //list of favorite routes
    private Cursor favoriteStopsCursor = null; //favorite stops in cursor form
    private ArrayList<ChatRoomObject> listOfChatObject; //List of chat rooms to show
    private ArrayList<RecentPostObject> listOfRecentPostObject; //list of recent posts to show
    private JSONArray allRoutesInfo; //transit time train information
    private JSONArray currentStopRoutesArray; //list of stops per route
    private JSONArray currentRouteAlertsArray; //routes alerts
    /**
     * Only stored and returned here; it is carried across restarts by writeToFile and
     * resetFromFile.
     */
    private Map<?, ?> deviceMap = null; //device information prior to sending to server
    private Boolean thirdTabSet = false; //set to true for first time for tab bar
    private String listOfRouteStops = null; //list of name of all the stop associated with the route currently being viewed
    /**
     * Static, so it lives as long as the process; setListOfFavoriteStops appends to it rather than
     * replacing it.
     */
    public static ArrayList<HashMap<String, String>> listOfFavoriteStops = new ArrayList<HashMap<String, String>>(); //holds list of all the favorite stops
    /**
     * Static, yet saved into and restored from the AppSaver file along with the instance fields.
     */
    public static boolean noUpdate = false; //set when a message cannot be sent to be reposted after failure
    /**
     * These five flags are static, so there is one value per process even though their setters and
     * getters are instance methods.
     */
    private static Boolean isAPIChecking = false; 
    private static Boolean isAPIChecked= false;
    private static Boolean isLoggingIn = false;
    private static Boolean isLoggedIn = false;
    private static Boolean isGettingAllRoutes = false;
    private String currentRouteID; //Current route ID
    private String currentRoomName; //current chat room name
    private String currentUUID; //current UUID
    private String currentTransitType; //current transit type
    public static DefaultHttpClient client; //HTTP session, it is held here
    /**
     * Rebuilt by setAllRoutesInfo; its values are the same JSONArray row objects held in
     * currentTrains and currentBuses, so a change made through one is seen through the other.
     */
    private HashMap<String, JSONArray> masterTransitMap; //Hash Map of transit information with the route ID as as index
    private Boolean isFirstTrackerVisit = true;
    private Boolean hasTempUserStatus = true;
    private Boolean isInitialized = false;
    /**
     * The five location values start at 0.0 and are overwritten by locationListener or by
     * resetFromFile.
     */
    private double locationLatitude; //Last location latitude
    private double locationLongitude; //LAst location longitude
    private double locationAltitude; //last location altitude
    private double locationSpeed; //last location speed
    private double locationAccuracy; //last location accuracy
    /**
     * Written by the phone state listener callbacks and by resetFromFile; until then each reads 0.
     */
    private int phoneServiceState, cellDataNetworkType, cellDataState, cellId1, cellId2, cellId3, phoneType;
    /**
     * Remain null until an operator string longer than three characters is seen, so getters can
     * return null.
     */
    private String phoneMcc, phoneMnc, cellMcc, cellMnc;
    private String globalAnnTypesToSend;
    private ArrayList<String> masterListOfTypes;
    private ArrayList<String> masterListOfSubtypes;
    private ArrayList<ArrayList<String>> annTypes;
    private ArrayList<String> listOfAnnToShow;
    /**
     * All three handlers are created while the Application object is constructed, so the runnables
     * posted to them run on that thread's looper.
     */
    private Handler checkViewHandler = new Handler();
    private Runnable checkViewRunnable;
    private Runnable initForegroundRunnable;
    private Runnable initBackgroundRunnable;
    private Handler initForegroundHandler = new Handler();
    private Handler initBackgroundHandler = new Handler();
    private Boolean hasAllRoutes = false;
    private String allRoutesResult = null;
    private String closestStopsResult = null;
    private ChatRoomObject currentChatRoomObject;
    /**
     * Class names of the last resumed activity (currentViewID) and the last paused activity
     * (lastViewID); checkViewRunnable compares them to tell an app switch from a screen change.
     */
    public String currentViewID = "";
    public String lastViewID = "";
    /**
     * Created on the first addApplicationLifecycleCallbacks call, so it is null until a listener
     * registers.
     */
    private ArrayList<ApplicationLifecycleCallbacks> mListeners;

    
    /**
     * Implementations are registered through addApplicationLifecycleCallbacks and kept in
     * mListeners.
     */
    public interface ApplicationLifecycleCallbacks {
        public void onApplicationResume();  
        public void onApplicationPause();  
     } 
    
    public static Context getAppContext() {
        return VelveTecApplication.context;
    }
    
    /**
     * Adds a marker entry to the ACRA error reporter, so a later crash report shows that low
     * memory was signalled.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.out.println("MyApp is low on memory");
        ACRA.getErrorReporter().putCustomData("Low memory called", "MyApp Low Memory");
    }
 
    public void onTerminate() {
        super.onTerminate();
        System.out.println("MyApp was terminated");
        ACRA.getErrorReporter().putCustomData("Terminated called", "MyApp terminated");
    }
 
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        System.out.println("MyApp config was changed");
    }
    
    /**
     * Rebuilds favoriteStops from the database on every call and discards the previous list, so
     * the list always mirrors the stored rows in cursor order. With no rows the result is an empty
     * list, not null. The database column color_or_no fills the route ID and boundType fills the
     * last direction. The cursor and the database are both closed before the method returns, so a
     * caller cannot keep using the cursor.
     */
    public void loadFavoriteStops() {
        favoriteStops = new ArrayList<TransitStopObject>(); //clear out list beforehand
        favoriteStopsCursor = AllQueriesFavoriteRouteClass.selectFavoriteRoutes(this); //open cursor
        favoriteStopsCursor.getCount(); //get count of cursor
        if (favoriteStopsCursor.getCount() > 0) {
            // The count check above keeps this do-while from reading a row from an empty cursor;
            // moveToFirst must come first because the loop body reads before it advances.
            favoriteStopsCursor.moveToFirst(); //move to first row
            do {
                //load favorite stops
                TransitStopObject tempTransitStopObject = new TransitStopObject();
                tempTransitStopObject.setRouteName(favoriteStopsCursor.getString(favoriteStopsCursor.getColumnIndex("route_name")));
                tempTransitStopObject.setStopName(favoriteStopsCursor.getString(favoriteStopsCursor.getColumnIndex("stop_name")));
                tempTransitStopObject.setRouteID(favoriteStopsCursor.getString(favoriteStopsCursor.getColumnIndex("color_or_no")));
                tempTransitStopObject.setLastDirection(favoriteStopsCursor.getString(favoriteStopsCursor.getColumnIndex("boundType")));
                tempTransitStopObject.setTransitType(favoriteStopsCursor.getString(favoriteStopsCursor.getColumnIndex("transit_type")));
                favoriteStops.add(tempTransitStopObject);
            } while (favoriteStopsCursor.moveToNext()); //load each favorite stop onto array, loop to get all stops
        }
        // The cursor is closed before the database resources are released.
        AllQueriesFavoriteRouteClass.closeCursor(favoriteStopsCursor); //close the cursor
        AllQueriesFavoriteRouteClass.closeResources(); //close the database
    }
    
    /**
     * Saves the stop and then reloads the whole list, so favoriteStops picks up the new entry in
     * the database's order rather than at the end.
     */
    public void addFavoriteStop(TransitStopObject tStopObject) {
        AllQueriesFavoriteRouteClass.saveFavoriteStop(tStopObject, this); //add favorite stop to database
        loadFavoriteStops(); //reload all favorite stops
    }
    
    /**
     * Deletes the stop from the database and reloads everything, so the in-memory list never keeps
     * a removed entry.
     */
    public void removeFavoriteStop(TransitStopObject tStopObject) {
        AllQueriesFavoriteRouteClass.deleteFavoriteStop(tStopObject, this); //remove stop from database
        loadFavoriteStops();
    }
    
    /**
     * Returns the live list, not a copy; it is null until loadFavoriteStops has run once.
     */
    public ArrayList<TransitStopObject> getFavoriteStopsArray() {
        return favoriteStops;
    }
    
    public void setCurrentChatRoomObject(ChatRoomObject chatRoomObject) {
        currentChatRoomObject = chatRoomObject;
    }
    
    public ChatRoomObject getCurrentChatRoomObject() {
        return currentChatRoomObject;
    }
    
    /**
     * Each element of readInArray must itself be a JSONArray indexed by the RouteInfo constants,
     * otherwise getJSONArray or getString throws and the lists, already reset, stay partly filled.
     * Every row is changed in place by appending an in-service flag, so allRoutesInfo holds the
     * same flagged rows. A row whose type is neither "bus" nor "rail" (ignoring case) stays in
     * allRoutesInfo but goes into no list and not into the map. If two rows share a route ID, the
     * later row replaces the earlier one in the map.
     */
    public void setAllRoutesInfo(JSONArray readInArray) throws JSONException { 
        currentTrains = new ArrayList<JSONArray>(); //clear out information prior to setting information
        currentBuses = new ArrayList<JSONArray>();
        masterTransitMap = new HashMap<String, JSONArray>();
        allRoutesInfo = readInArray; //properly set sent in array
        for (int i = 0; i < readInArray.length(); i++) {
            Boolean inService = false;
            String tempTransitType = readInArray.getJSONArray(i).getString(RouteInfo.TRANSIT_TYPE); //this will be "bus" or "rail"
            String tempRouteID = readInArray.getJSONArray(i).getString(RouteInfo.ROUTE_ID); //the route ID which the information is refering to
            JSONArray tempIsRunningArray = readInArray.getJSONArray(i).getJSONArray(RouteInfo.IS_RUNNING_ARRAY); //array of boolean values when the buse is in service
            if (tempIsRunningArray != null) { //determine if certain route is running at the current time
                // A single true value marks the route as in service. For example, [false, true,
                // false] stops at index 1 with inService true, while an empty or all-false array
                // leaves it false.
                for (int j = 0; j < tempIsRunningArray.length(); j++) {
                    if (tempIsRunningArray.getBoolean(j)) {
                        inService = true; //route is running
                        break;
                    }
                }
            }
            JSONArray tempJSONArray = readInArray.getJSONArray(i); //get temporary JSONArray based on index
            // The flag is added as the last element of the row, so a row of five values gets it at
            // index 5. Passing the same array in again would append a second flag.
            tempJSONArray.put(inService); //is the train or bus running at the current time?
            if (tempTransitType.equalsIgnoreCase("bus")) { //if it's a bus, add to currentBuses
                currentBuses.add(tempJSONArray); //append to list of bus routes
                // The map entry and the list entry are the same row object, keyed by the route ID
                // read at the top of the loop.
                masterTransitMap.put(tempRouteID, tempJSONArray);
            } else if (tempTransitType.equalsIgnoreCase("rail")) { //if it's a train, add to currentTrains
                currentTrains.add(tempJSONArray); //append to list of train routes
                masterTransitMap.put(tempRouteID, tempJSONArray);
            }
        }
    }
    
    public JSONArray getAllRoutesInfo() {
        return allRoutesInfo;
    }
    
    public ArrayList<JSONArray> getCurrentBuses() {
        return currentBuses;
    }
    
    public ArrayList<JSONArray> getCurrentTrains() {
        return currentTrains;
    }
    
    public ArrayList<ChatRoomObject> getListOfChatObject() {
        return listOfChatObject;
    }
    
    public void setListOfChatObject(ArrayList<ChatRoomObject> listOfChatObject) {
        this.listOfChatObject = listOfChatObject;
    }
    
    public ArrayList<RecentPostObject> getListOfRecentPostObject() {
        return listOfRecentPostObject;
    }
    
    public void setListOfRecentPostObject(ArrayList<RecentPostObject> listOfRecentPostObject) {
        this.listOfRecentPostObject = listOfRecentPostObject;
    }
    
    public void setHasTempUserStatus(Boolean hasTempUserStatus) {
        this.hasTempUserStatus = hasTempUserStatus;
    }
    
    public Boolean getHasTempUserStatus() {
        return hasTempUserStatus;
    }
    
    public void setIsFirstTrackerVisit(Boolean isFirstTrackerVisit) {
        this.isFirstTrackerVisit = isFirstTrackerVisit;
    }
    
    public Boolean getIsFirstTrackerVisit() {
        return isFirstTrackerVisit;
    }
    
    public void setIsInitialized(Boolean isInitialized) {
        this.isInitialized = isInitialized;
    }
    
    public Boolean getIsInitialized() {
        return isInitialized;
    }
    
    public void setIsAPIChecking(Boolean isAPIChecking) {
        this.isAPIChecking = isAPIChecking;
    }
    
    public Boolean getIsAPIChecking() {
        return isAPIChecking;
    }
    
    public void setIsAPIChecked(Boolean isAPIChecked) {
        this.isAPIChecked = isAPIChecked;
    }
    
    public Boolean getIsAPIChecked() {
        return isAPIChecked;
    }
    
    public void setIsLoggedIn(Boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }
    
    public Boolean getIsLoggedIn() {
        return isLoggedIn;
    }
    
    public void setIsLoggingIn(Boolean isLoggingIn) {
        this.isLoggingIn = isLoggingIn;
    }
    
    public Boolean getIsLoggingIn() {
        return isLoggingIn;
    }
    
    public void setIsGettingAllRoutes(Boolean isGettingAllRoutes) {
        this.isGettingAllRoutes = isGettingAllRoutes;
    }
    
    public Boolean getIsGettingAllRotues() {
        return isGettingAllRoutes;
    }
   
    public void setHasAllRoutes(Boolean hasAllRoutes) {
        this.hasAllRoutes = hasAllRoutes;
    }
    
    public Boolean getHasAllRotues() {
        return hasAllRoutes;
    }
    
    public void setCurrentUsername(String currentUsername) {
        this.currentUsername = currentUsername;
    }
    
    public String getCurrentUsername() {
        return currentUsername;
    }
    
    public void setCurrentRouteName(String currentRouteName) {
        this.currentRouteName = currentRouteName;
    }
    
    public String getCurrentRouteName() {
        return currentRouteName;
    }
    
    public void setCurrentStopName(String currentStopName) {
        this.currentStopName = currentStopName;
    }
    
    public String getCurrentStopName() {
        return currentStopName;
    }
    
    public void setCurrentArrivalTimeInfo(String currentArrivalTimeInfo) {
        this.currentArrivalTimeInfo = currentArrivalTimeInfo;
    }
    
    public String getCurrentArrivalTimeInfo() {
        return currentArrivalTimeInfo;
    }
    
    public void setCurrentRouteID(String currentRouteID) {
        this.currentRouteID = currentRouteID;
    }
    
    public String getCurrentRouteID() {
        return currentRouteID;
    }
    
    public void setCurrentDestination(String currentDestination) {
        this.currentDestination = currentDestination;
    }
    
    public String getCurrentDestination() {
        return currentDestination;
    }
    
    public void setCurrentRoomName(String currentRoomName) {
        this.currentRoomName = currentRoomName;
    }
    
    public String getCurrentRoomName() {
        return currentRoomName;
    }
    
    public void setAppVersionNumber(String appVersionNumber) {
        this.appVersionNumber = appVersionNumber;
    }
    
    public String getAppVersionNumber() {
        return appVersionNumber;
    }
    
    public void setCurrentUUID(String currentUUID) {
        this.currentUUID = currentUUID;
    }
    
    public String getCurrentUUID() {
        return currentUUID;
    }

    /**
     * Each location getter turns the stored double into text; before any fix arrives it returns
     * "0.0".
     */
    public String getLocationLatitude() {
        return Double.toString(locationLatitude);
    }
    
    public String getLocationLongitude() {
        return Double.toString(locationLongitude);
    }
    
    public String getLocationAltitude() {
        return Double.toString(locationAltitude);
    }
    
    public String getLocationSpeed() {
        return Double.toString(locationSpeed);
    }
    
    public String getLocationAccuracy() {
        return Double.toString(locationAccuracy);
    }
    
    /**
     * The integer reported by ServiceState.getState in the last service-state callback, as text.
     */
    public String getPhoneServiceState() {
        return Integer.toString(phoneServiceState);
    }
    
    public String getPhoneMcc() {
        return phoneMcc;
    }
    
    public String getPhoneMnc() {
        return phoneMnc;
    }
    
    public String getPhoneType() {
        return Integer.toString(phoneType);
    }
    
    public String getCellMcc() {
        return cellMcc;
    }
    
    public String getCellMnc() {
        return cellMnc;
    }
    
    /**
     * Holds the CDMA base station ID or the GSM cell ID cropped to 16 bits, depending on the phone
     * type; it is 0 for other phone types.
     */
    public String getCellId1() {
        return Integer.toString(cellId1);
    }
    
    /**
     * Holds the CDMA network ID or the GSM location area code.
     */
    public String getCellId2() {
        return Integer.toString(cellId2);
    }
    
    /**
     * Holds the CDMA system ID; for GSM and other phone types it is set to 0.
     */
    public String getCellId3() {
        return Integer.toString(cellId3);
    }
    
    /**
     * Both data values come from the last onDataConnectionStateChanged callback.
     */
    public String getCellDataState() {
        return Integer.toString(cellDataState);
    }
    
    public String getCellDataNetworkType() {
        return Integer.toString(cellDataNetworkType);
    }
    
    public void setGlobalAnnTypesToSend(String globalAnnTypesToSend) {
        this.globalAnnTypesToSend = globalAnnTypesToSend;
    }
    
    public String getGlobalAnnTypesToSend() {
        return globalAnnTypesToSend;
    }
    
    public void setCurrentTransitType(String currentTransitType) {
        this.currentTransitType = currentTransitType;
    }
    
    public String getCurrentTransitType() {
        return currentTransitType;
    }
    
    /**
     * Stores the raw text first, so it is kept even when parsing fails. If the JSONArray
     * constructor throws, the train, bus and map structures keep their previous contents. A
     * successful parse rebuilds them through setAllRoutesInfo on a freshly parsed array.
     */
    public void setAllRoutesResult(String allRoutesResult) {
        this.allRoutesResult = allRoutesResult;
        try {
            JSONArray allRoutesArray = new JSONArray(allRoutesResult);
            setAllRoutesInfo(allRoutesArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public String getAllRoutesResult() {
        return allRoutesResult;
    }
    
    public void setClosestStopsResult(String closestStopsResult) {
        this.closestStopsResult = closestStopsResult;
    }
    
    public String getClosestStopsResult() {
        return closestStopsResult;
    }
    
    public ArrayList<ArrayList<String>> getAnnTypes() {
        return annTypes;
    }
    
    public void setMasterListOfTypes(ArrayList<String> arrayOfMasterTypes) {
        this.masterListOfTypes = arrayOfMasterTypes;
    }
    
    public ArrayList<String> getMasterListOfTypes() {
        return masterListOfTypes;
    }
    
    public void setMasterListOfSubtypes(ArrayList<String> arrayOfSubtypes) {
        this.masterListOfSubtypes = arrayOfSubtypes;
    }
    
    public ArrayList<String> getMasterListOfSubtypes() {
        return masterListOfSubtypes;
    }
    
    public void setAnnTypes(ArrayList<ArrayList<String>> arrayOfAnnTypes) {
        this.annTypes = arrayOfAnnTypes;
    }
    
    public void setListOfAnnToShow(ArrayList<String> listOfAnnToShow) {
        this.listOfAnnToShow = listOfAnnToShow;
    }
    
    public ArrayList<String> getListOfAnnToShow() {
        return listOfAnnToShow;
    }
    
    public void setMasterTransitMap(HashMap<String, JSONArray> masterTransitMap) {
        this.masterTransitMap = masterTransitMap;
    }
    
    public HashMap<String, JSONArray> getMasterTransitMap() {
        return masterTransitMap;
    }
    
    public JSONArray getCurrentStopRoutesArray() {
        return currentStopRoutesArray;
    }
    
    public void setCurrentStopRoutesArray(JSONArray currentStopRoutesArray) {
        this.currentStopRoutesArray = currentStopRoutesArray;
    }
   
    public JSONArray getCurrentRouteAlertsArray() {
        return currentRouteAlertsArray;
    }
    
    public void setCurrentRouteAlertsArray(JSONArray currentRouteAlertsArray) {
        this.currentRouteAlertsArray = currentRouteAlertsArray;
    }
    
    
    /**
     * Shared by every provider registration, so whichever of GPS or network reports last sets all
     * five values. A null location, such as a missing last-known fix, leaves the previous values
     * untouched. Speed and accuracy arrive as floats and are widened to double.
     */
    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if ( location != null ) {
                locationLatitude = location.getLatitude();
                locationLongitude = location.getLongitude();
                locationAltitude = location.getAltitude();
                locationSpeed = location.getSpeed();
                locationAccuracy = location.getAccuracy();
            }
        }
        
        public void onProviderDisabled(String provider) { }
        public void onProviderEnabled(String provider) { }
        public void onStatusChanged(String provider, int status, Bundle extras) { }
    }; 
    
    /**
     * onCreate first stores the context and starts ACRA. It then needs the location manager before
     * initForegroundLocation posts initForegroundRunnable, and it needs all three runnables built
     * before any of them can be posted.
     */
    public void onCreate(){
        Log.v("VelveTecApplication","onCreate()");
        super.onCreate();
        context = getApplicationContext();
        
        ACRA.init(this);

        ACRA.getErrorReporter().putCustomData("MyApp created", "MyApp created");
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        initTelephonyListeners();
        checkViewRunnable = new Runnable() {
            public void run() {
                //still on the same view after the pause delay, so the app went to the background
                if (lastViewID.equalsIgnoreCase(currentViewID)) {
                    initBackgroundLocation();
                }
            }
        };
        
        // Asks both GPS and network for updates with a 1000 ms minimum interval and a minimum
        // distance of 0, so fixes keep arriving even when the device is still.
        initForegroundRunnable = new Runnable() {
            public void run() {
                locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
            }
        };
        
        // Moves to network-only updates every 120000 ms, which is two minutes. It feeds the last
        // known network fix in at once so the values do not wait for the first slow update.
        initBackgroundRunnable = new Runnable() {
            public void run() {
                locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 120000, 0, locationListener);
                locationListener.onLocationChanged(locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            }
        };
        // after the runnables it posts are set
        initForegroundLocation();
    }   

    public Map<?, ?> getDeviceMap() {
        return deviceMap;
    }
    
    public void setDeviceMap(Map<?, ?> deviceMap) {
        this.deviceMap = deviceMap;
    }

    public Boolean getThirdTabSet() {
        return thirdTabSet;
    }
    
    public void setThirdTabSet(Boolean thirdTabSet) {
        this.thirdTabSet = thirdTabSet;
    }
    
    /**
     * A single string of stop names for the route in view, stored and returned as is.
     */
    public String getListOfRouteStops() {
        return listOfRouteStops;
    }
    
    public void setListOfRouteStops(String listOfRouteStops) {
        this.listOfRouteStops = listOfRouteStops;
    }
    
    public static ArrayList<HashMap<String, String>> getListOfFavoriteStops() {
        return listOfFavoriteStops;
    }
    
    /**
     * Appends one map per call; calling it twice with the same stop leaves two entries.
     */
    public static void setListOfFavoriteStops(HashMap<String, String> favoriteStop) {
        VelveTecApplication.listOfFavoriteStops.add(favoriteStop);
    }


    /**
     * Removes the current registrations first so that switching modes does not stack listeners. It
     * cancels any pending foreground post so that repeated calls, for example two in one
     * onActivityResume, leave only one delayed registration. It seeds the values with the last
     * known network fix at once. Exceptions are printed and swallowed, but the delayed
     * requestLocationUpdates calls run later on the handler, outside this try block.
     */
    public void initForegroundLocation() {
        try {
            locManager.removeUpdates(locationListener);
            initForegroundHandler.removeCallbacks(initForegroundRunnable);
            initForegroundHandler.postDelayed(initForegroundRunnable, 1000);
            locationListener.onLocationChanged(locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Drops the current registrations and, after one second, posts the network-only runnable;
     * unlike the foreground path, any immediate seeding of values happens inside the runnable.
     */
    public void initBackgroundLocation() {
        try {
            locManager.removeUpdates(locationListener);
            initBackgroundHandler.removeCallbacks(initBackgroundRunnable);
            initBackgroundHandler.postDelayed(initBackgroundRunnable, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Registers one listener for three events: service state, data connection state and cell
     * location. Its callbacks write straight into the phone and cell fields. Any exception, such
     * as a missing telephony service, is printed and leaves those fields at their defaults.
     */
    public void initTelephonyListeners() {
        try {
        telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator returns the SIM's MCC followed by its MNC, so "12345" splits into MCC
        // "123" and MNC "45". With no SIM the string is empty: the codes stay unset and the phone
        // state listener is still registered.
        if (telManager.getSimOperator().length() > 3) {
            phoneMcc = telManager.getSimOperator().substring(0, 3);
            phoneMnc = telManager.getSimOperator().substring(3);
        }
        // Read only once, here. onCellLocationChanged uses it to choose the cast, so any phone
        // type other than CDMA or GSM reports all three cell IDs as 0.
        phoneType = telManager.getPhoneType();
        telManager.listen(new PhoneStateListener() {
            public void onServiceStateChanged (ServiceState serviceState) {
                phoneServiceState = serviceState.getState();
            }
            
            
            public void onDataConnectionStateChanged (int state, int networkType) {
                cellDataState = state;
                cellDataNetworkType = networkType;
            }
            
            public void onCellLocationChanged (CellLocation location) {
                // The cast follows the phone type recorded at registration, so each branch expects
                // the matching CellLocation subclass.
                if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) { 
                    CdmaCellLocation cellLocation = (CdmaCellLocation) location;
                    cellId1 = cellLocation.getBaseStationId();
                    cellId2 = cellLocation.getNetworkId(); 
                    cellId3 = cellLocation.getSystemId();
                } else if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                    GsmCellLocation cellLocation = (GsmCellLocation) location;
                    cellId1 = cellLocation.getCid(); 
                    if (cellId1 > 0) {
                        // For example, 0x0123ABCD is cropped to 0xABCD, which is 43981. Zero and
                        // negative values such as -1 fail the check and are stored unchanged.
                        cellId1 = cellId1 & 0xffff; //crop CID to its lower 16 bits
                    }
                    cellId2 = cellLocation.getLac();
                    // GSM supplies only a cell ID and an area code, so the third slot is zeroed to
                    // avoid keeping a value from an earlier CDMA reading.
                    cellId3 = 0;
                } else {
                    cellId1 = 0;
                    cellId2 = 0;
                    cellId3 = 0;
                }
                // The network operator is split the same way as the SIM operator, three digits of
                // MCC and then the MNC. It is refreshed only when the cell location changes, and
                // shorter strings keep the previous codes.
                if (telManager.getNetworkOperator().length() > 3 ) {
                    cellMcc = telManager.getNetworkOperator().substring(0, 3);
                    cellMnc = telManager.getNetworkOperator().substring(3);
                }
            }

        }, PhoneStateListener.LISTEN_SERVICE_STATE|PhoneStateListener.LISTEN_DATA_CONNECTION_STATE|PhoneStateListener.LISTEN_CELL_LOCATION);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the current information to file.
     */
    public void writeToFile() {
        // Collects the fields into a fresh AppSaver snapshot. currentTrains, currentBuses,
        // masterTransitMap and favoriteStops are not stored, because resetFromFile rebuilds them
        // from allRoutesResult and from the database. Every object written must be Serializable;
        // otherwise writeObject throws NotSerializableException, an IOException that the catch
        // below prints, and the snapshot is not saved.
        AppSaver tempSaver = new AppSaver();
        tempSaver.routeID = currentRouteID;
        tempSaver.transitType = currentTransitType;
        tempSaver.roomName = currentRoomName;
        tempSaver.destination = currentDestination;
        tempSaver.currentRouteName = currentRouteName;
        tempSaver.annTypes = annTypes;
        tempSaver.allRoutesResult = allRoutesResult;
        tempSaver.masterListOfTypes = masterListOfTypes;
        tempSaver.masterListOfSubtypes = masterListOfSubtypes;
        tempSaver.listOfAnnToShow = listOfAnnToShow;
        tempSaver.listOfRecentPostObject = listOfRecentPostObject;
        tempSaver.deviceMap = deviceMap;
        tempSaver.thirdTabSet = thirdTabSet;
        tempSaver.listOfRouteStops = listOfRouteStops;
        tempSaver.noUpdate = noUpdate;
        tempSaver.isFirstTrackerVisit = isFirstTrackerVisit;
        tempSaver.hasTempUserStatus = hasTempUserStatus;
        tempSaver.currentStopName = currentStopName;
        tempSaver.currentUsername = currentUsername;
        tempSaver.isInitialized = isInitialized;
        tempSaver.globalAnnTypesToSend = globalAnnTypesToSend;
        tempSaver.appVersionNumber  = appVersionNumber;
        tempSaver.currentUUID = currentUUID;
        tempSaver.locationAltitude = locationAltitude;
        tempSaver.locationSpeed = locationSpeed;
        tempSaver.locationAccuracy = locationAccuracy;
        tempSaver.locationLongitude = locationLongitude;
        tempSaver.locationLatitude = locationLatitude;
        tempSaver.phoneServiceState = phoneServiceState;
        tempSaver.phoneMcc = phoneMcc;
        tempSaver.phoneMnc = phoneMnc;
        tempSaver.phoneType = phoneType;
        tempSaver.cellMcc = cellMcc;
        tempSaver.cellMnc = cellMnc;
        tempSaver.cellId1 = cellId1;
        tempSaver.cellId2 = cellId2;
        tempSaver.cellId3 = cellId3;
        tempSaver.cellDataState = cellDataState;
        tempSaver.cellDataNetworkType = cellDataNetworkType;
        
        tempSaver.currentArrivalTimeInfo = currentArrivalTimeInfo;
        tempSaver.currentChatRoomObject = currentChatRoomObject;
        tempSaver.currentViewID = currentViewID;
        tempSaver.lastViewID = lastViewID;
        // The two JSONArray fields are saved as their text form and parsed again in resetFromFile;
        // a null array leaves its string unset.
        if (currentStopRoutesArray != null) {
            tempSaver.currentStopRoutesArrayString = currentStopRoutesArray.toString();
        }
        if (currentRouteAlertsArray != null) {
            tempSaver.currentRouteAlertsArrayString = currentRouteAlertsArray.toString();
        }
        
        try {
            // Creates the appsavers folder under the app's private files directory on the first
            // save.
            File appSaversDir = new File(getFilesDir(), "appsavers");
            if(!appSaversDir.exists()) {
                appSaversDir.mkdirs();
            }
            File[] appSaversArray = appSaversDir.listFiles();
            // A single fixed file name is used, and FileOutputStream truncates it, so each call
            // replaces the previous snapshot.
            File appFile = new File( appSaversDir.toString() + "/" + "appinfo.ser" );
            OutputStream file = new FileOutputStream(appFile);
              ObjectOutputStream output = new ObjectOutputStream(file);
              try {
                output.writeObject(tempSaver);
              } finally {
                // Closing the object stream in finally also closes the file stream under it, even
                // if writeObject throws.
                output.close();
              }

       } catch(IOException ex){
         ex.printStackTrace();
       }
    }
  
    /**
     * Reads in saved/ stored data from file.
     */
    public void resetFromFile() {
        // Reads the snapshot from the same appsavers/appinfo.ser path that writeToFile uses. A
        // missing file, a corrupt stream, or a class or serialized form that no longer matches
        // leaves tempSaver null. In that case nothing is restored, location is not restarted, and
        // no login request is sent.
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        AppSaver tempSaver = null;
        try {
            File appFile = new File( getFilesDir().getAbsolutePath() + "/" + "appsavers" + "/" + "appinfo.ser" );
            fis = new FileInputStream(appFile);
            // Deserialize the object
            ois = new ObjectInputStream(fis);
            tempSaver = (AppSaver) ois.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed separately; closing the object stream already closes the
            // file stream, and the second close is harmless.
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    // Ignore
                }   
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        
        // Restores the saved fields, rebuilds the route structures, restarts foreground location,
        // reloads favorites from the database, and finally sends a login request built from the
        // restored values.
        if (tempSaver != null) {
            setCurrentRouteID(tempSaver.routeID);
            setCurrentTransitType(tempSaver.transitType);
            setCurrentRoomName(tempSaver.roomName);
            setCurrentRouteName(tempSaver.currentRouteName);
            setAnnTypes(tempSaver.annTypes);
            setCurrentDestination(tempSaver.destination);
            setMasterListOfTypes(tempSaver.masterListOfTypes);
            setMasterListOfSubtypes(tempSaver.masterListOfSubtypes);
            setListOfAnnToShow(tempSaver.listOfAnnToShow);
            setListOfRecentPostObject(tempSaver.listOfRecentPostObject);
            setDeviceMap(tempSaver.deviceMap);
            setThirdTabSet(tempSaver.thirdTabSet);
            setListOfRouteStops(tempSaver.listOfRouteStops);
            // Restored straight into the static field because it has no setter.
            noUpdate = tempSaver.noUpdate;
            setIsFirstTrackerVisit(tempSaver.isFirstTrackerVisit);
            setHasTempUserStatus(tempSaver.hasTempUserStatus);
            setCurrentStopName(tempSaver.currentStopName);
            setCurrentUsername(tempSaver.currentUsername);
            setIsInitialized(tempSaver.isInitialized);
            setGlobalAnnTypesToSend(tempSaver.globalAnnTypesToSend);
            setAppVersionNumber(tempSaver.appVersionNumber);
            setCurrentUUID(tempSaver.currentUUID);
            // The location and cell fields are assigned directly, so the getters return the saved
            // values until a new fix or telephony callback replaces them.
            locationAccuracy = tempSaver.locationAccuracy;
            locationAltitude = tempSaver.locationAltitude;
            locationLatitude = tempSaver.locationLatitude;
            locationLongitude = tempSaver.locationLongitude;
            locationSpeed = tempSaver.locationSpeed;
            phoneServiceState = tempSaver.phoneServiceState;
            phoneMcc = tempSaver.phoneMcc;
            phoneMnc = tempSaver.phoneMnc;
            phoneType = tempSaver.phoneType;
            cellMcc = tempSaver.cellMcc;
            cellMnc = tempSaver.cellMnc;
            cellId1 = tempSaver.cellId1;
            cellId2 = tempSaver.cellId2;
            cellId3 = tempSaver.cellId3;
            cellDataState = tempSaver.cellDataState;
            cellDataNetworkType = tempSaver.cellDataNetworkType;
            setCurrentArrivalTimeInfo(tempSaver.currentArrivalTimeInfo);
            // Restoring allRoutesResult also rebuilds the train, bus and route-ID structures; a
            // file saved before any route list arrived has none to restore.
            if (tempSaver.allRoutesResult != null) {
                setAllRoutesResult(tempSaver.allRoutesResult);
            }
            setCurrentChatRoomObject(tempSaver.currentChatRoomObject);
            // Restoring both view IDs affects the next checkViewRunnable comparison, because it
            // compares these same two strings.
            currentViewID =tempSaver.currentViewID;
            lastViewID = tempSaver.lastViewID;
            // Each step parses a fresh JSONArray from the saved text, so the route rows carry one
            // appended service flag each, not two. A parse failure here skips every step after it;
            // a bad stop-routes string, for example, also leaves the alerts unrestored.
            try {
                if (tempSaver.allRoutesResult != null) {
                    JSONArray tempRoutesResult = new JSONArray(tempSaver.allRoutesResult);
                    setAllRoutesInfo(tempRoutesResult);
                }
                if (tempSaver.currentStopRoutesArrayString != null) {
                    JSONArray tempStopRoutes = new JSONArray(tempSaver.currentStopRoutesArrayString);
                    setCurrentStopRoutesArray(tempStopRoutes);
                }
                if (tempSaver.currentRouteAlertsArrayString != null) {
                    JSONArray tempRouteAlerts = new JSONArray(tempSaver.currentRouteAlertsArrayString);
                    setCurrentRouteAlertsArray(tempRouteAlerts);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Foreground location is restarted and favorites are reloaded before login, so the
            // location and list are fresh for the screens that follow.
            initForegroundLocation();
            loadFavoriteStops();
            // The login request carries the platform, version, announcement types, SIM MCC and
            // MNC, phone type, username and UUID as restored above.
            API apiCalls = new API(this);
            RequestParams tempParams = new RequestParams();
            tempParams.put("app_platform", "Android");
            tempParams.put("app_version", getAppVersionNumber());
            tempParams.put("ann_types", getGlobalAnnTypesToSend());
            tempParams.put("phone_mcc", getPhoneMcc());
            tempParams.put("phone_mnc", getPhoneMnc());
            tempParams.put("phone_type", getPhoneType());
            tempParams.put("username", currentUsername);
            tempParams.put("uuid", currentUUID);
            apiCalls.loginUser(tempParams);
        }
    }
    
    /**
     * First deletes empty type folders, then returns the names of the type folders that remain. It
     * returns an empty list if the types folder is absent.
     */
    public ArrayList<String> getSavedTypesArray() {
        clearDirectories();
        ArrayList<String> arrayToReturn = new ArrayList<String>();
        
        File typeDir = new File(getFilesDir(), "types");
        if(typeDir.exists()) {
            File[] fileArray = typeDir.listFiles();
            for (int i = 0; i < fileArray.length; i++) {
                arrayToReturn.add(fileArray[i].getName());
            }
        }
        
        return arrayToReturn;
    }
    
    /**
     * Stores the object at files/types/<type>/<id>, creating both folders when needed; saving
     * again with the same type and ID overwrites the earlier file. The object must be
     * Serializable, or the IOException raised is printed and nothing is saved.
     */
    public void saveItem(ChatRoomObject itemToSave) {
        try {
            File typeDir = new File(getFilesDir(), "types");
            if(!typeDir.exists()) {
                typeDir.mkdirs();
            }
            File tempDir = new File(typeDir, itemToSave.getType());
            if(!tempDir.exists()) {
                tempDir.mkdirs();
            }
            File[] itemArray = tempDir.listFiles();
            File appFile = new File( tempDir.toString() + "/" + itemToSave.getId().toString() );
            OutputStream file = new FileOutputStream(appFile);
              ObjectOutputStream output = new ObjectOutputStream( file );
              try {
                output.writeObject(itemToSave);
              } finally {
                output.close();
              }
        }  catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Creates the type folder if it is missing and then looks for a file named after the item's
     * ID, ignoring case. The closing clearDirectories call removes the folder again if it was just
     * created and is still empty.
     */
    public Boolean isItemSaved(ChatRoomObject itemToCheck) {
        Boolean valueToReturn = false;
        
        File typeDir = new File(getFilesDir(), "types");
        if(!typeDir.exists()) {
            typeDir.mkdirs();
            valueToReturn = false;
        }
        File tempDir = new File(typeDir, itemToCheck.getType());
        if (!tempDir.exists()) {
            tempDir.mkdirs();
            valueToReturn = false;
        }
        File[] itemArray = tempDir.listFiles();
        for (int i = 0; i < itemArray.length; i++) {
            String fileName = itemArray[i].getName();
            if (fileName.equalsIgnoreCase(itemToCheck.getId().toString())) {
                valueToReturn = true;
                break;
            }
        }
        clearDirectories();
        
        return valueToReturn;
    }
    
    /**
     * Tries to delete each entry in the types folder once an empty folder has been seen.
     * File.delete fails on a folder that still holds files, so folders holding saved items
     * survive. The types folder itself is created if absent, so it always exists afterwards.
     */
    public void clearDirectories() {
        Boolean removeDirectory = false;
        
        File typeDir = new File(getFilesDir(), "types");
        if (!typeDir.exists()) {
            typeDir.mkdirs();
        }
        File[] typeArray = typeDir.listFiles();
        for (int i = 0; i < typeArray.length; i++) {
            String directoryName = typeArray[i].getName();
            
            File tempDir = new File(typeDir, directoryName);
            if (tempDir.exists() && tempDir.listFiles().length == 0) {
                removeDirectory = true;
            }
            if (removeDirectory) {
                File fileToDelete = new File(typeDir, directoryName);
                fileToDelete.delete();
            }
        }
    }
    
    /**
     * Deletes the file whose name matches the item's ID, ignoring case. It then calls
     * clearDirectories, so a type folder emptied by this delete is removed too.
     */
    public void deleteItem(ChatRoomObject itemToDelete) {
        File typeDir = new File(getFilesDir(), "types");
        if (!typeDir.exists()) {
            typeDir.mkdirs();
        }
        File tempDir = new File(typeDir, itemToDelete.getType());
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        File[] fileArray = tempDir.listFiles();
        for (int i = 0; i < fileArray.length; i++) {
            String fileName = fileArray[i].getName();
            if (fileName.equalsIgnoreCase(itemToDelete.getId().toString())) {
                File fileToDelete = new File(tempDir, itemToDelete.getId().toString());
                fileToDelete.delete();
            }
        }
        clearDirectories();
    }

    /**
     * The list is created on first use; the same callback added twice is stored twice.
     */
    public void addApplicationLifecycleCallbacks (ApplicationLifecycleCallbacks callback) { 
        if (mListeners == null) { 
            mListeners = new ArrayList<ApplicationLifecycleCallbacks>(); 
        } 
        mListeners.add(callback); 
    } 
 
    /**
     * ArrayList.remove(Object) drops only the first matching entry, and nothing happens if no
     * listener was ever added.
     */
    public void removeApplicationLifecycleCallbacks (ApplicationLifecycleCallbacks callback) { 
        if (mListeners != null) { 
            mListeners.remove (callback); 
        } 
    }   

    /**
     * Records the paused activity's class name and restarts the three-second check, so only the
     * most recent pause can switch location to background mode.
     */
    public void onActivityPause(final BaseActivity activity) {
        lastViewID = activity.getClass().getName();
        checkViewHandler.removeCallbacks(checkViewRunnable);
        checkViewHandler.postDelayed(checkViewRunnable, 3000);

    }
    
    /**
     * For example, if A resumes, pauses and resumes again within three seconds, currentViewID
     * equals lastViewID. The pending check is then cancelled and foreground updates restart. If B
     * resumes instead, the check later sees A against B and does nothing. If no activity resumes,
     * both IDs stay A and the check switches to background updates.
     */
    public void onActivityResume(final BaseActivity activity) {
        currentViewID = activity.getClass().getName();
        
        if (currentViewID.equalsIgnoreCase(lastViewID)) {
            checkViewHandler.removeCallbacks(checkViewRunnable);
            initForegroundLocation();
        }
        // These three screens always restart foreground updates on resume. The non-short-circuit |
        // evaluates all three comparisons but gives the same result as ||.
        if (currentViewID.equalsIgnoreCase("com.velvetec.tabs.chat.HomePageActivity")
                | currentViewID.equalsIgnoreCase("com.velvetec.tabs.tracking.FavoriteRoutesActivity")
                | currentViewID.equalsIgnoreCase("com.velvetec.tabs.mytc.MyTCActivity")) {
            initForegroundLocation();
        }
    }
    
    private boolean mInBackground = false;    
 
    /**
     * Reports the mInBackground field, which starts false.
     */
    public boolean isApplicationInBackground() {
        return mInBackground;
    } 
}
