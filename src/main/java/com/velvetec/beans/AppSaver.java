/*
 * Groups many unrelated values (lists, strings, location doubles, cell and phone ints, a chat room
 * object and a map) into one Serializable object with public fields and no methods. Callers read
 * and write the fields directly, and Java serialization writes or reads the whole graph in one
 * pass.
 */
package com.velvetec.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class AppSaver implements Serializable {
	/**
	 * Fixed at 0L so the stream version stays the same when fields are added, and earlier saved
	 * forms still load with new fields left at their defaults.
	 */
	private static final long serialVersionUID = 0L;

	public ArrayList<String> masterListOfTypes;
	public ArrayList<String> masterListOfSubtypes;

	public ArrayList<RecentPostObject> listOfRecentPostObject;
	public String currentRouteAlertsArrayString;
	public String currentStopRoutesArrayString;

	public String allRoutesResult;
	public String listOfRouteStops;
	public String transitType;
	public String routeID;
	public String destination;

	public String currentUsername;
	public String currentUUID;
	public String currentViewID;
	public String lastViewID;
	public String currentStopName;

	public double locationLatitude;
	public double locationLongitude;
	public double locationAltitude;
	public double locationAccuracy;
	public double locationSpeed;

	public int cellDataNetworkType;
	public int phoneType;
	public int cellDataState;
	public int phoneServiceState;
	public int cellId1;
	public int cellId2;
	public int cellId3;
	/**
	 * ChatRoomObject implements Serializable, which lets this field be written along with the
	 * rest.
	 */
	public ChatRoomObject currentChatRoomObject;
	public String currentArrivalTimeInfo;
	public String currentRouteName;
	public String roomName;
	/**
	 * These Boolean wrappers start as null, unlike the primitive noUpdate below, so unboxing one
	 * before it is set throws NullPointerException.
	 */
	public Boolean thirdTabSet;

	public Boolean hasTempUserStatus;
	public Boolean isFirstTrackerVisit;

	/**
	 * Typed with wildcards, but at write time the actual map and its keys and values must be
	 * Serializable or writing throws NotSerializableException.
	 */
	public Map<?, ?> deviceMap;

	public String globalAnnTypesToSend;
	public ArrayList<ArrayList<String>> annTypes;
	public String appVersionNumber;

	public ArrayList<String> listOfAnnToShow;
	public Boolean isInitialized;
	public boolean noUpdate = false;

	public String cellMcc;
	public String cellMnc;
	public String phoneMcc;
	public String phoneMnc;

}
