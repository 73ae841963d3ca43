/*
 * Removes geofences in two steps: removeGeofencesById stores the ids and starts a LocationClient
 * connection, and onConnected sends the removal, whose result callback disconnects. The ids field
 * carries the request from the call to the callback, so a second call before connecting replaces
 * it.
 */
package com.BraveBex.Stores;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.BraveBex.Utils.LocationServiceErrorMessages;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import java.util.List;

/**
 * Removes geofences from Location Services by request id, which is the location's name.
 */
public class GeofenceRemover implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationClient.OnRemoveGeofencesResultListener {

	private Context context;
	private LocationClient locationClient;
	private List<String> geofenceIds;

	public GeofenceRemover(Context context) {
		this.context = context;
	}

	/**
	 * Connects to Location Services; the geofences are removed once it is connected.
	 */
	public void removeGeofencesById(List<String> geofenceIds) {
		this.geofenceIds = geofenceIds;
		locationClient = new LocationClient(context, this, this);
		locationClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// geofenceIds was set before connect, so it is ready here.
		locationClient.removeGeofences(geofenceIds, this);
	}

	@Override
	public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
		Log.d(GeofenceRemover.class.getName(), "Removed geofences, status " + statusCode);
		// Disconnects after any status, success or not.
		locationClient.disconnect();
	}

	@Override
	public void onDisconnected() {
		locationClient = null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A failed connection is only logged, so the geofences stay registered.
		Log.e(GeofenceRemover.class.getName(),
				LocationServiceErrorMessages.getErrorString(context, result.getErrorCode()));
	}
}
