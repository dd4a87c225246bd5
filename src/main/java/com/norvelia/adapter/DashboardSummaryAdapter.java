/*
 * Binds dashboard summary entries to list rows that show a period label, trip count, total
 * earnings and average rating. The constructor copies the entries and builds one shared typeface
 * from the host activity. getView inflates a row only when no recycled view is passed in. It
 * caches the four TextViews in a ViewHolder stored as the view's tag and applies the typeface once
 * through setAllTypeface, then fills and bolds every field on each bind. The dateFormat given at
 * construction decides whether a row shows one formatted date or a seven-day range.
 */
package com.norvelia.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.app.SlidingFragmentActivity;
import com.norvelia.model.DashboardSummaryModel;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.DateUtils;

import java.util.ArrayList;

public class DashboardSummaryAdapter extends BaseAdapter {

    /**
     * Holds its own copy of the entries, so adding to or removing from the caller's list later
     * does not change what the adapter shows.
     */
    private ArrayList<DashboardSummaryModel> summaryList = new ArrayList<>();
    private String dateFormat;
    private LayoutInflater mLayoutInflater;
    private Activity activity;
    private Typeface typeFaceVarelaRound;

    public DashboardSummaryAdapter(Activity activity, ArrayList<DashboardSummaryModel> summaryList, String dateFormat) {
        this.activity = activity;
        mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.summaryList.addAll(summaryList);
        this.dateFormat = dateFormat;
        // The activity must be a SlidingFragmentActivity, or this cast throws ClassCastException
        // during construction.
        this.typeFaceVarelaRound = ((SlidingFragmentActivity) activity).createTypeFace("VarelaRound-Regular.ttf");
    }

    @Override
    public int getCount() {
        return summaryList.size();
    }

    @Override
    public DashboardSummaryModel getItem(int position) {
        return summaryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id names a different entry once the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_dashboard, null);
            holder = new ViewHolder();

            holder.txtDateTime = (TextView) convertView.findViewById(R.id.txt_time);
            holder.txtTripCountValue = (TextView) convertView.findViewById(R.id.txt_trip_count_value);
            holder.txtEarnings = (TextView) convertView.findViewById(R.id.txt_earnings);
            holder.txtAverageRating = (TextView) convertView.findViewById(R.id.txt_average_rating);
            convertView.setTag(holder);

            setAllTypeface(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The check ignores case and surrounding spaces. 518400000 ms is 6 × 24 × 60 × 60 × 1000,
        // so the range runs from the entry's date to six days later, joined by the msg_to string.
        if (dateFormat.trim().equalsIgnoreCase("MMMM dst, yyyy")) {
            // Weekly range: start date to six days later
            holder.txtDateTime.setText((DateUtils.getWeekFormattedDate(summaryList.get(position).getDate(), true)) + " " + activity.getResources().getString(R.string.msg_to) + " " + DateUtils.getWeekFormattedDate((summaryList.get(position).getDate()) + 518400000L, false));
        }else{
            holder.txtDateTime.setText(DateUtils.getDateStringFromLong(summaryList.get(position).getDate(), dateFormat));
        }
        holder.txtEarnings.setText(CommonUtils.formatFigureToTwoPlaces(summaryList.get(position).getTotalEarning()));
        holder.txtAverageRating.setText(CommonUtils.formatFigureToTwoPlaces(summaryList.get(position).getAvgRating()));
        holder.txtTripCountValue.setText(summaryList.get(position).getTripCount() + "");
        // Passing the current typeface keeps the VarelaRound family that setAllTypeface applied at
        // inflation and only adds bold; it runs again on every bind.
        holder.txtEarnings.setTypeface(holder.txtEarnings.getTypeface(), Typeface.BOLD);
        holder.txtAverageRating.setTypeface(holder.txtAverageRating.getTypeface(), Typeface.BOLD);
        holder.txtDateTime.setTypeface(holder.txtDateTime.getTypeface(), Typeface.BOLD);
        holder.txtTripCountValue.setTypeface(holder.txtTripCountValue.getTypeface(), Typeface.BOLD);

        return convertView;
    }

    /**
     * Walks the row's view tree depth-first and sets the shared typeface on each TextView leaf. A
     * ViewGroup with children is only descended into. An empty ViewGroup is skipped because it is
     * not a TextView.
     */
    private void setAllTypeface(View view) {
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() != 0) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                View view1 = ((ViewGroup) view).getChildAt(i);
                setAllTypeface(view1);
            }
        } else {
            if (view instanceof TextView) {
                ((TextView)view).setTypeface(typeFaceVarelaRound);
            }

        }
    }

    private static class ViewHolder {
        private TextView txtDateTime, txtTripCountValue, txtEarnings, txtAverageRating;
    }
}
