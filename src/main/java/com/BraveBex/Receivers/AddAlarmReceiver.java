package com.BraveBex.Receivers;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.BraveBex.Domain.Event;

import java.util.Calendar;

/**
 * Sets up the alarms of an event using the AlarmManager.
 *
 */
public class AddAlarmReceiver extends BroadcastReceiver 
{
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onReceive(Context context, Intent intent)
	{
		AlarmManager alarmm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Event event = (Event) intent.getSerializableExtra(AlarmReceiver.EXTRA_EVENT);
		 // Builds one alarm per day in getDaysOfWeek. Day i pairs with getAlarmIds().get(i), so
		 // both lists must have the same length and order.
		 for(int i=0;i<event.getDaysOfWeek().size();i++)//we set all the days of the week when it should happen
		{
    		Calendar eventTime = getCalFromDay(event.getDaysOfWeek().get(i), event.getStartHour(), event.getStartMinutes());
            long eventTimeMillis = eventTime.getTimeInMillis();
    		// The alarm id is both an extra and the PendingIntent request code. With
    		// FLAG_CANCEL_CURRENT, a later alarm with the same id replaces the earlier one.
    		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
				//pass the id of the event
				alarmIntent.putExtra(EXTRA_EVENT_ID,event.getEventId());
				//pass id of alarm
				alarmIntent.putExtra(EXTRA_ALARM_ID,event.getAlarmIds().get(i));
				//pendingIntent triggers our alarmReceiver
				PendingIntent pintent_setProfile = PendingIntent.getBroadcast(context, event.getAlarmIds().get(i), alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            long repeatTime = 0;
            
            //Set future alarms
            if(event.getRecurring().equals("Weekly"))
            {
            	repeatTime = AlarmManager.INTERVAL_DAY * 7;
            }
            
			//Set the first alarm, repeating unless it is a one time event
			//how often repeated is determined by repeatTime
			if(!event.getRecurring().equals("Once"))
		 	{
		 		// Above KITKAT, setExact fires only once, even for recurring events. AlarmReceiver
		 		// then schedules the following week itself.
		 		if (Build.VERSION_CODES.KITKAT < Build.VERSION.SDK_INT)
		 		{
		 			alarmm.setExact(AlarmManager.RTC_WAKEUP, eventTimeMillis, pintent_setProfile);
		 		}
		 		else
		 		{
		 			alarmm.setRepeating(AlarmManager.RTC_WAKEUP, eventTimeMillis, repeatTime, pintent_setProfile);
		 		}
		 	}
		 	else
		 	{
		 		if (Build.VERSION_CODES.KITKAT < Build.VERSION.SDK_INT)
		 		{
		 			alarmm.setExact(AlarmManager.RTC_WAKEUP, eventTimeMillis, pintent_setProfile);
		 		}
		 		else
		 		{
		 			alarmm.set(AlarmManager.RTC_WAKEUP, eventTimeMillis, pintent_setProfile);
		 		}
		 	}
		}
	}
	
	/**
	 * 
	 * @param selectedDay: day of week Calendar.DAY_OF_WEEK returns
	 * @param hour: the hour given from user
	 * @param min: the min  given from user
	 * @return Returns a calendar with the time and date from the next specified day
	 */
	private Calendar getCalFromDay(int selectedDay, int hour, int min)
	{
		//we have to set the day of week into a calendar to set where the first alarm will be
	    Calendar eventTime = Calendar.getInstance();
	    eventTime.set(eventTime.get(Calendar.YEAR), eventTime.get(Calendar.MONTH), eventTime.get(Calendar.DATE), hour, min, 0);
	    
	    //move up a day until the day is the same
	    while(eventTime.get(Calendar.DAY_OF_WEEK) != selectedDay)
	    {
	    	eventTime.add(Calendar.DAY_OF_YEAR, 1);
	    }
	    //today's time has passed: the next one is a week on
	    if(eventTime.before(Calendar.getInstance()))
	    {
	    	eventTime.add(Calendar.DAY_OF_YEAR, 7);
	    }
	    
	    Log.d(AddAlarmReceiver.class.getName(), "Returning event: " + eventTime.getTime());
	    return eventTime;
	}
	
	//Extra to indicate which alarm id this is
	public static final String EXTRA_ALARM_ID = "com.bravebex.alarm.id";
    //extra to indicate which event the alarm corresponds to  
	public static final String EXTRA_EVENT_ID = "com.bravebex.event.id";
}
