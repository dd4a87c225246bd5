package com.norvelia.adapter;

import android.app.Activity;

import com.norvelia.R;

/**
 * The country code spinner adapter of the emergency contact dialog, whose light background needs
 * dark text.
 */
public class CountryCodeEmergencyAdapter extends CountryCodeAdapter {

	public CountryCodeEmergencyAdapter(Activity activity, String[] countryCodes) {
		super(activity, countryCodes);
	}

	@Override
	protected int getRowLayout() {
		// Only the closed spinner changes; drop-down rows still come from the base class layout.
		return R.layout.row_country_code_emergency;
	}
}
