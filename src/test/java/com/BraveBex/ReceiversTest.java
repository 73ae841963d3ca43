/*
 * Checks the broadcast receivers against the audio settings, notifications, preferences and
 * service lock they change. Fixture's connect, wifi and profile helpers set the scene. The tests
 * then read back the ringer mode, the stream volumes, the posted notifications, locked() and the
 * saved last router. The lock and the preferences are shared by WifiStateChangeReceiver,
 * ChangedReceiver and AlarmReceiver, so several tests take or release the lock by one receiver's
 * class name and watch another receiver respond.
 */
package com.BraveBex;

import static com.BraveBex.Fixture.*;
import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;

import com.BraveBex.Receivers.AlarmReceiver;
import com.BraveBex.Receivers.ChangedReceiver;
import com.BraveBex.Receivers.WifiStateChangeReceiver;
import com.BraveBex.Utils.LocationServiceErrorMessages;
import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	@Test
	public void boundRouterAppliesItsProfileAndDisconnectClearsIt() {
		profile("Quiet", 0, 3, true, "Home");
		// Connecting to the bound router applies Quiet. The asserts check the result: silent
		// ringer, media volume 3, a notification naming the profile, the lock held by
		// WifiStateChangeReceiver and Home saved as the last router.
		connect("Home");
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
		assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("Quiet", notifications().getNotification(WifiStateChangeReceiver.mId)
				.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(WifiStateChangeReceiver.class.getName(), locked());
		assertEquals("Home", prefs().getString(WifiStateChangeReceiver.lastRouterKey, null));

		// Disconnecting undoes each of those: the notification, the lock and the saved router.
		connect(null);
		assertEquals(0, notifications().size());
		assertNull(locked());
		assertFalse(prefs().contains(WifiStateChangeReceiver.lastRouterKey));
	}

	@Test
	public void unknownRouterPromptsUnlessTurnedOff() {
		// An unbound router raises the new-router prompt naming it in parentheses, and takes no
		// lock because no profile is applied.
		connect("Cafe");
		assertTrue(notifications().getNotification(WifiStateChangeReceiver.newssid_id)
				.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("(Cafe)"));
		assertNull(locked());

		// The final count of zero shows that the disconnect removed the first prompt and that no
		// new prompt was posted once the setting was off.
		connect(null);
		prefs().edit().putBoolean("com.BraveBex.new_ssid", false).commit();
		connect("Cafe");
		assertEquals(0, notifications().size());
	}

	@Test
	public void changedReceiverFollowsWifiOrTheEventLock() {
		profile("Loud", 7, 9, false, "Home");
		wifi("Home");
		// An explicit broadcast to ChangedReceiver applies the connected router's profile, so the
		// ring volume becomes Loud's 7.
		app().sendBroadcast(new Intent(app(), ChangedReceiver.class));
		idle();
		assertEquals(7, audio().getStreamVolume(AudioManager.STREAM_RING));

		// an event that covers the whole day holds the lock
		event(profile("Meeting", 0, 1, true, null), 0, 23, "Weekly", 1);
		// With the lock held under AlarmReceiver's name, ChangedReceiver applies the event's
		// silent profile instead of Home's, and the lock stays with AlarmReceiver.
		com.BraveBex.Utils.Tools.lockService(prefs().edit(), AlarmReceiver.class.getName());
		app().sendBroadcast(new Intent(app(), ChangedReceiver.class));
		idle();
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
		assertEquals(AlarmReceiver.class.getName(), locked());
	}

	@Test
	public void changedReceiverReleasesAnEventLockWithoutAnEvent() {
		// The lock is held with no event stored, so ChangedReceiver gives it up.
		com.BraveBex.Utils.Tools.lockService(prefs().edit(), AlarmReceiver.class.getName());
		app().sendBroadcast(new Intent(app(), ChangedReceiver.class));
		idle();
		assertNull(locked());
	}

	@Test
	public void disableActionTurnsTheServiceOffAndOn() throws Exception {
		profile("Loud", 7, 9, false, "Home");
		connect("Home");
		Notification notification = notifications().getNotification(WifiStateChangeReceiver.mId);
		// The first action on the profile notification toggles the service; sending the same
		// PendingIntent twice turns it off and then on again.
		notification.actions[0].actionIntent.send();
		idle();
		assertFalse(prefs().getBoolean("com.BraveBex.service_enabler", true));
		assertNull(locked());
		assertEquals(0, notifications().size());

		// The ring volume is moved to 2 first, so reading 7 afterwards proves that re-enabling
		// applied Loud again rather than leaving the old value.
		audio().setStreamVolume(AudioManager.STREAM_RING, 2, 0);
		notification.actions[0].actionIntent.send();
		idle();
		assertTrue(prefs().getBoolean("com.BraveBex.service_enabler", false));
		assertEquals(7, audio().getStreamVolume(AudioManager.STREAM_RING));
	}

	@Test
	public void headsetHoldsTheMediaVolumeUntilUnplugged() {
		profile("Loud", 7, 9, false, "Home");
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		// In ACTION_HEADSET_PLUG, a state of 1 means plugged in and 0 means unplugged.
		app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		connect("Home");
		// While the headset is in, connecting keeps media at 4 instead of Loud's 9; the unplug
		// below then applies 9.
		assertEquals(4, audio().getStreamVolume(AudioManager.STREAM_MUSIC));

		app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		idle();
		assertEquals(9, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void errorMessagesForKnownAndUnknownCodes() {
		assertEquals("A network error occurred",
				LocationServiceErrorMessages.getErrorString(app(), ConnectionResult.NETWORK_ERROR));
		// 99 matches no ConnectionResult code, so it falls through to the generic message.
		assertEquals("An unknown error occurred", LocationServiceErrorMessages.getErrorString(app(), 99));
	}
}
