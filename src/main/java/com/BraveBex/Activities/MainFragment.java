/*
 * Builds one page of MainActivity's pager, picked by the page number passed in its arguments: page
 * 0 lists routers with their bound profiles, page 1 lists events and page 2 lists locations.
 * onCreateView opens the profile, event and location stores, reads the list for its page into an
 * adapter field, and closes every store before returning. An empty list shows a single hint row
 * with no click listeners. Long-click listeners ask for confirmation, delete the item from its
 * store, cancel its alarms or geofence where it has them, broadcast to ChangedReceiver and drop
 * the row from the adapter. Tapping a router opens a rebinding dialog, while tapping an event or a
 * location starts its edit screen.
 */
package com.BraveBex.Activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.BraveBex.Adapters.EventArrayAdapter;
import com.BraveBex.Adapters.LocationArrayAdapter;
import com.BraveBex.Adapters.SsidAdapter;
import com.BraveBex.Domain.ConfiguredRouter;
import com.BraveBex.Domain.Event;
import com.BraveBex.Domain.Location;
import com.BraveBex.Domain.Profile;
import com.BraveBex.Fonts.CustomTextViewNormal;
import com.BraveBex.Receivers.AlarmReceiver;
import com.BraveBex.Receivers.ChangedReceiver;
import com.BraveBex.Stores.EventStore;
import com.BraveBex.Stores.GeofenceRemover;
import com.BraveBex.Stores.LocationStore;
import com.BraveBex.Stores.ProfileStore;
import com.synotix.BraveBex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for a page of MainActivity, this class instantiates and holds
 * the list adapters for routers, events and locations
 */
public class MainFragment extends Fragment {
	/**
	 * Argument key for the page index; it is written by create and read back in onCreate.
	 */
	public static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Extra key under which a tapped location is handed to LocationMap for editing.
	 */
	public static final String LOCATION_EXTRA = "locationextraedit";
	/**
	 * Extra key under which a tapped event is handed to AddDateTimeActivity for editing.
	 */
	public static final String EVENT_EXTRA = "eventextraedit";
	/**
	 * The three list adapters are set only when their page has items, and the listeners read rows
	 * from them by position, so each listener is attached only on that page's non-empty branch.
	 */
	private LocationArrayAdapter locationAdapter;
	private SsidAdapter ssidAdapter;
	private ArrayAdapter<String> emptyAdapter;
	private EventArrayAdapter eventAdapter;
	/**
	 * 0 is routers, 1 is events and 2 is locations; any other value leaves the list with no
	 * adapter.
	 */
	private int pageNumber;

	/**
	 * Removing a router only deletes its SSID binding in the profile store; the bound profile
	 * itself stays.
	 */
	private AdapterView.OnItemLongClickListener ssidDelete = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

			// This listener deletes a router if it's long held.

			AlertDialog.Builder deleteadb = new AlertDialog.Builder(getActivity());
			// The row is read by position from ssidAdapter, which exists here because this
			// listener is attached only when page 0 had routers.
			deleteadb.setMessage(
					"Would you like to Delete " + ssidAdapter.getItem(position).getSsid() + "?").setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();

							// The row is read again at confirmation time, using the position
							// captured when the long click happened.
							ConfiguredRouter router = ssidAdapter.getItem(position);

							// A fresh store is opened and closed within this click, since the
							// store used to build the page was already closed in onCreateView.
							ProfileStore profileStore = new ProfileStore(getActivity());
							profileStore.open();

							// Remove SSID from profile store

							profileStore.removeSSID(router.getSsid());

							profileStore.close();

							Toast.makeText(getActivity(), "Deleted " + router.getSsid(), Toast.LENGTH_SHORT)
									.show();

							// Broadcast so ChangedReceiver learns that the router bindings
							// changed.
							updateNotis();

							// Remove SSID from list

