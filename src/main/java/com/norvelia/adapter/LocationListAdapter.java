/*
 * Lists favourite locations to pick from, as rows of nickname and address; unlike the favourites
 * adapter, these rows have no selection shade. The list is read by reference from the constructor
 * argument, so the caller's later changes show once it notifies the adapter.
 */
package com.norvelia.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.model.FavouriteLocationModel;

import java.util.ArrayList;

/**
 * Rows of the favourite location picker: nickname and address of each place to choose from.
 */
public class LocationListAdapter extends BaseAdapter {

	private ArrayList<FavouriteLocationModel> locationList;
	private LayoutInflater inflater;

	public LocationListAdapter(Activity activity, ArrayList<FavouriteLocationModel> locationList) {
		this.locationList = locationList;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return locationList.size();
	}

	/**
	 * A click handler can use this model at the clicked position as the chosen location.
	 */
	@Override
	public FavouriteLocationModel getItem(int position) {
		return locationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up once for each new row and kept in its tag, so a recycled row only
		// rebinds its two texts.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_location_list, parent, false);
			holder = new ViewHolder();
			holder.txtNickname = (TextView) convertView.findViewById(R.id.txt_location_nickname);
			holder.txtAddress = (TextView) convertView.findViewById(R.id.txt_location_address);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FavouriteLocationModel location = locationList.get(position);
		holder.txtNickname.setText(location.getFavouriteNickname());
		holder.txtAddress.setText(location.getFavouriteAddress());
		return convertView;
	}

	private static class ViewHolder {
		TextView txtNickname;
		TextView txtAddress;
	}
}
