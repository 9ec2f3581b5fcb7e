/*
 * Small working replacement of the SwitchDateTimePicker library for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work.
 */
package com.kunzisoft.switchdatetime;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A dialog to pick a date and a time. Its header shows the chosen date and time; tapping either
 * switches between a calendar and a clock. The buttons give the chosen moment to the listener.
 */
public class SwitchDateTimeDialogFragment extends DialogFragment {

    /** Told which button closed the dialog, with the date and time chosen. */
    public interface OnButtonClickListener {
        void onPositiveButtonClick(Date date);

        default void onNegativeButtonClick(Date date) {
        }
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_POSITIVE = "positiveButton";
    private static final String ARG_NEGATIVE = "negativeButton";
    private static final String STATE_TIME = "selectedTime";
    private static final String STATE_CALENDAR = "showCalendar";
    private static final String STATE_24H = "is24Hours";
    private static final String STATE_ZONE = "timeZone";
    private static final String STATE_THEME = "theme";

    private OnButtonClickListener onButtonClickListener;
    private boolean is24Hours = false;
    private TimeZone timeZone = TimeZone.getDefault();
    private int themeResId = 0;
    private boolean showCalendarFirst = false;
    private Long defaultTime;

    private Calendar selected;
    private TextView dateHeader;
    private TextView timeHeader;
    private CalendarView calendarView;
    private TimePicker timePicker;

    public SwitchDateTimeDialogFragment() {
    }

    public static SwitchDateTimeDialogFragment newInstance(String title, String positiveButton, String negativeButton) {
        SwitchDateTimeDialogFragment fragment = new SwitchDateTimeDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_POSITIVE, positiveButton);
        args.putString(ARG_NEGATIVE, negativeButton);
        fragment.setArguments(args);
        return fragment;
    }

    /** A theme (style resource) for the dialog's content. */
    public void setTheme(int styleResId) {
        themeResId = styleResId;
    }

    /** Shows the clock in 24-hour mode (true) or with AM/PM (false). */
    public void set24HoursMode(boolean is24HoursMode) {
        is24Hours = is24HoursMode;
    }

    /** The time zone in which the chosen date and time are read. */
    public void setTimeZone(TimeZone zone) {
        timeZone = zone != null ? zone : TimeZone.getDefault();
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        onButtonClickListener = listener;
    }

    /** The next time the dialog opens it shows the calendar first. */
    public void startAtCalendarView() {
        showCalendarFirst = true;
    }

    /** The moment shown when the dialog opens (otherwise the current time). */
    public void setDefaultDateTime(Date date) {
        defaultTime = date != null ? date.getTime() : null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean showCalendar = showCalendarFirst;
        selected = Calendar.getInstance(timeZone);
        if (defaultTime != null) {
            selected.setTimeInMillis(defaultTime);
        }
        if (savedInstanceState != null) {
            is24Hours = savedInstanceState.getBoolean(STATE_24H, is24Hours);
            themeResId = savedInstanceState.getInt(STATE_THEME, themeResId);
            String zone = savedInstanceState.getString(STATE_ZONE);
            if (zone != null) {
                timeZone = TimeZone.getTimeZone(zone);
                selected = Calendar.getInstance(timeZone);
            }
            selected.setTimeInMillis(savedInstanceState.getLong(STATE_TIME, selected.getTimeInMillis()));
            showCalendar = savedInstanceState.getBoolean(STATE_CALENDAR, showCalendar);
        }
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);

        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Context context = requireContext();
        Context content = themeResId != 0 ? new ContextThemeWrapper(context, themeResId) : context;

        View view = buildContent(content);
        showPicker(showCalendar);
        updateHeaders();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = args.getString(ARG_TITLE);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setView(view);
        builder.setPositiveButton(textOr(args.getString(ARG_POSITIVE), android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onButtonClickListener != null) {
                    onButtonClickListener.onPositiveButtonClick(selected.getTime());
                }
            }
        });
        builder.setNegativeButton(textOr(args.getString(ARG_NEGATIVE), android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onButtonClickListener != null) {
                    onButtonClickListener.onNegativeButtonClick(selected.getTime());
                }
            }
        });
        return builder.create();
    }

    private CharSequence textOr(String text, int fallbackRes) {
        return text != null ? text : getString(fallbackRes);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selected != null) {
            outState.putLong(STATE_TIME, selected.getTimeInMillis());
        }
        outState.putBoolean(STATE_CALENDAR, calendarView != null && calendarView.getVisibility() == View.VISIBLE);
        outState.putBoolean(STATE_24H, is24Hours);
        outState.putString(STATE_ZONE, timeZone.getID());
        outState.putInt(STATE_THEME, themeResId);
    }

    private int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    private View buildContent(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 8f);
        root.setPadding(pad, pad, pad, 0);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        dateHeader = headerText(context);
        timeHeader = headerText(context);
        header.addView(dateHeader, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(timeHeader, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        dateHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(true);
            }
        });
        timeHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(false);
            }
        });
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        calendarView = new CalendarView(context);
        calendarView.setDate(selected.getTimeInMillis(), false, true);
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
                selected.set(Calendar.YEAR, year);
                selected.set(Calendar.MONTH, month);
                selected.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateHeaders();
            }
        });
        root.addView(calendarView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(is24Hours);
        timePicker.setHour(selected.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(selected.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                selected.set(Calendar.HOUR_OF_DAY, hourOfDay);
                selected.set(Calendar.MINUTE, minute);
                updateHeaders();
            }
        });
        root.addView(timePicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private TextView headerText(Context context) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        int pad = dp(context, 8f);
        text.setPadding(pad, pad, pad, pad);
        text.setClickable(true);
        return text;
    }

    private void showPicker(boolean calendar) {
        if (calendarView == null || timePicker == null) {
            return;
        }
        calendarView.setVisibility(calendar ? View.VISIBLE : View.GONE);
        timePicker.setVisibility(calendar ? View.GONE : View.VISIBLE);
        dateHeader.setTypeface(null, calendar ? Typeface.BOLD : Typeface.NORMAL);
        timeHeader.setTypeface(null, calendar ? Typeface.NORMAL : Typeface.BOLD);
        dateHeader.setAlpha(calendar ? 1f : 0.6f);
        timeHeader.setAlpha(calendar ? 0.6f : 1f);
    }

    private void updateHeaders() {
        if (dateHeader == null || timeHeader == null) {
            return;
        }
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        dateFormat.setTimeZone(timeZone);
        SimpleDateFormat timeFormat = new SimpleDateFormat(is24Hours ? "HH:mm" : "h:mm a", Locale.getDefault());
        timeFormat.setTimeZone(timeZone);
        dateHeader.setText(dateFormat.format(selected.getTime()));
        timeHeader.setText(timeFormat.format(selected.getTime()));
    }
}
