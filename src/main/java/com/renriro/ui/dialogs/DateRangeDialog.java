/*
 * Shows two date pickers bounded to a window that ends now, and reports the chosen range as epoch
 * seconds through DateRangeListener. onCreateDialog inflates the layout, sets the same bounds on
 * both pickers and wires the apply button. Applying turns the start picker into the first second
 * of its day and the end picker into the last second of its day. A range that ends before it
 * starts only gets an error toast; otherwise the listener is notified and the dialog dismissed.
 * Cancelling reports canceled=true with -1 for both dates, and both paths skip the call while no
 * listener is set.
 */
package com.renriro.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import com.renriro.general.GeneralHelper;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.zlifecare.R;

import java.util.Calendar;

/**
 * Dialog for choosing a start and an end date
 */
public class DateRangeDialog extends androidx.fragment.app.DialogFragment {

    private View contentView;

    /**
     * Epoch seconds used to preset the pickers; -1 means no preset, and onCreateDialog applies
     * only positive values.
     */
    private int startDate = -1;
    private int endDate = -1;

    private DatePicker startPicker;
    private DatePicker endPicker;

    private Button applyButton;

    private Context context;
    /**
     * Last toast shown, kept so showToast can cancel it before showing the next one.
     */
    private Toast toast;
    private DateRangeListener listener;

    public DateRangeDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        context = getContext();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentView = View.inflate(getContext(), R.layout.dialog_custom_period, null);
        dialog.setContentView(contentView);

        startPicker = contentView.findViewById(R.id.dpStartDate);
        endPicker = contentView.findViewById(R.id.dpEndDate);

        long maxDate = System.currentTimeMillis();
        // Both pickers share these bounds, so the end picker can also reach minDate; only the
        // order check in applyClickListener keeps the end after the start.
        long minDate = maxDate - 124416000000L; // 1440 days

        startPicker.setMinDate(minDate);
        startPicker.setMaxDate(maxDate);
        endPicker.setMinDate(minDate);
        endPicker.setMaxDate(maxDate);

        //Values
        if (startDate > 0) {
            int[] values = toDateParts(startDate);
            // toDateParts returns day, month, year, so the indices are reversed to fit init's
            // year, month, day order; the month is zero-based on both sides.
            startPicker.init(values[2], values[1], values[0], null);
        }
        if (endDate > 0) {
            int[] values = toDateParts(endDate);
            endPicker.init(values[2], values[1], values[0], null);
        }

        applyButton = contentView.findViewById(R.id.btnApplyFilters);
        applyButton.setOnClickListener(this.applyClickListener);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (this.listener != null)
            listener.onDateRangeSelected(true, -1, -1);
    }


    /**
     * Converts epoch seconds to {day of month, zero-based month, year} using the default Calendar
     * for the device's time zone.
     */
    private static int[] toDateParts(int timeInSeconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(CommonUtils.secondsToMillis(timeInSeconds));
        return new int[] {calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR)};
    }

    @Override
    public void show(androidx.fragment.app.FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // startDate and endDate are read only when the fragment is recreated with saved state;
        // otherwise they keep their current values, -1 unless changed.
        if (savedInstanceState != null) {
            this.startDate = savedInstanceState.getInt("startDate", -1);
            this.endDate = savedInstanceState.getInt("endDate", -1);
        }
    }

    public void setListener(DateRangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();

        Window window = getDialog().getWindow();
        // Width is fixed at 300dp converted to pixels and the height follows the content; the
        // transparent background leaves the layout's own drawable as the visible frame.
        window.setLayout(GeneralHelper.dpToPx(300, context), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme);
    }


    /**
     * Builds a Calendar on the picker's date and pins the time to 00:00:00 or 23:59:59. Example:
     * the same day in both pickers gives an end 86399 seconds after the start on a day without a
     * clock change, so a one-day range passes the order check.
     */
    private static int pickerToSeconds(DateRangeDialog dialog, DatePicker picker, boolean startOfDay) {
        int day = picker.getDayOfMonth();
        int month = picker.getMonth();
        int year =  picker.getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        if (startOfDay) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
        }
        return CommonUtils.calendarToSeconds(calendar);
    }

    private View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            int startSeconds = pickerToSeconds(DateRangeDialog.this, startPicker, true);
            int endSeconds = pickerToSeconds(DateRangeDialog.this, endPicker, false);

            // An end before the start keeps the dialog open and shows the error toast; the
            // listener is not called.
            if (endSeconds < startSeconds) {
                showToast(DateRangeDialog.this, getString(R.string.select_date_error));
                return;
            }

            if (DateRangeDialog.this.listener != null)
                DateRangeDialog.this.listener.onDateRangeSelected(false, startSeconds, endSeconds);

            // dismiss does not run onCancel, so the listener is not also sent a canceled result.
            DateRangeDialog.this.dismiss();
        }
    };

    private static void showToast(DateRangeDialog dialog, String message) {
        if (dialog.toast != null)
            dialog.toast.cancel();

        dialog.toast = Toast.makeText(dialog.context, message, Toast.LENGTH_SHORT);
        dialog.toast.setGravity(Gravity.CENTER, 0, 0);
        dialog.toast.show();
    }

    public interface DateRangeListener {
        /**
         * canceled is true only from onCancel, where both dates are -1; from apply the dates are
         * epoch seconds with start not after end.
         */
        void onDateRangeSelected(boolean canceled, Integer startDate, Integer endDate);
    }
}
