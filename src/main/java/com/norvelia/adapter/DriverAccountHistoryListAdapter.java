/*
 * Renders a driver's account log entries as rows of date and time, remark, amount and a credit or
 * debit label. The label color depends on the transaction type and, for debits, on the transaction
 * status. getView inflates a row only when no recycled view is passed, applies one typeface to
 * every text leaf and keeps the looked-up TextViews in a ViewHolder tag. Every bind then rewrites
 * the fields from the entry at that position. Inner listener classes forward trip-cancel and
 * passenger-unavailable actions to DriverAccountDetailsFragment delegates and redraw the list
 * afterwards.
 */
package com.norvelia.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.app.SlidingFragmentActivity;
import com.norvelia.application.ApplicationController;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.fragment.driver.DriverAccountDetailsFragment;
import com.norvelia.model.DriverAccountLogsListModel;
import com.norvelia.utils.AlertDialogMessage;
import com.norvelia.utils.DateUtils;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class DriverAccountHistoryListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Kept by reference, not copied, so changes the caller makes to this list appear after
     * notifyDataSetChanged.
     */
    private List<DriverAccountLogsListModel> driverAccountLogsList;

    private DialogCommunicationDelegate dialogCommunicationDelegate;
    private Typeface typeFaceMyriad, typeFaceGeosans;
    private DialogDelegate dialogDelegate;
    private DriverAccountDetailsFragment.PassengerUnavailableDelegate passengerUnavailableDelegate;
    private DriverAccountDetailsFragment.DriverCancelTripDelegate cancelTripDelegate;
    private Activity activity;
    private NumberFormat formatter;

    private final DecimalFormat decimalFormat;
    /**
     * Row index that DialogCommunicationDelegate passes to the delegates. It is a package-private
     * field, not a method parameter.
     */
    int selectedPosition;

    public DriverAccountHistoryListAdapter(Activity activity, List<DriverAccountLogsListModel> driverAccountLogsList) {

        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.driverAccountLogsList = driverAccountLogsList;
        this.dialogCommunicationDelegate = new DialogCommunicationDelegate();
        // Both typefaces come from the host activity, which must be a SlidingFragmentActivity or
        // the cast throws.
        this.typeFaceMyriad = ((SlidingFragmentActivity) activity).createTypeFace("VarelaRound-Regular.ttf");
        this.typeFaceGeosans = ((SlidingFragmentActivity) activity).createTypeFace("Varela-Regular.ttf");
        this.dialogDelegate = new DialogDelegate();
        new Gson();
        this.formatter = ApplicationController.getNumberFormatter();
        // US symbols fix the decimal separator to a dot whatever the device locale. With pattern
        // 0.00 an amount of 1234.5 prints as 1234.50, with no grouping separator.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        decimalFormat= new DecimalFormat("0.00",otherSymbols);
        decimalFormat.setMaximumFractionDigits(2);
    }

    @Override
    public int getCount() {
        return driverAccountLogsList.size();
    }

    @Override
    public Object getItem(int position) {
        return driverAccountLogsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is made on each call, but a recycled view replaces it with the tagged
        // one, so only the inflate branch fills its fields.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_driver_account_history_list, null);
            setAllTypeface(convertView);
            holder.txtDateAndTime = (TextView) convertView.findViewById(R.id.txt_datetime_value);
            holder.txtTripId = (TextView) convertView.findViewById(R.id.txt_trip_id);
            holder.txtTripIdValue = (TextView) convertView.findViewById(R.id.txt_trip_id_value);
            holder.txtAmount = (TextView) convertView.findViewById(R.id.txt_amount);
            holder.txtAmountType = (TextView) convertView.findViewById(R.id.txt_amount_type);
            // Sets the amount to the bold style of the same typeface. This runs after
            // setAllTypeface, so it overrides the plain style applied there, once per inflated
            // row.
            holder.txtAmount.setTypeface(typeFaceMyriad, Typeface.BOLD);
            holder.txtRemark = (TextView) convertView.findViewById(R.id.txt_remark);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Uses a 12-hour clock with an AM/PM marker; the empty-string prefix makes the argument a
        // String for setText.
        holder.txtDateAndTime.setText("" + DateUtils.getInstance().getDateFromLong(Long.valueOf(driverAccountLogsList.get(position).getDate()), "dd/MM/yyyy, hh:mm aa"));

        // TextUtils.isEmpty treats null and "" alike. Either one shows the blank_space string, so
        // a recycled row never keeps the previous entry's remark.
        if (!TextUtils.isEmpty(driverAccountLogsList.get(position).getRemark())) {
            holder.txtRemark.setText(driverAccountLogsList.get(position).getRemark());
        }else {
                holder.txtRemark.setText(activity.getResources().getString(R.string.blank_space));
        }

        // When the transaction type is empty, the amount and the type label are blanked, so a
        // recycled row never keeps its old values.
        if (!TextUtils.isEmpty(driverAccountLogsList.get(position).getTransactionType())) {
            // The string switch is case-sensitive. CREDIT shows the credited amount and a credit
            // label in the app color. DEBIT shows the debited amount and a debit label, leaving
            // the label color to the status check below. Any other value blanks the amount text.
            switch (driverAccountLogsList.get(position).getTransactionType()) {
                case "CREDIT":
                    holder.txtAmount.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(driverAccountLogsList.get(position).getCreditedAmount()));
                    holder.txtAmountType.setText(activity.getResources().getString(R.string.credit));
                    holder.txtAmountType.setTextColor(activity.getResources().getColor(R.color.app_color));
                    break;
                case "DEBIT":
                    holder.txtAmount.setText(activity.getResources().getString(R.string.currency_name) + " " + decimalFormat.format(driverAccountLogsList.get(position).getDebitedAmount()));
                    holder.txtAmountType.setText(activity.getResources().getString(R.string.debit));
                    break;
                default:
                    holder.txtAmount.setText(activity.getResources().getString(R.string.blank_space));
                    break;
            }
        } else {
            holder.txtAmount.setText(activity.getResources().getString(R.string.blank_space));
            holder.txtAmountType.setText(activity.getResources().getString(R.string.blank_space));
        }

        // Only DEBIT rows with a non-empty status are recolored. CREDIT gives the app color; DEBIT
        // and TRANSFERRED give red. HOLD, APPROVED, REJECTED and any other value give greyish
        // brown.
        if(!TextUtils.isEmpty(driverAccountLogsList.get(position).getTransactionStatus()) && "DEBIT".equals(driverAccountLogsList.get(position).getTransactionType())){
            switch (driverAccountLogsList.get(position).getTransactionStatus()){
                case "CREDIT":
                    holder.txtAmountType.setTextColor(activity.getResources().getColor(R.color.app_color));
                    break;
                case "DEBIT":
                    holder.txtAmountType.setTextColor(activity.getResources().getColor(R.color.red));
                    break;
                case "HOLD":
                    holder.txtAmountType.setTextColor(activity.getResources().getColor(R.color.greyish_brown));
                    break;
                case "APPROVED":
                    holder.txtAmountType.setTextColor(activity.getResources().getColor(R.color.greyish_brown));
                    break;
                case "REJECTED":
                    holder.txtAmountType.setTextColor(activity.getResources().getColor(R.color.greyish_brown));
                    break;
                case "TRANSFERRED":
                    holder.txtAmountType.setTextColor(activity.getResources().getColor(R.color.red));
                    break;
                default:
                    holder.txtAmountType.setTextColor(activity.getResources().getColor(R.color.greyish_brown));
                    break;
            }
        }
        return convertView;
    }

    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String newString) {
        }
    }

    public class DialogCommunicationDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String newString) {
            // Matches the action ignoring case. TRIP_ACTION goes to the cancel-trip delegate and
            // UNAVAILABLE to the passenger-unavailable delegate, each with selectedPosition. The
            // list then redraws so rows reflect any data the delegate changed. Any other string
            // does nothing.
            if (newString.equalsIgnoreCase("TRIP_ACTION")) {

                cancelTripDelegate.cancelTripDelegate(selectedPosition);
                notifyDataSetChanged();

            }
            else if (newString.equalsIgnoreCase("UNAVAILABLE")){

                passengerUnavailableDelegate.passengerUnavailableDelegate(selectedPosition);
                notifyDataSetChanged();

            }

        }
    }

    /**
     * Dialog OK handler that keeps the row position given at construction, so the cancel request
     * targets that row rather than selectedPosition.
     */
    private class CancelTripOkButtonListener implements AlertDialogMessage.AlertDialogListener {

        private int position;

        public CancelTripOkButtonListener(int position){
            this.position = position;
        }

        @Override
        public void onAlertDialogOkButtonListener() {
            cancelTripDelegate.cancelTripDelegate(position);
            notifyDataSetChanged();
        }
    }

    class ViewHolder {
        TextView txtDateAndTime, txtDescription,
                txtTripId, txtTripIdValue, txtAmount, txtAmountType, txtRemark;
    }

    /**
     * Recurses through the row's view tree and sets typeFaceMyriad on each TextView leaf;
     * containers with children are only descended into.
     */
    private void setAllTypeface(View view) {
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() != 0) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                View view1 = ((ViewGroup) view).getChildAt(i);
                setAllTypeface(view1);
            }
        } else {
            if (view instanceof TextView) {
                ((TextView)view).setTypeface(typeFaceMyriad);
            }
        }
    }
}
