/*
 * Defines the table and column names shared by the store classes and opens the SQLite database
 * through SQLiteOpenHelper. On a fresh install onCreate runs the four create statements for
 * profiles, Wi-Fi SSIDs, events and zones. When the stored schema version is below
 * DATABASE_VERSION, onUpgrade runs instead; from any version under 4 it adds and fills the profile
 * vibrate column and rebuilds the events table empty.
 */
package com.BraveBex.Stores;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {
  public static final String TABLE_PROFILE = "bravebex";
  public static final String TABLE_SSID = "wifissids";
  public static final String TABLE_EVENTS = "events";
  public static final String TABLE_ZONES = "zones";
  
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_IDTOPROFILE_SSID = "profileid";
  public static final String COLUMN_IDTOPROFILE_EVENT= "eventprofileid";
  public static final String COLUMN_NAME = "name";
  public static final String COLUMN_SSID = "ssid";
  public static final String COLUMN_RING = "ringer_vol";
  public static final String COLUMN_MEDIA = "media_vol";
  /**
   * Same "_id" name as COLUMN_ID; EventStore's getEvents orders by the literal "_id", which
   * matches this column.
   */
  public static final String COLUMN_EVENT_ID = "_id";
  public static final String COLUMN_SILENT = "silent";
  public static final String COLUMN_VIBRATE = "vibrate";
  public static final String COLUMN_ALARM_IDS = "alarmids";
  public static final String COLUMN_START_HOUR = "starthour";
  public static final String COLUMN_START_MIN = "startmin";
  public static final String COLUMN_END_HOUR = "endhour";
  public static final String COLUMN_END_MIN = "endmin";
  public static final String COLUMN_DAYS_OF_WEEK = "daysofweek";
  public static final String COLUMN_RECUR = "recurring";
  // GeoFencing column names
  public static final String COLUMN_ZONE_NAME = "zonename";
  public static final String COLUMN_LATITUDE = "latitude";
  public static final String COLUMN_LONGITUDE = "longitude";
  public static final String COLUMN_RADIUS = "radius";
  public static final String COLUMN_PROFILE_ENTER_ID = "profileenterid";
  public static final String COLUMN_PROFILE_EXIT_ID = "profileexitid";
  

  public static final String DATABASE_NAME = "bravebex";
  public static final Uri URI_PROFILE_TABLE = Uri.parse("sqlite://bravebex.example/bravebex");
  public static final Uri URI_SSID_TABLE = Uri.parse("sqlite://bravebex.example/wifissids");
  public static final Uri URI_EVENT_TABLE = Uri.parse("sqlite://bravebex.example/events");
  public static final Uri URI_LOCATION_TABLE = Uri.parse("sqlite://bravebex.example/zones");
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers on the next
   * open, so each increase needs a matching branch there.
   */
  private static final int DATABASE_VERSION = 4;

  // Database creation sql statement
  private static final String TABLE_PROFILE_CREATE = "create table "
      + TABLE_PROFILE + "(" + COLUMN_ID
      + " integer primary key autoincrement, " + COLUMN_NAME
      + " text not null, " + COLUMN_RING + " integer, " + COLUMN_MEDIA + " integer, " + 
      COLUMN_SILENT + " integer, " + COLUMN_VIBRATE + " integer);"; 
  
  /**
   * The SSID is the primary key, so each network name maps to one profile id and inserting an SSID
   * already present fails.
   */
  private static final String TABLE_SSID_CREATE = "create table " 
		  + TABLE_SSID + "(" + COLUMN_SSID + " text primary key not null, "
		  + COLUMN_IDTOPROFILE_SSID + " integer);";
  
  /**
   * Start time, alarm ids and days are required while end hour and end minute may be null; alarm
   * ids and days of week hold the comma-joined integers written by EventStore.
   */
  private static final String TABLE_EVENT_CREATE = "create table "
	      + TABLE_EVENTS + "(" + COLUMN_EVENT_ID 
	      + " integer primary key autoincrement, " + COLUMN_IDTOPROFILE_EVENT 
	      + " integer not null, " + COLUMN_ALARM_IDS + " text not null, " 
	      + COLUMN_START_HOUR + " integer not null, " + COLUMN_START_MIN + 
	      " integer not null, " 
	      + COLUMN_END_HOUR + " integer, " + COLUMN_END_MIN + " integer, "
	      + COLUMN_DAYS_OF_WEEK + " text not null, " + COLUMN_RECUR + " text);";
  
  /**
   * Zones are keyed by name; latitude and longitude are stored as text, radius as float, with
   * separate profile ids for entering and for leaving.
   */
  private static final String TABLE_ZONES_CREATE = "create table "
	      + TABLE_ZONES + "(" + COLUMN_ZONE_NAME + " text primary key not null, " 
	      + COLUMN_LATITUDE + " text not null, " + COLUMN_LONGITUDE + " text not null, " 
	      + COLUMN_RADIUS + " float not null, " + COLUMN_PROFILE_ENTER_ID + " integer not null, " 
	      + COLUMN_PROFILE_EXIT_ID + " integer not null);";
  

  public MySQLiteHelper(Context context) {
    // No cursor factory is passed, so the default cursors are used.
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL(TABLE_PROFILE_CREATE);
    database.execSQL(TABLE_SSID_CREATE);
    database.execSQL(TABLE_EVENT_CREATE);
    database.execSQL(TABLE_ZONES_CREATE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	  Log.w(MySQLiteHelper.class.getName(),
		        "Upgrading database from version " + oldVersion + " to "
		            + newVersion);
	  // One branch covers every older version, so upgrading from 1, 2 or 3 runs the same steps.
	  if(oldVersion < 4){
		  // add vibrate column
		  db.execSQL("ALTER TABLE " + MySQLiteHelper.TABLE_PROFILE + " ADD COLUMN " + 
				  MySQLiteHelper.COLUMN_VIBRATE + " INTEGER");  
		  // brute force through all profiles and set vibrate value
		  Cursor cursor = db.query(MySQLiteHelper.TABLE_PROFILE, ProfileStore.allProfilecolumns, 
			       null, null, null, null, null);
		  
		  cursor.moveToFirst();
		  ContentValues value;
		  while (!cursor.isAfterLast()) {
			  value = new ContentValues();
			  // Vibrate becomes 1 only when the values at cursor positions 2 and 5 are both 0: 0
			  // and 0 store 1, while 3 and 0 store 0. These positions follow the order of
			  // ProfileStore.allProfilecolumns.
			  if(cursor.getInt(2) == 0 && cursor.getInt(5) == 0){
				  value.put(MySQLiteHelper.COLUMN_VIBRATE, 1);
			  }else{
				  value.put(MySQLiteHelper.COLUMN_VIBRATE, 0);
			  }
			  
			  // Each profile is updated by its own _id, read from cursor position 0.
			  db.update(MySQLiteHelper.TABLE_PROFILE, value, MySQLiteHelper.COLUMN_ID + "=?",
					  new String[]{String.valueOf(cursor.getInt(0))});
			  
			  cursor.moveToNext();
		  }
		  // After this profile pass the events table is dropped and rebuilt, so every stored event
		  // row is discarded during the upgrade.
		  cursor.close();

		  // drop the events table
		  db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
		  // recreate the table
		  db.execSQL(TABLE_EVENT_CREATE);
	  }
  }

}
