/*
 * Shows a two-step rating prompt for the current company in a dialog fragment and records each
 * outcome as a statistic event under the screen name. show() logs a first-show or opened event.
 * onResume() fills in the prompt and wires the rating bar: a rating of 3 or less switches to a
 * comment step, and a higher one closes the dialog and opens the store listing. Submitting a
 * non-empty comment logs it and closes the dialog. Closing while ratingPending is still true logs
 * a cancel. Dependencies come from the four-argument constructor, or from the host MainActivity
 * and the arguments bundle when the empty constructor is used.
 */
package com.renriro.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renriro.general.DeviceStatisticLogger;
import com.renriro.ui.activities.MainActivity;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.zlifecare.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppRatingDialog extends DialogFragment {

    /**
     * Only its name is used, to fill the prompt text.
     */
    private Company2 companyData;
    /**
     * Starts true and becomes false only on the store path or after a submitted comment, so
     * onDismiss and onCancel can tell an abandoned prompt from a finished one.
     */
    private Boolean ratingPending = true;
    /**
     * Held so that a new toast can cancel the one still showing instead of queueing behind it.
     */
    private Toast toast;
    private MainActivity activity;
    private SettingsStore prefs;
    private DeviceStatisticLogger statsTracker;
    private String screenName;

    /**
     * Created in onCreateDialog and read in onResume, which the DialogFragment lifecycle runs
     * later.
     */
    AlertDialog dialog;

    /**
     * Used by the framework when it recreates the dialog; onCreateDialog then takes the rest from
     * the activity and the arguments.
     */
    public AppRatingDialog() {
    }

    public AppRatingDialog(MainActivity activity, SettingsStore prefs, DeviceStatisticLogger statsTracker, String screenName) {
        this.activity = activity;
        this.prefs = prefs;
        this.statsTracker = statsTracker;
        this.screenName = screenName;
        // The company is read once, here or on recreation. Its name fills the prompt text in
        // onResume().
        this.companyData = this.activity.getCurrentCompany();
        // Saving the screen name in the arguments lets onCreateDialog read it back when the
        // fragment was built with the empty constructor.
        Bundle params = new Bundle();
        params.putString("screenName", screenName);
        setArguments(params);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null activity means the empty constructor was used, so every dependency is pulled from
        // the host, which must be a MainActivity or the cast throws.
        if (this.activity == null) {
            this.activity = (MainActivity) getActivity();
            this.prefs = this.activity.prefs;
            this.statsTracker = this.activity.eventLogger;
            this.screenName = getArguments().getString("screenName");
            this.companyData = this.activity.getCurrentCompany();
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.customAlertDialogStyle);
        builder.setView(R.layout.dialog_rating);
        dialog = builder.create();
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }


    @Override
    public final void onResume() {
        super.onResume();

        // Clears the window's own background so that only what the dialog_rating layout draws is
        // visible.
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Each "|company|" in the string resource becomes the company name; a null name would make
        // replace throw.
        String rateOpinionText = this.getString(R.string.give_opinion_company).replace("|company|", this.companyData.getName());

        TextView tvCompanyDesc = this.dialog.findViewById(R.id.tvCompanyDesc);
        tvCompanyDesc.setText(rateOpinionText);

        final LinearLayout llFirstStep = this.dialog.findViewById(R.id.llFirstStep);
        final LinearLayout llSecondStep = this.dialog.findViewById(R.id.llSecondStep);
        final SimpleRatingBar srbRating = this.dialog.findViewById(R.id.srbRating);
        srbRating.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean b) {
                // The threshold is inclusive: 3.0 goes to the comment step, while 3.5 or more
                // takes the store path.
                if (rating <= 3) {
                    llFirstStep.setVisibility(View.GONE);
                    llSecondStep.setVisibility(View.VISIBLE);
                } else {
                    // Keeps onDismiss and onCancel from logging a cancel
                    ratingPending = false;

                    AppRatingDialog.this.dismiss();

                    // The store listing is addressed by the host's package name.
                    String appUrl = "market://details?id=" + AppRatingDialog.this.getActivity().getPackageName();
                    Uri uri = Uri.parse(appUrl);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY keeps the store screen off the back stack once the user leaves
                    // it, and NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    // The event is logged before the launch, so it is recorded even when only the
                    // web fallback can open.
                    trackRating("GoRate", srbRating.getRating(), null);

                    try {
                        AppRatingDialog.this.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        // If the app play apk doesn't exist on device we open the web app page
                        AppRatingDialog.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + AppRatingDialog.this.getActivity().getPackageName())));
                    }
                }
            }
        });

        final TextView tvBack = this.dialog.findViewById(R.id.tvBack);
        final TextView tvSubmit = this.dialog.findViewById(R.id.tvSubmit);
        final EditText etComment = this.dialog.findViewById(R.id.etComment);

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visibility changes come after setRating(0), so the first step ends up shown
                // even if the reset fires the rating listener.
                srbRating.setRating(0);
                etComment.setText("");

                llSecondStep.setVisibility(View.GONE);
                llFirstStep.setVisibility(View.VISIBLE);
            }
        });

        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty below treats both null and "" as empty. A comment made only of
                // spaces is not empty and is accepted.
                String comment = etComment.getText() != null ? etComment.getText().toString() : null;

                // On an empty comment the dialog stays open on the comment step, and only the
                // reminder toast appears.
                if (TextUtils.isEmpty(comment)) {
                    if (AppRatingDialog.this.toast != null) {
                        AppRatingDialog.this.toast.cancel();
                    }
                    AppRatingDialog.this.toast = Toast.makeText(AppRatingDialog.this.activity,AppRatingDialog.this.getString(R.string.opinion_required), Toast.LENGTH_SHORT);
                    AppRatingDialog.this.toast.show();
                } else {
                    trackRating("SubmitComment", srbRating.getRating(), comment);

                    if (AppRatingDialog.this.toast != null) {
                        AppRatingDialog.this.toast.cancel();
                    }
                    AppRatingDialog.this.toast = Toast.makeText(AppRatingDialog.this.activity,AppRatingDialog.this.getString(R.string.thanks_feedback), Toast.LENGTH_SHORT);
                    AppRatingDialog.this.toast.show();

                    // Keeps onDismiss and onCancel from logging a cancel
                    AppRatingDialog.this.ratingPending = false;

                    AppRatingDialog.this.dismiss();
                }
            }
        });
    }

    @Override
    public final void show(FragmentManager manager, String tag) {
        super.show(manager, tag);

        if (TextUtils.isEmpty(prefs.getValue("askAppRatingFirstShow"))) {
            trackRating("FirstShow", null, null);
        } else {
            trackRating("Opened", null, null);
        }

        prefs.putValue("askAppRatingFirstShow","true");
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (ratingPending) {
            trackRating("Canceled", null, null);
            prefs.putValue("askAppRatingCanceled","true");
        }
        this.activity.refreshDrawerItems();
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (ratingPending) {
            trackRating("Canceled", null, null);
            prefs.putValue("askAppRatingCanceled","true");
        }
        this.activity.refreshDrawerItems();
    }

    /**
     * Builds the payload from whichever values are present. For example, GoRate with 4.5 sends
     * {"rating":4.5}, and Opened sends {}. If a put fails, the statistic is still saved with
     * whatever was already added.
     */
    private void trackRating(String eventName, Float rating, String msg) {
        JSONObject payload = new JSONObject();
        try {
            if (rating != null) {
                payload.put("rating", rating);
            }
            if (!TextUtils.isEmpty(msg)) {
                payload.put("msg", msg);
            }
        } catch (JSONException je) {
            Log.e(this.getClass().getName(), "createDeviceStatistic() - Error to create payload.");
        }
        statsTracker.saveStatistic(this.screenName, eventName, payload);
    }
}
