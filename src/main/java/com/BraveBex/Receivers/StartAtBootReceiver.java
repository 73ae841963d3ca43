/*
 * After the device finishes booting, sets a restored-geofences flag in a separate preference file.
 * When the service setting is on (default true), it also releases the profile lock and registers
 * again an alarm for every weekday of every stored event. onReceive opens the event store, passes
 * each event to setAlarms and then closes the store. setAlarms finds each next occurrence through
 * getCalFromDay and schedules a broadcast to AlarmReceiver carrying the event id and alarm id.
 */
package com.BraveBex.Receivers;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.BraveBex.Domain.Event;
import com.BraveBex.Stores.EventStore;
import com.BraveBex.Utils.Tools;

import java.util.Calendar;
import java.util.List;

public class StartAtBootReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {

		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){

			
			// commit is synchronous, so the flag is stored before any alarm work begins.
			SharedPreferences sp = context.getSharedPreferences("com.BraveBex.extra_sp", Context.MODE_PRIVATE);
			SharedPreferences.Editor es = sp.edit();
			es.putBoolean("com.BraveBex.restored_geofences", true);
			es.commit();
			
			SharedPreferences prefs = context.getSharedPreferences("com.BraveBex", Context.MODE_PRIVATE);
			Boolean serviceEnabled = prefs.getBoolean("com.BraveBex.service_enabler", true);
			if (serviceEnabled){

				SharedPreferences.Editor prefs_editor = prefs.edit();
				// Clears the lock kept in these preferences, which both the wifi and geofence
				// receivers check before changing the profile.
				Tools.unlockService(prefs_editor);
				
				EventStore eventstore = new EventStore(context);
				eventstore.open();
				List<Event> events = eventstore.getEvents();
				if (!events.isEmpty()){
					for (Event event : events){
						setAlarms(context, event);
					}
				}
				eventstore.close();
				
			}

		}

	}


	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setAlarms(Context context, Event e){

		AlarmManager alarmm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		List<Integer> days = e.getDaysOfWeek();
		
		for (int i = 0; i < days.size(); i++){
			
			// Alarm ids are read at the same index as the days, so the event's two lists must line
			// up one to one.
			Calendar cal = getCalFromDay(days.get(i), e.getStartHour(), e.getStartMinutes());
			
			long eventTime = cal.getTimeInMillis();
			
			Intent alarmIntent = new Intent(context, AlarmReceiver.class);
			alarmIntent.putExtra(AddAlarmReceiver.EXTRA_EVENT_ID, e.getEventId());
			alarmIntent.putExtra(AddAlarmReceiver.EXTRA_ALARM_ID, e.getAlarmIds().get(i));
			// The alarm id doubles as the request code, which keeps each day's PendingIntent
			// distinct. FLAG_CANCEL_CURRENT replaces a pending one with the same code, so
			// scheduling again at boot does not stack copies.
			PendingIntent pintent_setProfile = PendingIntent.getBroadcast(context, e.getAlarmIds().get(i), alarmIntent,
					PendingIntent.FLAG_CANCEL_CURRENT );
			long repeatTime = 0;
			// Only the exact string Weekly gives a seven-day repeat (7 × INTERVAL_DAY); any other
			// value leaves 0.
			if (e.getRecurring().equals("Weekly")){
				repeatTime = AlarmManager.INTERVAL_DAY * 7;
			}
			if (repeatTime > 0){
				// Above KITKAT both branches call setExact, which fires once; the repeat interval
				// is passed only through setRepeating on KITKAT and older.
				if( Build.VERSION_CODES.KITKAT < android.os.Build.VERSION.SDK_INT){
					alarmm.setExact(AlarmManager.RTC_WAKEUP, eventTime, pintent_setProfile);
				} else {
					alarmm.setRepeating(AlarmManager.RTC_WAKEUP, eventTime, repeatTime, pintent_setProfile);
				}
			} else {
				if( Build.VERSION_CODES.KITKAT < android.os.Build.VERSION.SDK_INT){
					alarmm.setExact(AlarmManager.RTC_WAKEUP, eventTime, pintent_setProfile);
				} else {
					alarmm.set(AlarmManager.RTC_WAKEUP, eventTime, pintent_setProfile);
				}
			}
			
		}
	}
	
	
	/**
	 * day must be a Calendar.DAY_OF_WEEK value from 1 (SUNDAY) to 7. Any other value never matches
	 * and the loop does not end. Today counts when its weekday matches and the time is still to come.
	 */
	private Calendar getCalFromDay(int day, int hours, int minutes){

		Calendar cal = Calendar.getInstance();
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 
				cal.get(Calendar.DATE), hours, minutes, 0);

		// Example: at Wednesday 10:00, an event on Monday at 09:00 steps Thursday through Monday,
		// five days, and is still ahead, so no week is added. An event on Wednesday at 09:00 does
		// not move, is already past, and gets seven days added.
		while (cal.get(Calendar.DAY_OF_WEEK) != day){
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		if (cal.before(Calendar.getInstance())){
			cal.add(Calendar.DAY_OF_YEAR, 7);
		}
		
		return cal;
	}
}
