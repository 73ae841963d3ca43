/*
 * Reapplies a sound profile and its notification whenever this receiver is broadcast, unless the
 * service-enabled preference is false. With the service unlocked, the connected Wi-Fi network
 * decides the profile. With it locked, the stored class name of the receiver that locked it
 * selects the Wi-Fi, alarm-event or geofence-location path. Each path either applies a profile and
 * posts a notification through Tools, or cancels all notifications and unlocks the service when
 * nothing matches. onReceive sets the shared fields and opens the profile store before any handler
 * runs, and closes the store after the handler returns.
 */
package com.BraveBex.Receivers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.BraveBex.Activities.LocationMap;
import com.BraveBex.Activities.MainActivity;
import com.BraveBex.Domain.Event;
import com.BraveBex.Domain.Location;
import com.BraveBex.Domain.Profile;
import com.BraveBex.Stores.EventStore;
import com.BraveBex.Stores.LocationStore;
import com.BraveBex.Stores.ProfileStore;
import com.BraveBex.Utils.Tools;
import com.synotix.BraveBex.R;

import java.util.Calendar;

/**
 * Re-applies the current profile and notification when something changes,
 * based on which receiver locked the service.
 * 
 */

public class ChangedReceiver extends BroadcastReceiver 
{
	/**
	 * These fields are assigned at the start of each onReceive and read by the handlers, which
	 * must therefore run only from there.
	 */
	private AudioManager am;
	private SharedPreferences sp;
	private NotificationManager notMan;
	/**
	 * Open only for the duration of one onReceive; the handlers use it without opening or closing
	 * it themselves.
	 */
	private ProfileStore profileStore;
	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i("ProfileChangedReceiver", "Receiver for something changed");
		sp = context.getSharedPreferences("com.BraveBex", Context.MODE_PRIVATE);
		am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		notMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		//If service isnt turned off
		if(sp.getBoolean("com.BraveBex.service_enabler", true))
		{
			profileStore = new ProfileStore(context);
			profileStore.open();
			
			//If the service is not locked
			if(!sp.getBoolean("com.BraveBex.service.locked", false))
			{
				//Update based on wifi
				handleUpdateWifi(context);
				profileStore.close();
			}
			else
			{
				//Update based on who locked
				String whoLocked = sp.getString("com.BraveBex.who.locked","");
				
				// A lock owner that matches none of the three receiver names runs no handler, so
				// the current profile and notification stay as they are.
				if(whoLocked.equals(WifiStateChangeReceiver.class.getName()))
				{
					handleUpdateWifi(context);
				}
				else if(whoLocked.equals(AlarmReceiver.class.getName()))
				{
					handleUpdateAlarm(context);
				}
				else if(whoLocked.equals(TransitionsReceiver.class.getName()))
				{
					handleUpdateLocation(context);
				}
				profileStore.close();
			}
		}
	}
	
	private void handleUpdateWifi(Context context)
	{
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		SharedPreferences.Editor editor = sp.edit();
		
		// Only a connected Wi-Fi network takes the profile path; otherwise notifications are
		// cleared, the remembered router is removed and the lock is released.
		if(nInfo.isConnected() && nInfo.getType() == ConnectivityManager.TYPE_WIFI)
		{
			// get information about the current Wifi access point
			WifiManager wifiman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo winfo = wifiman.getConnectionInfo();
			// getSSID returns the network name wrapped in double quotes, so they are stripped
			// before the name is compared with stored SSIDs.
			String ssid = winfo.getSSID().replace("\"", "");
			
			if(ssid.isEmpty())
			{
				//No ssid even though connected -> exit
				notMan.cancelAll();
				Tools.unlockService(editor);
				return;
			}
			
			Log.i("ssid", "Current ssid is " + ssid); 
			
			// An SSID with no profile clears notifications, shows the add-profile prompt when the
			// new_ssid preference allows it (default true), and unlocks the service without
			// applying any profile.
			if (!profileStore.profileExistsforSSID(ssid))
			{
				notMan.cancelAll();
				boolean newSsidSet = sp.getBoolean("com.BraveBex.new_ssid", true);
				
				if (newSsidSet)
				{
					set_newSsid_notification(ssid, context);
				}
				
				Tools.unlockService(editor);
				return;
			}

			notMan.cancelAll();

			// change phone settings accordingly
			Profile profile = profileStore.getProfilebySSID(ssid);
			Tools.set_profile(context,profile);

			Intent onClickIntent = new Intent(context, MainActivity.class);
			onClickIntent.putExtra(Tools.notificationExtra,WifiStateChangeReceiver.wifiNotiExtra);
			onClickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

			PendingIntent pintent = PendingIntent.getActivity(context, 0,onClickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			// The SSID serves both as the notification title and as the router text, and the
			// ongoing preference (default true) decides whether the notification can be swiped
			// away.
			Tools.set_notification(context, ssid,
					profile.getName(), "Wifi Profiles", ssid, pintent, sp.getBoolean("com.BraveBex.ongoing", true)); 

			//Remember the last connected router
			editor.putString(WifiStateChangeReceiver.lastRouterKey, ssid);
		}
		else
		{
			notMan.cancelAll();
			editor.remove(WifiStateChangeReceiver.lastRouterKey);
			Tools.unlockService(editor);
		}
		
		// This commit saves the remembered router, or its removal; the two early returns above
		// exit before reaching it.
		editor.commit();
	}
	
	private void handleUpdateAlarm(Context context)
	{
		EventStore eventStore = new EventStore(context);
		eventStore.open();
		
		// The store is asked for the event covering the current moment; a null result is treated
		// as no event running, and the store is closed before the result is used.
		Event event = eventStore.getEvent(Calendar.getInstance());
		eventStore.close();
		
		if(event == null)
		{
			//No current event
			notMan.cancelAll();
			Tools.unlockService(sp.edit());
		}
		else
		{
			//Get corresponding profile
			Profile profile = profileStore.getProfilebyID(event.getIdToProfile());
			// The profile is fetched from the still-open profile store opened in onReceive.
			Tools.set_profile(context,profile);

			Intent onClickIntent = new Intent(context, MainActivity.class);
			onClickIntent.putExtra(Tools.notificationExtra, AlarmReceiver.alarmNotiExtra);
			onClickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

			PendingIntent pintent = PendingIntent.getActivity(context, 0,onClickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			Tools.set_notification(context, "Event", profile.getName(), "Wifi Profiles Event",
					sp.getString(WifiStateChangeReceiver.lastRouterKey, ""),pintent,sp.getBoolean("com.BraveBex.ongoing", true));
		}
	}
	
	private void handleUpdateLocation(Context context)
	{
		LocationStore locationStore = new LocationStore(context);
		locationStore.open();
		
		// The location comes from whatever Tools.getCurrentSetLocation reports; a null result
		// clears notifications and unlocks, just as for a missing event.
		Location location = locationStore.getLocation(Tools.getCurrentSetLocation(context));
		locationStore.close();
		
		if(location == null)
		{
			//No current location
			notMan.cancelAll();
			Tools.unlockService(sp.edit());
		}
		else
		{
			//Get corresponding profile
			Profile profile = profileStore.getProfilebyID(location.getProfileEnterId());
			Tools.set_profile(context,profile);

			// The title is a string resource formatted with the "entered" text and the location
			// name, and it is reused below as both title and body.
			String title = context.getString(R.string.geofence_transition_notification_title,context.getString(R.string.geofence_transition_entered), location.getName());
			
			//Intent needed on location enter/exit
			Intent mainIntent = new Intent(context, MainActivity.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			Intent mapIntent = new Intent(context, LocationMap.class);
			mapIntent.putExtra(Tools.notificationExtra, TransitionsReceiver.geofenceNotiExtra);
			// getActivities builds a back stack with MainActivity under LocationMap, so leaving
			// the map from the notification returns to the main screen.
			PendingIntent pintent = PendingIntent.getActivities(context, 0,new Intent[]{mainIntent,mapIntent}, PendingIntent.FLAG_CANCEL_CURRENT);
			
			Tools.set_notification(context, title, profile.getName(), 
					title,
					sp.getString(WifiStateChangeReceiver.lastRouterKey, ""), 
					pintent,
					sp.getBoolean("com.BraveBex.ongoing", true));
		}
	}
	
	@SuppressLint("NewApi")
	private void set_newSsid_notification(String ssid, Context context)
	{
		// With the notification preference off, existing notifications are cleared instead and no
		// prompt is shown.
		if (!sp.getBoolean("com.BraveBex.noti_enabled", true))
			notMan.cancelAll();
		else 
		{
			Intent intent = new Intent(context, MainActivity.class);
			PendingIntent pintent = PendingIntent.getActivity(context, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// JELLY_BEAN is the first level with Notification.BigTextStyle. Older builds
			// get single-line text through NotificationCompat.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
			{
				// The pre-JELLY_BEAN prompt is posted under mId, while the newer one uses
				// newssid_id and also cancels itself when tapped.
				NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder( context).setContentTitle("Wifi Profiles")
						.setContentIntent(pintent)
						.setSmallIcon(R.drawable.wifi)
						.setContentText(	"No Profile Set for this SSID (" + ssid+ ") Click to add one");

				notMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notMan.notify(WifiStateChangeReceiver.mId, notiBuilder.build());
			} 
			else 
			{
				android.app.Notification.Builder m_builder = new android.app.Notification.Builder(context);
				m_builder
						.setContentTitle("Wifi Profiles")
						.setContentText(	"No Profile Set for this SSID (" + ssid	+ ") Click to add one")
						.setSmallIcon(R.drawable.wifi)
						.setContentIntent(pintent).setAutoCancel(true);
				android.app.Notification m_notification = new android.app.Notification.BigTextStyle(	m_builder).bigText("No Profile Set for this SSID (" + ssid + ") Click to add one").build();
				notMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				notMan.notify(WifiStateChangeReceiver.newssid_id, m_notification);
			}
		}
	}
}
