/*
 * Static helpers that the test classes import. They give handles to the Robolectric application
 * and its shadowed system services, return freshly opened stores, seed profiles, events and
 * locations, and set the Wi-Fi state. The seeders open a store, write and close it. The stores
 * returned by profiles(), events() and locations() are left open by the tests. idle() must follow
 * each broadcast or click, because Robolectric only delivers them when the main looper runs.
 */
package com.BraveBex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.BraveBex.Domain.Event;
import com.BraveBex.Domain.Location;
import com.BraveBex.Domain.Profile;
import com.BraveBex.Stores.EventStore;
import com.BraveBex.Stores.LocationStore;
import com.BraveBex.Stores.ProfileStore;
import com.BraveBex.Utils.Tools;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Seeds the app's stores and the device state that the tests share.
 */
class Fixture {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		// Runs every queued broadcast and posted task on the main looper, so assertions see their
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SharedPreferences prefs() {
		// The tests read and write the app's flags in this file, including the service lock, the
		// alarm id list and the service switch.
		return app().getSharedPreferences("com.BraveBex", Context.MODE_PRIVATE);
	}

	static AudioManager audio() {
		return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
	}

	static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	static ProfileStore profiles() {
		// A new store is opened on each call, so every call reads the current database.
		ProfileStore store = new ProfileStore(app());
		store.open();
		return store;
	}

	static EventStore events() {
		EventStore store = new EventStore(app());
		store.open();
		return store;
	}

	static LocationStore locations() {
		LocationStore store = new LocationStore(app());
		store.open();
		return store;
	}

	/** Stores a profile, bound to the SSID unless it is null, and returns its id. */
	static int profile(String name, int ring, int media, boolean silent, String ssid) {
		Profile profile = new Profile();
		profile.setName(name);
		profile.setRinger_vol(ring);
		profile.setMedia_vol(media);
		profile.setSilent(silent);
		profile.setSSID(ssid);
		ProfileStore store = profiles();
		long id = store.addProfile(profile);
		if (ssid != null) {
			// The binding uses the id that addProfile returned, so the SSID points at this row.
			store.addSSID(profile, id);
		}
		store.close();
		// Row ids stay small within a test, so the cast to int keeps the value.
		return (int) id;
	}

	/** Stores an event with one new alarm id a day. An end hour of -1 leaves it without an end. */
	static Event event(int profileId, int start, int end, String recurring, Integer... days) {
		Event event = new Event();
		event.setIdToProfile(profileId);
		event.setStartHour(start);
		event.setEndHour(end);
		// An end hour of -1 also sets the minutes to -1. Otherwise the event ends at minute 59, so
		// an end of 23 means 23:59.
		event.setEndMinutes(end == -1 ? -1 : 59);
		event.setRecurring(recurring);
		event.setDaysOfWeek(new ArrayList<Integer>(Arrays.asList(days)));
		for (int i = 0; i < days.length; i++) {
			// One id is drawn from Tools.getNewAlarmId for each day, and ids pair with days by
			// list index.
			event.getAlarmIds().add(Tools.getNewAlarmId(app()));
		}
		EventStore store = events();
		event.setEventId(store.addEvent(event));
		store.close();
		return event;
	}

	static Location location(String name, double latitude, int enterId, int exitId) {
		Location location = new Location();
		location.setName(name);
		location.setLatitude(latitude);
		// Longitude 0 and radius 100 match the points that LocationsTest.moveTo uses.
		location.setLongitude(0);
		location.setRadius(100);
		location.setProfileEnterId(enterId);
		location.setProfileExitId(exitId);
		LocationStore store = locations();
		store.saveLocation(location);
		store.close();
		return location;
	}

	/** Puts the device on the router, or off Wi-Fi for null, and returns the network's state. */
	static NetworkInfo wifi(String ssid) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, ssid != null);
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		// Null is stored as an empty SSID.
		shadowOf(wifiInfo).setSSID(ssid == null ? "" : ssid);
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		return info;
	}

	/** Sends the system's Wi-Fi state broadcast for the router, or a disconnect for null. */
	static void connect(String ssid) {
		// The broadcast carries the same NetworkInfo that wifi() installed, so receivers see one
		// state whether they read the extra or ask ConnectivityManager.
		app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi(ssid)));
		idle();
	}

	static String locked() {
		// Returns null when unlocked, otherwise the holder's class name, or "" when the lock is
		// set but no holder was stored.
		return prefs().getBoolean("com.BraveBex.service.locked", false)
				? prefs().getString("com.BraveBex.who.locked", "") : null;
	}
}
