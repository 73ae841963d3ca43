/*
 * Inverts the service flag in the com.BraveBex preferences. Turning it on commits and reapplies
 * the current profile through ChangedReceiver; turning it off releases the service lock with the
 * same commit and clears the app's notifications.
 */
package com.BraveBex.Receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.BraveBex.Utils.Tools;

/**
 * Target of the notification's "Disable Wifi Profiles" action: flips the service on or off.
 */
public class ToggleServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp = context.getSharedPreferences("com.BraveBex", Context.MODE_PRIVATE);
		// With the default true, the first toggle turns the service off.
		boolean enabled = !sp.getBoolean("com.BraveBex.service_enabler", true);
		Log.i(ToggleServiceReceiver.class.getName(), "Service enabled: " + enabled);

		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("com.BraveBex.service_enabler", enabled);

		if (enabled) {
			// Committed before the broadcast, so ChangedReceiver reads the new value.
			editor.commit();
			// apply the current profile again
			context.sendBroadcast(new Intent(context, ChangedReceiver.class));
		} else {
			// commits the flag together with the released lock
			Tools.unlockService(editor);
			NotificationManager notman = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes every notification this app posted, including the one that holds this
			// action.
			notman.cancelAll();
		}
	}
}
