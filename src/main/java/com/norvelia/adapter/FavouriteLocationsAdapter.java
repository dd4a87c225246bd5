/*
 * Turns the favourite location list into rows of nickname and address, shaded when the model's
 * selected flag is set. The adapter never changes the list or the flags. Whoever updates them must
 * call notifyDataSetChanged for the rows to follow.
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
 * Rows of the passenger's favourite locations: nickname and address. A row marked selected
 * (swiped) is shaded.
 */
public class FavouriteLocationsAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<FavouriteLocationModel> favouriteLocationModels;
	private LayoutInflater inflater;

	public FavouriteLocationsAdapter(Activity activity, ArrayList<FavouriteLocationModel> favouriteLocationModels) {
		this.activity = activity;
		this.favouriteLocationModels = favouriteLocationModels;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return favouriteLocationModels.size();
	}

	@Override
	public FavouriteLocationModel getItem(int position) {
		return favouriteLocationModels.get(position);
	}

	/**
	 * Ids are positions, so they shift when a location is removed from the list.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A holder kept in the tag lets a recycled row skip its view lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_favourite_location, parent, false);
			holder = new ViewHolder();
			holder.txtNickname = (TextView) convertView.findViewById(R.id.txt_fav_location_nickname);
			holder.txtAddress = (TextView) convertView.findViewById(R.id.txt_fav_location_address);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FavouriteLocationModel location = favouriteLocationModels.get(position);
		holder.txtNickname.setText(location.getFavouriteNickname());
		holder.txtAddress.setText(location.getFavouriteAddress());
		// Both colours are set explicitly, because a recycled row keeps the background of the
		// location it showed before.
		convertView.setBackgroundColor(activity.getResources().getColor(
				location.isSelected() ? R.color.widgets_row_selected : R.color.widgets_row_normal));
		return convertView;
	}

	private static class ViewHolder {
		TextView txtNickname;
		TextView txtAddress;
	}
}
