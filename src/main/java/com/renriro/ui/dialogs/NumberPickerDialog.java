/*
 * Shows a NumberPicker in a dialog and reports the picked number, together with an optional target
 * view, to a NumberListener. Callers set the range, initial value, title, wrapping and listener
 * before show. onCreateDialog applies those values, or, when the fragment is recreated, the copies
 * written by onSaveInstanceState. Tapping the select button reports the picker's current value and
 * dismisses, while cancelling reports the stored value instead.
 */
package com.renriro.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renriro.general.GeneralHelper;
import com.zlifecare.R;

public class NumberPickerDialog extends androidx.fragment.app.DialogFragment {

    private View contentView;
    /**
     * Passed back untouched to the listener, so one listener can tell which view the number
     * belongs to.
     */
    private View targetView = null;

    private NumberPicker numberPicker;

    private int value = 0;
    private int minValue = 0;
    private int maxValue = 100;
    /**
     * String resource id for the title; 0 keeps the layout's own text.
     */
    private int title = 0;
    private boolean wrapSelector = true;

    private Button selectButton;
    private Context context;
    private NumberListener listener;

    public NumberPickerDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        context = getContext();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentView = View.inflate(getContext(), R.layout.dialog_number_picker, null);
        dialog.setContentView(contentView);

        // Restores the setter values from the keys written in onSaveInstanceState; number holds
        // the picker position at save time, so a recreation keeps the user's scroll.
        if (savedInstanceState != null) {
            this.value = savedInstanceState.getInt("number", 0);
            this.minValue = savedInstanceState.getInt("min", 0);
            this.maxValue = savedInstanceState.getInt("max", 100);
            this.title = savedInstanceState.getInt("title", 0);
            this.wrapSelector = savedInstanceState.getBoolean("wrap", true);
        }

        numberPicker = contentView.findViewById(R.id.numberPicker);
        // The range is set before the value, so setValue is checked against the final bounds.
        numberPicker.setMinValue(minValue);
        numberPicker.setMaxValue(maxValue);
        numberPicker.setValue(value);
        numberPicker.setWrapSelectorWheel(wrapSelector);
        if (title != 0)
            ((TextView)contentView.findViewById(R.id.tvNumberPickerTitle)).setText(title);

        selectButton = contentView.findViewById(R.id.btnSelectNumber);
        selectButton.setOnClickListener(this.selectClickListener);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Reports the stored value, not the picker position: the initial value, or the saved
        // position after a recreation.
        if (this.listener != null)
            listener.onNumberSelected(this.targetView, this.value);
    }

    @Override
    public void show(androidx.fragment.app.FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reads the live picker rather than value, since value is only updated from here on
        // restore.
        outState.putInt("number", numberPicker.getValue());
        outState.putInt("min", minValue);
        outState.putInt("max", maxValue);
        outState.putInt("title", title);
        outState.putBoolean("wrap", wrapSelector);
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public void setInitValue(int value) {
        this.value = value;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setWrapSelector(boolean wrapSelector) {
        this.wrapSelector = wrapSelector;
    }

    public void setListener(NumberListener listener) {
        this.listener = listener;
    }

    public void setTargetView(View targetView) {
        this.targetView = targetView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Window window = getDialog().getWindow();
        // 300dp wide converted to pixels, height following the content, on a transparent
        // background.
        window.setLayout(GeneralHelper.dpToPx(300, context), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
    }


    private View.OnClickListener selectClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {

            if (NumberPickerDialog.this.listener != null)
                NumberPickerDialog.this.listener.onNumberSelected(NumberPickerDialog.this.targetView, numberPicker.getValue());

            // dismiss does not run onCancel, so a selection reaches the listener only once.
            NumberPickerDialog.this.dismiss();
        }
    };

    public interface NumberListener {
        void onNumberSelected(View targetView ,int number);
    }
}
