package com.velvetec.beans;

import java.io.Serializable;

/**
 * One entry of recentactivity/last-50, shown by ListAdapterRecentPosts. Serializable because
 * writeToFile saves the list with the app state.
 */
public class RecentPostObject implements Serializable {

	private String routeType = "";   // "rail" or "bus"
	private String routeID = "";
	private String userName = "";
	private String timeSeconds = "";  // age as display text, e.g. "5 min ago"
	private String body = "";

	public String getRouteType() {
		return routeType;
	}

	public void setRouteType(String routeType) {
		this.routeType = routeType;
	}

	public String getRouteID() {
		return routeID;
	}

	public void setRouteID(String routeID) {
		this.routeID = routeID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTimeSeconds() {
		return timeSeconds;
	}

	public void setTimeSeconds(String timeSeconds) {
		this.timeSeconds = timeSeconds;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
