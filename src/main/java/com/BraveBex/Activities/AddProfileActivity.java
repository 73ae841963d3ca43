package com.BraveBex.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.BraveBex.Domain.Event;
import com.BraveBex.Domain.Profile;
import com.BraveBex.Receivers.AddAlarmReceiver;
import com.BraveBex.Receivers.AlarmReceiver;
import com.BraveBex.Receivers.ChangedReceiver;
import com.BraveBex.Stores.EventStore;
import com.BraveBex.Stores.ProfileStore;
import com.google.analytics.tracking.android.EasyTracker;
import com.synotix.BraveBex.R;

public class AddProfileActivity extends Activity {
	private SeekBar volBar, mediaBar;
	private EditText profileName;
	private CheckBox silentBox, vibrateBox;
	private boolean silent, vibrate;
	private Button submit;
	public final static String mEXTRA_SSID = "ssid";
	public final static String mEXTRA_PROFILE = "profile";
	public final static String mEXTRA_EVENT = "event";
	private String mssid;
	private String mprofile;
	private ProfileStore profileStore;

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

	// Create on Create method
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title view is looked up by the platform's own "action_bar_title" id so the app font
		// can be applied to it. Platforms without that id or view keep their own title font.
		int titleID = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView mAppName = (TextView) findViewById(titleID);
		if (mAppName != null) {
			mAppName.setTypeface(MainActivity.customFont);
		}
		
		super.onCreate(savedInstanceState);

		// Call layout with info
		setContentView(R.layout.activity_addprofile);

		// Allow Back caret to show
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// create audioManager
		final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

		// create vibrator for device
		final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		final boolean hasVibrator = vibrator.hasVibrator();

		// Get SSID to add the profile to
		mssid = getIntent().getExtras().getString(mEXTRA_SSID);
		// A null profile name means a new profile is being created. Otherwise the named profile is
		// loaded for editing.
		mprofile = getIntent().getExtras().getString(mEXTRA_PROFILE);
		// This is null unless the screen was opened while creating an event. In that case the new
		// profile is attached to that event.
		final Event event = (Event) getIntent().getSerializableExtra(mEXTRA_EVENT);

		// Create a ProfileStore instance to fill with new profiles
		profileStore = new ProfileStore(this);
		// The store stays open for the activity's lifetime because both submit handlers use it. It
		// is closed in onDestroy.
		profileStore.open();

		// Default both boxes to unchecked
		silent = false;
		vibrate = false;

		// Find and initialize elements
		profileName = (EditText) findViewById(R.id.name);
		volBar = (SeekBar) findViewById(R.id.ring_volume);
		silentBox = (CheckBox) findViewById(R.id.silent);
		vibrateBox = (CheckBox) findViewById(R.id.vibrate);
		mediaBar = (SeekBar) findViewById(R.id.media_volume);
		submit = (Button) findViewById(R.id.submit_profile);
		Button cancel = (Button) findViewById(R.id.cancel_profile);

		// If the device doesn't support Vibrator remove it
		if (!hasVibrator) {
			((LinearLayout) vibrateBox.getParent()).removeView(vibrateBox);
		}

