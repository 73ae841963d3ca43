/*
 * Adds geofences in two steps: addGeofences builds them and starts a LocationClient connection,
 * onConnected registers them with a PendingIntent to TransitionsReceiver, and the result callback
 * disconnects. The geofences field carries the list from the call to the callback, so a second
 * call before connecting replaces the pending list.
 */
package com.BraveBex.Stores;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.BraveBex.Domain.Location;
import com.BraveBex.Receivers.TransitionsReceiver;
import com.BraveBex.Utils.LocationServiceErrorMessages;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the geofences of locations with Location Services. Each is a circle named by the
 * location, watched for enter and exit, and reported to TransitionsReceiver. A geofence with the
 * same name replaces the earlier one.
 */
public class GeofenceRequester implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationClient.OnAddGeofencesResultListener {

	private Context context;
	private LocationClient locationClient;
	private List<Geofence> geofences;

	public GeofenceRequester(Context context) {
		this.context = context;
	}

	/**
	 * Connects to Location Services; the geofences are added once it is connected.
	 */
	public void addGeofences(List<Location> locations) {
		geofences = new ArrayList<Geofence>();
		for (Location location : locations) {
			// One circle per location; e.g. a location named Home with radius 100 becomes request
			// id Home covering 100 metres around its centre, reporting both enter and exit.
			geofences.add(new Geofence.Builder().setRequestId(location.getName())
					.setCircularRegion(location.getLatitude(), location.getLongitude(), location.getRadius())
					.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
					.setExpirationDuration(Geofence.NEVER_EXPIRE).build());
		}
		locationClient = new LocationClient(context, this, this);
		locationClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Intent intent = new Intent(context, TransitionsReceiver.class);
		// Request code 0 with the same intent gives one PendingIntent shared by every call, and
		// FLAG_UPDATE_CURRENT keeps it, so all geofences report to the same receiver.
		PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		locationClient.addGeofences(geofences, pintent, this);
	}

	@Override
	public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
		Log.d(GeofenceRequester.class.getName(), "Added geofences, status " + statusCode);
		// Disconnects after any status, success or not.
		locationClient.disconnect();
	}

	@Override
	public void onDisconnected() {
		locationClient = null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A failed connection is only logged; nothing is registered and nothing tries again.
		Log.e(GeofenceRequester.class.getName(),
				LocationServiceErrorMessages.getErrorString(context, result.getErrorCode()));
	}
}
