/*
 * Turns two time pickers, seven day boxes, a recurrence spinner and a profile spinner into an
 * Event, stores it through EventStore and sends it to AddAlarmReceiver to schedule its alarms.
 * onCreate fills the widgets from an Event passed in the intent, and saveEvent writes them back
 * into that same object, so the event field is the state the two share. When the last profile
 * entry is chosen, the unsaved event goes to AddProfileActivity instead. cancelAlarms is static
 * and package-visible, so it can be called without an instance.
 */
package com.BraveBex.Activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.BraveBex.Domain.Event;
import com.BraveBex.Domain.Profile;
import com.BraveBex.Receivers.AddAlarmReceiver;
import com.BraveBex.Receivers.AlarmReceiver;
import com.BraveBex.Stores.EventStore;
import com.BraveBex.Stores.ProfileStore;
import com.BraveBex.Utils.Tools;
import com.google.analytics.tracking.android.EasyTracker;
import com.synotix.BraveBex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds an event, or edits the one passed in MainFragment.EVENT_EXTRA, and schedules its alarms.
 */
public class AddDateTimeActivity extends Activity {

	/**
	 * The day boxes in Calendar.DAY_OF_WEEK order: index + 1 is the day's value.
	 */
	private static final int[] DAY_BOXES = { R.id.day_sun, R.id.day_mon, R.id.day_tue, R.id.day_wed,
			R.id.day_thu, R.id.day_fri, R.id.day_sat };
	/**
	 * Added as the last spinner entry and found again in saveEvent by comparing text, so a stored
	 * profile with exactly this name would be read as the add option.
	 */
	private static final String NEW_PROFILE = "Add New Profile";
	private TimePicker startTime, endTime;
	private CheckBox endTimeSet;
	private Spinner recurring, profileSpinner;
	// the event being edited, null for a new one
	private Event event;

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
		setContentView(R.layout.activity_adddatetime);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		startTime = (TimePicker) findViewById(R.id.start_time);
		endTime = (TimePicker) findViewById(R.id.end_time);
		endTimeSet = (CheckBox) findViewById(R.id.end_time_set);
		recurring = (Spinner) findViewById(R.id.recurring);
		profileSpinner = (Spinner) findViewById(R.id.event_profile);
		// Null when the activity is started with no extra, which is how MainActivity's add action
		// opens it.
		event = (Event) getIntent().getSerializableExtra(MainFragment.EVENT_EXTRA);

