/*
 * A horizontal row of three NumberPickers for hours (0 to 23), minutes and seconds (0 to 59 each),
 * each showing its value with two digits; the getters read the wheels as they stand.
 */
package com.telnodor.sailfreegps.SecondTimePicker;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Locale;

/**
 * A time picker with seconds: three wheels for hours (0-23), minutes and seconds.
 */
public class SecondTimePicker extends LinearLayout {

    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker secondPicker;

    public SecondTimePicker(Context context, int hour, int minute, int second) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        hourPicker = addWheel(context, 23, hour);
        minutePicker = addWheel(context, 59, minute);
        secondPicker = addWheel(context, 59, second);
    }

    /**
     * The range is set before setValue, so the start value is checked against 0..max. Locale.US
     * keeps the digits ASCII, so 7 shows as "07".
     */
    private NumberPicker addWheel(Context context, int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setFormatter(v -> String.format(Locale.US, "%02d", v));
        addView(picker);
        return picker;
    }

    public int getCurrentHour() {
        return hourPicker.getValue();
    }

    public int getCurrentMinute() {
        return minutePicker.getValue();
    }

    public int getCurrentSecond() {
        return secondPicker.getValue();
    }
}
