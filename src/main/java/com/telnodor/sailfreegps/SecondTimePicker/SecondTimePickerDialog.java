/*
 * Wraps a SecondTimePicker in an AlertDialog. OK runs onClick, which reads the three wheels and
 * passes them to the listener; Cancel has no listener and only closes the dialog.
 */
package com.telnodor.sailfreegps.SecondTimePicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog holding a SecondTimePicker. OK hands the chosen hour, minute and second to the
 * listener; cancel hands nothing. The picker always shows 24-hour time.
 */
public class SecondTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnTimeSetListener {
        void onTimeSet(SecondTimePicker view, int hourOfDay, int minute, int second);
    }

    private final OnTimeSetListener listener;
    private final SecondTimePicker picker;

    public SecondTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
                                  int second, boolean is24HourView) {
        super(context);
        this.listener = listener;
        picker = new SecondTimePicker(context, hourOfDay, minute, second);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        // A null listener lets the button just dismiss the dialog, so onTimeSet is never called on
        // cancel.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no listener, OK still closes the dialog but the chosen time goes nowhere.
        if (listener != null) {
            listener.onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute(), picker.getCurrentSecond());
        }
    }
}