		// the stored profiles, then the option to add a new one
		ProfileStore profileStore = new ProfileStore(this);
		profileStore.open();
		List<String> profileNames = new ArrayList<String>();
		for (Profile profile : profileStore.getProfiles()) {
			profileNames.add(profile.getName());
		}
		// Added after the stored names, so it is always last and stored profiles keep positions 0
		// to n-1 in both the spinner and profileNames.
		profileNames.add(NEW_PROFILE);
		ArrayAdapter<String> profileAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, profileNames);
		profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		profileSpinner.setAdapter(profileAdapter);

		if (event != null) {
			startTime.setCurrentHour(event.getStartHour());
			startTime.setCurrentMinute(event.getStartMinutes());
			// An end hour of -1 marks no end time, so the box stays unchecked and the end picker
			// keeps its default time.
			if (event.getEndHour() != -1) {
				endTimeSet.setChecked(true);
				endTime.setCurrentHour(event.getEndHour());
				endTime.setCurrentMinute(event.getEndMinutes());
			}
			// Days are Calendar.DAY_OF_WEEK values, so day 1 (Sunday) checks DAY_BOXES[0]; a value
			// outside 1 to 7 would throw ArrayIndexOutOfBoundsException.
			for (Integer day : event.getDaysOfWeek()) {
				((CheckBox) findViewById(DAY_BOXES[day - 1])).setChecked(true);
			}
			// Any value other than "Weekly" selects position 0.
			recurring.setSelection(event.getRecurring().equals("Weekly") ? 1 : 0);
			// The stored id is turned into a name and then into a position in profileNames,
			// because the spinner holds only names.
			profileSpinner.setSelection(profileNames.indexOf(profileStore.getProfilebyID(
					event.getIdToProfile()).getName()));
		}
		// Closed only after the edit lookup above, which still reads from the store.
		profileStore.close();

		((Button) findViewById(R.id.submit_event)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveEvent();
			}
		});
		((Button) findViewById(R.id.cancel_event)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Reads the widgets into the event, then either hands it to AddProfileActivity or stores it,
	 * schedules its alarms and returns to MainActivity.
	 */
	private void saveEvent() {
		ArrayList<Integer> days = new ArrayList<Integer>();
		for (int i = 0; i < DAY_BOXES.length; i++) {
			if (((CheckBox) findViewById(DAY_BOXES[i])).isChecked()) {
				// Adding 1 turns a box index into its Calendar day value, e.g. the Wednesday box
				// at index 3 gives 4.
				days.add(i + 1);
			}
		}
		// EventStore cannot store an event without days
		if (days.isEmpty()) {
			Toast.makeText(this, "Select at least one day", Toast.LENGTH_SHORT).show();
			return;
		}

		// Taken before event is replaced by a new Event below, because after that event is never
		// null.
		boolean editing = event != null;
		boolean newProfile = profileSpinner.getSelectedItem().toString().equals(NEW_PROFILE);
		EventStore eventStore = new EventStore(this);
		eventStore.open();
		// an edited event's old alarms go now, or with a new profile once AddProfileActivity saves it
		if (!editing) {
			event = new Event();
		} else if (!newProfile) {
			cancelAlarms(this, event.getAlarmIds());
			Tools.removeAlarmIds(this, event.getAlarmIds());
		}

		event.setStartHour(startTime.getCurrentHour());
		event.setStartMinutes(startTime.getCurrentMinute());
		// Both end fields become -1 together when the box is unchecked, so the no-end marker stays
		// consistent.
		event.setEndHour(endTimeSet.isChecked() ? endTime.getCurrentHour() : -1);
		event.setEndMinutes(endTimeSet.isChecked() ? endTime.getCurrentMinute() : -1);
		event.setDaysOfWeek(days);
		event.setRecurring(recurring.getSelectedItem().toString());
		// AddAlarmReceiver pairs day i with alarm id i
		ArrayList<Integer> alarmIds = new ArrayList<Integer>();
		// One new id per selected day, in day order; e.g. Mon, Wed and Fri give three ids. An
		// edited event also gets new ids instead of reusing the ones just cancelled.
		for (int i = 0; i < days.size(); i++) {
			alarmIds.add(Tools.getNewAlarmId(this));
		}
		event.setAlarmIds(alarmIds);

		// The event leaves without a profile id, and a new one still has event id 0; finish()
		// removes this screen so Back does not return to it.
		if (newProfile) {
			eventStore.close();
			Intent intent = new Intent(this, AddProfileActivity.class);
			intent.putExtra(AddProfileActivity.mEXTRA_EVENT, event);
			startActivity(intent);
			finish();
			return;
		}

		ProfileStore profileStore = new ProfileStore(this);
		profileStore.open();
		Profile selected = new Profile();
		selected.setName(profileSpinner.getSelectedItem().toString());
		// The id is looked up by name, since the spinner only holds names.
		event.setIdToProfile((int) profileStore.getProfileID(selected));
		profileStore.close();

		if (editing) {
			eventStore.updateEvent(event);
		} else {
			// The id returned by addEvent is set on the event, so the broadcast below carries the
			// stored id.
			event.setEventId(eventStore.addEvent(event));
		}
		eventStore.close();

		Intent alarmIntent = new Intent(this, AddAlarmReceiver.class);
		alarmIntent.putExtra(AlarmReceiver.EXTRA_EVENT, event);
		// Sent only after the event is stored, so the receiver gets the final profile id and event
		// id.
		sendBroadcast(alarmIntent);
		Toast.makeText(this, "Event Saved Successfully", Toast.LENGTH_SHORT).show();

		// back to main activity, which lists the change
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP returns to the MainActivity already in the task and finishes this activity and
		// any others above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Cancels the alarms of these ids the way MainFragment's eventDelete does.
	 */
	static void cancelAlarms(Context context, List<Integer> alarmIds) {
		for (int i : alarmIds) {
			// A PendingIntent is found again by request code and an equal intent (extras are
			// ignored), so an AlarmReceiver intent with the alarm id as request code matches the
			// alarm scheduled that way.
			Intent intent = new Intent(context, AlarmReceiver.class);
			PendingIntent pIntent = PendingIntent.getBroadcast(context, i, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmman = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmman.cancel(pIntent);
		}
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
