/*
 * Stand-in for Google Play services' LocationClient, which no public registry serves. It plays
 * the device's location service: it keeps the registered geofences with their PendingIntent,
 * removes them by request id, works out enter and exit from the locations it is given (mock
 * locations, which is how the tests move the device), and sends each transition through the
 * geofence's PendingIntent. The static readers read those intents back. Beside setMockLocation,
 * only the members that the app calls are here.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class LocationClient implements GooglePlayServicesClient {

	private static final String EXTRA_ERROR_CODE = "gms_error_code";
	private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
	private static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";

	/**
	 * The service's registrations by request id, one set per device (application); they outlive
	 * the client that made them.
	 */
	private static final Map<Context, Map<String, Registration>> devices = new WeakHashMap<Context, Map<String, Registration>>();

	private final Context context;
	private final ConnectionCallbacks callbacks;
	private final Map<String, Registration> registered;
	private boolean connected;

	/**
	 * The failure listener is ignored and connecting never fails here, unlike the library, which
	 * reports failures such as a missing service through it.
	 */
	public LocationClient(Context context, ConnectionCallbacks callbacks,
			OnConnectionFailedListener connectionFailedListener) {
		this.context = context;
		this.callbacks = callbacks;
		synchronized (devices) {
			if (!devices.containsKey(context.getApplicationContext())) {
				devices.put(context.getApplicationContext(), new LinkedHashMap<String, Registration>());
			}
			registered = devices.get(context.getApplicationContext());
		}
	}

	@Override
	public void connect() {
		connected = true;
		if (callbacks != null) {
			// onConnected runs inside connect, before it returns; the library connects
			// asynchronously and calls back later.
			callbacks.onConnected(null);
		}
	}

	@Override
	public void disconnect() {
		connected = false;
	}

	/** A geofence with a registered request id replaces the earlier one. */
	public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
			OnAddGeofencesResultListener listener) {
		checkConnected();
		String[] ids = new String[geofences.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = geofences.get(i).getRequestId();
			registered.put(ids[i], new Registration((Geofence.Circle) geofences.get(i), pendingIntent));
		}
		// Status 0 is reported at once and any number of geofences is accepted; the library
		// answers asynchronously and rejects more than 100 per app.
		listener.onAddGeofencesResult(0, ids);
	}

	public void removeGeofences(List<String> geofenceRequestIds, OnRemoveGeofencesResultListener listener) {
		checkConnected();
		registered.keySet().removeAll(geofenceRequestIds);
		listener.onRemoveGeofencesByRequestIdsResult(0, geofenceRequestIds.toArray(new String[0]));
	}

	/**
	 * Takes the device to this location: each geofence whose side changed and that watches that
	 * transition is reported through its PendingIntent.
	 */
	public void setMockLocation(Location location) {
		// No mock mode is needed here; the library's setMockLocation works only after
		// setMockMode(true).
		checkConnected();
		for (Map.Entry<String, Registration> entry : registered.entrySet()) {
			Registration registration = entry.getValue();
			Geofence.Circle circle = registration.geofence;
			float[] distance = new float[1];
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), circle.latitude,
					circle.longitude, distance);
			boolean inside = distance[0] <= circle.radius;
			if (inside == registration.inside) {
				continue;
			}
			registration.inside = inside;
			int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
			if ((circle.transitionTypes & transition) != 0) {
				Intent fillIn = new Intent().putExtra(EXTRA_TRANSITION, transition)
						.putExtra(EXTRA_GEOFENCE_IDS, new String[] { entry.getKey() });
				try {
					registration.pendingIntent.send(context, 0, fillIn);
				} catch (PendingIntent.CanceledException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	public static boolean hasError(Intent intent) {
		return intent.hasExtra(EXTRA_ERROR_CODE);
	}

	public static int getErrorCode(Intent intent) {
		return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
	}

	public static int getGeofenceTransition(Intent intent) {
		return intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	/** Returns null for an intent that reports no transition. */
	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
		if (ids == null) {
			return null;
		}
		List<Geofence> geofences = new ArrayList<Geofence>();
		for (final String id : ids) {
			geofences.add(new Geofence() {
				@Override
				public String getRequestId() {
					return id;
				}
			});
		}
		return geofences;
	}

	private void checkConnected() {
		if (!connected) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
		}
	}

	public interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	public interface OnRemoveGeofencesResultListener {
		void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);
	}

	private static class Registration {
		final Geofence.Circle geofence;
		final PendingIntent pendingIntent;
		boolean inside;

		Registration(Geofence.Circle geofence, PendingIntent pendingIntent) {
			this.geofence = geofence;
			this.pendingIntent = pendingIntent;
		}
	}
}
