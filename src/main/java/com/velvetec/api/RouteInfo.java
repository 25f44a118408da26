/*
 * Eleven int constants, 0 through 10, each a distinct fixed index into a route record; ROUTE_NAME,
 * for example, selects position 2, and IN_SERVICE position 10.
 */
package com.velvetec.api;

public class RouteInfo {

    public static final int TRANSIT_TYPE = 0;
    public static final int ROUTE_ID = 1;
    public static final int ROUTE_NAME = 2;
    public static final int DESTINATIONS_ARRAY = 3;
    public static final int DIRECTIONS_ARRAY = 4;
    public static final int POPULATIONS_ARRAY = 5;
    public static final int IS_RUNNING_ARRAY = 6;
    public static final int TOTAL_POPULATION = 7;
    public static final int SERVICE_STATUS = 8;
    public static final int STATUS_COLOR = 9;
    public static final int IN_SERVICE = 10;

}
