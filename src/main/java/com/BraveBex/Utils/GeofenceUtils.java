/*
 * Holds the separator used when several geofence request ids are joined into one string.
 */
package com.BraveBex.Utils;

/**
 * Constants shared by the geofence code.
 */
public class GeofenceUtils {

	/**
	 * Joins the request ids of the geofences that one transition reports.
	 */
	public static final String GEOFENCE_ID_DELIMITER = ",";

	private GeofenceUtils() {
	}
}
