/*
 * Reacts to geofence transitions reported by LocationClient by applying the profile bound to each
 * triggering location and posting a notification. onReceive does nothing when the service is off
 * or locked by another owner. Errors are sent on as a local broadcast. An enter applies each
 * location's enter profile and takes the lock, and an exit applies the exit profile and releases
 * the lock. applyProfile looks up the location and its profile in their stores, applies that
 * profile and returns its name for the notification text.
 */
package com.BraveBex.Receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.BraveBex.Activities.LocationMap;
import com.BraveBex.Activities.MainActivity;
import com.BraveBex.Domain.Location;
import com.BraveBex.Domain.Profile;
import com.BraveBex.Stores.LocationStore;
import com.BraveBex.Stores.ProfileStore;
import com.BraveBex.Utils.GeofenceUtils;
import com.BraveBex.Utils.LocationServiceErrorMessages;
import com.BraveBex.Utils.Tools;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.synotix.BraveBex.R;

import java.util.List;

public class TransitionsReceiver extends BroadcastReceiver {

	
	/**
	 * Value stored under Tools.notificationExtra in the LocationMap intent that geofence
	 * notifications open.
	 */
	public static String geofenceNotiExtra = "NotificationFromGeofence";
	
	private SharedPreferences sp;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		sp = context.getSharedPreferences("com.BraveBex", Context.MODE_PRIVATE);
		
		Boolean serviceEnabled = sp.getBoolean("com.BraveBex.service_enabler", true);
		Boolean serviceLocked = sp.getBoolean("com.BraveBex.service.locked", false);
		String who = sp.getString("com.BraveBex.who.locked", "");
		
		// Goes on only when the service is on and either no lock is held or this class holds it. A
		// lock held by WifiStateChangeReceiver, for instance, turns every geofence event into a
		// no-op.
		if (!serviceEnabled ||  (serviceLocked && !who.equals(TransitionsReceiver.class.getName()))){
			return;
		}
		
		Intent broadcastIntent = new Intent();

		broadcastIntent.addCategory(
				"com.example.android.geofence.CATEGORY_LOCATION_SERVICES");

		// On error, the decoded message is logged and sent within the app only, through
		// LocalBroadcastManager with the error action; no profile is changed.
		if (LocationClient.hasError(intent)) {

			int errorCode = LocationClient.getErrorCode(intent);

			String errorMessage = LocationServiceErrorMessages.getErrorString(context, errorCode);

			Log.e("Geofence Detection",
					context.getString(R.string.geofence_transition_error_detail, errorMessage));

			broadcastIntent.setAction("com.example.android.geofence.ACTION_GEOFENCES_ERROR")

			.putExtra("com.example.android.geofence.EXTRA_GEOFENCE_STATUS", errorMessage);

			LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

		} else {

			int transition = LocationClient.getGeofenceTransition(intent);

			if ( (transition == Geofence.GEOFENCE_TRANSITION_ENTER) ) {

				Log.d("Geofence Transition", getTransitionString(transition, context));

				List<Geofence> triggerList = LocationClient.getTriggeringGeofences(intent);

				String[] triggerIds = new String[triggerList.size()];
				String[] profileNames = new String[triggerList.size()];

					
				// Each fence's request id serves as the location name, and profiles are applied in
				// list order, so with several fences the last one applied stays in effect.
				for (int i = 0; i < triggerIds.length; i++){
					triggerIds[i] = triggerList.get(i).getRequestId();
					profileNames[i] = applyProfile(triggerIds[i], transition, context);
				}


				// Example: fences A and B with profiles Quiet and Loud give a title built from A
				// and B joined by the delimiter, and the text Quiet, Loud.
				String ids = TextUtils.join(GeofenceUtils.GEOFENCE_ID_DELIMITER,triggerIds);
				String transitionType = getTransitionString(transition, context);
				String profVals = TextUtils.join(", ", profileNames);
				
				
				//keep other receivers from overriding the geofence profile until the geofence is exited
				SharedPreferences.Editor editor = sp.edit();
				// The lock is recorded under this class name, which the wifi receiver's check then
				// refuses until the exit branch unlocks it.
				Tools.lockService(editor, TransitionsReceiver.class.getName());
				
				// Only the first triggering id is recorded as the current location.
				Tools.setCurrentLocation(context, triggerIds[0]);
				
				
				
				String title = context.getString(R.string.geofence_transition_notification_title,
						transitionType, ids);
				
				Intent mainactivity = new Intent(context, MainActivity.class);
				mainactivity.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TASK);
				Intent mapactivity = new Intent(context, LocationMap.class);
				mapactivity.putExtra(Tools.notificationExtra, geofenceNotiExtra);
				// getActivities places MainActivity beneath LocationMap, so leaving the map
				// returns to the main screen.
				PendingIntent pintent = PendingIntent.getActivities(context, 0, 
						new Intent[]{mainactivity, mapactivity}, PendingIntent.FLAG_CANCEL_CURRENT);
				
				Tools.set_notification(context, title, profVals, title,
						sp.getString(WifiStateChangeReceiver.lastRouterKey, ""),
						pintent, sp.getBoolean("com.BraveBex.ongoing", true));
				

				Log.d("Geofence Detection",
						context.getString(R.string.geofence_transition_notification_title,
								transitionType, ids));
	
				Log.d("Geofence Detection",
						context.getString(R.string.geofence_transition_notification_text,
								profVals));
				

			} else if ( transition == Geofence.GEOFENCE_TRANSITION_EXIT ) {
				
				List<Geofence> triggerList = LocationClient.getTriggeringGeofences(intent);

				String[] triggerIds = new String[triggerList.size()];
				String[] profileNames = new String[triggerList.size()];

					
				for (int i = 0; i < triggerIds.length; i++){
					triggerIds[i] = triggerList.get(i).getRequestId();
					profileNames[i] = applyProfile(triggerIds[i], transition, context);
				}


				String ids = TextUtils.join(GeofenceUtils.GEOFENCE_ID_DELIMITER,triggerIds);
				String transitionType = getTransitionString(transition, context);
				String profVals = TextUtils.join(", ", profileNames);

				//let the wifi state change reciever control our profile from now on
				SharedPreferences.Editor editor = sp.edit();
				// Releases the lock so the wifi receiver can set profiles again, and clears the
				// current location.
				Tools.unlockService(editor);
				Tools.setCurrentLocation(context, "");
				
				
				String title = context.getString(R.string.geofence_transition_notification_title,
						transitionType, ids);
				
				Intent mainactivity = new Intent(context, MainActivity.class);
				mainactivity.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TASK);
				Intent mapactivity = new Intent(context, LocationMap.class);
				mapactivity.putExtra(Tools.notificationExtra, geofenceNotiExtra);
				PendingIntent pintent = PendingIntent.getActivities(context, 0, 
						new Intent[]{mainactivity, mapactivity}, PendingIntent.FLAG_CANCEL_CURRENT);
				
