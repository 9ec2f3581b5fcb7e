package com.renriro.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brarinix.zoemob.api.account.ZmTokenLogin;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

/**
 * A colleague picked on the Live map: shows the app user's name, job title and phone number. When
 * the viewer has panel access (argument "hasPanelAccess") it also offers the colleague's location
 * history and visits calendar in the manager panel, handed to the {@link Listener} with the
 * colleague's panel customer id. The app user is read from the argument "appUserId".
 */
public class AppUserDialog extends DialogFragment {

    /**
     * Told which panel page was chosen for the colleague.
     */
    public interface Listener {
        void onPathSelected(ZmTokenLogin.Path path, long customerId);
    }

    private Listener listener;
    private PanelAccess appUser;

    /**
     * The listener told of the chosen panel page; without one the panel buttons only close the
     * dialog.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        long appUserId = arguments != null ? arguments.getLong("appUserId", -1L) : -1L;
        boolean hasPanelAccess = arguments != null && arguments.getBoolean("hasPanelAccess", false);

        appUser = AppUserStoreFactory.create(getActivity()).getById(appUserId);
        if (appUser == null) {
            Logger.warn(getClass().getName(), "onCreateDialog() app user " + appUserId + " not found");
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_app_user, null, false);

        TextView tvAppUserName = view.findViewById(R.id.tvAppUserName);
        TextView tvAppUserJobTitle = view.findViewById(R.id.tvAppUserJobTitle);
        TextView tvAppUserPhone = view.findViewById(R.id.tvAppUserPhone);
        LinearLayout llAppUserPanelOptions = view.findViewById(R.id.llAppUserPanelOptions);
        Button btnLocationHistory = view.findViewById(R.id.btnAppUserLocationHistory);
        Button btnVisitsCalendar = view.findViewById(R.id.btnAppUserVisitsCalendar);

        if (appUser != null) {
            tvAppUserName.setText(appUser.getName());
            setOptionalText(tvAppUserJobTitle, appUser.getJobTitle());
            setOptionalText(tvAppUserPhone, appUser.getPhoneNumber());
        } else {
            tvAppUserJobTitle.setVisibility(View.GONE);
            tvAppUserPhone.setVisibility(View.GONE);
        }

        // The panel pages need both panel access and the colleague's record.
        if (hasPanelAccess && appUser != null) {
            llAppUserPanelOptions.setVisibility(View.VISIBLE);
            btnLocationHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPath(ZmTokenLogin.Path.LOCATION_HISTORY);
                }
            });
            btnVisitsCalendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPath(ZmTokenLogin.Path.VISITS_MANAGER_CONTRIBUTORS);
                }
            });
        } else {
            llAppUserPanelOptions.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.customAlertDialogStyle);
        builder.setView(view);
        builder.setNegativeButton(getString(R.string.app_user_dialog_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private void selectPath(ZmTokenLogin.Path path) {
        if (listener != null && appUser != null) {
            listener.onPathSelected(path, appUser.getCustomerId());
        }
        dismiss();
    }

    private static void setOptionalText(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }
}
