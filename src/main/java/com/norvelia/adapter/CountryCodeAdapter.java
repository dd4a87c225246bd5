package com.norvelia.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvelia.R;

/**
 * Spinner adapter for the phone country codes. Each item is the code string itself (for example
 * "+91"), so a spinner's getSelectedItem().toString() gives the code to send.
 */
public class CountryCodeAdapter extends BaseAdapter {

	private String[] countryCodes;
	private LayoutInflater inflater;

	public CountryCodeAdapter(Activity activity, String[] countryCodes) {
		this.countryCodes = countryCodes;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return countryCodes.length;
	}

	@Override
	public String getItem(int position) {
		return countryCodes[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Layout of the closed spinner's text.
	 */
	protected int getRowLayout() {
		return R.layout.row_country_code;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindRow(position, convertView, parent, getRowLayout());
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindRow(position, convertView, parent, R.layout.row_country_code_dropdown);
	}

	private View bindRow(int position, View convertView, ViewGroup parent, int layout) {
		// A recycled row is reused only if it came from the same layout.
		if (convertView == null || !Integer.valueOf(layout).equals(convertView.getTag())) {
			convertView = inflater.inflate(layout, parent, false);
			// The layout id is kept as the tag, boxed as an Integer, for the check above; a view
			// with any other tag is inflated anew.
			convertView.setTag(layout);
		}
		// Every row layout used here must hold a txt_country_code TextView.
		TextView txtCountryCode = (TextView) convertView.findViewById(R.id.txt_country_code);
		txtCountryCode.setText(countryCodes[position]);
		return convertView;
	}
}
