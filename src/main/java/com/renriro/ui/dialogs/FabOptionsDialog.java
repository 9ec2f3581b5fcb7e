/*
 * Shows a quick-action menu with up to four rows (start visit, schedule visit, email visit, add
 * field staff) and either performs the chosen action on MainActivity or hands its code to an
 * OptionListener. The MainActivity constructor reads the product access checks and the current
 * user's permission; callers may then switch rows off with the setters before show. A row appears
 * only when it is both allowed and enabled. All eight flags go into the saved state, so an
 * instance rebuilt by the framework through the empty constructor restores them in onCreateDialog.
 */
package com.renriro.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renriro.general.ZmApplication;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.activities.ScheduleVisit;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.zlifecare.R;

/**
 * Class responsible for showing a dialog with the main quick options (start visit, schedule visit, ...)
 */
public final class FabOptionsDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener {

    private MainActivity activity;
    private ZmApplication app;

    /**
     * Allowed flags come from access checks at construction, Enabled flags from the caller's
     * setters; onResume shows a row only when both are true.
     */
    private boolean startVisitAllowed;
    private boolean scheduleVisitAllowed;
    private boolean emailVisitAllowed;

    private boolean fieldStaffAllowed;

    private boolean startVisitEnabled = true;
    private boolean scheduleVisitEnabled = true;
    private boolean fieldStaffEnabled = true;
    private boolean emailVisitEnabled = true;

    private OptionListener optionListener = null;
    /**
     * Created in onCreateDialog and used by onResume and onClick, which both rely on
     * onCreateDialog having run first.
     */
    AlertDialog dialog;

    public interface OptionListener {
        void onOptionSelected(int option);
    }

    /**
     * Used by the framework when it recreates the dialog; onCreateDialog then takes the activity
     * back and the options from the saved state.
     */
    public FabOptionsDialog() {
    }

    public FabOptionsDialog(MainActivity activity) {
        this.activity = activity;

        app = (ZmApplication)this.activity.getApplicationContext();
        startVisitAllowed = app.getProductAccess().isAllowed(3, false);
        scheduleVisitAllowed = app.getProductAccess().isAllowed(17, false);
        emailVisitAllowed = app.getProductAccess().isAllowed(10, false);

        PanelAccess currentUser;
        // The assignment inside the condition fetches the current user only when the account is
        // not restricted; a null user or a missing allowColleaguesInvitations flag leaves field
        // staff off.
        fieldStaffAllowed = !ZmApplication.isRestricted(activity) &&
                (currentUser = activity.getCurrentAppUser()) != null && currentUser.hasFlag("allowColleaguesInvitations");
    }

    public void disableStartVisit(boolean disable) {
        this.startVisitEnabled = !disable;
    }

    /**
     * Unlike the disable setters, this takes the positive sense: true keeps the schedule row,
     * false hides it.
     */
    public void enableScheduleVisit(boolean enable) {
        this.scheduleVisitEnabled = enable;
    }

    public void disableEmailVisit(boolean disable){
        this.emailVisitEnabled = false;
    }
    public void disableFieldStaff(boolean disable) { this.fieldStaffEnabled = !disable; }

    public void setOptionListener(OptionListener listener) {
        this.optionListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null activity means the framework rebuilt the fragment through the empty constructor,
        // so the flags come from the options array written by onSaveInstanceState; the indices
        // here must match the order used there.
        if (this.activity == null) {
            boolean[] options = savedInstanceState.getBooleanArray("options");
            this.activity = (MainActivity) getActivity();
            startVisitAllowed = options[0];
            scheduleVisitAllowed = options[1];
            emailVisitAllowed = options[2];
            fieldStaffAllowed = options[3];
            startVisitEnabled = options[4];
            scheduleVisitEnabled = options[5];
            fieldStaffEnabled = options[6];
            emailVisitEnabled = options[7];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.customAlertDialogStyle);
        // Only a layout id is passed, so the row views exist only once the dialog has been shown,
        // which is why onResume rather than this method looks them up.
        builder.setView(R.layout.dialog_fab_main_options);

        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray("options", new boolean[]{startVisitAllowed, scheduleVisitAllowed, emailVisitAllowed,
                fieldStaffAllowed, startVisitEnabled, scheduleVisitEnabled, fieldStaffEnabled, emailVisitEnabled});
    }

