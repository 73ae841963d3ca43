/*
 * Edits a geofenced location through four text fields and two profile spinners, stores it in
 * LocationStore and registers its geofence. onCreate chooses the location to show, either from the
 * intent extra or, when opened from a geofence notification, from the store by
 * Tools.getCurrentSetLocation, and fills the fields from it. saveLocation builds a new Location
 * from the fields, removes the old row and geofence when editing, then saves the new row and adds
 * its geofence. The location field is read only to fill the form and to find what to replace.
 */
package com.BraveBex.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.BraveBex.Domain.Location;
import com.BraveBex.Domain.Profile;
import com.BraveBex.Receivers.TransitionsReceiver;
import com.BraveBex.Stores.GeofenceRemover;
import com.BraveBex.Stores.GeofenceRequester;
import com.BraveBex.Stores.LocationStore;
import com.BraveBex.Stores.ProfileStore;
import com.BraveBex.Utils.Tools;
import com.google.analytics.tracking.android.EasyTracker;
import com.synotix.BraveBex.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adds a geofenced location, or edits the one passed in MainFragment.LOCATION_EXTRA. No map
 * library is served, so the centre is typed in as latitude and longitude. Opened from a geofence
 * notification it shows the current location.
 */
public class LocationMap extends Activity {

	private EditText name, latitude, longitude, radius;
	private Spinner enterSpinner, exitSpinner;
	// the location being edited, null for a new one
	private Location location;

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locationmap);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		name = (EditText) findViewById(R.id.location_name);
		latitude = (EditText) findViewById(R.id.latitude);
		longitude = (EditText) findViewById(R.id.longitude);
		radius = (EditText) findViewById(R.id.radius);
		enterSpinner = (Spinner) findViewById(R.id.enter_profile);
		exitSpinner = (Spinner) findViewById(R.id.exit_profile);

		location = (Location) getIntent().getSerializableExtra(MainFragment.LOCATION_EXTRA);
		// The notification case overrides any extra; the constant comes first so a missing string
		// extra gives false instead of a NullPointerException.
		if (TransitionsReceiver.geofenceNotiExtra.equals(getIntent().getStringExtra(Tools.notificationExtra))) {
			LocationStore locationStore = new LocationStore(this);
			locationStore.open();
			location = locationStore.getLocation(Tools.getCurrentSetLocation(this));
			locationStore.close();
		}

		ProfileStore profileStore = new ProfileStore(this);
		profileStore.open();
		List<String> profileNames = new ArrayList<String>();
		for (Profile profile : profileStore.getProfiles()) {
			profileNames.add(profile.getName());
		}
		// Both spinners share one adapter, so they list the same names in the same order.
		ArrayAdapter<String> profileAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, profileNames);
		profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		enterSpinner.setAdapter(profileAdapter);
		exitSpinner.setAdapter(profileAdapter);

		// For a new location the fields stay empty and both spinners show the first profile.
		if (location != null) {
			name.setText(location.getName());
			latitude.setText(String.valueOf(location.getLatitude()));
			longitude.setText(String.valueOf(location.getLongitude()));
			radius.setText(String.valueOf(location.getRadius()));
			// Each stored id becomes a name and then a position in profileNames, since the
			// spinners hold only names.
			enterSpinner.setSelection(profileNames.indexOf(profileStore.getProfilebyID(
					location.getProfileEnterId()).getName()));
			exitSpinner.setSelection(profileNames.indexOf(profileStore.getProfilebyID(
					location.getProfileExitId()).getName()));
		}
		profileStore.close();

		((Button) findViewById(R.id.submit_location)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveLocation();
			}
		});
		((Button) findViewById(R.id.cancel_location)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void saveLocation() {
		// Only an empty name is refused; a name of spaces passes.
		if (name.getText().toString().isEmpty()) {
			Toast.makeText(this, "Location name cannot be empty", Toast.LENGTH_SHORT).show();
			return;
		}
		// With no stored profiles both spinners are empty, since they share the adapter, and
		// getSelectedItem returns null.
		if (enterSpinner.getSelectedItem() == null) {
			Toast.makeText(this, "Add a profile first", Toast.LENGTH_SHORT).show();
			return;
		}

		Location newLocation = new Location();
		newLocation.setName(name.getText().toString());
		// Any field that is not a number makes the parse throw and nothing is saved; e.g. "12,5"
		// fails while "12.5" parses.
		try {
			newLocation.setLatitude(Double.parseDouble(latitude.getText().toString()));
			newLocation.setLongitude(Double.parseDouble(longitude.getText().toString()));
			newLocation.setRadius(Float.parseFloat(radius.getText().toString()));
		} catch (NumberFormatException e) {
			Toast.makeText(this, "Enter the centre and the radius", Toast.LENGTH_SHORT).show();
			return;
		}

		ProfileStore profileStore = new ProfileStore(this);
		profileStore.open();
		Profile enter = new Profile();
		enter.setName(enterSpinner.getSelectedItem().toString());
		// Both ids are looked up by name, as the spinners hold only names.
		newLocation.setProfileEnterId((int) profileStore.getProfileID(enter));
		Profile exit = new Profile();
		exit.setName(exitSpinner.getSelectedItem().toString());
		newLocation.setProfileExitId((int) profileStore.getProfileID(exit));
		profileStore.close();

		LocationStore locationStore = new LocationStore(this);
		locationStore.open();
		// the edited location's row and geofence are replaced
		if (location != null) {
			locationStore.removeLocation(location);
			new GeofenceRemover(this).removeGeofencesById(Collections.singletonList(location.getName()));
		}
		locationStore.saveLocation(newLocation);
		locationStore.close();
		// GeofenceRequester connects asynchronously, so this returns before the geofence is added,
		// as the removal above also does.
		new GeofenceRequester(this).addGeofences(Collections.singletonList(newLocation));

		Toast.makeText(this, "Location " + newLocation.getName() + " Saved Successfully",
				Toast.LENGTH_SHORT).show();

		// back to main activity, which lists the change
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP returns to the MainActivity already in the task and finishes this activity and
		// any others above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up button finishes the activity
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
