/*
 * Plain holder for five strings about a route at a stop, each starting as "" and read or replaced
 * through unchecked getters and setters.
 */
package com.velvetec.beans;

/**
 * Unlike ChatRoomObject it does not implement Serializable, so writing it inside a serialized
 * object throws NotSerializableException.
 */
public class TransitStopObject {
    private String routeID = "";
    private String routeName = "";
    private String transitType = "";
    private String stopName = "";
    private String lastDirection = "";

    public String getRouteID() {
        return routeID;
    }

    public void setRouteID(String routeID) {
        this.routeID = routeID;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public String getTransitType() {
        return transitType;
    }

    public void setTransitType(String transitType) {
        this.transitType = transitType;
    }

    public String getStopName() {
        return stopName;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    public String getLastDirection() {
        return lastDirection;
    }

    public void setLastDirection(String lastDirection) {
        this.lastDirection = lastDirection;
    }
}
