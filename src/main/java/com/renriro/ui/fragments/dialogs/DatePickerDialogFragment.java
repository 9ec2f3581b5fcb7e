/*
 * Date picker dialog that reports the chosen date to an optional listener. When a target view is
 * set, it tags that view with a GMT calendar and, for text views, shows the date in the device's
 * date format. Year, month, day and minDate come from the fragment arguments and are read once in
 * onCreateDialog. The listener and target view come from setters the caller must use before a date
 * is picked.
 */
package com.renriro.ui.fragments.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.renriro.general.GeneralHelper;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private Calendar calendar;
    private View targetView;
    private OnDateSelected dateListener;
    private DateFormat dateFormat;

    private int referenceId;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        // Starts at the current moment; onDateSet replaces only day, month and year, so the time
        // of day stays at the moment the dialog was created.
        calendar = Calendar.getInstance();
        referenceId = getArguments().getInt("referenceId", -1);
        int year = getArguments().getInt("year", calendar.get(Calendar.YEAR));
        int month = getArguments().getInt("month", calendar.get(Calendar.MONTH));
        int day = getArguments().getInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        long minDate = getArguments().getLong("minDate", -1);
        // Arguments are cleared after reading, so a dialog rebuilt from this fragment falls back
        // to today's date with no minimum.
        getArguments().clear();
        DatePickerDialog dialog = new DatePickerDialog(
                getContext(),
                R.style.customAlertDialogStyle,
                this,
                year,
                month,
                day
        );
        // The -1 default, or any non-positive value, leaves the picker without a lower limit.
        if (minDate > 0) {
            dialog.getDatePicker().setMinDate(minDate);
        }
        return dialog;

    }

    @Override
    public final void onResume() {
        super.onResume();
        // Sets the window to 300dp wide with content height; the dialog window exists by the time
        // onResume runs.
        getDialog().getWindow().setLayout(GeneralHelper.dpToPx(300, getActivity()), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        if (dateListener != null) {
            dateListener.onDateSelected(calendar);
        }

        if (targetView != null) {
            // the view is tagged with the chosen date as a GMT calendar
            TimeZone timeZone = TimeZone.getTimeZone("GMT");
            // Only year, month and day are set below, so this calendar keeps the current GMT time
            // of day.
            timeZone.setRawOffset(0);
            Calendar gmtCalendar = Calendar.getInstance(timeZone);
            gmtCalendar.set(Calendar.DAY_OF_MONTH, day);
            gmtCalendar.set(Calendar.MONTH, month);
            gmtCalendar.set(Calendar.YEAR, year);
            targetView.setTag(gmtCalendar);
            Date date = new Date();
            // The displayed text is formatted from the local calendar, not from the GMT calendar
            // put in the tag.
            date.setTime(calendar.getTimeInMillis());
            if (targetView instanceof TextView) {
                ((TextView) targetView).setText(dateFormat.format(date));
            }
        }
    }

    public final void setOnDateSelectedListener(OnDateSelected listener) {
        dateListener = listener;
    }

    public final void setTargetView(View view) {
        // A null view is ignored, so any target set earlier is kept.
        if (view == null) return;
        targetView = view;
    }

    public interface OnDateSelected {
        void onDateSelected(Calendar calendar);
    }

}
