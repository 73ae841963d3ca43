/*
 * Stores sound profiles in the profiles table and binds Wi-Fi SSIDs to them in a separate SSID
 * table, whose rows hold an SSID and a profile row id. Every write is followed by
 * BackupManager.dataChanged. Reads go through getProfile and cursorToProfile, which depend on the
 * order of allProfilecolumns. getProfilebySSID resolves in two steps, SSID to row id and then row
 * id to profile, and attaches the SSID itself because the profiles table holds none. Name lookups
 * read only the first matching row.
 */
package com.BraveBex.Stores;

import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.BraveBex.Domain.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the profiles table and the SSID bindings to it. Call open() before any other
 * method.
 */
public class ProfileStore {

	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private BackupManager backupMng;
	/**
	 * MySQLiteHelper.onUpgrade reads index 0 as the row id, 2 as the ring volume and 5 as silent.
	 */
	public static final String[] allProfilecolumns = { MySQLiteHelper.COLUMN_ID,
			MySQLiteHelper.COLUMN_NAME, MySQLiteHelper.COLUMN_RING, MySQLiteHelper.COLUMN_MEDIA,
			MySQLiteHelper.COLUMN_VIBRATE, MySQLiteHelper.COLUMN_SILENT };

	public ProfileStore(Context context) {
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
	 * Returns the new row id, or -1 when the row is not written.
	 */
	public long addProfile(Profile profile) {
		// This is a plain insert with no conflict rule, so a clash yields -1 rather than a
		// replaced row. dataChanged is called either way.
		long id = database.insert(MySQLiteHelper.TABLE_PROFILE, null, profileToValues(profile));
		backupMng.dataChanged();
		return id;
	}

	/**
	 * Binds the profile's SSID to the profile with the given row id. A bound SSID is rebound.
	 */
	public void addSSID(Profile profile, long id) {
		ContentValues values = new ContentValues();
		// The binding takes its row id from the argument, not from the profile. Fixture, for
		// example, passes the id that addProfile returned.
		values.put(MySQLiteHelper.COLUMN_SSID, profile.getSSID());
		values.put(MySQLiteHelper.COLUMN_IDTOPROFILE_SSID, id);
		database.insertWithOnConflict(MySQLiteHelper.TABLE_SSID, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		backupMng.dataChanged();
	}

	public void removeSSID(String ssid) {
		// Only the binding is removed. The profile row stays.
		database.delete(MySQLiteHelper.TABLE_SSID, MySQLiteHelper.COLUMN_SSID + "=?",
				new String[] { ssid });
		backupMng.dataChanged();
	}

	public List<String> getSSIDs() {
		List<String> ssids = new ArrayList<String>();
		Cursor cursor = database.query(MySQLiteHelper.TABLE_SSID,
				new String[] { MySQLiteHelper.COLUMN_SSID }, null, null, null, null, null);
		// As in getProfiles, an empty table gives an empty list.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ssids.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		return ssids;
	}

	public boolean profileExistsforSSID(String ssid) {
		// This runs the full two-step lookup, so a binding whose profile row is missing counts as
		// no profile.
		return getProfilebySSID(ssid) != null;
	}

	/**
	 * Returns the profile bound to the SSID, with the SSID set, or null when none is bound.
	 */
	public Profile getProfilebySSID(String ssid) {
		Cursor cursor = database.query(MySQLiteHelper.TABLE_SSID,
				new String[] { MySQLiteHelper.COLUMN_IDTOPROFILE_SSID },
				MySQLiteHelper.COLUMN_SSID + "=?", new String[] { ssid }, null, null, null);
		Profile profile = null;
		// When the SSID is bound but the referenced row is gone, getProfilebyID returns null, and
		// so does this method.
		if (cursor.moveToFirst()) {
			profile = getProfilebyID(cursor.getLong(0));
		}
		cursor.close();
		if (profile != null) {
			// The Profile is a new object built by cursorToProfile, so setting the SSID here
			// changes no stored data.
			profile.setSSID(ssid);
		}
		return profile;
	}

	/**
	 * Returns null when there is no profile with this row id.
	 */
	public Profile getProfilebyID(long id) {
		// The id is passed as text because selection arguments are strings.
		return getProfile(MySQLiteHelper.COLUMN_ID + "=?", String.valueOf(id));
	}

	public Profile getProfilebyname(String name) {
		return getProfile(MySQLiteHelper.COLUMN_NAME + "=?", name);
	}

	/**
	 * Looks the row id up by the profile's name. Returns -1 when no profile has that name.
	 */
	public long getProfileID(Profile profile) {
		Cursor cursor = database.query(MySQLiteHelper.TABLE_PROFILE,
				new String[] { MySQLiteHelper.COLUMN_ID }, MySQLiteHelper.COLUMN_NAME + "=?",
				new String[] { profile.getName() }, null, null, null);
		// When several profiles share the name, the first row's id is returned.
		long id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
		cursor.close();
		return id;
	}

	/**
	 * Rewrites the row with the given id. Its SSID bindings stay.
	 */
	public void replaceProfile(Profile profile, long id) {
		// Only the name and the four setting columns are written, so the row id stays the same and
		// SSID rows that point at it keep their binding. An id with no row updates nothing, but
		// the backup is still flagged.
		database.update(MySQLiteHelper.TABLE_PROFILE, profileToValues(profile),
				MySQLiteHelper.COLUMN_ID + "=?", new String[] { String.valueOf(id) });
		backupMng.dataChanged();
	}

	public List<Profile> getProfiles() {
		List<Profile> profiles = new ArrayList<Profile>();
		Cursor cursor = database.query(MySQLiteHelper.TABLE_PROFILE, allProfilecolumns, null,
				null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			profiles.add(cursorToProfile(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return profiles;
	}

	private Profile getProfile(String selection, String arg) {
		Cursor cursor = database.query(MySQLiteHelper.TABLE_PROFILE, allProfilecolumns,
				selection, new String[] { arg }, null, null, null);
		// This helper serves both the id lookup and the name lookup. Only the first row of the
		// match is read.
		Profile profile = cursor.moveToFirst() ? cursorToProfile(cursor) : null;
		cursor.close();
		return profile;
	}

	private ContentValues profileToValues(Profile profile) {
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_NAME, profile.getName());
		values.put(MySQLiteHelper.COLUMN_RING, profile.getRinger_vol());
		values.put(MySQLiteHelper.COLUMN_MEDIA, profile.getMedia_vol());
		// Booleans are stored as 1 or 0, and cursorToProfile treats only 1 as true.
		values.put(MySQLiteHelper.COLUMN_VIBRATE, profile.isVibrate() ? 1 : 0);
		values.put(MySQLiteHelper.COLUMN_SILENT, profile.isSilent() ? 1 : 0);
		return values;
	}

	/**
	 * Column indexes follow the order of allProfilecolumns.
	 */
	private Profile cursorToProfile(Cursor cursor) {
		Profile profile = new Profile();
		// Reading starts at index 1 because index 0 holds the row id.
		profile.setName(cursor.getString(1));
		profile.setRinger_vol(cursor.getInt(2));
		profile.setMedia_vol(cursor.getInt(3));
		profile.setVibrate(cursor.getInt(4) == 1);
		profile.setSilent(cursor.getInt(5) == 1);
		return profile;
	}
}
