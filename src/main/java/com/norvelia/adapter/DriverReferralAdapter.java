/*
 * Shows the driver's referral history, one row per referred trip: passenger name and photo, date,
 * trip id and the referrer's benefit amount. The constructor copies the entries and loads a shared
 * typeface. getView inflates a row and caches its views in a ViewHolder only when no recycled view
 * is given, applies the typeface once, and fills every field on each bind. Photos load through
 * Picasso from a URL built by joining server base constants with the entry's relative path.
 * Entries without a path get the default profile drawable.
 */
package com.norvelia.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.app.SlidingFragmentActivity;
import com.norvelia.model.DriverReferralModel;
import com.norvelia.networking.AbstractApiModel;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.DateUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DriverReferralAdapter extends BaseAdapter {

    /**
     * Filled from the constructor argument, so later changes to the caller's list are not seen
     * here.
     */
    private ArrayList<DriverReferralModel> driverReferralList = new ArrayList<>();
    private LayoutInflater mLayoutInflater;
    private Activity activity;
    private Typeface typeFaceVarelaRound;

    public DriverReferralAdapter(Activity activity, ArrayList<DriverReferralModel> driverReferralList) {
        this.activity = activity;
        mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.driverReferralList.addAll(driverReferralList);
        // The activity must be a SlidingFragmentActivity or the cast throws ClassCastException.
        this.typeFaceVarelaRound = ((SlidingFragmentActivity) activity).createTypeFace("VarelaRound-Regular.ttf");
    }

    @Override
    public int getCount() {
        return driverReferralList.size();
    }

    @Override
    public DriverReferralModel getItem(int position) {
        return driverReferralList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they are not stable when entries move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_driver_referral_history, null);
            holder = new ViewHolder();
            holder.txtPassengerName = (TextView) convertView.findViewById(R.id.txt_passenger_name);
            holder.txtDate = (TextView) convertView.findViewById(R.id.txt_date);
            holder.txtTripId = (TextView) convertView.findViewById(R.id.txt_trip_id);
            holder.txtAmount = (TextView) convertView.findViewById(R.id.txt_amount);
            holder.imgPassenger = (ImageView) convertView.findViewById(R.id.img_profile_pic_passenger);

            convertView.setTag(holder);

            setAllTypeface(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Formats the entry date with a 12-hour clock and an AM/PM marker.
        String dateTime = DateUtils.getInstance().getDateFromLong(driverReferralList.get(position).getDate(), "dd/MM/yyyy, hh:mm aa");
        // The trip id and benefit go through format string resources. CommonUtils first reduces
        // the benefit to a two-decimal figure.
        holder.txtTripId.setText(String.format(activity.getString(R.string.trip_id_value), driverReferralList.get(position).getUserTourId()));
        holder.txtAmount.setText(String.format(activity.getString(R.string.formatted_fare), CommonUtils.formatFigureToTwoPlaces(driverReferralList.get(position).getReferrerDriverBenefit())));
        holder.txtDate.setText(dateTime);
        holder.txtPassengerName.setText(driverReferralList.get(position).getPassengerName());
        // Passing the current typeface adds bold while keeping the VarelaRound family set at
        // inflation.
        holder.txtAmount.setTypeface(holder.txtAmount.getTypeface(), Typeface.BOLD);
        holder.txtPassengerName.setTypeface(holder.txtPassengerName.getTypeface(), Typeface.BOLD);
        // Setting the default drawable when the path is empty also replaces a photo left in a
        // recycled row.
        if (!TextUtils.isEmpty(driverReferralList.get(position).getPassengerPhotoUrl())) {
            loadPassengerImage(driverReferralList.get(position).getPassengerPhotoUrl(), holder.imgPassenger);
        } else {
            holder.imgPassenger.setImageResource(R.drawable.img_profile_pic);
        }
        return convertView;
    }

    private static class ViewHolder {
        private TextView txtPassengerName, txtDate, txtAmount, txtTripId;
        private ImageView imgPassenger;
    }

    private void setAllTypeface(View view) {
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() != 0) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                View view1 = ((ViewGroup) view).getChildAt(i);
                setAllTypeface(view1);
            }
        } else {
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(typeFaceVarelaRound);
            }

        }
    }

    /**
     * The relative path is appended straight after the base IP and project name, with no separator
     * added between them.
     */
    private void loadPassengerImage(String imageUrl, ImageView imgPassenger) {
        String photoUrl = AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME + imageUrl;
        if (!TextUtils.isEmpty(imageUrl)) {
            final String imageName = photoUrl;
            // The progress animation shows while loading, and fit() scales the image to the
            // ImageView's laid-out size. The default profile drawable appears if the load fails.
            // Picasso cancels an earlier request bound to the same ImageView, so a recycled row
            // ends with this entry's photo.
            Picasso.with(activity).load(imageName).placeholder(R.drawable.progress_animation).fit().error(R.drawable.img_profile_pic).into(imgPassenger);
        }
    }
}