    @Override
    public void onResume() {
        super.onResume();

        // Transparent window background, so only the layout's own shapes are drawn around the
        // rows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        FrameLayout flStartVisit = dialog.findViewById(R.id.flStartVisit);
        // Each row follows the same pattern: visible with a 50dp icon and this class as click
        // handler when enabled and allowed, otherwise GONE so it takes no space.
        if (startVisitEnabled&&startVisitAllowed) {
            flStartVisit.setVisibility(View.VISIBLE);
            ImageView ivIconStartVisit = dialog.findViewById(R.id.ivIconStartVisit);

            IconicsDrawable startVisitDrawable = new IconicsDrawable(activity)
                    .icon(GoogleMaterial.Icon.gmd_location_on)
                    .paddingDp(12)
                    .sizeDp(50)
                    .colorRes(R.color.icon_card_secondary);
            ivIconStartVisit.setImageDrawable(startVisitDrawable);

            flStartVisit.setClickable(true);
            flStartVisit.setOnClickListener(this);
        } else {
            flStartVisit.setVisibility(View.GONE);
        }

        FrameLayout flScheduleVisit = dialog.findViewById(R.id.flScheduleVisit);
        if (scheduleVisitEnabled&&scheduleVisitAllowed) {
            flScheduleVisit.setVisibility(View.VISIBLE);
            ImageView ivIconScheduleVisit = dialog.findViewById(R.id.ivIconScheduleVisit);

            IconicsDrawable scheduleVisitDrawable = new IconicsDrawable(activity)
                    .icon(GoogleMaterial.Icon.gmd_event)
                    .paddingDp(12)
                    .sizeDp(50)
                    .colorRes(R.color.icon_card_secondary);
            ivIconScheduleVisit.setImageDrawable(scheduleVisitDrawable);

            flScheduleVisit.setClickable(true);
            flScheduleVisit.setOnClickListener(this);
        } else {
            flScheduleVisit.setVisibility(View.GONE);
        }

        FrameLayout flScheduleVisitEmail = ((FrameLayout)dialog.findViewById(R.id.flScheduleVisitEmail));
        if (emailVisitEnabled&&emailVisitAllowed) {
            flScheduleVisitEmail.setVisibility(View.VISIBLE);
            ImageView ivIconScheduleVisitEmail = dialog.findViewById(R.id.ivIconScheduleVisitEmail);

            IconicsDrawable emailVisitDrawable = new IconicsDrawable(activity)
                    .icon(GoogleMaterial.Icon.gmd_mail)
                    .paddingDp(12)
                    .sizeDp(50)
                    .colorRes(R.color.icon_card_secondary);
            ivIconScheduleVisitEmail.setImageDrawable(emailVisitDrawable);

            flScheduleVisitEmail.setClickable(true);
            flScheduleVisitEmail.setOnClickListener(this);

        } else {
            flScheduleVisitEmail.setVisibility(View.GONE);
        }

        FrameLayout flAddFieldStaff = dialog.findViewById(R.id.flAddFieldStaff);
        if (fieldStaffEnabled && fieldStaffAllowed) {
            flAddFieldStaff.setVisibility(View.VISIBLE);
            ImageView ivIconAddFieldStaff = dialog.findViewById(R.id.ivIconAddFieldStaff);

            IconicsDrawable fieldStaffDrawable = new IconicsDrawable(activity)
                    .icon(GoogleMaterial.Icon.gmd_person)
                    .paddingDp(12)
                    .sizeDp(50)
                    .colorRes(R.color.icon_card_secondary);
            ivIconAddFieldStaff.setImageDrawable(fieldStaffDrawable);

            flAddFieldStaff.setClickable(true);
            flAddFieldStaff.setOnClickListener(this);
        } else {
            flAddFieldStaff.setVisibility(View.GONE);
        }

    }

    @Override
    public void show(androidx.fragment.app.FragmentManager manager, String tag) {
        // Skips the fragment transaction entirely when none of start visit, field staff or
        // schedule visit is allowed.
        if (startVisitAllowed || fieldStaffAllowed || scheduleVisitAllowed)
            super.show(manager, tag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View view) {
        // Cancels first, so the menu is closed before any screen or activity is opened.
        dialog.cancel();
        int option = -1;
        // Option codes are start visit 0, schedule visit 1, field staff 2, email visit 3. Without
        // a listener the class navigates itself for every option but email visit, which then has
        // no effect; with a listener it only reports the code.
        switch (view.getId()) {
            case R.id.flStartVisit:
                if (this.optionListener == null) {
                    // start visit screen
                    this.activity.openScreen(10002L);
                }
                option = 0;
                break;

            case R.id.flScheduleVisit:

                // The schedule screen needs the current user's id; with no current user nothing is
                // started, though option 1 is still reported to a listener.
                PanelAccess appUser = activity.getCurrentAppUser();
                if (this.optionListener == null && appUser != null) {

                    Intent scheduleVisit = new Intent(activity, ScheduleVisit.class);

                    Bundle bundle = new Bundle();
                    bundle.putLong("appUserId", appUser.getAppUserId());
                    scheduleVisit.putExtras(bundle);

                    // Request code 1090 is the value MainActivity gets back in its activity result
                    // callback.
                    activity.startActivityForResult(scheduleVisit, 1090);
                }

                option = 1;
                break;
            case R.id.flScheduleVisitEmail:
                option = 3;
                break;

            case R.id.flAddFieldStaff:
                if (this.optionListener == null) {
                    // colleagues screen
                    this.activity.openScreen(10014L);
                }
                option = 2;
                break;
        }

        // A view id not matched above leaves option at -1, and then the listener is not called.
        if (this.optionListener != null && option >= 0)
            this.optionListener.onOptionSelected(option);
    }
}
