/*
 * Keeps geofence zones as rows of the zones table, keyed by zone name, through a writable database
 * obtained in open(). saveLocation and removeLocation change rows and then tell BackupManager the
 * data changed, so that a backup gets scheduled. getLocations and getLocation read rows back
 * through cursorToLocation, which depends on the column order of allLocationcolumns. Latitude and
 * longitude are written as text and parsed back to doubles on read.
 */
package com.BraveBex.Stores;

import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.BraveBex.Domain.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes rows of the zones table. Call open() before any other method.
 */
public class LocationStore {

	// Database fields
	private SQLiteDatabase database;
	/**
	 * Each store builds its own helper. After close() the database field must not be used until
	 * open() is called again.
	 */
	private MySQLiteHelper dbHelper;
	private BackupManager backupMng;
	/**
	 * This order fixes the cursor indexes that cursorToLocation reads, so a reorder here needs the
	 * same change there. No row id is selected.
	 */
	private String[] allLocationcolumns = { MySQLiteHelper.COLUMN_ZONE_NAME,
			MySQLiteHelper.COLUMN_LATITUDE, MySQLiteHelper.COLUMN_LONGITUDE,
			MySQLiteHelper.COLUMN_RADIUS, MySQLiteHelper.COLUMN_PROFILE_ENTER_ID,
			MySQLiteHelper.COLUMN_PROFILE_EXIT_ID };

	public LocationStore(Context context) {
		dbHelper = new MySQLiteHelper(context);
		backupMng = new BackupManager(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * The name is the key, so saving a location with a stored name replaces that row.
	 */
	public void saveLocation(Location location) {
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_ZONE_NAME, location.getName());
		// String.valueOf gives a text that Double.parseDouble turns back into the same double, so
		// 10.0 is written as "10.0" and read back as 10.0.
		values.put(MySQLiteHelper.COLUMN_LATITUDE, String.valueOf(location.getLatitude()));
		values.put(MySQLiteHelper.COLUMN_LONGITUDE, String.valueOf(location.getLongitude()));
		values.put(MySQLiteHelper.COLUMN_RADIUS, location.getRadius());
		values.put(MySQLiteHelper.COLUMN_PROFILE_ENTER_ID, location.getProfileEnterId());
		values.put(MySQLiteHelper.COLUMN_PROFILE_EXIT_ID, location.getProfileExitId());
		// With replace, a clashing row is deleted before the new one is inserted, so every column
		// of the stored row comes from this location.
		database.insertWithOnConflict(MySQLiteHelper.TABLE_ZONES, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		// dataChanged only asks the backup service to run later. It does not wait for a backup.
		backupMng.dataChanged();
	}

	public void removeLocation(Location location) {
		// Only the name is used. A name with no row deletes nothing, and the backup is still
		// flagged.
		database.delete(MySQLiteHelper.TABLE_ZONES, MySQLiteHelper.COLUMN_ZONE_NAME + "=?",
				new String[] { location.getName() });
		backupMng.dataChanged();
	}

	public List<Location> getLocations() {
		List<Location> locations = new ArrayList<Location>();
		Cursor cursor = database.query(MySQLiteHelper.TABLE_ZONES, allLocationcolumns, null,
				null, null, null, null);
		// On an empty table moveToFirst fails and the cursor is already after last, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			locations.add(cursorToLocation(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return locations;
	}

	/**
	 * Returns null when no location has this name.
	 */
	public Location getLocation(String name) {
		Cursor cursor = database.query(MySQLiteHelper.TABLE_ZONES, allLocationcolumns,
				MySQLiteHelper.COLUMN_ZONE_NAME + "=?", new String[] { name }, null, null, null);
		Location location = cursor.moveToFirst() ? cursorToLocation(cursor) : null;
		cursor.close();
		return location;
	}

	/**
	 * Column indexes follow the order of allLocationcolumns.
	 */
	private Location cursorToLocation(Cursor cursor) {
		Location location = new Location();
		location.setName(cursor.getString(0));
		// A stored text that is not a number makes parseDouble throw, so every row must hold
		// latitude and longitude in the format saveLocation writes.
		location.setLatitude(Double.parseDouble(cursor.getString(1)));
		location.setLongitude(Double.parseDouble(cursor.getString(2)));
		location.setRadius(cursor.getFloat(3));
		location.setProfileEnterId(cursor.getInt(4));
		location.setProfileExitId(cursor.getInt(5));
		return location;
	}
}
