/*
 * Shows rental packages as single-choice radio rows, each labelled with the package time and
 * distance joined by a space. The row at selectedPosition is checked. Every row is inflated fresh
 * and its radio's tag holds its position. A click stores that position, redraws the list, then
 * passes the package to the registered PackageRadioClickListener, which must be set before any
 * click because it is called without a null check.
 */
package com.norvelia.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.model.RentalPackageDetailsModel;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.utils.AppConstants;

import java.util.ArrayList;

public class RentalPackageListAdapter extends ArrayAdapter<RentalPackageDetailsModel>
		implements AppConstants {

	private Activity mActivity;
	public ArrayList<RentalPackageDetailsModel> packageResponseModels;
	private LayoutInflater inflater;
	private Typeface typefaceOpenSansRegular;
	/**
	 * Index of the checked row. It starts at 0, so the first package is checked before any click.
	 */
	private int selectedPosition = 0;
	private PackageRadioClickListener onPackageRadioClickListener;

	public RentalPackageListAdapter(PassengerMenuActivity activity,
			ArrayList<RentalPackageDetailsModel> tempList) {
		super(activity, R.layout.item_rental_package, tempList);
		mActivity = activity;
		packageResponseModels = tempList;

		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		typefaceOpenSansRegular = Typeface.createFromAsset(
				mActivity.getAssets(), "VarelaRound-Regular.ttf");
	}

	@Override
	public int getCount() {
		return packageResponseModels.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = new ViewHolder();
		View view;
		// convertView is ignored, so each row is built and bound again on every call.
		view = inflater.inflate(R.layout.item_rental_package, parent, false);

		holder.rbPackage = (RadioButton) view.findViewById(R.id.rb_package);
		holder.txtDistance = (TextView) view.findViewById(R.id.txt_distance);
		// Hidden on every row, since the distance is shown in the radio label instead.
		holder.txtDistance.setVisibility(View.GONE);

		String rentalHours = packageResponseModels.get(position)
				.getPackageTime();
		String rentalKM = packageResponseModels.get(position)
				.getPackageDistance();

		// The label is set only when both values are non-empty. For example, time "4" and distance
		// "40" give "4 40"; otherwise the layout's text stays.
		if (!TextUtils.isEmpty(rentalHours) && !TextUtils.isEmpty(rentalKM)) {
			holder.rbPackage.setText(rentalHours + " " + rentalKM);
		}
	
		holder.rbPackage.setChecked(position == selectedPosition);

		// PackageRadioClicked reads this position back as the new selection.
		holder.rbPackage.setTag(position);
		holder.rbPackage.setOnClickListener(new PackageRadioClicked(packageResponseModels.get(position)));
		view.setTag(holder);
		setfont(holder);
		return view;
	}

	public class ViewHolder {
		RadioButton rbPackage;
		TextView txtDistance;
	}

	private void setfont(final ViewHolder holder) {

		holder.rbPackage.setTypeface(typefaceOpenSansRegular);
	}

	public void setOnPackageRadioClickListener(
			PackageRadioClickListener onPackageRadioClickListener) {
		this.onPackageRadioClickListener = onPackageRadioClickListener;
	}

	private class PackageRadioClicked implements View.OnClickListener {
		RentalPackageDetailsModel rentalPackageDetailsModel;

		public PackageRadioClicked(
				RentalPackageDetailsModel rentalPackageDetailsModel) {
			this.rentalPackageDetailsModel = rentalPackageDetailsModel;

		}

		@Override
		public void onClick(View v) {
			// Storing the position before the redraw moves the check to the tapped row and clears
			// it from the previous one.
			selectedPosition = (Integer) v.getTag();
			notifyDataSetChanged();
			onPackageRadioClickListener
					.onPackageRadioSelection(rentalPackageDetailsModel);
		}

	}

	/**
	 * Callback that receives the package model of a tapped radio row.
	 */
	public interface PackageRadioClickListener {
		void onPackageRadioSelection(
				RentalPackageDetailsModel rentalPackageDetailsModel);
	}

}
