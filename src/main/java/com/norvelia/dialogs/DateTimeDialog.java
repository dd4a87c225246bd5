/*
 * Runs a two-step picker in one dialog. The user picks a date, presses OK to switch to a time
 * picker, and on the second OK the chosen moment is checked against a booking window and handed to
 * the hosting ConfirmLaterBookingActivityNew. The window is computed once in onCreate as now plus
 * the model's minimum and maximum booking minutes, so it stays fixed while the dialog is open. The
 * isFirst flag holds the current step, and both OK and back read and flip it. A choice outside the
 * window shows a CommonInfoDialog naming both bounds and keeps this dialog open.
 */
package com.norvelia.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.norvelia.R;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.model.DateTimeModel;
import com.norvelia.models.EstimateFareResponseModel;
import com.norvelia.passenger.ConfirmLaterBookingActivityNew;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeDialog extends Dialog {

    int currentApiVersion = android.os.Build.VERSION.SDK_INT;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private TimePickerDialog timePickerDialog;
    private boolean isFirst = true;
    private int mYear, mMonth, mDay, mHour, mMinute;
    private String maxTime,minTime;
    private Date rideLaterMinTime,rideLaterMaxTime;
    private Button btnOk;
    private ImageButton ibtnBack;
    private TextView txtHeader;
    private ConfirmLaterBookingActivityNew activity;
    private Date selectedDate;
    private EstimateFareResponseModel minMaxTimeModel;
    private DateTimeModel dateTimeModel;
    String dateTime;


    /**
     * The activity must be a ConfirmLaterBookingActivityNew; any other Activity makes this cast
     * throw ClassCastException when the dialog is constructed.
     */
    public DateTimeDialog(Activity activity, EstimateFareResponseModel minMaxTime) {
        super(activity);
        this.activity = (ConfirmLaterBookingActivityNew) activity;
        this.minMaxTimeModel = minMaxTime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_time);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        iniUI();
        initTime();

    }

    private void iniUI()
    {
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        btnOk = (Button) findViewById(R.id.btn_okay);
        ibtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        txtHeader = (TextView) findViewById(R.id.txt_header);
        txtHeader.setText(activity.getString(R.string.select_date));
        initListener();
    }



    private void initListener()
    {


        ibtnBack.setOnClickListener(new DateTimeDialog.backClickListener());
        btnOk.setOnClickListener(new DateTimeDialog.okClickListener());

        // The date picker starts on today. Its listener copies changes into mYear, mMonth and
        // mDay, but the OK path reads the picker directly.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                .get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {

                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        mYear = year;
                        mMonth = monthOfYear;
                        mDay = dayOfMonth;
                    }

                });
    }

    private class okClickListener implements View.OnClickListener {

        @Override
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void onClick(View v) {
            if(isFirst)
            {
                isFirst = false;
                datePicker.setVisibility(View.GONE);
                timePicker.setVisibility(View.VISIBLE);
                txtHeader.setText(activity.getString(R.string.select_time));

                // The 12-hour display only changes how the picker shows the time; getHour and
                // getCurrentHour still return 0 to 23, which is why the output format uses HH.
                timePicker.setIs24HourView(false);
                timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        mHour = hourOfDay;
                        mMinute = minute;

                    }
                });
            }else {
                // getHour and getMinute exist from API 23 on, so older devices use the getCurrent
                // variants. DatePicker months are zero-based, hence the +1: month index 2, day 5
                // and 14:07 give "3-5-<year> 14:7:0", with no zero padding.
                if (currentApiVersion > 22) {
                    dateTime = (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth() + "-" + datePicker.getYear() + " " + timePicker.getHour() + ":" + timePicker.getMinute() + ":0";
                } else {
                    dateTime = (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth() + "-" + datePicker.getYear() + " " + timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute() + ":0";
                }
                // validateDate sets selectedDate as a side effect, and the format call below
                // depends on it. The unpadded string is kept in tempDateTime and passed alongside
                // the "dd/MM/yyyy HH:mm:ss" version.
                if(validateDate(dateTime)){
                    @SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    String tempDateTime = dateTime;
                    dateTime = df.format(selectedDate);
                    activity.setDateTime(dateTime,tempDateTime);
                    dismiss();
                }

            }
        }
    }

    private class backClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // From the date step, back closes the dialog; from the time step, it returns to the
            // date step and keeps the chosen time.
            if(isFirst)
                dismiss();
            else
            {
                isFirst = true;
                datePicker.setVisibility(View.VISIBLE);
                timePicker.setVisibility(View.GONE);
                txtHeader.setText(activity.getString(R.string.select_date));
            }
        }
    }

    /**
     * selectedDate is rebuilt from the pickers, and Calendar.set leaves seconds and milliseconds
     * at their current values. Example: with min 30 and max 1440 minutes and the dialog opened at
     * 10:00, picking 10:15 that day fails as too early, while 11:00 passes. Both comparisons are
     * strict, so a time exactly equal to a bound is accepted.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean validateDate(String dateStr){
        boolean flag = true;
        SimpleDateFormat formatedDate = new SimpleDateFormat("dd/MM/yyyy, hh:mm aa", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        int hour = currentApiVersion > 22 ? timePicker.getHour() : timePicker.getCurrentHour();
        int minute = currentApiVersion > 22 ? timePicker.getMinute() : timePicker.getCurrentMinute();
        calendar.set(datePicker.getYear(),datePicker.getMonth(),datePicker.getDayOfMonth(),hour,minute);
        selectedDate = calendar.getTime();

        @SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat("dd/MM/yyyy, hh:mm aa");
        if(selectedDate.before(rideLaterMinTime)) {
            flag = false;
            // The template's "mintym" and "maxtym" tokens are replaced with both bounds in
            // "dd/MM/yyyy, hh:mm aa" form; both branches show the same text.
            showDialog(String.format(activity.getString(R.string.date_time_between)
                    .replace("mintym",df.format(rideLaterMinTime))
                    .replace("maxtym",df.format(rideLaterMaxTime))),"",true);
        }else if(selectedDate.after(rideLaterMaxTime)) {
            flag = false;
            showDialog(String.format(activity.getString(R.string.date_time_between)
                    .replace("mintym",df.format(rideLaterMinTime))
                    .replace("maxtym",df.format(rideLaterMaxTime))),"",true);
        }

        return flag;
    }

    /**
     * Each bound starts from a fresh Calendar at the current moment and adds the model's minutes,
     * so the window is relative to when onCreate ran.
     */
    private void initTime(){
        Calendar calendar = Calendar.getInstance();
        calendar.getTime();
        calendar.add(Calendar.MINUTE,minMaxTimeModel.getMinBookingTime());
        rideLaterMinTime = calendar.getTime();
        calendar = Calendar.getInstance();
        calendar.getTime();
        calendar.add(Calendar.MINUTE, minMaxTimeModel.getMaxBookingTime());
        rideLaterMaxTime = calendar.getTime();
    }

    /**
     * Cancelable is applied after show(), and the button label comes from R.string.ok.
     */
    private void showDialog(String msg, String msg1, boolean cancelable) {
        CommonInfoDialog dialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok),msg,msg1,new DateTimeDialog.DialogDelegate());
        dialog.show();
        dialog.setCancelable(cancelable);
    }

    /**
     * The method body is empty, so anything CommonInfoDialog reports through this delegate is
     * ignored.
     */
    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String communication) {

        }
    }

}
