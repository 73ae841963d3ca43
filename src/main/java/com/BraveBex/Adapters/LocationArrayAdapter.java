/*
 * Fills each row of the locations page with a Location's name at text size 25, inflating a new row
 * on every call.
 */
package com.BraveBex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.BraveBex.Domain.Location;
import com.synotix.BraveBex.R;

import java.util.List;

/**
 * Rows of the locations page: the location's name.
 */
public class LocationArrayAdapter extends ArrayAdapter<Location> {

	private Context context;

	public LocationArrayAdapter(Context context, List<Location> locations) {
		super(context, R.layout.location_row_layout, locations);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Location location = this.getItem(position);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing parent with false takes the parent's layout params without attaching the row,
		// since the ListView adds it itself.
		View rowView = inflater.inflate(R.layout.location_row_layout, parent, false);
		TextView name = (TextView) rowView.findViewById(R.id.location_name);
		name.setText(location.getName());

		// setTextSize takes scaled pixels, so 25 follows the user's font scale.
		name.setTextSize(25);
		return rowView;
	}
}
