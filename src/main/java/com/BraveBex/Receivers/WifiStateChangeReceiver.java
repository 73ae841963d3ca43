/*
 * On each network state broadcast, applies the profile saved for the connected Wi-Fi SSID and
 * keeps the last router, the shared lock and the notifications in step. onReceive returns early
 * when the service is off or locked by another owner. Otherwise it clears state on a disconnect or
 * an empty SSID, and offers a new-SSID notice for an unknown network. For a known SSID that
 * differs from the last one, it applies the profile, takes the lock and posts a notification.
 * Preference changes go through one editor, followed by a BackupManager dataChanged call.
 */
package com.BraveBex.Receivers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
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

import com.BraveBex.Activities.MainActivity;
import com.BraveBex.Domain.Profile;
import com.BraveBex.Stores.ProfileStore;
import com.BraveBex.Utils.Tools;
import com.synotix.BraveBex.R;

public class WifiStateChangeReceiver extends BroadcastReceiver {
	/**
	 * Notification ids for the new-SSID notice: mId before Jelly Bean, newssid_id on later
	 * releases.
	 */
	public static int mId = 1;
	public static int newssid_id = 2;
	/**
	 * Preference key holding the last SSID seen; TransitionsReceiver also reads it for its
	 * notifications.
	 */
	public static String lastRouterKey = "LastRouter";
	public static String wifiNotiExtra = "NotificationFromWifi";

	private ProfileStore profileStore;

	private NotificationManager notman;

	private AudioManager am;

	private SharedPreferences sp;

	private BackupManager backupMng;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("receiver", "received it");

		sp = context.getSharedPreferences("com.BraveBex", Context.MODE_PRIVATE);
		Profile profile = null;

		backupMng = new BackupManager(context);

		Boolean serviceEnabled = sp.getBoolean("com.BraveBex.service_enabler", true);
		Boolean serviceLocked = sp.getBoolean("com.BraveBex.service.locked", false);
		String who = sp.getString("com.BraveBex.who.locked", "");
		
		//if we've disabled the service or if the service has been locked
		if (!serviceEnabled || (serviceLocked && !who.equals(WifiStateChangeReceiver.class.getName()))) {
			return;
		}
		
		profileStore = new ProfileStore(context);
		profileStore.open();

		am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// EXTRA_NETWORK_INFO is the extra that NETWORK_STATE_CHANGED_ACTION carries, and the
		// broadcast must include it.
		NetworkInfo nInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

		notman = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		SharedPreferences.Editor editor = sp.edit();

		// Anything other than a connected Wi-Fi network, a mobile connection for instance, goes to
		// the else branch, which forgets the last router and releases the lock.
		if (nInfo.isConnected() && nInfo.getType() == ConnectivityManager.TYPE_WIFI){
			WifiManager wifiman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo winfo = wifiman.getConnectionInfo();
			// getSSID can wrap the name in double quotes, so they are stripped before lookup and
			// comparison: "Home" becomes Home.
			String ssid = winfo.getSSID().replace("\"", "");

			// An empty name is handled like a disconnect. This branch returns early, so it does
			// its own commit, backup call and store close.
			if(ssid.isEmpty()) {
				notman.cancelAll();
				editor.remove(lastRouterKey);	
				Tools.unlockService(editor);
				editor.commit();
				backupMng.dataChanged();
				profileStore.close();
				return;
			}


			Log.i("ssid", "Current ssid is " + ssid);
			//update last connection if connected to a new address

			profile = new Profile();
			if (profileStore.profileExistsforSSID(ssid)){
				profile = profileStore.getProfilebySSID(ssid);
			} else {
				// Unknown SSID: earlier notifications are cleared, and the new-SSID notice is
				// shown unless its preference (default true) is off. The SSID is stored as the
				// last router and the lock is released.
				notman.cancelAll();
				if (sp.getBoolean("com.BraveBex.new_ssid", true)){
					set_newSsid_notification(ssid, context);
				}
				editor.putString(lastRouterKey, ssid);
				Tools.unlockService(editor);
				editor.commit();
				backupMng.dataChanged();
				profileStore.close();
				return;
			}

			// Only a change of SSID applies the profile. A repeated broadcast for the same network
			// changes nothing, but it still commits and calls the backup service.
			if (!ssid.equals(sp.getString(lastRouterKey, ""))){
				notman.cancelAll();

				Tools.set_profile(context, profile);
				//lock so the TransitionsReceiver does not change the profile while connected
				Tools.lockService(editor, WifiStateChangeReceiver.class.getName());
				

				Intent onClickIntent = new Intent(context, MainActivity.class);
				onClickIntent.putExtra(Tools.notificationExtra, wifiNotiExtra);
				onClickIntent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TASK);
				PendingIntent pintent = PendingIntent.getActivity(context, 0, onClickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				// The title is the SSID and the text is the profile name; the ongoing flag comes
				// from preferences, default true.
				Tools.set_notification(context, ssid, profile.getName(), "Wifi Profiles", ssid, pintent, sp.getBoolean("com.BraveBex.ongoing", true));

				editor.putString(lastRouterKey, ssid);

			}

		} else {
			notman.cancelAll();
			editor.remove(lastRouterKey);	
			Tools.unlockService(editor);
		}

		// Everything put through this editor is written here in one synchronous commit, and then
		// the backup service is told the data changed.
		editor.commit();
		backupMng.dataChanged();

		profileStore.close();
	}


	@SuppressLint("NewApi")
	private void set_newSsid_notification(String ssid, Context context){
		if (sp.getBoolean("com.BraveBex.noti_enabled", true)){
			Intent intent = new Intent(context, MainActivity.class);
			PendingIntent pintent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
				NotificationCompat.Builder notiBuilder;

				notiBuilder = new NotificationCompat.Builder(context)
				.setContentTitle("Wifi Profiles")
				.setContentIntent(pintent)
				.setSmallIcon(R.drawable.wifi)
				.setContentText("No Profile Set for this SSID (" + ssid + ") Click to add one");

				notman = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				notman.notify(mId, notiBuilder.build());
			} else {
				// Create notification.
				Notification.Builder m_builder = new Notification.Builder(context);
				m_builder.setContentTitle("Wifi Profiles")
				.setContentText("No Profile Set for this SSID (" + ssid + ") Click to add one")
				.setSmallIcon(R.drawable.wifi)
				.setContentIntent(pintent)
				.setAutoCancel(true);


				Notification m_notification = new Notification.BigTextStyle(m_builder).bigText("No Profile Set for this SSID (" + ssid + ") Click to add one").build();
				notman = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				notman.notify(newssid_id, m_notification);

			}

		}
	}


}
