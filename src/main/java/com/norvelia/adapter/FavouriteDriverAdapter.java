/*
 * Turns the favourite driver list into rows with a photo, a full name and a background shade.
 * getView builds or recycles a row, gets the name from getFullName, passes the photo path to
 * Picasso through loadDriverImage, and colours the row from the model's selected flag. The list is
 * the caller's own, so changes to its contents or flags show only after the caller notifies the
 * adapter.
 */
package com.norvelia.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.model.FavouriteDriverModel;
import com.norvelia.networking.AbstractApiModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Rows of the passenger's favourite drivers: photo and name. A row marked selected (swiped) is
 * shaded.
 */
public class FavouriteDriverAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<FavouriteDriverModel> favouriteDriverModels;
	private LayoutInflater inflater;

	public FavouriteDriverAdapter(Activity activity, ArrayList<FavouriteDriverModel> favouriteDriverModels) {
		this.activity = activity;
		this.favouriteDriverModels = favouriteDriverModels;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return favouriteDriverModels.size();
	}

	@Override
	public FavouriteDriverModel getItem(int position) {
		return favouriteDriverModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_favourite_driver, parent, false);
			holder = new ViewHolder();
			holder.imgDriver = (ImageView) convertView.findViewById(R.id.img_fav_driver);
			holder.txtName = (TextView) convertView.findViewById(R.id.txt_fav_driver_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FavouriteDriverModel driver = favouriteDriverModels.get(position);
		holder.txtName.setText(getFullName(driver));
		loadDriverImage(holder.imgDriver, driver.getPhotoUrl());
		// Both colours are set explicitly, because a recycled row would otherwise keep the shade
		// of the driver it showed before.
		convertView.setBackgroundColor(activity.getResources().getColor(
				driver.isSelected() ? R.color.widgets_row_selected : R.color.widgets_row_normal));
		return convertView;
	}

	/**
	 * A missing part becomes empty and trim drops the spare space: a first name "Sam" with no last
	 * name gives "Sam", and no names at all give an empty string.
	 */
	private String getFullName(FavouriteDriverModel driver) {
		String firstName = driver.getFirstName() == null ? "" : driver.getFirstName();
		String lastName = driver.getLastName() == null ? "" : driver.getLastName();
		return (firstName + " " + lastName).trim();
	}

	/**
	 * The photo path is relative to the server, as elsewhere in the app; without one the default
	 * driver picture shows.
	 */
	private void loadDriverImage(ImageView imageView, String photoUrl) {
		if (TextUtils.isEmpty(photoUrl)) {
			// Cancelling any pending load matters for a recycled view; otherwise an earlier
			// driver's photo could arrive later and cover the default picture.
			Picasso.with(activity).cancelRequest(imageView);
			imageView.setImageResource(R.drawable.img_driver);
		} else {
			// The path is appended as is to the server base and project name. The progress
			// drawable shows while loading, a failed load falls back to the default picture, and
			// fit scales the image to the view's size.
			Picasso.with(activity)
					.load(AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME + photoUrl)
					.fit()
					.error(R.drawable.img_driver)
					.placeholder(R.drawable.progress_animation)
					.into(imageView);
		}
	}

	private static class ViewHolder {
		ImageView imgDriver;
		TextView txtName;
	}
}