		// Set the SeekBar max to the max volume
		volBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_RING));
		// The bars run from 0 to each stream's maximum, so the saved progress is a direct stream
		// volume level.
		mediaBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

		// Create a custom listener for the silent box
		silentBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			// When someone clicks the silent box
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// if the button is checked then disable the vibrate box or
				// enable the vibrate box
				silent = !silent;
				// The flag starts false and flips on every change event, so it follows the box
				// only while each change fires once.
				volBar.setEnabled(!silent);
				// check the device still supports vibrate and disable the
				// vibrate box
				if (hasVibrator) {
					vibrateBox.setEnabled(!silent);
				}
			}
		});

		// Without a vibrator the box has been removed from the layout, so no listener is attached
		// and vibrate stays false.
		if (hasVibrator) {
			vibrateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				// when someone clicks the vibrate box
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// If the button is checked then disable the ringtone
					// SeekBar and the silent box
					vibrate = !vibrate;
					volBar.setEnabled(!vibrate);
					silentBox.setEnabled(!vibrate);
				}

			});
		}

		// With no profile name this is a new profile, and submit inserts it. Otherwise submit
		// rewrites the existing row.
		if (mprofile == null) {

			Log.i("SSIDaddprofile", "SSID is " + mssid);
			// add a listener to submit button click events
			submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On click if the profile name is empty tell the
					// User to enter a name
					if (profileName.getText().toString().isEmpty()) {
						Toast.makeText(getApplicationContext(), "Profile name cannot be empty",
								Toast.LENGTH_SHORT).show();
					}

					// else add the profile with the specified settings
					else {
						Profile profile = new Profile();
						profile.setName(profileName.getText().toString());
						profile.setSilent(silent);
						profile.setVibrate(vibrate);
						profile.setRinger_vol(volBar.getProgress());
						profile.setMedia_vol(mediaBar.getProgress());
						profile.setSSID(mssid);
						// add the profile to persistant storage
						long id = profileStore.addProfile(profile);

						// Check to see if the user was coming from events
						if (event != null) {
							// Create an event and add it to the event store
							event.setIdToProfile((int) id);
							EventStore evtStore = new EventStore(getApplicationContext());
							evtStore.open();
							// an edited event still has its old id: the old row and its alarms go now
							Event old = evtStore.getEvent(event.getEventId());
							if (old != null) {
								AddDateTimeActivity.cancelAlarms(getApplicationContext(), old.getAlarmIds());
								evtStore.removeEvent(getApplicationContext(), old.getEventId());
							}
							int eventid = evtStore.addEvent(event);
							evtStore.close();
							event.setEventId(eventid);
							Intent intent = new Intent(getApplicationContext(), AddAlarmReceiver.class);
							intent.putExtra(AlarmReceiver.EXTRA_EVENT, event);
							sendBroadcast(intent);
						}

						// else We're coming from main activity
						else {
							// "no ssid" marks a profile created without a router, so there is no
							// SSID binding to store or announce.
							if (mssid.equals("no ssid")) {
								// Tell the user the profile was saved
								// successfully with a toast
								Toast.makeText(AddProfileActivity.this,
										"Profile " + profile.getName()
												+ " Saved Successfully", Toast.LENGTH_SHORT)
										.show();
							} else {
								// add the profile the storage
								profileStore.addSSID(profile, id);
								// send a message that there has been a change
								Intent mintent = new Intent(getApplicationContext(), ChangedReceiver.class);
								sendBroadcast(mintent);
								// Tell the user the profile binding was
								// successful with a toast
								Toast.makeText(AddProfileActivity.this,
										"Profile " + profile.getName() + " Linked to "
												+ profile.getSSID()
												+ " Successfully", Toast.LENGTH_SHORT).show();
							}
						}
						// move back to main activity and clear the top so that
						// the
						// user can't return to the add profile activity
						Intent intent = new Intent(getApplicationContext(), MainActivity.class);
						// CLEAR_TOP removes the activities above MainActivity, so Back cannot
						// return to this form.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
			});
		} else {
			profileName.setText(mprofile);
			final Profile profile = profileStore.getProfilebyname(mprofile);
			volBar.setProgress(profile.getRinger_vol());
			// setChecked fires the listeners above only when the state actually changes. That
			// updates silent and vibrate and disables the matching controls.
			silentBox.setChecked(profile.isSilent());
			if (hasVibrator) {
				vibrateBox.setChecked(profile.isVibrate());
			}
			mediaBar.setProgress(profile.getMedia_vol());

			// if the user had Silent originally set, silent mode is already set
			// if the user had Vibrate originally set then set vibrate to true
			if (profile.getRinger_vol() == 0 && !profile.isSilent()) {
				if (hasVibrator) {
					vibrateBox.setChecked(true);
				} else {
					silentBox.setChecked(true);
				}
			}

			// "onClick" for submitting the changed profile
			submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// an empty name is refused here as it is when adding
					if (profileName.getText().toString().isEmpty()) {
						Toast.makeText(getApplicationContext(), "Profile name cannot be empty",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// get the internal rowid of the profile
					long id = profileStore.getProfileID(profile);

					// instantiate a new profile with the set information
					// then write the changes
					Profile newprofile = new Profile();
					newprofile.setName(profileName.getText().toString());
					newprofile.setRinger_vol(volBar.getProgress());
					newprofile.setSilent(silent);
					newprofile.setVibrate(vibrate);
					newprofile.setMedia_vol(mediaBar.getProgress());
					profileStore.replaceProfile(newprofile, id);

					// update the system with a change message
					Intent mintent = new Intent(getApplicationContext(), ChangedReceiver.class);
					sendBroadcast(mintent);
					// exit the current activity -- Back to routers list
					finish();
					Toast.makeText(getApplicationContext(),
							"Profile " + newprofile.getName() + " Changed Successfully",
							Toast.LENGTH_SHORT).show();

				}
			});
		}
		// Add a listener for the cancel button
		cancel.setOnClickListener(new View.OnClickListener() {
			// Return to main menu
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	// Close profile store if activity is destroyed
	protected void onDestroy() {
		super.onDestroy();
		// This closes the store opened in onCreate.
		profileStore.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up button finishes the activity
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
