/*
 * Shows a date picker that starts at the date in the "YEAR", "MONTH" and "DAY_OF_MONTH" arguments,
 * or at today when they are absent, and allows no date later than now. The chosen date is passed
 * as text to the MessageInterface given to newInstance.
 */
package com.jalratix.swipe.views.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;

import com.jalratix.swipe.i.MessageInterface;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {
    static DatePickerFragment sInstance;
    int _year,_month,_day;
    private Calendar mCalendar;
    private MessageInterface mMessageInterface;
    public static DatePickerFragment newInstance(MessageInterface messageInterface) {
        DatePickerFragment f = new DatePickerFragment();
        // The constructor has just set sInstance to f, so this stores the interface on the new
        // fragment.
        sInstance.mMessageInterface=messageInterface;
        Log.v("TAG","newInstance");
        return f;
    }
    public DatePickerFragment() {
        sInstance=this;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Calendar c = Calendar.getInstance();
        Bundle bundle = getArguments();
        // A YEAR of 0 or less counts as unset, and today is used instead; MONTH is 0-based, as
        // Calendar and DatePickerDialog expect.
        if(bundle != null && bundle.containsKey("YEAR") && bundle.getInt("YEAR")>0){
            _year = bundle.getInt("YEAR");
            _month = bundle.getInt("MONTH");
            _day = bundle.getInt("DAY_OF_MONTH");
        }else {
            _year = c.get(Calendar.YEAR);
            _month = c.get(Calendar.MONTH);
            _day = c.get(Calendar.DAY_OF_MONTH);
        }


        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, _year, _month, _day);
        // The limit is one second before now, so future dates cannot be picked.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
        return datePickerDialog;
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months are 0-based, hence +1. Parts are not zero-padded: month 0, day 7 gives
        // "…-1-7". A picker that the system restored, after a rotation for one, has no interface,
        // and its date goes nowhere.
        if (mMessageInterface != null) {
            mMessageInterface.sendMessage(year + "-" + (month + 1) + "-" + day);
        }
    }

    private String getMonth(int month) {
        // Takes a 1-based month: 1 gives the first month name of the default locale.
        return new DateFormatSymbols().getMonths()[month - 1];
    }
}
