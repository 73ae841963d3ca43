/*
 * Drives the app's screens under Robolectric and checks what they store and show: the pages of
 * MainActivity, the add and edit profile screen, the router dialogs and the settings screen. Each
 * test seeds data through Fixture's static helpers, opens MainActivity, acts through clicks, and
 * then reads the result back from the profile store, the latest toast or the intents that were
 * started. The helpers here depend on call order. main must build the activity before a test
 * clicks a menu item. next consumes the oldest started activity not yet read, so each start is
 * read once, in the order it happened. confirm acts on whichever dialog was shown last.
 */
package com.BraveBex;

import static com.BraveBex.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.BraveBex.Activities.AddProfileActivity;
import com.BraveBex.Activities.MainActivity;
import com.BraveBex.Activities.SettingsActivity;
import com.BraveBex.Receivers.AlarmReceiver;
import com.BraveBex.Utils.Tools;
import com.synotix.BraveBex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static MainActivity main(Intent intent) {
		// setup() runs the activity through create, start, resume and visible, so its pages exist
		// before any row is read.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// The options menu is created by hand into a RoboMenu, so whatever the activity prepares
		// there is in place before a test clicks a menu item.
		main.onCreateOptionsMenu(new RoboMenu(main));
		return main;
	}

	/** Opens the screen that the app started last. */
	static <T extends android.app.Activity> T next(Class<T> type) {
		// Robolectric removes the intent it returns from its queue and gives null once none is
		// left, which fails on the next line with a NullPointerException.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The activity is built from the started intent itself, so the extras the app put on it
		// reach onCreate.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void confirm() {
		// The latest dialog is the one shown last; clicking its positive button runs the listener
		// the app set on it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle() follows the click so the checks after confirm see everything the click set off.
		idle();
	}

	@Test
	public void startListsWhatIsStoredOnEachPage() {
		int quiet = profile("Quiet", 0, 1, true, "Home");
		// The profile id returned by profile() ties the event and the location to the Quiet
		// profile.
		event(quiet, 9, -1, "Weekly", Calendar.MONDAY, Calendar.FRIDAY);
		location("Office", 10, quiet, quiet);
		MainActivity main = main(null);
		// Page 0 lists routers, page 1 events and page 2 locations.
		assertArrayEquals(new String[] { "Home Quiet" }, Start.rows(main, 0));
		// The double space before Quiet comes from a text view with empty text: Start.text adds a
		// space after every TextView, so an empty one adds a lone space, and trim only removes the
		// ends.
		assertArrayEquals(new String[] { "9:00 Weekly Mon Fri  Quiet" }, Start.rows(main, 1));
		assertArrayEquals(new String[] { "Office" }, Start.rows(main, 2));
	}

	@Test
	public void plusAddsAProfileForTheConnectedRouter() {
		// With a router connected, the submit below links the new profile to it; the toast text
		// tells a linked save from a plain one.
		wifi("Cafe");
		shadowOf(main(null)).clickMenuItem(R.id.action_add);
		AddProfileActivity add = next(AddProfileActivity.class);
		((EditText) add.findViewById(R.id.name)).setText("Work");
		((SeekBar) add.findViewById(R.id.ring_volume)).setProgress(4);
		// The ring volume of 4 set on the seek bar is what the store must hold afterwards.
		add.findViewById(R.id.submit_profile).performClick();
		idle();
		assertEquals("Profile Work Linked to Cafe Successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(4, profiles().getProfilebySSID("Cafe").getRinger_vol());
		// The AddProfileActivity start was already consumed by next(), so the next start read here
		// is the return to MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyProfileNameGivesAToast() {
		// No router is connected, so the later save must bind no SSID.
		wifi(null);
		shadowOf(main(null)).clickMenuItem(R.id.action_add);
		AddProfileActivity add = next(AddProfileActivity.class);
		// An empty name is rejected with a toast and the store stays empty.
		add.findViewById(R.id.submit_profile).performClick();
		assertEquals("Profile name cannot be empty", ShadowToast.getTextOfLatestToast());
		assertTrue(profiles().getProfiles().isEmpty());

		((EditText) add.findViewById(R.id.name)).setText("Plain");
		add.findViewById(R.id.submit_profile).performClick();
		assertEquals("Profile Plain Saved Successfully", ShadowToast.getTextOfLatestToast());
		assertTrue(profiles().getSSIDs().isEmpty());
	}

	@Test
	public void addProfileOpensWhereThePlatformHasNoTitleView() {
		ActivityController<AddProfileActivity> add = Robolectric.buildActivity(AddProfileActivity.class,
				new Intent().putExtra(AddProfileActivity.mEXTRA_SSID, "no ssid"));
		// The theme must be set before setup runs onCreate, or it would not apply to the views
		// being inflated.
		add.get().setTheme(android.R.style.Theme_Material);
		// The test passes if onCreate completes and the submit button exists.
		assertNotNull(add.setup().get().findViewById(R.id.submit_profile));
	}

	@Test
	public void tappingARouterRebindsItOrAddsAProfile() {
		profile("Quiet", 0, 1, true, "Home");
		profile("Loud", 7, 9, false, null);
		MainActivity main = main(null);
		ListView routers = Start.list(main, 0);
		// The row is tapped with a null view; position 0 is the Home row.
		routers.performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.profile_spinner_add_router)).setSelection(1);
		confirm();
		assertEquals("Loud", profiles().getProfilebySSID("Home").getName());
		// The row text changes too, so the list is refreshed after rebinding.
		assertArrayEquals(new String[] { "Home Loud" }, Start.rows(main, 0));

		// This baseline is taken before two more dialogs are opened and left: one by the path that
		// starts AddProfileActivity, one by the negative button.
		int openDatabases = openDatabases();
		Start.list(main, 0).performItemClick(null, 0, 0);
		((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.profile_spinner_add_router))
				.setSelection(2);
		confirm();
		// The tapped router's SSID travels to AddProfileActivity as mEXTRA_SSID.
		assertEquals("Home", shadowOf(app()).getNextStartedActivity()
				.getStringExtra(AddProfileActivity.mEXTRA_SSID));

		// the dialog's store is closed on every way out
		Start.list(main, 0).performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(openDatabases, openDatabases());
	}

	static int openDatabases() {
		// The hidden framework method getActiveDatabases lists the SQLiteDatabase objects still
		// open in the process; it is reached through reflection.
		return ReflectionHelpers.<List<?>>callStaticMethod(SQLiteDatabase.class, "getActiveDatabases").size();
	}

	@Test
	public void longPressDeletesARouter() {
		profile("Quiet", 0, 1, true, "Home");
		ListView routers = Start.list(main(null), 0);
		// The long-press listener is called directly with a null view for row 0.
		routers.getOnItemLongClickListener().onItemLongClick(routers, null, 0, 0);
		confirm();
		assertFalse(profiles().profileExistsforSSID("Home"));
		// The adapter count falls to 0, so the list is reloaded after the delete.
		assertEquals(0, routers.getAdapter().getCount());
	}

	@Test
	public void profilesActionEditsAProfile() {
		profile("Quiet", 0, 1, true, "Home");
		shadowOf(main(null)).clickMenuItem(R.id.action_profiles);
		// The profiles action opens a list dialog; item 0 opens AddProfileActivity for editing
		// Quiet.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		AddProfileActivity edit = next(AddProfileActivity.class);
		((android.widget.CheckBox) edit.findViewById(R.id.silent)).setChecked(false);
		((SeekBar) edit.findViewById(R.id.ring_volume)).setProgress(5);
		edit.findViewById(R.id.submit_profile).performClick();
		// Reading the ring volume through the SSID and the silent flag through the name checks
		// that the edit changed the bound profile in place rather than adding a new one.
		assertEquals(5, profiles().getProfilebySSID("Home").getRinger_vol());
		assertFalse(profiles().getProfilebyname("Quiet").isSilent());
	}

	@Test
	public void eventNotificationOpensTheEventsPage() {
		// This extra makes the activity open on page 1, the events page.
		MainActivity main = main(new Intent().putExtra(Tools.notificationExtra, AlarmReceiver.alarmNotiExtra));
		assertEquals(1, ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsWriteTheKeysThatTheReceiversRead() {
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CheckBoxPreference) settings.findPreference("com.BraveBex.new_ssid")).setChecked(false);
		// The default of true means the assert passes only if false was actually written.
		assertFalse(prefs().getBoolean("com.BraveBex.new_ssid", true));
	}
}
