/*
 * Builds one list row per Event: a time line with the start, an optional end and the recurrence
 * text, a line of short weekday names, and the name of the linked profile. The profile name comes
 * from a ProfileStore that each getView call opens before the lookup and closes just before
 * returning the row.
 */
package com.BraveBex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.BraveBex.Domain.Event;
import com.BraveBex.Fonts.CustomTextViewNormal;
import com.BraveBex.Stores.ProfileStore;
import com.synotix.BraveBex.R;

import java.util.List;

public class EventArrayAdapter extends ArrayAdapter<Event> {

	private Context context;
	private String [] days_of_week = { "Sun", "Mon", "Tues", "Wed","Thur", "Fri", "Sat" };

	public EventArrayAdapter(Context context, List<Event> events) {
		super(context, R.layout.event_row_layout, events);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Event event = this.getItem(position);
		ProfileStore profileStore = new ProfileStore(this.getContext());
		profileStore.open();

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.event_row_layout, parent, false);
		CustomTextViewNormal eventTime = ((CustomTextViewNormal) rowView.findViewById(R.id.event_time));
		CustomTextViewNormal eventDate = ((CustomTextViewNormal) rowView.findViewById(R.id.event_date));
		CustomTextViewNormal profileName = ((CustomTextViewNormal) rowView.findViewById(R.id.event_profile_name));
		
		StringBuilder eventTimeBuilder = new StringBuilder();
		
		// An end hour of -1 means the event has no end, so only the start is shown; start 14:30
		// with end 16:00 prints "14:30 to 16:00".
		if(event.getEndHour() != -1)
		{
			// Minutes take two digits, so 9 and 5 print as "9:05".
			eventTimeBuilder.append(String.format("%d:%02d to %d:%02d", event.getStartHour(), event.getStartMinutes(), event.getEndHour(), event.getEndMinutes()));
		}
		else
		{
			eventTimeBuilder.append(String.format("%d:%02d", event.getStartHour(), event.getStartMinutes()));
		}
		
		eventTimeBuilder.append(" " + event.getRecurring());
		eventTime.setText(eventTimeBuilder.toString());

		StringBuilder eventDateBuilder = new StringBuilder();
		
		for(Integer i : event.getDaysOfWeek())
		{
			// Days run from 1 for Sunday to 7 for Saturday, so subtracting one indexes the array:
			// 2 gives "Mon", and each name keeps a trailing space. A value outside 1 to 7 throws.
			eventDateBuilder.append(days_of_week[i.intValue()-1]).append(" ");
		}
		
		eventDate.setText(eventDateBuilder.toString());
		// The store must still be open here, since it is closed only after this lookup.
		profileName.setText(profileStore.getProfilebyID(event.getIdToProfile()).getName());
		
		eventTime.setTextSize(25);
		eventDate.setTextSize(20);
		profileName.setTextSize(20);
		profileStore.close();
		return rowView;
	}
}