				// The exit notification is always posted as not ongoing, while the enter one
				// follows the ongoing preference (default true).
				Tools.set_notification(context, title, profVals, title,
						sp.getString(WifiStateChangeReceiver.lastRouterKey, ""),
						pintent, false);

				Log.d("Geofence Detection",
						context.getString(R.string.geofence_transition_notification_title,
								transitionType, ids));

				Log.d("Geofence Detection",
						context.getString(R.string.geofence_transition_notification_text,
								profVals));
			
				
			} else {

				// Any transition other than enter or exit is only logged.
				Log.e("Geofence Detection",
						context.getString(R.string.geofence_transition_invalid_type,
								transition));

			}

		}



	}

	/**
	 * Maps enter and exit to their string resources; any other code gets the unknown text.
	 */
	private String getTransitionString(int transitionType, Context context) {
		String resp;
		switch (transitionType) {
		case Geofence.GEOFENCE_TRANSITION_ENTER:
			resp = context.getString(R.string.geofence_transition_entered);
			break;
		case Geofence.GEOFENCE_TRANSITION_EXIT:
			resp = context.getString(R.string.geofence_transition_exited);
			break;
		default:
			resp =  context.getString(R.string.geofence_transition_unknown);
			break;
		}
		
		return resp;
	}

	
	
	/**
	 * Both stores are opened for the lookup and closed after the profile is applied. Enter uses
	 * the location's enter profile id and exit its exit profile id. Any other transition keeps the
	 * blank new Profile, which is still passed to Tools.set_profile and whose name is returned.
	 */
	private String applyProfile(String location_name, int transition, Context context){
		
		LocationStore location_store = new LocationStore(context);
		ProfileStore profile_store = new ProfileStore(context);
		location_store.open();
		profile_store.open();
		
		Log.i("Apply Profile", "Getting location with name " + location_name);
		Location location = location_store.getLocation(location_name);
		Profile profile = new Profile();
		
		switch (transition){
		
			case Geofence.GEOFENCE_TRANSITION_ENTER : 
				profile = profile_store.getProfilebyID(location.getProfileEnterId());
				break;
				
			case Geofence.GEOFENCE_TRANSITION_EXIT : 
				profile = profile_store.getProfilebyID(location.getProfileExitId());
				break;
			
			default: 
				break;
				
		}
		
		Tools.set_profile(context, profile);

		location_store.close();
		profile_store.close();
		
		return profile.getName();
	}
}
