/*
 * Hosts a ViewPager of three MainFragment pages for routers, events and locations, and sends
 * action bar choices to the add screens, a profile list dialog or SettingsActivity. The page shown
 * decides which add screen opens. onCreate loads the shared font before the layout is inflated,
 * registers stored geofences again when the boot flag is set, and opens the events page for event
 * notifications.
 */
package com.BraveBex.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.BraveBex.Adapters.ProfileArrayAdapter;
import com.BraveBex.Domain.Location;
import com.BraveBex.Domain.Profile;
import com.BraveBex.Receivers.AlarmReceiver;
import com.BraveBex.Stores.GeofenceRequester;
import com.BraveBex.Stores.LocationStore;
import com.BraveBex.Stores.ProfileStore;
import com.BraveBex.Utils.Tools;
import com.google.analytics.tracking.android.EasyTracker;
import com.synotix.BraveBex.R;

import java.util.List;

/**
 * The launcher: three pages of MainFragment for routers, events and locations, and the actions
 * that add to the page shown, list the profiles and open the settings.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * The app's font, used by CustomTextViewNormal and the title of AddProfileActivity.
	 */
	public static Typeface customFont;
	/**
	 * Its length sets the page count and its order the positions onOptionsItemSelected checks: 0
	 * routers, 1 events, 2 locations.
	 */
	private static final String[] PAGE_TITLES = { "Routers", "Events", "Locations" };
	private ViewPager pager;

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
		// Loaded before setContentView, so views in the layout that read customFont in their
		// constructor find it set.
		customFont = Typeface.createFromAsset(getAssets(), "fonts/DejaVuSans-ExtraLight.ttf");
		setContentView(R.layout.activity_main);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// FragmentPagerAdapter calls this only when the fragment manager holds no fragment
				// for that position yet.
				return MainFragment.create(position);
			}

			@Override
			public int getCount() {
				return PAGE_TITLES.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return PAGE_TITLES[position];
			}
		});

		// An event notification opens the events page; the others open on the routers page
		if (AlarmReceiver.alarmNotiExtra.equals(getIntent().getStringExtra(Tools.notificationExtra))) {
			// Position 1 is the events page in PAGE_TITLES.
			pager.setCurrentItem(1);
		}

		restoreGeofences();
	}

	/**
	 * Location Services forget geofences on reboot, so StartAtBootReceiver flags them and they
	 * are registered again here.
	 */
	private void restoreGeofences() {
		SharedPreferences sp = getSharedPreferences("com.BraveBex.extra_sp", MODE_PRIVATE);
		if (sp.getBoolean("com.BraveBex.restored_geofences", false)) {
			LocationStore locationStore = new LocationStore(this);
			locationStore.open();
			List<Location> locations = locationStore.getLocations();
			locationStore.close();
			// With no stored locations nothing is sent to Location Services.
			if (!locations.isEmpty()) {
				new GeofenceRequester(this).addGeofences(locations);
			}
			// Cleared even when nothing was added, so the restore runs once per flag; commit
			// writes synchronously.
			sp.edit().putBoolean("com.BraveBex.restored_geofences", false).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// "+" adds to the page shown
		case R.id.action_add:
			Intent intent;
			if (pager.getCurrentItem() == 0) {
				intent = new Intent(this, AddProfileActivity.class);
				// AddProfileActivity receives the connected SSID, or "no ssid" when not on Wi-Fi.
				intent.putExtra(AddProfileActivity.mEXTRA_SSID, getConnectedSsid());
			} else if (pager.getCurrentItem() == 1) {
				intent = new Intent(this, AddDateTimeActivity.class);
			} else {
				intent = new Intent(this, LocationMap.class);
			}
			startActivity(intent);
			return true;
		case R.id.action_profiles:
			showProfiles();
			return true;
		case R.id.action_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The connected router's SSID without its quotes, or "no ssid" when not on Wi-Fi.
	 */
	private String getConnectedSsid() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (nInfo != null && nInfo.isConnected()) {
			WifiManager wifiman = (WifiManager) getSystemService(WIFI_SERVICE);
			// getSSID returns the name in double quotes when it decodes as UTF-8, so they are
			// stripped; e.g. a quoted Home becomes Home.
			return wifiman.getConnectionInfo().getSSID().replace("\"", "");
		}
		return "no ssid";
	}

	/**
	 * Lists the stored profiles; tapping one opens it for editing.
	 */
	private void showProfiles() {
		ProfileStore profileStore = new ProfileStore(this);
		profileStore.open();
		// Copied to an array before the store closes; the listener's which is the tapped row's
		// index into this array.
		final Profile[] profiles = profileStore.getProfiles().toArray(new Profile[0]);
		profileStore.close();

		new AlertDialog.Builder(this).setTitle("Profiles")
				.setAdapter(new ProfileArrayAdapter(this, profiles), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(MainActivity.this, AddProfileActivity.class);
						intent.putExtra(AddProfileActivity.mEXTRA_PROFILE, profiles[which].getName());
						startActivity(intent);
					}
				}).show();
	}
}
