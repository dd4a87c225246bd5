/*
 * Shows an AlertDialog with the same date-then-time layout as the other picker dialog and moves
 * between the two pickers with the isFirst flag. OK on the date step reveals the time picker. OK
 * on the time step builds an unpadded "M-d-yyyy H:m:0" string from the pickers and shows it in a
 * short toast. Back on the time step returns to the date step, and back on the date step closes
 * the dialog.
 */
package com.norvelia.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.model.DateTimeModel;
import com.norvelia.models.EstimateFareResponseModel;

import java.util.Calendar;
import java.util.Date;

public class DateTimeDialogNew extends AlertDialog {
    private DatePicker datePicker;
    private TimePicker timePicker;
    private int mYear, mMonth, mDay, mHour, mMinute;
    private String maxTime,minTime;
    private Date rideLaterMinTime,rideLaterMaxTime;
    private Bundle bundle;
    private Button btnOk;
    private ImageButton ibtnBack;
    private TextView txtHeader;
    private Date selectedDate;
    private EstimateFareResponseModel minMaxTimeModel;
    private DateTimeModel dateTimeModel;
    private boolean isFirst;
    private String dateTime,tempDateTime;



    /**
     * isFirst starts true, so the first OK press is handled as the date step.
     */
    public DateTimeDialogNew(Context context, EstimateFareResponseModel minMaxTime) {
        super(context);
        this.minMaxTimeModel = minMaxTime;
        isFirst = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_time);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        // The time picker is hidden here so that only the date picker shows until the first OK.
        timePicker.setVisibility(View.GONE);
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        btnOk = (Button) findViewById(R.id.btn_okay);
        ibtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        txtHeader = (TextView) findViewById(R.id.txt_header);
        txtHeader.setText(getContext().getString(R.string.select_date));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The date picker starts on today. This listener and the time listener below copy picker
        // changes into the m-prefixed fields, while the OK handler reads the pickers directly.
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
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMinute = minute;

            }
        });


        // Back reverses the flow: on the date step it closes the dialog, otherwise it restores the
        // date picker and the date header.
        ibtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isFirst)
                    dismiss();
                else
                {
                    isFirst = true;
                    datePicker.setVisibility(View.VISIBLE);
                    timePicker.setVisibility(View.GONE);
                    txtHeader.setText(getContext().getString(R.string.select_date));
                }
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isFirst)
                {
                    isFirst = false;
                    datePicker.setVisibility(View.GONE);
                    timePicker.setVisibility(View.VISIBLE);
                    txtHeader.setText(getContext().getString(R.string.select_time));
                }else {
                    // getCurrentHour returns 0 to 23 and months are zero-based, so month index 11,
                    // day 3 and 9:05 give "12-3-<year> 9:5:0". This branch leaves the dialog open.
                    String dateTime = (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth() + "-" + datePicker.getYear() + " " + timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute() + ":0";
                    Toast.makeText(getContext(),""+dateTime,Toast.LENGTH_SHORT).show();
                }
            }
        });


    }





}
