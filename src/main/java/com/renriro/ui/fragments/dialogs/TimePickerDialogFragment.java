/*
 * Time picker dialog that follows the device's 12- or 24-hour setting. It sends the chosen time,
 * with the caller's reference id, to an optional listener. When a target view is set, it tags that
 * view with a GMT calendar holding the hour and minute and, for text views, shows the time in the
 * device's time format. The starting hour and minute come from the arguments, or from a timestamp
 * in seconds when one is given.
 */
package com.renriro.ui.fragments.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.brarinix.zoemob.api.util.CommonUtils;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private Calendar calendar;
    private View targetView;
    /**
     * Passed back unchanged in onTimeSelected so the caller can tell which request the answer
     * belongs to; it stays -1 when no id was given.
     */
    private int referenceId = -1;
    private OnTimeSelected timeListener;
    private DateFormat timeFormat;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        calendar = Calendar.getInstance();
        referenceId = getArguments().getInt("referenceId", -1);

        int hour = getArguments().getInt("hour", calendar.get(Calendar.HOUR_OF_DAY));
        int minute = getArguments().getInt("minute", calendar.get(Calendar.MINUTE));
        int timestamp = getArguments().getInt("timestamp", -1);
        // a given timestamp overrides the hour and minute arguments
        if (timestamp > 0) {
            // The timestamp is in seconds, so 90 becomes 90000 ms. The calendar then holds that
            // moment's date too, and onTimeSet changes only its hour and minute.
            calendar.setTimeInMillis(CommonUtils.secondsToMillis(timestamp));
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }
        // Arguments are cleared after reading, so a rebuilt dialog starts from the current time.
        getArguments().clear();
        boolean is24 = android.text.format.DateFormat.is24HourFormat(getActivity());

        return new TimePickerDialog(
                getContext(), R.style.customAlertDialogStyle, this, hour, minute, is24
        );

    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        if (timeListener != null) {
            timeListener.onTimeSelected(referenceId, calendar);
        }

        if (targetView != null) {
            // the view is tagged with the chosen time as a GMT calendar
            TimeZone timeZone = TimeZone.getTimeZone("GMT");
            timeZone.setRawOffset(0);
            // Only hour and minute are set, so the date and seconds of this GMT calendar are those
            // of the moment it was created.
            Calendar gmtCalendar = Calendar.getInstance(timeZone);
            gmtCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            gmtCalendar.set(Calendar.MINUTE, minute);
            targetView.setTag(gmtCalendar);
            Date date = new Date();
            // The displayed text comes from the local calendar, not from the GMT calendar stored
            // in the tag.
            date.setTime(calendar.getTimeInMillis());
            if (targetView instanceof TextView) {
                ((TextView) targetView).setText(timeFormat.format(date));
            }
        }
    }

    public final void setOnTimeSelectedListener(OnTimeSelected listener) {
        timeListener = listener;
    }

    public final void setTargetView(View view) {
        if (view == null) return;
        targetView = view;
    }

    public interface OnTimeSelected {
        void onTimeSelected(int referenceId, Calendar calendar);
    }
}
