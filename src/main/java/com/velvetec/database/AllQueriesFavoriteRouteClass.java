package com.velvetec.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvetec.beans.TransitStopObject;

/**
 * The favourite stops table. color_or_no holds the route id (a rail colour or a bus number) and
 * boundType the arrivals direction key saved with the stop.
 */
public class AllQueriesFavoriteRouteClass {

	private static final String TABLE = "favorite_routes";
	private static SQLiteOpenHelper helper;

	private static SQLiteDatabase openDatabase(Context context) {
		if (helper == null) {
			helper = new SQLiteOpenHelper(context, "favorite_routes.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE " + TABLE + " (route_name TEXT, stop_name TEXT, color_or_no TEXT, boundType TEXT, transit_type TEXT)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return helper.getWritableDatabase();
	}

	public static Cursor selectFavoriteRoutes(Context context) {
		return openDatabase(context).query(TABLE, null, null, null, null, null, null);
	}

	public static void closeCursor(Cursor cursor) {
		cursor.close();
	}

	// The next query opens the database again
	public static void closeResources() {
		if (helper != null)
			helper.close();
	}

	public static void saveFavoriteStop(TransitStopObject stop, Context context) {
		ContentValues values = new ContentValues();
		values.put("route_name", stop.getRouteName());
		values.put("stop_name", stop.getStopName());
		values.put("color_or_no", stop.getRouteID());
		values.put("boundType", stop.getLastDirection());
		values.put("transit_type", stop.getTransitType());
		openDatabase(context).insert(TABLE, null, values);
	}

	// A stop is a favourite by its name alone (see ArrivalTimesActivity)
	public static void deleteFavoriteStop(TransitStopObject stop, Context context) {
		openDatabase(context).delete(TABLE, "stop_name = ?", new String[] { stop.getStopName() });
	}
}