							ssidAdapter.remove(router);
						}
					}).setNegativeButton("No", null);

			deleteadb.show();
			return true;
		}
	};

	/**
	 * Deleting an event removes its stored row and then cancels every alarm it scheduled.
	 */
	private AdapterView.OnItemLongClickListener eventDelete = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

			AlertDialog.Builder deleteadb = new AlertDialog.Builder(getActivity());
			deleteadb.setMessage("Would you like to Delete this Event?").setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							Event event = eventAdapter.getItem(position);

							EventStore eventStore = new EventStore(getActivity());
							eventStore.open();

							// removeEvent takes the Activity context as well as the event id.
							eventStore.removeEvent(getActivity(), event.getEventId());

							eventStore.close();

							/*
							 * Event.getAlarmIds() contains the identifiers of
							 * each alarm in the set.
							 */
							for (int i : event.getAlarmIds()) {
								// The receiver Intent carries no extras but still matches the
								// scheduled alarm: PendingIntent matching compares the Intent's
								// component, action, data and categories plus the request code,
								// and ignores extras. The alarm id serves as the request code, so
								// cancel clears exactly that alarm.
								Intent intent = new Intent(getActivity(), AlarmReceiver.class);
								PendingIntent pIntent = PendingIntent.getBroadcast(getActivity(), i, intent,
										PendingIntent.FLAG_UPDATE_CURRENT);
								// The alarm service is looked up again on each pass of the loop.
								AlarmManager alarmman = (AlarmManager) getActivity().getSystemService(
										Context.ALARM_SERVICE);
								alarmman.cancel(pIntent);
							}

							Toast.makeText(getActivity(), "Deleted Event", Toast.LENGTH_SHORT).show();

							dialog.dismiss();

							updateNotis();
							eventAdapter.remove(event);
						}
					}).setNegativeButton("No", null);

			deleteadb.show();
			return true;
		}

	};

	/**
	 * creates new instance of a profile fragment
	 */
	public static MainFragment create(int pageNumber) {

		Log.d("Create Fragment", "Creating new fragment for page: " + pageNumber);

		// The page number travels in the argument Bundle rather than a constructor parameter,
		// because Android recreates fragments through the empty constructor and restores only
		// their arguments.
		MainFragment fragment = new MainFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * constructor for MainFragment class
	 */
	public MainFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments is non-null here only for fragments built through create.
		pageNumber = getArguments().getInt(ARG_SECTION_NUMBER);

	}

	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * This method inflates the respective fragment layouts so that the user can
	 * view them
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_layout, container, false);

		ListView routerList = (ListView) rootView.findViewById(R.id.configured_routers);

		// All three stores are opened whatever the page is, and they are closed at the end of this
		// method. Each list is read in full before that, so the adapters never need an open store.
		ProfileStore profileStore = new ProfileStore(getActivity());
		profileStore.open();
		EventStore eventStore = new EventStore(getActivity());
		eventStore.open();
		LocationStore locationStore = new LocationStore(getActivity());
		locationStore.open();

		switch (pageNumber) {
		case 0:

			// For example, two bound SSIDs give two ConfiguredRouter rows, each carrying its own
			// profile.
			List<ConfiguredRouter> routers = getConfiguredRouters(profileStore);

			/*
			 * check to see if there are any routers in the configured routers
			 * store if there are not then display a message saying so otherwise
			 * display the list view and add a listener to it
			 */

			if (routers.isEmpty()) {
				// The hint row gets no click listeners, so tapping it does nothing.
				List<String> msgs = new ArrayList<String>();
				msgs.add("Add a Router by selecting the +");
				emptyAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, msgs);
				routerList.setAdapter(emptyAdapter);
			} else {
				ssidAdapter = new SsidAdapter(getActivity(), routers);
				routerList.setAdapter(ssidAdapter);

				// if someone selects a router then activate a builder that
				// pops up to edit an SSID

				routerList.setOnItemClickListener(getSsidClickListener(routerList));
				routerList.setOnItemLongClickListener(ssidDelete);

			}
			break;
		case 1:
			List<Event> events = eventStore.getEvents();
			if (events.isEmpty()) {

				// display message for empty event store

				List<String> msgs = new ArrayList<String>();
				msgs.add("Add an Event by selecting the +");
				emptyAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, msgs);
				routerList.setAdapter(emptyAdapter);
			} else {

				// get list of events and prepare to display them

				eventAdapter = new EventArrayAdapter(getActivity(), events);
				routerList.setAdapter(eventAdapter);
				routerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						Intent intent = new Intent(getActivity(), AddDateTimeActivity.class);
						intent.putExtra(EVENT_EXTRA, eventAdapter.getItem(position));
						// Request code 2 marks an event edit; location edits use 1.
						startActivityForResult(intent, 2);
					}
				});
				routerList.setOnItemLongClickListener(eventDelete);

			}
			break;
		case 2:
			List<Location> locations = locationStore.getLocations();
			if (locations.isEmpty()) {
				List<String> msgs = new ArrayList<String>();
				msgs.add("Add a Location by selecting the +");
				emptyAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, msgs);
				routerList.setAdapter(emptyAdapter);
			} else {

				// selecting a location opens it on the map for editing

				locationAdapter = new LocationArrayAdapter(getActivity(), locations);
				routerList.setAdapter(locationAdapter);
				routerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						Intent intent = new Intent(getActivity(), LocationMap.class);
						intent.putExtra(LOCATION_EXTRA, locationAdapter.getItem(position));
						// The tapped Location is sent as an extra and the map screen is started
						// for a result with request code 1.
						startActivityForResult(intent, 1);
					}
				});
				routerList.setOnItemLongClickListener(locationDelete());

			}
			break;
		default:
			break;
		}

		profileStore.close();
		eventStore.close();
		locationStore.close();

		return rootView;
	}

	/**
	 * The list is passed in so the positive button can put a refreshed adapter on it after the
	 * router is rebound.
	 */
	private AdapterView.OnItemClickListener getSsidClickListener(final ListView routerList) {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

				// Each tap opens its own store, and it stays open until the dialog is dismissed.
				final ProfileStore editProfileStore = new ProfileStore(getActivity());
				editProfileStore.open();

				// create an alertdialog

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				View dialog = getActivity().getLayoutInflater().inflate(R.layout.edit_router_dialog, null);
				final Spinner profileSpinner = (Spinner) dialog.findViewById(R.id.profile_spinner_add_router);
				final CustomTextViewNormal routerName = (CustomTextViewNormal) dialog.findViewById(R.id.router_spinner);
				builder.setView(dialog);
				builder.setTitle(R.string.edit_dialog_title);

				// if someone selects positive do this

				builder.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The old binding is removed before either branch runs. On "Add New
						// Profile" the router stays unbound until AddProfileActivity saves a
						// profile for this SSID, which rebinds it through addSSID.
						editProfileStore.removeSSID(routerName.getText().toString());

						// check to see if someone selected to add a profile

						if (profileSpinner.getSelectedItem().toString().equals("Add New Profile")) {
							Intent intent = new Intent(getActivity(), AddProfileActivity.class);
							intent.putExtra(AddProfileActivity.mEXTRA_SSID, routerName.getText().toString());
							startActivity(intent);

						} else {

							// modify the SSID binding

							Profile router = new Profile();
							router.setSSID(routerName.getText().toString());
							Profile selected = new Profile();
							selected.setName(profileSpinner.getSelectedItem().toString());
							editProfileStore.addSSID(router, editProfileStore.getProfileID(selected));
							Intent profileChangeIntent = new Intent(getActivity(), ChangedReceiver.class);
							getActivity().sendBroadcast(profileChangeIntent);

							dialog.dismiss();

							// The router list is rebuilt from the store so that the new binding
							// shows at once.
							ssidAdapter = new SsidAdapter(getActivity(), getConfiguredRouters(editProfileStore));
							routerList.setAdapter(ssidAdapter);

							Toast.makeText(
									getActivity(),
									"Router " + routerName.getText().toString() + " Linked to Profile "
											+ selected.getName() + " Successfully", Toast.LENGTH_SHORT).show();

							editProfileStore.close();

						}
					}
				});

				// close the dialogue

				builder.setNegativeButton(R.string.negative_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.cancel();
					}
				});

				// create list of profiles to put in spinner for user to chose

				routerName.setText(ssidAdapter.getItem(position).getSsid());
				// The spinner lists every stored profile name in store order, with the "Add New
				// Profile" choice appended last.
				List<Profile> profiles = editProfileStore.getProfiles();
				List<String> profileNames = new ArrayList<String>();
				for (Profile profile : profiles) {
					profileNames.add(profile.getName());
				}

				// add an option to the list for a user to add a new profile

				profileNames.add("Add New Profile");
				ArrayAdapter<String> profileAdapter = new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_spinner_item, profileNames);
				profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				// load chosen profiles into spinner

				profileSpinner.setAdapter(profileAdapter);

				// finally show the dialogue, and close its store whichever way it goes

				builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						editProfileStore.close();
					}
				});

			}
		};

	}

	/**
	 * Builds one ConfiguredRouter for each SSID the store returns, in the same order, and pairs it
	 * with the profile that getProfilebySSID finds for it.
	 */
	private List<ConfiguredRouter> getConfiguredRouters(final ProfileStore profileStore) {
		List<ConfiguredRouter> routers = new ArrayList<ConfiguredRouter>();
		List<String> ssids = profileStore.getSSIDs();
		for (String ssid : ssids) {
			Profile profile = profileStore.getProfilebySSID(ssid);
			ConfiguredRouter router = new ConfiguredRouter();
			router.setSsid(ssid);
			router.setProfile(profile);
			routers.add(router);
		}
		return routers;
	}

	private AdapterView.OnItemLongClickListener locationDelete() {
		return new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

				AlertDialog.Builder deleteadb = new AlertDialog.Builder(getActivity());
				deleteadb.setMessage("Would you like to Delete this Geofence?").setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								Location location = locationAdapter.getItem(position);

								LocationStore locationStore = new LocationStore(getActivity());
								locationStore.open();

								locationStore.removeLocation(location);

								locationStore.close();

								// remove the geofence registered under the location's name

								GeofenceRemover deleteGeo = new GeofenceRemover(getActivity());
								List<String> locationToRemove = new ArrayList<String>();

								locationToRemove.add(location.getName());

								deleteGeo.removeGeofencesById(locationToRemove);

								Toast.makeText(getActivity(), "Deleted Location", Toast.LENGTH_SHORT).show();

								dialog.dismiss();

								updateNotis();
								locationAdapter.remove(location);

							}
						}).setNegativeButton("No", null);
				deleteadb.show();
				return true;
			}

		};
	}

	/**
	 * Sends a bare broadcast to ChangedReceiver after each deletion so that it reacts to the
	 * changed data.
	 */
	private void updateNotis() {
		Intent intent = new Intent(getActivity(), ChangedReceiver.class);
		getActivity().sendBroadcast(intent);
	}

}
