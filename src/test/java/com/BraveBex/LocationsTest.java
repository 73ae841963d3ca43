/*
 * Robolectric tests for location zones. They save, edit and delete zones through LocationMap, then
 * move a mocked LocationClient between latitudes to trigger geofence transitions. They check the
 * stored rows, the ringer and ring volume, the service lock, the current-location value and the
 * notification. Zones sit on longitude 0 with radius 100, so latitude 10 is inside Office while 0
 * and 20 are a full degree or more away and outside it. Further tests cover the error intent,
 * ChangedReceiver and the re-registration of geofences after boot.
 */
package com.BraveBex;

import static com.BraveBex.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.BraveBex.Activities.LocationMap;
import com.BraveBex.Activities.MainActivity;
import com.BraveBex.Activities.MainFragment;
import com.BraveBex.Domain.Location;
import com.BraveBex.Receivers.ChangedReceiver;
import com.BraveBex.Receivers.TransitionsReceiver;
import com.BraveBex.Receivers.WifiStateChangeReceiver;
import com.BraveBex.Stores.GeofenceRequester;
import com.BraveBex.Utils.Tools;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationClient;
import com.synotix.BraveBex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

	/** Takes the device to this latitude on longitude 0, as Location Services see it. */
	static void moveTo(double latitude) {
		// The client is built with null callbacks and connected before the mock location is set.
		// The new point is expected to reach the geofences the app registered.
		LocationClient device = new LocationClient(app(), null, null);
		device.connect();
		android.location.Location here = new android.location.Location("gps");
		here.setLatitude(latitude);
		// A fresh android.location.Location has longitude 0, which matches the zones.
		device.setMockLocation(here);
		// Running the looper lets the transition broadcasts run before the caller asserts.
		idle();
	}

	/** Fills in the location screen (editing the location unless it is null) and saves it. */
	static void save(Location location, String name, String latitude) {
		LocationMap map = Robolectric.buildActivity(LocationMap.class,
				new Intent().putExtra(MainFragment.LOCATION_EXTRA, location)).setup().get();
		((EditText) map.findViewById(R.id.location_name)).setText(name);
		((EditText) map.findViewById(R.id.latitude)).setText(latitude);
		((EditText) map.findViewById(R.id.longitude)).setText("0");
		((EditText) map.findViewById(R.id.radius)).setText("100");
		((Spinner) map.findViewById(R.id.exit_profile)).setSelection(1);
		map.findViewById(R.id.submit_location).performClick();
		idle();
	}

	static String notificationTitle() {
		return notifications().getNotification(WifiStateChangeReceiver.mId).extras
				.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void addingALocationRegistersItsGeofence() {
		int quiet = profile("Quiet", 0, 1, true, null);
		int loud = profile("Loud", 7, 9, false, null);
		save(null, "Office", "10");
		Location office = locations().getLocation("Office");
		assertEquals(quiet, office.getProfileEnterId());
		assertEquals(loud, office.getProfileExitId());
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		moveTo(10);
		// Being inside the zone is expected to record Office as the current location.
		assertEquals("Office", Tools.getCurrentSetLocation(app()));
	}

	@Test
	public void editingALocationReplacesItsGeofence() {
		profile("Quiet", 0, 1, true, null);
		profile("Loud", 7, 9, false, null);
		save(null, "Office", "10");
		// Saving the edited Office under the name Desk at latitude 20 is expected to remove the
		// old row and move the geofence.
		save(locations().getLocation("Office"), "Desk", "20");
		assertNull(locations().getLocation("Office"));
		moveTo(10);
		// No lock at the old spot shows the old geofence is gone.
		assertNull(locked());
		moveTo(20);
		assertEquals("Desk", Tools.getCurrentSetLocation(app()));
	}

	@Test
	public void longPressDeletesALocationAndItsGeofence() {
		profile("Quiet", 0, 1, true, null);
		profile("Loud", 7, 9, false, null);
		save(null, "Office", "10");
		// The location list is the one at position 2 of the main screen.
		ListView list = Start.list(MainActivityTest.main(null), 2);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		MainActivityTest.confirm();
		assertTrue(locations().getLocations().isEmpty());
		moveTo(10);
		assertNull(locked());
	}

	@Test
	public void emptyLocationNameGivesAToast() {
		profile("Quiet", 0, 1, true, null);
		profile("Loud", 7, 9, false, null);
		save(null, "", "10");
		assertEquals("Location name cannot be empty", ShadowToast.getTextOfLatestToast());
		assertTrue(locations().getLocations().isEmpty());
	}

	@Test
	public void enterAndExitApplyTheirProfiles() throws Exception {
		// location() only writes the row, so the geofence is registered here explicitly.
		Location office = location("Office", 10, profile("Quiet", 0, 1, true, null),
				profile("Loud", 7, 9, false, null));
		new GeofenceRequester(app()).addGeofences(Collections.singletonList(office));
		moveTo(10);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
		assertEquals(TransitionsReceiver.class.getName(), locked());
		assertEquals("Entered: Office", notificationTitle());
		// the notification opens the map on the current location
		Intent[] opens = shadowOf(notifications().getNotification(WifiStateChangeReceiver.mId).contentIntent)
				.getSavedIntents();
		// The notification's second saved intent is the one expected to open LocationMap.
		LocationMap map = Robolectric.buildActivity(LocationMap.class, opens[1]).setup().get();
		assertEquals("Office", ((EditText) map.findViewById(R.id.location_name)).getText().toString());

		// Latitude 0 is outside the zone, so this is an exit and Loud applies ring volume 7.
		moveTo(0);
		assertEquals(7, audio().getStreamVolume(AudioManager.STREAM_RING));
		assertNull(locked());
		assertEquals("", Tools.getCurrentSetLocation(app()));
		assertEquals("Exited: Office", notificationTitle());
	}

	@Test
	public void transitionsWaitWhileABoundRouterHoldsTheLock() {
		// Quiet is bound to the router Home. Connecting to it is expected to give the lock to
		// WifiStateChangeReceiver, so the later entry must leave the ringer alone.
		Location office = location("Office", 10, profile("Quiet", 0, 1, true, "Home"),
				profile("Loud", 7, 9, false, null));
		new GeofenceRequester(app()).addGeofences(Collections.singletonList(office));
		connect("Home");
		// The ringer is reset to normal after connecting, so any change made by the transition
		// would show.
		audio().setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		moveTo(10);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
		assertEquals(WifiStateChangeReceiver.class.getName(), locked());
	}

	@Test
	public void errorIntentIsLoggedAndBroadcastLocally() {
		// A one-element array lets the anonymous receiver hand its result back to the test.
		final String[] status = new String[1];
		IntentFilter filter = new IntentFilter("com.example.android.geofence.ACTION_GEOFENCES_ERROR");
		// The receiver only gets the app's local broadcast when both the action and the category
		// match.
		filter.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES");
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				status[0] = intent.getStringExtra("com.example.android.geofence.EXTRA_GEOFENCE_STATUS");
			}
		}, filter);
		app().sendBroadcast(new Intent(app(), TransitionsReceiver.class)
				.putExtra("gms_error_code", ConnectionResult.NETWORK_ERROR));
		idle();
		assertEquals("A network error occurred", status[0]);
		assertEquals("Location service error: A network error occurred",
				ShadowLog.getLogsForTag("Geofence Detection").get(0).msg);
	}

	@Test
	public void changedReceiverReappliesTheLocationProfile() {
		location("Office", 10, profile("Quiet", 0, 1, true, null), profile("Loud", 7, 9, false, null));
		// Sets up the state a finished entry leaves behind, with TransitionsReceiver holding the
		// lock and Office current, which ChangedReceiver is expected to re-apply.
		Tools.lockService(prefs().edit(), TransitionsReceiver.class.getName());
		Tools.setCurrentLocation(app(), "Office");
		app().sendBroadcast(new Intent(app(), ChangedReceiver.class));
		idle();
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
		assertEquals("Entered: Office", notificationTitle());
	}

	@Test
	public void geofencesAreRegisteredAgainAfterBoot() {
		location("Office", 10, profile("Quiet", 0, 1, true, null), profile("Loud", 7, 9, false, null));
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// Opening the main screen after boot is expected to register the geofences again and set
		// the restored flag to false. The default of true makes the assertion fail if the key is
		// absent.
		MainActivityTest.main(null);
		moveTo(10);
		assertEquals(TransitionsReceiver.class.getName(), locked());
		assertFalse(app().getSharedPreferences("com.BraveBex.extra_sp", Context.MODE_PRIVATE)
				.getBoolean("com.BraveBex.restored_geofences", true));
	}
}
