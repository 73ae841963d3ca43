/*
 * Fills each row of the routers page with a ConfiguredRouter's SSID at size 25 above its profile's
 * name at size 20, inflating a new row on every call.
 */
package com.BraveBex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.BraveBex.Domain.ConfiguredRouter;
import com.synotix.BraveBex.R;

import java.util.List;

/**
 * Rows of the routers page: the SSID and the name of the profile bound to it.
 */
public class SsidAdapter extends ArrayAdapter<ConfiguredRouter> {

	private Context context;

	public SsidAdapter(Context context, List<ConfiguredRouter> routers) {
		super(context, R.layout.ssid_row_layout, routers);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConfiguredRouter router = this.getItem(position);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing parent with false takes the parent's layout params without attaching the row,
		// since the ListView adds it itself.
		View rowView = inflater.inflate(R.layout.ssid_row_layout, parent, false);
		TextView ssid = (TextView) rowView.findViewById(R.id.ssid_name);
		TextView profileName = (TextView) rowView.findViewById(R.id.ssid_profile_name);
		ssid.setText(router.getSsid());
		// Every router must carry a profile; a null profile throws here.
		profileName.setText(router.getProfile().getName());

		// Sizes are in scaled pixels, so both follow the user's font scale.
		ssid.setTextSize(25);
		profileName.setTextSize(20);
		return rowView;
	}
}
