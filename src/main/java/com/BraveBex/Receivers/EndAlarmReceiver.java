/*
 * Runs when an event's end alarm fires. It clears all notifications, restores the sound profile
 * passed in the last-profile extra, and for a Once event removes today's weekday, deleting the
 * event when no days remain. It then unlocks the service and posts a non-ongoing "Event Finished"
 * notification.
 */
package com.BraveBex.Receivers;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.BraveBex.Activities.MainActivity;
import com.BraveBex.Domain.Event;
import com.BraveBex.Domain.Profile;
import com.BraveBex.Stores.EventStore;
import com.BraveBex.Utils.Tools;

import java.util.ArrayList;
import java.util.Calendar;

//Gets called when the end of an alarm goes off
public class EndAlarmReceiver extends BroadcastReceiver
{
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i("AlarmReceiver", "Received End Alarm");
		
		NotificationManager notman = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notman.cancelAll();
		
		SharedPreferences prefs = context.getSharedPreferences("com.BraveBex", Context.MODE_PRIVATE);
		
		Profile profile = (Profile) intent.getSerializableExtra(AlarmReceiver.EXTRA_LAST_PROFILE);
		Event event = (Event) intent.getSerializableExtra(AlarmReceiver.EXTRA_EVENT);
		
		// When the last-profile extra is missing, the current sound settings are left as they are.
		if(profile != null)
		{
			Tools.set_profile(context, profile);
		}
		
		//Remove the day of week from the event and remove event if no more days
		if(event.getRecurring().equals("Once"))
		{
			ArrayList<Integer> days = event.getDaysOfWeek();
			// The cast to Integer makes remove take an object rather than an index: days [2, 4] on
			// a Monday (2) become [4], and the list is left unchanged if today is not in it.
			days.remove((Integer)Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
			event.setDaysOfWeek(days);
			
			EventStore eventStore = new EventStore(context);
			eventStore.open();
			
			if(event.getDaysOfWeek().isEmpty())
			{
				eventStore.removeEvent(context, event.getEventId());
			}
			else
			{
				eventStore.updateEvent(event);
			}
			
			eventStore.close();
		}
		
		Tools.unlockService(prefs.edit());

		Intent onClickIntent = new Intent(context, MainActivity.class);
		onClickIntent.putExtra(Tools.notificationExtra, AlarmReceiver.alarmNotiExtra);
		onClickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent pintent = PendingIntent.getActivity(context, 0,onClickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		Tools.set_notification(context, "Event", "", "Event Finished",
				prefs.getString(WifiStateChangeReceiver.lastRouterKey, ""),pintent,false);
	}
	
	/**
	 * Fixed request code used for each end-alarm PendingIntent, so a later end alarm for any event
	 * matches the earlier one and replaces it.
	 */
	public static final int PINTENT_ID = 1;

}
