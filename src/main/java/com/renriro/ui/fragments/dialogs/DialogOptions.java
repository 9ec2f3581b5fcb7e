/*
 * Bottom-anchored dialog that lists options in a RecyclerView and reports the choice. In single
 * mode, tapping an option calls the option listener and closes the dialog. In confirm mode, the
 * adapter shows details, tapping does not close the dialog, and a confirm button calls the
 * multiple-option listener before closing. Options, mode and listeners must be set before the
 * dialog is shown, because onCreateDialog builds the adapter from the current values.
 */
package com.renriro.ui.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.OptionsAdapter;
import com.renriro.adapters.items.ValueHolder;
import com.renriro.general.GeneralHelper;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.List;

public class DialogOptions extends DialogFragment {

    private RecyclerView recyclerView;
    /**
     * Starts empty, so a dialog never given options shows no rows; setOptions replaces the list
     * reference.
     */
    private List<ValueHolder> options = new ArrayList<>();
    private Context context;
    private OnOptionSelectedListener optionListener;
    private OnMultipleOptionSelectedListener multiOptionListener;
    private boolean showConfirmButtons = false;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        context = getContext();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = View.inflate(getContext(), R.layout.dialog_options, null);
        dialog.setContentView(v);

        // The close control cancels without calling either listener.
        v.findViewById(R.id.flCloseDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        OptionsAdapter optionsAdapter = new OptionsAdapter();
        optionsAdapter.setItems(options);
        // The same flag drives both the adapter's detail display and whether the confirm buttons
        // are shown below.
        optionsAdapter.setShowDetail(showConfirmButtons);
        optionsAdapter.setListener(new OptionsAdapter.OptionSelectListener() {
            @Override
            public final void onOptionSelected(ValueHolder option) {
                // in multiple selection mode the choice is confirmed with the button instead
                if (!showConfirmButtons) {
                    if (optionListener != null) {
                        optionListener.onOptionSelected(option);
                    }
                    dialog.cancel();
                }
            }
        });

        if (showConfirmButtons) {
            // The action buttons are made visible only in confirm mode; otherwise the layout's own
            // visibility applies.
            v.findViewById(R.id.llActionButtons).setVisibility(View.VISIBLE);
            IconicsDrawable iconConfirm = new IconicsDrawable(context).icon(FontAwesome.Icon.faw_check).colorRes(R.color.white).sizeDp(25).paddingDp(3);
            ((ImageView) v.findViewById(R.id.ivBtnConfirm)).setImageDrawable(iconConfirm);

            v.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (multiOptionListener != null) {
                        // onConfirm passes no values, so the listener must work out the selection
                        // on its own.
                        multiOptionListener.onConfirm();
                    }
                    dialog.cancel();
                }
            });
        }

        recyclerView = v.findViewById(R.id.rvOptions);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(optionsAdapter);

        return dialog;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Window height is half of the second value returned by GeneralHelper.getScreenSize,
        // truncated to an int; for example, 1920 gives 960.
        int maxHeight = (int) (GeneralHelper.getScreenSize(context)[1] * .5);
        Window window = getDialog().getWindow();
        // A transparent background with bottom gravity and full width makes the window sit along
        // the bottom edge of the screen.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setGravity(Gravity.BOTTOM);
        window.getAttributes().windowAnimations = R.style.DialogAnimation;
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        setStyle(STYLE_NO_FRAME, android.R.style.Theme);
    }

    public final void setOptions(List<ValueHolder> options) {
        this.options = options;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Read when the adapter is built and again on each tap, so this must be set before the dialog
     * is created for the buttons and details to match.
     */
    public final void enableConfirmButtons(boolean enabled) {
        showConfirmButtons = enabled;
    }

    public final void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        optionListener = listener;
    }

    public final void setOnMultipleOptionSelectedListener(OnMultipleOptionSelectedListener listener) {
        multiOptionListener = listener;
    }

    public interface OnOptionSelectedListener {
        void onOptionSelected(ValueHolder option);
    }

    public interface OnMultipleOptionSelectedListener {
        void onConfirm();
    }
}
