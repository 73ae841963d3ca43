/*
 * Robolectric tests for timed events. They drive AddDateTimeActivity and the alarm receivers, then
 * check the EventStore rows, the alarms in the shadow AlarmManager, the ringer state, the service
 * lock and the notification. Alarms are matched by PendingIntent request code, which the tests
 * expect to equal an event's alarm id. The helpers save, start, alarm and alarmRequestCodes sit on
 * top of Fixture, which seeds profiles and events. Expected ids such as 5 to 9 assume the id
 * counter of a freshly set up app in each test.
 */
package com.BraveBex;

import static com.BraveBex.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.BraveBex.Activities.AddDateTimeActivity;
import com.BraveBex.Activities.AddProfileActivity;
import com.BraveBex.Activities.MainActivity;
import com.BraveBex.Activities.MainFragment;
import com.BraveBex.Domain.Event;
import com.BraveBex.Receivers.AddAlarmReceiver;
import com.BraveBex.Receivers.AlarmReceiver;
import com.BraveBex.Receivers.EndAlarmReceiver;
import com.BraveBex.Receivers.WifiStateChangeReceiver;
import com.synotix.BraveBex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	/**
	 * The array is indexed by Calendar day number minus one, so Sunday is 1 and Saturday is 7, as
	 * in Calendar.DAY_OF_WEEK.
	 */
	private static final int[] DAYS = { R.id.day_sun, R.id.day_mon, R.id.day_tue, R.id.day_wed,
			R.id.day_thu, R.id.day_fri, R.id.day_sat };
	/**
	 * This is the current weekday from 1 to 7, used to build events that are due today.
	 */
	private static final int TODAY = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

	/** Fills in the event screen (editing the event unless it is null) with these days and saves it. */
	static AddDateTimeActivity save(Event event, int... days) {
		// setup() runs the activity up to resumed, so the form's views exist before they are
		// filled in.
		AddDateTimeActivity form = Robolectric.buildActivity(AddDateTimeActivity.class,
				new Intent().putExtra(MainFragment.EVENT_EXTRA, event)).setup().get();
		((TimePicker) form.findViewById(R.id.start_time)).setCurrentHour(9);
		// Arrays.binarySearch needs the days sorted ascending, and every caller passes them in
		// order. For example, save(null, 2, 3, 4) ticks Monday to Wednesday and unticks the rest.
		for (int day = 1; day <= 7; day++) {
			((CheckBox) form.findViewById(DAYS[day - 1])).setChecked(Arrays.binarySearch(days, day) >= 0);
		}
		form.findViewById(R.id.submit_event).performClick();
		// Running the main looper lets the broadcasts and posted work caused by the click finish
		// before the caller asserts.
		idle();
		return form;
	}

	static Set<Integer> alarmRequestCodes() {
		Set<Integer> codes = new HashSet<Integer>();
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			// Each alarm is identified by the request code of its PendingIntent.
			codes.add(shadowOf(alarm.operation).getRequestCode());
		}
		return codes;
	}

	static ScheduledAlarm alarm(int requestCode) {
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
				return alarm;
			}
		}
		// Returns null when no scheduled alarm has that code, for example after it was cancelled.
		return null;
	}

	/** Arms the event and fires its first alarm, and returns the end alarm if one is armed. */
	static ScheduledAlarm start(Event event) throws Exception {
		app().sendBroadcast(new Intent(app(), AddAlarmReceiver.class).putExtra(AlarmReceiver.EXTRA_EVENT, event));
		idle();
		// a start that has passed today is armed for a week on
		assertTrue(alarm(event.getAlarmIds().get(0)).triggerAtTime > System.currentTimeMillis());
		// send() fires the PendingIntent as AlarmManager would at trigger time, and idle lets the
		// receiver run.
		alarm(event.getAlarmIds().get(0)).operation.send();
		idle();
		// The end alarm always uses the fixed EndAlarmReceiver.PINTENT_ID code, so there is at
		// most one. Null means no end was armed.
		return alarm(EndAlarmReceiver.PINTENT_ID);
	}

	@Test
	public void addingAnEventSchedulesOneAlarmADay() {
		int quiet = profile("Quiet", 0, 1, true, null);
		save(null, 2, 3, 4, 5, 6);
		Event event = events().getEvents().get(0);
		assertEquals(quiet, event.getIdToProfile());
		assertEquals(Arrays.asList(2, 3, 4, 5, 6), event.getDaysOfWeek());
		// Five days give five alarm ids, one per day, in the same order as the days.
		assertEquals(Arrays.asList(5, 6, 7, 8, 9), event.getAlarmIds());
		// An end hour of -1 means the event has no end, and the form is expected to leave it that
		// way.
		assertEquals(-1, event.getEndHour());
		assertEquals(new HashSet<Integer>(event.getAlarmIds()), alarmRequestCodes());
		// After saving, the form is expected to go back to MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editingAnEventReArmsItsAlarms() {
		profile("Quiet", 0, 1, true, null);
		save(null, 2, 3, 4);
		Event event = events().getEvents().get(0);
		// The event is re-saved with Saturday only. It is expected to keep its event id and have
		// its old alarms replaced, so only the edited ids remain scheduled.
		save(event, 7);
		Event edited = events().getEvent(event.getEventId());
		assertEquals(Arrays.asList(7), edited.getDaysOfWeek());
		assertEquals(1, events().getEvents().size());
		assertEquals(new HashSet<Integer>(edited.getAlarmIds()), alarmRequestCodes());
		// Hour 9 comes from the TimePicker that save sets.
		assertEquals(9, edited.getStartHour());
	}

	@Test
	public void editingAnEventWithANewProfileReplacesItOnlyOnceTheProfileIsSaved() {
		profile("Quiet", 0, 1, true, null);
		save(null, 2, 3);
		Event event = events().getEvents().get(0);
		AddDateTimeActivity form = Robolectric.buildActivity(AddDateTimeActivity.class,
				new Intent().putExtra(MainFragment.EVENT_EXTRA, event)).setup().get();
		Spinner profiles = (Spinner) form.findViewById(R.id.event_profile);
		// The last spinner entry is expected to open AddProfileActivity instead of choosing an
		// existing profile.
		profiles.setSelection(profiles.getCount() - 1);
		form.findViewById(R.id.submit_event).performClick();
		idle();
		Intent next = shadowOf(app()).getNextStartedActivity();

		// Cancelling the new profile must leave the event and its alarms 5 and 6 untouched.
		Robolectric.buildActivity(AddProfileActivity.class, next).setup().get()
				.findViewById(R.id.cancel_profile).performClick();
		assertEquals(Arrays.asList(5, 6), events().getEvent(event.getEventId()).getAlarmIds());
		assertEquals(new HashSet<Integer>(Arrays.asList(5, 6)), alarmRequestCodes());

		// A second activity is built from the same intent because the first was cancelled.
		AddProfileActivity add = Robolectric.buildActivity(AddProfileActivity.class, next).setup().get();
		((EditText) add.findViewById(R.id.name)).setText("Gym");
		add.findViewById(R.id.submit_profile).performClick();
		idle();
		Event edited = events().getEvents().get(0);
		assertEquals(1, events().getEvents().size());
		assertEquals("Gym", profiles().getProfilebyID(edited.getIdToProfile()).getName());
		// Saving the profile re-arms the event with fresh ids 7 and 8, and the
		// "com.bravebex.alarm.ids" preference lists the live ids joined by commas.
		assertEquals(Arrays.asList(7, 8), edited.getAlarmIds());
		assertEquals(new HashSet<Integer>(edited.getAlarmIds()), alarmRequestCodes());
		assertEquals("7,8", prefs().getString("com.bravebex.alarm.ids", null));
	}

	@Test
	public void eventWithANewProfileIsStoredByAddProfile() {
		// With no profile stored, saving the form is expected to lead to AddProfileActivity, and
		// the event is stored only once that profile is saved.
		save(null, 1);
		Intent next = shadowOf(app()).getNextStartedActivity();
		AddProfileActivity add = Robolectric.buildActivity(AddProfileActivity.class, next).setup().get();
		((EditText) add.findViewById(R.id.name)).setText("Gym");
		add.findViewById(R.id.submit_profile).performClick();
		idle();
		Event event = events().getEvents().get(0);
		assertEquals("Gym", profiles().getProfilebyID(event.getIdToProfile()).getName());
		assertEquals(new HashSet<Integer>(event.getAlarmIds()), alarmRequestCodes());
	}

	@Test
	public void eventWithoutDaysGivesAToast() {
		save(null);
		assertEquals("Select at least one day", ShadowToast.getTextOfLatestToast());
		assertTrue(events().getEvents().isEmpty());
	}

	@Test
	public void longPressDeletesAnEventAndItsAlarms() {
		profile("Quiet", 0, 1, true, null);
		save(null, 2, 3);
		// Long-presses the first row of the event list on the main screen and confirms the dialog.
		ListView list = Start.list(MainActivityTest.main(null), 1);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		MainActivityTest.confirm();
		assertTrue(events().getEvents().isEmpty());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		// The key is expected to remain, holding an empty list, rather than being removed.
		assertEquals("", prefs().getString("com.bravebex.alarm.ids", null));
	}

	@Test
	public void eventStartAppliesItsProfileAndArmsTheEnd() throws Exception {
		// The event is silent, starts at hour 0 and ends at 23:59 today, weekly. Its start has
		// already passed, so start() checks that it is armed a week on before firing it.
		Event event = event(profile("Meeting", 0, 2, true, null), 0, 23, "Weekly", TODAY);
		assertNotNull(start(event));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
		// While the event runs, AlarmReceiver is expected to hold the service lock.
		assertEquals(AlarmReceiver.class.getName(), locked());
		assertEquals("Meeting", notifications().getNotification(WifiStateChangeReceiver.mId)
				.extras.getString(Notification.EXTRA_TEXT));
		// weekly: next week's alarm is armed under the same id
		assertTrue(alarmRequestCodes().contains(event.getAlarmIds().get(0)));
	}

	@Test
	public void onceEventWithoutAnEndDropsTodayAndIsDeletedWhenNoDaysRemain() throws Exception {
		int quiet = profile("Quiet", 0, 1, true, null);
		// TODAY % 7 + 1 is tomorrow's day number and wraps Saturday 7 to Sunday 1.
		Event twoDays = event(quiet, 9, -1, "Once", TODAY, TODAY % 7 + 1);
		// With no end hour no end alarm is armed, and the Once event drops today while keeping
		// tomorrow.
		assertNull(start(twoDays));
		assertEquals(Arrays.asList(TODAY % 7 + 1), events().getEvent(twoDays.getEventId()).getDaysOfWeek());
		assertNull(locked());

		Event oneDay = event(quiet, 9, -1, "Once", TODAY);
		start(oneDay);
		// Once the only day is dropped, the Once event row is expected to be deleted.
		assertNull(events().getEvent(oneDay.getEventId()));
	}

	@Test
	public void disabledServiceDeletesAOnceEventAndReArmsAWeeklyOne() {
		// The service switch is turned off, and the alarms are then fired straight at
		// AlarmReceiver with the event and alarm ids.
		prefs().edit().putBoolean("com.BraveBex.service_enabler", false).commit();
		int quiet = profile("Quiet", 0, 1, true, null);
		Event once = event(quiet, 9, -1, "Once", TODAY);
		Event weekly = event(quiet, 9, -1, "Weekly", TODAY);
		for (Event event : Arrays.asList(once, weekly)) {
			app().sendBroadcast(new Intent(app(), AlarmReceiver.class)
					.putExtra(AddAlarmReceiver.EXTRA_EVENT_ID, event.getEventId())
					.putExtra(AddAlarmReceiver.EXTRA_ALARM_ID, event.getAlarmIds().get(0)));
			idle();
		}
		assertNull(events().getEvent(once.getEventId()));
		assertNotNull(events().getEvent(weekly.getEventId()));
		assertEquals(new HashSet<Integer>(weekly.getAlarmIds()), alarmRequestCodes());
		// While the service is off, the profile is not expected to be applied.
		assertNotEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
	}

	@Test
	public void eventEndRestoresTheSavedState() throws Exception {
		// A known ringer state is set before the event starts, so the test can check that the end
		// restores it.
		audio().setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audio().setStreamVolume(AudioManager.STREAM_RING, 6, 0);
		ScheduledAlarm end = start(event(profile("Meeting", 0, 2, true, null), 0, 23, "Weekly", TODAY));
		end.operation.send();
		idle();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
		assertEquals(6, audio().getStreamVolume(AudioManager.STREAM_RING));
		assertNull(locked());
		assertEquals("Event Finished", notifications().getNotification(WifiStateChangeReceiver.mId)
				.extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void bootReArmsTheAlarmsAndClearsTheLock() {
		// Monday and Wednesday at 9 take alarm ids 5 and 6, and the Night event takes 7.
		event(profile("Quiet", 0, 1, true, null), 9, -1, "Weekly", 2, 4);
		// today's midnight has passed: its alarm is a week on, not at once
		event(profile("Night", 0, 1, true, null), 0, -1, "Weekly", TODAY);
		// A lock left over from before the boot is expected to be cleared.
		com.BraveBex.Utils.Tools.lockService(prefs().edit(), AlarmReceiver.class.getName());
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(new HashSet<Integer>(Arrays.asList(5, 6, 7)), alarmRequestCodes());
		assertTrue(alarm(7).triggerAtTime > System.currentTimeMillis());
		assertNull(locked());
		// Boot is expected to set the restored_geofences flag in the extra preferences file.
		assertTrue(app().getSharedPreferences("com.BraveBex.extra_sp", Context.MODE_PRIVATE)
				.getBoolean("com.BraveBex.restored_geofences", false));
	}
}
