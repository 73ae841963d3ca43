/*
 * Exercises the SQLite-backed stores directly: binding routers to profiles, finding the event in
 * progress by time of day, lookups that miss, and MySQLiteHelper upgrading a version 3 database.
 * Each test opens a store through Fixture and closes it after its checks. The upgrade test first
 * writes an old-schema file by hand, so the helper's upgrade path runs on the first open.
 */
package com.BraveBex;

import static com.BraveBex.Fixture.*;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.BraveBex.Domain.Event;
import com.BraveBex.Domain.Profile;
import com.BraveBex.Stores.EventStore;
import com.BraveBex.Stores.MySQLiteHelper;
import com.BraveBex.Stores.ProfileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

	@Test
	public void ssidIsBoundReboundAndRemoved() {
		int quiet = profile("Quiet", 0, 1, true, "Home");
		int loud = profile("Loud", 7, 9, false, null);
		ProfileStore store = profiles();
		assertEquals("Quiet", store.getProfilebySSID("Home").getName());
		// The id found through the SSID lookup equals the id profile() returned, so both paths
		// reach the same row.
		assertEquals(quiet, store.getProfileID(store.getProfilebySSID("Home")));

		Profile router = new Profile();
		router.setSSID("Home");
		// A Profile carrying only an SSID is enough to bind it to another profile id.
		store.addSSID(router, loud);
		assertEquals("Loud", store.getProfilebySSID("Home").getName());
		// The SSID list still has one entry, so rebinding replaces the binding rather than adding
		// a second one.
		assertEquals(Collections.singletonList("Home"), store.getSSIDs());

		store.removeSSID("Home");
		assertFalse(store.profileExistsforSSID("Home"));
		assertTrue(store.getSSIDs().isEmpty());
		// Removing the SSID deletes only the binding; both profiles remain.
		assertEquals(2, store.getProfiles().size());
		store.close();
	}

	@Test
	public void eventInProgressIsFoundByTheMinuteOfTheDay() {
		Event event = event(profile("Meeting", 0, 1, true, null), 9, 17, "Weekly", 2);
		event.setStartMinutes(30);
		// The event now runs from 9:30 to 17:00, and updateEvent stores those minutes.
		event.setEndMinutes(0);
		EventStore store = events();
		store.updateEvent(event);
		Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, 10);
		at.set(Calendar.MINUTE, 15);
		// The minute field stays at 15 through all three checks: 10:15 is inside the event, 9:15
		// is before its 9:30 start, and 17:15 is after its 17:00 end.
		assertEquals(event.getEventId(), store.getEvent(at).getEventId());
		at.set(Calendar.HOUR_OF_DAY, 9);
		assertNull(store.getEvent(at));
		at.set(Calendar.HOUR_OF_DAY, 17);
		assertNull(store.getEvent(at));
		store.close();
	}

	@Test
	public void missingRowsReadAsNull() {
		ProfileStore store = profiles();
		// No profile has id 42 in a store that holds none.
		assertNull(store.getProfilebyID(42));
		assertNull(store.getProfilebyname("None"));
		assertNull(store.getProfilebySSID("None"));
		store.close();
		assertNull(locations().getLocation("None"));
	}

	@Test
	public void upgradeFromVersion3SetsVibrateAndRecreatesEvents() {
		// The file name must match the one MySQLiteHelper opens; otherwise the helper creates a
		// fresh database and no upgrade runs.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("bravebex"), null);
		db.execSQL("create table bravebex(_id integer primary key autoincrement, name text not null, "
				+ "ringer_vol integer, media_vol integer, silent integer)");
		db.execSQL("create table wifissids(ssid text primary key not null, profileid integer)");
		db.execSQL("create table events(_id integer primary key autoincrement, old text)");
		db.execSQL("create table zones(zonename text primary key not null, latitude text not null, "
				+ "longitude text not null, radius float not null, profileenterid integer not null, "
				+ "profileexitid integer not null)");
		// The asserts show the upgrade's rule: only the row with ringer 0 and silent 0 becomes
		// vibrate, while the silent row and the row with ringer 7 do not.
		db.execSQL("insert into bravebex(name, ringer_vol, media_vol, silent) values "
				+ "('Vibrate', 0, 3, 0), ('Silent', 0, 3, 1), ('Loud', 7, 3, 0)");
		// This row and its old column let the checks below show that the events table was dropped
		// and rebuilt.
		db.execSQL("insert into events(old) values ('gone')");
		// Because the helper's version is higher than this stored 3, the first open runs
		// onUpgrade.
		db.setVersion(3);
		db.close();

		// Opening the profile store is the first open, so the upgrade runs here.
		ProfileStore store = profiles();
		assertTrue(store.getProfilebyname("Vibrate").isVibrate());
		assertFalse(store.getProfilebyname("Silent").isVibrate());
		assertFalse(store.getProfilebyname("Loud").isVibrate());
		store.close();

		// This second helper finds the file already upgraded, so no upgrade runs again.
		SQLiteDatabase upgraded = new MySQLiteHelper(app()).getReadableDatabase();
		Cursor cursor = upgraded.query(MySQLiteHelper.TABLE_EVENTS, null, null, null, null, null, null);
		assertEquals(0, cursor.getCount());
		assertTrue(Arrays.asList(cursor.getColumnNames()).contains(MySQLiteHelper.COLUMN_DAYS_OF_WEEK));
		cursor.close();
		upgraded.close();
	}
}
