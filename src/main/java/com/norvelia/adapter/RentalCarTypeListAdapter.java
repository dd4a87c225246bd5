/*
 * Shows rental car types as single-choice radio rows. The row at selectedPosition is checked and,
 * when it has a base fare, shows the currency label and the fare beneath it. Every row is inflated
 * fresh, and the radio's tag carries its position so the click handler can update the selection
 * and redraw. Radio clicks and fare text clicks both pass the row's model to the registered
 * CarTypeRadioClickListener, with the flag true only for the fare text. The listener is called
 * without a null check, so setOnCarTypeRadioClickListener must be called before any click.
 */
package com.norvelia.adapter;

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
import com.norvelia.model.CarWiseRentalFareModel;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.utils.AppConstants;

import java.util.ArrayList;

public class RentalCarTypeListAdapter extends ArrayAdapter<CarWiseRentalFareModel>
		implements AppConstants {

	private PassengerMenuActivity mActivity;
	public ArrayList<CarWiseRentalFareModel> carWiseRentalFares;
	private LayoutInflater inflater;
	private Typeface typefaceOpenSansRegular;
	/**
	 * Index of the checked row. It starts at 0, so the first row is checked before any click.
	 */
	private int selectedPosition = 0;
	private CarTypeRadioClickListener onCarTypeRadioClickListener;

	public RentalCarTypeListAdapter(PassengerMenuActivity activity,
			ArrayList<CarWiseRentalFareModel> tempList) {
		super(activity, R.layout.item_rental_car_details, tempList);
		mActivity = activity;
		carWiseRentalFares = tempList;

		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		typefaceOpenSansRegular = Typeface.createFromAsset(
				mActivity.getAssets(), "VarelaRound-Regular.ttf");
	}

	@Override
	public int getCount() {
		return carWiseRentalFares.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = new ViewHolder();
		View view;
		// convertView is ignored. Each call inflates a new row and binds all text, state and
		// listeners from scratch.
		view = inflater
				.inflate(R.layout.item_rental_car_details, parent, false);

		holder.rbCarType = (RadioButton) view.findViewById(R.id.rb_car_type);
		holder.txtPackageInfo = (TextView) view
				.findViewById(R.id.txt_package_info);

		String carTypeId = carWiseRentalFares.get(position).getCarTypeId();
		String baseFare = carWiseRentalFares.get(position).getBaseFare();
		// Null when the id is not one of the mapped values.
		String carTypeName = getCarTypeName(carTypeId);

		// For an unmapped id, the radio keeps whatever text the layout gives it.
		if (!TextUtils.isEmpty(carTypeName)) {
			holder.rbCarType.setText(carTypeName);
		}

		holder.rbCarType.setChecked(position == selectedPosition);
	
		// The fare shows only on the checked row and only when it is non-empty. For example, with
		// selectedPosition 2 and baseFare "500", only row 2 shows the currency string followed by
		// three spaces and "500".
		if (holder.rbCarType.isChecked() && !TextUtils.isEmpty(baseFare)) {
			holder.txtPackageInfo.setText(mActivity
					.getString(R.string.currency_name)
					+ "   "
					+ baseFare);
			holder.txtPackageInfo.setVisibility(View.VISIBLE);
		} else {
			holder.txtPackageInfo.setVisibility(View.GONE);
		}

		// The position stored here is read back by CarTypeRadioClicked as the new selection.
		holder.rbCarType.setTag(position);
		holder.rbCarType.setOnClickListener(new CarTypeRadioClicked(
				carWiseRentalFares.get(position)));
		holder.txtPackageInfo
				.setOnClickListener(new CarTypeInfoClicked(carWiseRentalFares
						.get(position)));
		view.setTag(holder);
		setfont(holder);
		return view;
	}

	public class ViewHolder {
		RadioButton rbCarType;
		TextView txtPackageInfo;
	}

	/**
	 * Compares the trimmed id against "5", "2", "3" and "4", which map to cartype_1, cartype_2,
	 * cartype_3 and cartype_4 respectively. Any other id, such as "1", returns null.
	 */
	private String getCarTypeName(String carTypeId) {

		String carType = null;
		if (carTypeId.trim().equals("5")) {
			carType = mActivity.getString(R.string.cartype_1);

		} else if (carTypeId.trim().equals("2")) {
			carType = mActivity.getString(R.string.cartype_2);

		} else if (carTypeId.trim().equals("3")) {
			carType = mActivity.getString(R.string.cartype_3);

		} else if (carTypeId.trim().equals("4")) {
			carType = mActivity.getString(R.string.cartype_4);

		}

		return carType;
	}

	private void setfont(final ViewHolder holder) {

		holder.rbCarType.setTypeface(typefaceOpenSansRegular);
	}

	public void setOnCarTypeRadioClickListener(
			CarTypeRadioClickListener onCarTypeRadioClickListener) {
		this.onCarTypeRadioClickListener = onCarTypeRadioClickListener;
	}

	private class CarTypeRadioClicked implements View.OnClickListener {
		CarWiseRentalFareModel carWiseRentalFareModel;

		public CarTypeRadioClicked(CarWiseRentalFareModel carWiseRentalFareModel) {
			this.carWiseRentalFareModel = carWiseRentalFareModel;
		}

		@Override
		public void onClick(View v) {
			// The selection is updated before the redraw, so the tapped row becomes checked and
			// the previous row loses its check and its fare text.
			selectedPosition = (Integer) v.getTag();
			notifyDataSetChanged();
			onCarTypeRadioClickListener.onCarTypeRadioSelection(
					carWiseRentalFareModel, false);
		}

	}

	private class CarTypeInfoClicked implements View.OnClickListener {
		CarWiseRentalFareModel carWiseRentalFareModel;

		public CarTypeInfoClicked(CarWiseRentalFareModel carWiseRentalFareModel) {
			this.carWiseRentalFareModel = carWiseRentalFareModel;
		}

		@Override
		public void onClick(View v) {
			// Passes true so the listener can tell a fare text tap from a radio tap. The selection
			// is left unchanged.
			onCarTypeRadioClickListener.onCarTypeRadioSelection(
					carWiseRentalFareModel, true);
		}

	}

	/**
	 * Callback for car type rows, where isInfoClicked separates fare text taps from radio taps.
	 */
	public interface CarTypeRadioClickListener {
		void onCarTypeRadioSelection(
				CarWiseRentalFareModel carWiseRentalFareModel,
				boolean isInfoClicked);
	}

}
