/*
 * Two-step picker dialog for a later rental booking: the date is chosen first, then the time, in
 * the same dialog. isFirst tracks the step. OK on the date step switches to the time picker. OK on
 * the time step checks the combined moment against a window of now plus the minimum and maximum
 * booking minutes from MinMaxTimeModel. A valid pick goes to
 * ConfirmLaterRentalBookingActivity.setDateTime and the dialog closes. An invalid pick opens a
 * CommonInfoDialog with the bounds and leaves this dialog open. Back returns from time to date, or
 * dismisses on the date step.
 */
package com.norvelia.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.norvelia.R;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.model.DateTimeModel;
import com.norvelia.model.MinMaxTimeModel;
import com.norvelia.passenger.ConfirmLaterRentalBookingActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RentalDateTimeDialog extends AlertDialog {

    private Button btnOk;
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * The bounds are computed once in onCreate, so the window is fixed at the moment the dialog is
     * created; selectedDate is set by validateDate.
     */
    private Date rideLaterMinTime, rideLaterMaxTime, selectedDate;
    /**
     * true means the date step is showing, false means the time step.
     */
    private boolean isFirst = true;
    private ConfirmLaterRentalBookingActivity activity;
    private TextView txtHeader;
    private ImageButton ibtnBack;
    private DateTimeModel dateTimeModel;
    private String maxTime, minTime;
    private MinMaxTimeModel minMaxTimeModel;
    /**
     * These hold the last values sent by the picker change listeners; validation reads the pickers
     * directly.
     */
    private int mMinute, mHour, mDay, mMonth, mYear;

    public RentalDateTimeDialog(Activity context, MinMaxTimeModel minMaxTimeModel) {
        super(context);
        // The cast throws ClassCastException unless the dialog is opened from
        // ConfirmLaterRentalBookingActivity, whose setDateTime receives the result.
        this.activity = (ConfirmLaterRentalBookingActivity) context;
        this.minMaxTimeModel = minMaxTimeModel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_time);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        iniUI();
        // initTime must run before the first validation, since validateDate compares against the
        // bounds it sets.
        initTime();
    }

    private void iniUI() {

        timePicker = (TimePicker) findViewById(R.id.timePicker);
        // The time picker starts hidden because the dialog opens on the date step.
        timePicker.setVisibility(View.GONE);
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        btnOk = (Button) findViewById(R.id.btn_okay);
        ibtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        txtHeader = (TextView) findViewById(R.id.txt_header);
        txtHeader.setText(activity.getString(R.string.select_date));
        initListener();
    }

    private void initListener() {
        ibtnBack.setOnClickListener(new backClickListener());
        btnOk.setOnClickListener(new okClickListener());
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // The date picker starts at today's date taken from the system clock.
        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;

            }
        });

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMinute = minute;
            }
        });
    }


    // Checks that the picked date and time lie within the allowed booking window
    private boolean validateDate(String aDate) {
        boolean isValidate = true;
        SimpleDateFormat df1 = new SimpleDateFormat("dd/MM/yyyy, hh:mm aa", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        // Calendar months are 0-based, as the picker reports them. set(...) leaves seconds and
        // milliseconds at the current time from getInstance().
        cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour().intValue(), timePicker.getCurrentMinute().intValue());
        selectedDate = cal.getTime();
        // The bounds in the message use the device's default locale, in 12-hour form with an AM/PM
        // marker.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy, hh:mm aa");

        // Example: minimum 60 and maximum 1440 minutes with the dialog created at 10:00 give a
        // window from 11:00 today to 10:00 tomorrow; 10:30 today is before it and shows the
        // message.
        if (selectedDate.before(rideLaterMinTime)) {
            isValidate = false;
            // The mintym and maxtym placeholders in the resource string are replaced with the
            // formatted bounds.
            showDialog(String.format(activity.getString(R.string.date_time_between)

                    .replace("mintym", df.format(rideLaterMinTime))
                    .replace("maxtym", df.format(rideLaterMaxTime))), "", true);

        } else if (selectedDate.after(rideLaterMaxTime)) {

            isValidate = false;


            showDialog(String.format(activity.getString(R.string.date_time_between)

                    .replace("mintym", df.format(rideLaterMinTime))
                    .replace("maxtym", df.format(rideLaterMaxTime))), "", true);

        }
        // A moment equal to either bound is neither before nor after it, so both bounds are
        // accepted.
        return isValidate;
    }

    private void initTime() {
        Date currentTime = null;
        Calendar c = Calendar.getInstance();
        currentTime = c.getTime();
        // Each bound starts from its own "now" and adds minutes, so the maximum is counted from a
        // fresh calendar rather than from the minimum.
        c.add(Calendar.MINUTE, minMaxTimeModel.getMinBookingTime());
        rideLaterMinTime = c.getTime();
        c = Calendar.getInstance();
        currentTime = c.getTime();
        c.add(Calendar.MINUTE, minMaxTimeModel.getMaxBookingTime());
        rideLaterMaxTime = c.getTime();
    }

    private void showDialog(String messageString, String urlString, boolean isCanceabale) {

        CommonInfoDialog dialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), messageString,
                urlString, new DialogDelegate());
        dialog.show();
        // Whether the info dialog can be cancelled is set after it is shown.
        dialog.setCancelable(isCanceabale);

    }

    /**
     * The callback is empty, so closing the info dialog only returns the user to the picker.
     */
    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String TAG) {

        }
    }


    private class okClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            if (isFirst) {
                isFirst = false;
                datePicker.setVisibility(View.GONE);
                timePicker.setVisibility(View.VISIBLE);
                txtHeader.setText(activity.getString(R.string.select_time));
            } else {
                // The +1 turns the 0-based month into the calendar month, and nothing is
                // zero-padded: month index 2, day 5, 14:07 gives "3-5-<year> 14:7:0".
                String dateTime = datePicker.getMonth()+1 + "-" +
                        datePicker.getDayOfMonth() + "-" +
                        datePicker.getYear() + " " +
                        timePicker.getCurrentHour() + ":" +
                        timePicker.getCurrentMinute() + 
                        ":0";

                if (validateDate(dateTime)) {
                    // selectedDate is set only inside validateDate, so this formatting depends on
                    // the check above having just run.
                    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    String mDateTime = dateTime;
                    dateTime = dateFormat.format(selectedDate);
                    // The activity gets the 24-hour "dd/MM/yyyy HH:mm:ss" form first and the
                    // unpadded month-day-year string second.
                    activity.setDateTime(dateTime, mDateTime);
                    dismiss();

                }

            }


        }
    }

    private class backClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // Back on the date step closes the dialog; on the time step it only returns to the
            // date picker and keeps the chosen values.
            if (isFirst) {
                dismiss();
            } else {
                isFirst = true;

                datePicker.setVisibility(View.VISIBLE);
                timePicker.setVisibility(View.GONE);
                txtHeader.setText(activity.getString(R.string.select_date));
            }
        }
    }

}
