/*
 * Shows the preference screen from R.xml.settings. The file name must be set before
 * addPreferencesFromResource, so the values land in the file ToggleServiceReceiver also opens.
 */
package com.BraveBex.Activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.synotix.BraveBex.R;

/**
 * The settings that the receivers read, kept in the "com.BraveBex" preferences file.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("com.BraveBex");
		addPreferencesFromResource(R.xml.settings);
	}
}
