/*
 * Stores schedule events in the SQLite events table defined by MySQLiteHelper and converts rows to
 * and from Event objects. A caller constructs the store, calls open to get the writable database,
 * then runs queries or writes, then calls close; the query and write methods all use the database
 * field that open sets. Alarm ids and days of week are kept as comma-joined text, written by
 * listToString and read back by stringToList. Each write notifies BackupManager, and each removal
 * also drops the event's alarm ids from the stored id list through Tools.removeAlarmIds.
 */
package com.BraveBex.Stores;

import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.BraveBex.Domain.Event;
import com.BraveBex.Utils.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EventStore {

	// Database fields
	  private SQLiteDatabase database;
	  private MySQLiteHelper dbHelper;
	  /**
	   * Told after each insert, update or delete so the backup service can schedule a backup of
	   * the changed data.
	   */
	  private BackupManager backupMng; 
	  /**
	   * The order here fixes the cursor indices 0 to 8 that cursorToEvent reads, so reordering or
	   * inserting a column means changing those indices too.
	   */
	  private String[] allEventcolumns = { MySQLiteHelper.COLUMN_EVENT_ID,
	      MySQLiteHelper.COLUMN_IDTOPROFILE_EVENT, MySQLiteHelper.COLUMN_ALARM_IDS,
	      MySQLiteHelper.COLUMN_START_HOUR, MySQLiteHelper.COLUMN_START_MIN,
	      MySQLiteHelper.COLUMN_END_HOUR, MySQLiteHelper.COLUMN_END_MIN, 
	      MySQLiteHelper.COLUMN_DAYS_OF_WEEK, MySQLiteHelper.COLUMN_RECUR };

	  public EventStore(Context context) {
	    dbHelper = new MySQLiteHelper(context);
	    backupMng = new BackupManager(context);
	  }

	  /**
	   * Must run before any query or write; until then the database field is null.
	   */
	  public void open() throws SQLException {
	    database = dbHelper.getWritableDatabase();
	  }

	  public void close() {
	    dbHelper.close();
	  }
	  
	  public int addEvent(Event event){
		  ContentValues values = this.eventToValues(event);
		  
		  // insert returns the new row id, or -1 if the insert fails; it is narrowed to int for
		  // callers.
		  long eventId = database.insert(MySQLiteHelper.TABLE_EVENTS, null,
		        values);
		  
		  backupMng.dataChanged();
		  
		  // return the event id
		  return (int) eventId;
	  }
	  
	  /**
	   * Fills every column except _id, so the same values serve insert, where autoincrement
	   * assigns the id, and update, where the id goes into the where clause.
	   */
	  private ContentValues eventToValues(Event event){
		  ContentValues values = new ContentValues();
		  values.put(MySQLiteHelper.COLUMN_IDTOPROFILE_EVENT, 
				  event.getIdToProfile());
		  values.put(MySQLiteHelper.COLUMN_ALARM_IDS, 
				  listToString(event.getAlarmIds()));
		  values.put(MySQLiteHelper.COLUMN_START_HOUR, event.getStartHour());
		  values.put(MySQLiteHelper.COLUMN_START_MIN, event.getStartMinutes());
		  values.put(MySQLiteHelper.COLUMN_END_HOUR, event.getEndHour());
		  values.put(MySQLiteHelper.COLUMN_END_MIN, event.getEndMinutes());
		  values.put(MySQLiteHelper.COLUMN_DAYS_OF_WEEK, 
				  listToString(event.getDaysOfWeek()));
		  values.put(MySQLiteHelper.COLUMN_RECUR, 
				  event.getRecurring());
		  
		  return values;
		  
	  }
	  
	  public List<Event> getEvents(){
		  List<Event> events = new ArrayList<Event>();
		  
		  Cursor cursor = database.query(MySQLiteHelper.TABLE_EVENTS, allEventcolumns, 
			        null, null, null, null, "_id ASC");

			    // On an empty table moveToFirst fails and the cursor is already after the last
			    // row, so the loop never runs and an empty list is returned; rows come back in
			    // ascending _id order.
			    cursor.moveToFirst();
			    
			    while (!cursor.isAfterLast()) {
			      Event event = cursorToEvent(cursor);
			      events.add(event);
			      cursor.moveToNext();
			    }
			    cursor.close();
			    return events;
	  }
	  
	  public Event getEvent(long id){
		  Cursor cursor = database.query(MySQLiteHelper.TABLE_EVENTS, allEventcolumns, 
			        MySQLiteHelper.COLUMN_EVENT_ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
			    
			    cursor.moveToFirst();
			    // Returns null when no row has this id.
			    if (cursor.getCount() != 0){
				  
				    Event event = cursorToEvent(cursor);
				    cursor.close();
				    return event;
			    }
			cursor.close();
			return null;
	  }
	  
	  /**
	   * Start and end are compared as minutes of the day. A row matches when its start is <= the
	   * current time and its end is >=. Only the first match is returned, or null.
	   */
	  public Event getEvent(Calendar cal){
		  // Current time as minutes since midnight, for example 14:30 gives 14 * 60 + 30 = 870,
		  // bound twice for the start and end tests.
		  String minute = String.valueOf(cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE));
		  // Selection arguments are bound as text, so each is CAST to INTEGER to compare
		  // numerically against the computed hour*60+minute expressions.
		  Cursor cursor = database.query(MySQLiteHelper.TABLE_EVENTS, allEventcolumns, 
				  MySQLiteHelper.COLUMN_START_HOUR + "*60+" + 
				  MySQLiteHelper.COLUMN_START_MIN + "<=CAST(? AS INTEGER) AND " + 
				  MySQLiteHelper.COLUMN_END_HOUR + "*60+" + 
				  MySQLiteHelper.COLUMN_END_MIN + ">=CAST(? AS INTEGER)", 
				  new String[]{minute, minute}, null, null, null);
		  cursor.moveToFirst();
		  
		  if (cursor.getCount() != 0){
			  
			  Event event = cursorToEvent(cursor);
			  cursor.close();
			  return event;
			  
		  }
		  cursor.close();
		  return null;
	  }
	  
	  /**
	   * Rewrites all columns of the row whose _id equals event.getEventId(); if no row matches,
	   * nothing changes.
	   */
	  public void updateEvent(Event event){
		  ContentValues values = this.eventToValues(event);
		  database.update(MySQLiteHelper.TABLE_EVENTS, values, 
				  MySQLiteHelper.COLUMN_EVENT_ID + "=?",new String[]{String.valueOf(event.getEventId())});
		  backupMng.dataChanged();
	  }
	  
	  public void removeEvent(Context ctx, long eventId){
		  // The row is read before the delete because its alarm ids are needed to clear them from
		  // the stored id list; once deleted they could not be found.
		  Event event = this.getEvent(eventId);
		  
		  // remove the alarm ids associated with this event
		  Tools.removeAlarmIds(ctx, event.getAlarmIds());
		  
		  database.delete(MySQLiteHelper.TABLE_EVENTS, 
				  MySQLiteHelper.COLUMN_EVENT_ID + "=?", new String[]{String.valueOf(eventId)});
		  
		  backupMng.dataChanged();
	  }
	  
	  public void removeEventbyProfileId(Context ctx, long profileId){
		  // get the associaed event
		  Event event = getEventByProfileId(profileId);
		  
		  // getEventByProfileId returns only the first matching row, or null when the profile has
		  // no event; the delete below runs either way and removes every row carrying this profile
		  // id.
		  if(event != null){
			  // remove the alarm ids asociated with this events
			  Tools.removeAlarmIds(ctx, event.getAlarmIds());
		  }
		  
		  database.delete(MySQLiteHelper.TABLE_EVENTS, 
			    MySQLiteHelper.COLUMN_IDTOPROFILE_EVENT + "=?", new String[]{String.valueOf(profileId)});
		  
		  backupMng.dataChanged();
	  }
	  
	  private Event getEventByProfileId(long profileId){
		  Cursor cursor = database.query(MySQLiteHelper.TABLE_EVENTS, allEventcolumns, 
			        MySQLiteHelper.COLUMN_IDTOPROFILE_EVENT + "=?", 
			        	new String[]{String.valueOf(profileId)}, null, null, null);
			    
			    cursor.moveToFirst();
			    if (cursor.getCount() != 0){
				  
				    Event event = cursorToEvent(cursor);
				    cursor.close();
				    return event;
			    }
			cursor.close();
			return null;
	  }
	  
	  private Event cursorToEvent(Cursor cursor) {
		    Event event = new Event();
		    event.setEventId(cursor.getInt(0));
		    event.setIdToProfile(cursor.getInt(1));
		    event.setAlarmIds(stringToList(cursor.getString(2)));
		    event.setStartHour(cursor.getInt(3));
		    event.setStartMinutes(cursor.getInt(4));
		    // A stored end hour of -1 leaves end hour and end minutes unset on the Event, keeping
		    // whatever defaults Event gives them.
		    if(cursor.getInt(5) != -1){
		    	event.setEndHour(cursor.getInt(5));
		    	event.setEndMinutes(cursor.getInt(6));
		    }
		    event.setDaysOfWeek(stringToList(cursor.getString(7)));
		    event.setRecurring(cursor.getString(8));
		    
		    return event;
		  }
	  
	  // joins the values with commas
	  private String listToString(List<Integer> list){
	    	StringBuilder sb = new StringBuilder();
	    	for(Integer i : list){
	    		sb.append(i).append(",");
	    	}
	    	// Drops the trailing comma: [5, 6] builds "5,6," and becomes "5,6". The list needs at
	    	// least one value, since on an empty builder the index is -1 and deleteCharAt throws.
	    	sb.deleteCharAt(sb.length() - 1);
	    	return sb.toString();
	    }
	    
    private ArrayList<Integer> stringToList(String input){
    	ArrayList<Integer> retList = new ArrayList<Integer>();
    	
    	// Reverses listToString: "5,6" gives [5, 6]; every piece must parse as an integer or
    	// Integer.valueOf throws NumberFormatException.
    	String[] split = input.split(",");
    	for(String s : split){
    		retList.add(Integer.valueOf(s));
    	}
    	return retList;
    }
	
}
