/*
 * Feeds a spinner with car type names, each drawn beside a vehicle picture chosen by its position
 * in the list. The closed spinner and its drop-down share one row layout and the same binding
 * steps, so both look alike. Rows are recycled through a ViewHolder kept in the view's tag, and
 * the font is reapplied on every bind.
 */
package com.norvelia.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.application.ApplicationController;
import com.norvelia.utils.AppConstants;

import java.text.NumberFormat;

public class CarTypeAdapter extends ArrayAdapter<String> implements AppConstants {
	private Context mContext;
	private LayoutInflater inflater;
	public String[] carTypeNames;
	private Typeface typefaceOpenSansRegular;
	private NumberFormat formatter;

	/**
	 * The font is loaded from assets once per adapter and reused on every bind.
	 */
	public CarTypeAdapter(Context context, String[] resources) {
		super(context, R.layout.item_spn_country_code, resources);
		mContext = context;
		carTypeNames = resources;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		typefaceOpenSansRegular = Typeface.createFromAsset(mContext.getAssets(), "VarelaRound-Regular.ttf");
		formatter = ApplicationController.getNumberFormatter();
	}

	@Override
	public int getCount() {
		// The count comes from the array kept here, so it matches what getView indexes.
		return carTypeNames.length;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_spn_car_types, parent, false);
			holder.txtCarName = (TextView) convertView.findViewById(R.id.txt_car_name);
			holder.ivCarType = (ImageView) convertView.findViewById(R.id.iv_car_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txtCarName.setText(carTypeNames[position]);
		// The position becomes a one-based id string; for example position 0 becomes "1" and shows
		// the first vehicle picture.
		setCarTypes("" + (position + 1), holder);
		setfont(holder);
		return convertView;
	}

	/**
	 * Repeats the getView binding, so the open list matches the closed spinner.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_spn_car_types, parent, false);
			holder.txtCarName = (TextView) convertView.findViewById(R.id.txt_car_name);
			holder.ivCarType = (ImageView) convertView.findViewById(R.id.iv_car_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txtCarName.setText(carTypeNames[position]);
		setCarTypes("" + (position + 1), holder);
		setfont(holder);
		return convertView;
	}

	private void setfont(ViewHolder holder) {
		holder.txtCarName.setTypeface(typefaceOpenSansRegular);
	}

	public class ViewHolder {
		TextView txtCarName;
		ImageView ivCarType;

		public TextView gettxtCarName() {
			return txtCarName;
		}

		public void settxtCarName(TextView txtCarName) {
			this.txtCarName = txtCarName;
		}
	}

	/**
	 * Ids "2" to "4" pick the matching picture; "1" and any larger id, such as "5" for a fifth
	 * name, fall back to the first picture.
	 */
	private void setCarTypes(String carId, ViewHolder holder) {
		if (carId.trim().equals("2")) {
			holder.ivCarType.setImageResource(R.drawable.img_advance_booking_vehicle_2);
		} else if (carId.trim().equals("3")) {
			holder.ivCarType.setImageResource(R.drawable.img_advance_booking_vehicle_3);
		} else if (carId.trim().equals("4")) {
			holder.ivCarType.setImageResource(R.drawable.img_advance_booking_vehicle_4);
		} else {
			holder.ivCarType.setImageResource(R.drawable.img_advance_booking_vehicle_1);
		}
	}
}
