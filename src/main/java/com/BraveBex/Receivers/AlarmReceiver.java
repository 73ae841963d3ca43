package com.BraveBex.Receivers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.BraveBex.Activities.MainActivity;
import com.BraveBex.Domain.Event;
import com.BraveBex.Domain.Profile;
import com.BraveBex.Stores.EventStore;
import com.BraveBex.Stores.ProfileStore;
import com.BraveBex.Utils.Tools;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Triggered by the AlarmManager when the start of an event happens, and sends
 * the basic notification and sets up the end event if it exists. Removes the
 * event instead when the service is disabled.
 * 
 */
public class AlarmReceiver extends BroadcastReceiver 
{

	private AudioManager am;

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// this is the receiver for the alarm events set to go off
		Log.i("AlarmReceiver", "Received Alarm");
		
		SharedPreferences prefs = context.getSharedPreferences("com.BraveBex", Context.MODE_PRIVATE);
	    am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// -1 marks a missing event id. In that case the alarm only logs.
		int eventId = intent.getIntExtra(AddAlarmReceiver.EXTRA_EVENT_ID, -1);
		
		if(eventId == -1)
		{
			Log.e(AlarmReceiver.class.getName(),"Event Id Null");
		}
		else
		{
			// Reused below as the request code for next week's alarm, so that alarm replaces this
			// one.
			int alarmId = intent.getIntExtra(AddAlarmReceiver.EXTRA_ALARM_ID, -1);
			
			EventStore eventStore = new EventStore(context);
			eventStore.open();
			ProfileStore profileStore = new ProfileStore(context);
			profileStore.open();
			Event event = eventStore.getEvent(eventId);//gets the event
			Profile eventProfile = profileStore.getProfilebyID(event.getIdToProfile());//gets the profile
			
			if (eventProfile != null)
			{
				boolean enabled = prefs.getBoolean("com.BraveBex.service_enabler", true);
				// When the service is disabled, a Once event is deleted and a Weekly one is armed
				// for its next week.
				if(!enabled)
				{
					//Only remove the event if it does not reoccur
					if(event.getRecurring().equals("Once"))
						eventStore.removeEvent(context, eventId);
					else
						context.sendBroadcast(new Intent(context, AddAlarmReceiver.class).putExtra(EXTRA_EVENT, event));
					
					eventStore.close();
					profileStore.close();
					return;
				}
				// The current ringer state is saved as a Profile before the event profile is
				// applied. EndAlarmReceiver restores it when the event ends.
				if(event.getEndHour() != -1)
				{
					//Create last profile and set end profile alarm
					Profile profile = new Profile();
					
					profile.setRinger_vol(am.getStreamVolume(AudioManager.STREAM_RING));
					profile.setMedia_vol(am.getStreamVolume(AudioManager.STREAM_MUSIC));
					
					profile.setSilent(false);
					profile.setVibrate(false);
					
					switch(am.getRingerMode()){
						case AudioManager.RINGER_MODE_SILENT:
							profile.setSilent(true);
							break;
						case AudioManager.RINGER_MODE_VIBRATE:
							profile.setVibrate(true);
							break;
						case AudioManager.RINGER_MODE_NORMAL:
							break;
						default:
							break;
					}

					//Set alarm for end of event
					Intent endIntent = new Intent(context, EndAlarmReceiver.class);
					endIntent.putExtra(EXTRA_LAST_PROFILE, profile);
					endIntent.putExtra(EXTRA_EVENT, event);
					// The fixed request code with FLAG_CANCEL_CURRENT means only one end alarm is
					// pending at a time. A newer event's end alarm replaces an older one.
					PendingIntent pintent_setProfile = PendingIntent.getBroadcast(context, EndAlarmReceiver.PINTENT_ID, endIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager alarmm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				
					Calendar endTime = Calendar.getInstance();
					
					// Steps minute by minute to the next matching end hour and minute, crossing
					// midnight if needed. From 22:50 to an end of 1:10 that is 140 steps into the
					// next day. Seconds keep their current value. An hour outside 0..23 or a
					// minute outside 0..59 never matches.
					while(endTime.get(Calendar.HOUR_OF_DAY) != event.getEndHour() || endTime.get(Calendar.MINUTE) != event.getEndMinutes())
					{
						//Overflows are accounted for
						endTime.add(Calendar.MINUTE, 1);
						Log.d(AlarmReceiver.class.getName(), endTime.getTime().toString());
					}
					
					if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT)
						alarmm.setExact(AlarmManager.RTC_WAKEUP, endTime.getTimeInMillis(), pintent_setProfile);
					else
						alarmm.set(AlarmManager.RTC_WAKEUP, endTime.getTimeInMillis(), pintent_setProfile);
					
					// Records this class as the lock holder, so ChangedReceiver re-applies the
					// event profile instead of the wifi one.
					Tools.lockService(prefs.edit(),AlarmReceiver.class.getName());
				}
				
				//Set the profile
				Tools.set_profile(context,eventProfile);
				
				//Set the notification
				Intent onClickIntent = new Intent(context, MainActivity.class);
				onClickIntent.putExtra(Tools.notificationExtra, alarmNotiExtra);
				onClickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

				PendingIntent pintent = PendingIntent.getActivity(context, 0, onClickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				if(event.getEndHour() != -1)
				{
					Tools.set_notification(context, "Event", eventProfile.getName(),
							String.format("%d:%02d - %d:%02d", event.getStartHour(), event.getStartMinutes(), event.getEndHour(), event.getEndMinutes()),
							prefs.getString(WifiStateChangeReceiver.lastRouterKey, ""),pintent,prefs.getBoolean("com.BraveBex.ongoing", true));
				}
				else
				{
					Tools.set_notification(context, "Event", eventProfile.getName(),
							String.format("%d:%02d", event.getStartHour(), event.getStartMinutes()),
							prefs.getString(WifiStateChangeReceiver.lastRouterKey, ""),
							pintent,false);
				}
				
				//Clean up DB or reset next alarm if necessary
				boolean isOnce = event.getRecurring().equals("Once");
				// One-time events with an end time are cleaned up by EndAlarmReceiver instead.
				if(isOnce && event.getEndHour() == -1)
				{
					//Remove the day of week from the event and remove event if no more days
					ArrayList<Integer> days = event.getDaysOfWeek();
					// The cast makes remove(Object) drop today's day value rather than the element
					// at that index.
					days.remove((Integer)Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
					event.setDaysOfWeek(days);
					
					if(event.getDaysOfWeek().isEmpty())
					{
						eventStore.removeEvent(context, event.getEventId());
					}
					else
					{
						eventStore.updateEvent(event);
					}
				}
				else if(!isOnce && Build.VERSION_CODES.KITKAT < Build.VERSION.SDK_INT)
				{
					//Schedule next occurence
					Intent alarmIntent = new Intent(context, AlarmReceiver.class);
					// Above KITKAT the alarms are one-shot setExact calls, so the next week's
					// alarm is scheduled here.
					alarmIntent.putExtra(AddAlarmReceiver.EXTRA_EVENT_ID,eventId);
					alarmIntent.putExtra(AddAlarmReceiver.EXTRA_ALARM_ID,alarmId);
					PendingIntent pintent_setProfile = PendingIntent.getBroadcast(context, alarmId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					
					Calendar nextAlarm = Calendar.getInstance();
					// The five-argument set leaves seconds at their current value.
					nextAlarm.set(nextAlarm.get(Calendar.YEAR),
							nextAlarm.get(Calendar.MONTH),
							nextAlarm.get(Calendar.DATE),
							event.getStartHour(),
							event.getStartMinutes());
					
					// Adds exactly one week to today's start time.
					nextAlarm.add(Calendar.WEEK_OF_YEAR, 1);
					AlarmManager alarmMan = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					alarmMan.setExact(AlarmManager.RTC_WAKEUP, nextAlarm.getTimeInMillis(), pintent_setProfile);
				}
			}
			
		// Reached both when the profile was found and when it was null. The disabled path closes
		// the stores and returns earlier.
		eventStore.close();
		profileStore.close();
		}
	}
	
	//Keys for sending stuff to receiver about event
	public static final String EXTRA_LAST_PROFILE = "com.bravebex.last.profile";
	public static final String alarmNotiExtra = "NotificationFromAlarm";
	public static final String EXTRA_EVENT = "com.bravebex.event";
}
