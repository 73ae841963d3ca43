/*
 * Shows each Profile in a list as a single row holding its name at text size 25, inflating a new
 * row layout for every position.
 */
package com.BraveBex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.BraveBex.Domain.Profile;
import com.synotix.BraveBex.R;

public class ProfileArrayAdapter extends ArrayAdapter<Profile> {

	private Context context;
	private Profile[] profiles;
	
	public ProfileArrayAdapter(Context context, Profile[] values) 
	{
		super(context, R.layout.profile_row_layout, values);
		this.context = context;
		this.profiles = values;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Reads the array kept from the constructor rather than calling getItem, so position must
		// fall inside that array.
		Profile profile = this.profiles[position];
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.profile_row_layout, parent, false);
		TextView proName = (TextView) rowView.findViewById(R.id.profile_name);
		proName.setText(profile.getName());
		
		proName.setTextSize(25);
		
		return rowView;
	}
}
