/*
 * Shows the settings screen from the R.xml.settings preference resource and wires its rows each
 * time the fragment is created or shown again. onCreate loads the preferences, keeps the host as a
 * SettingsActivity and calls configure. configure sets the action bar title and home button,
 * attaches a confirm dialog to the clean_visits_history row and fills the versao_app row with the
 * package version name. The dialog's yes button calls countAll on a company store from a worker
 * thread, then posts a long toast back to the UI thread. A custom adapter strips start padding
 * from category rows and hides empty icon frames on the other rows.
 */
package com.renriro.ui.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.ui.activities.SettingsActivity;
import com.brarinix.zoemob.api.company.CompanyStoreFactory;
import com.zlifecare.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Host activity, set in both onAttach and onCreate; configure and the menu handler read it,
     * and configure does nothing while it is null.
     */
    SettingsActivity activity;
    /**
     * Last toast shown by the clean-history action, kept so a new one can cancel it first; it is
     * only read and written on the UI thread.
     */
    Toast toast;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preferences are added from R.xml.settings in onCreate().
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment receives onOptionsItemSelected for the action bar home button.
        setHasOptionsMenu(true);
        addPreferencesFromResource(R.xml.settings);
        activity = (SettingsActivity) getActivity();
        // Runs after addPreferencesFromResource, because configure looks up rows by key and skips
        // any row it cannot find.
        configure();
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host the fragment is attached to is not a
        // SettingsActivity.
        activity = (SettingsActivity) getActivity();
    }

    @Override
    public final void onHiddenChanged(boolean visible) {
        super.onHiddenChanged(visible);
        // The argument is true while hidden, so configure runs again each time the fragment
        // becomes visible, re-applying its action bar setup and row listeners.
        if (!visible) {
            configure();
        }
    }

    // Sets up the action bar, the history cleanup action and the version summary
    private void configure() {
        // Reached when configure runs before the fragment has a host; nothing is set up then.
        if (activity == null) {
            return;
        }

        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setHomeButtonEnabled(true);
            // Passing null makes the action bar use the theme's default up indicator.
            activity.getSupportActionBar().setHomeAsUpIndicator((Drawable) null);
            activity.getSupportActionBar().setSubtitle("");
            activity.getSupportActionBar().setTitle("Configurações");
        }

        // Both row lookups are null-checked, so a settings resource lacking either key simply
        // leaves that row unwired.
        Preference pfCleanVisitsHistory = findPreference("clean_visits_history");
        if (pfCleanVisitsHistory != null) {
            pfCleanVisitsHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    // A new dialog is built on each click, styled with customAlertDialogStyle.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.customAlertDialogStyle);
                    builder.setTitle(getString(R.string.clear_history_cache));
                    builder.setMessage(getString(R.string.clear_history_dialog_desc));
                    builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The history is cleared off the UI thread, the result is shown on it
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // countAll runs on this worker thread, and the toast is
                                    // posted only after it returns.
                                    CompanyStoreFactory.create(activity).countAll();
                                    // Creating and showing a Toast needs the main thread's looper,
                                    // so the result is posted back through the activity.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final String msg = getString(R.string.cache_cleaned);
                                            // Cancelling the previous toast before replacing it
                                            // keeps repeated confirmations from queueing several
                                            // long toasts.
                                            if (toast != null) {
                                                toast.cancel();
                                                toast = null;
                                            }
                                            toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    });
                                }
                            }).start();
                        }
                    });
                    builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    // Returning false reports the click as not handled, so the preference's own
                    // click handling still runs after the dialog opens.
                    return false;
                }
            });
        }
        Preference pfVersaoApp = findPreference("versao_app");
        if (pfVersaoApp != null) {
            try {
                // Flags 0 asks for the basic package info, which includes versionName; if the
                // lookup fails the summary becomes "-".
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                pfVersaoApp.setSummary(pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                pfVersaoApp.setSummary("-");
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // After finishing the activity on home, the item is still passed to the superclass, whose
        // result is returned for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                activity.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        // Wraps the library adapter so each row can be adjusted right after it is bound.
        return new PreferenceGroupAdapter(preferenceScreen) {

            // Categories lose their start padding, other rows hide the icon frame when they have no icon
            @Override
            @SuppressLint("RestrictedApi")
            public final void onBindViewHolder(PreferenceViewHolder holder, int position) {
                // The superclass binds first, so the changes below act on the fully bound row
                // views.
                super.onBindViewHolder(holder, position);

                Preference preference = getItem(position);
                if(preference instanceof androidx.preference.PreferenceCategory) {
                    removePadding(holder.itemView);
                } else {
                    // Rows whose layout has no icon_frame view are left as bound.
                    View icon = holder.itemView.findViewById(R.id.icon_frame);
                    if(icon != null) {
                        icon.setVisibility(preference.getIcon() == null ? View.GONE : View.VISIBLE);
                    }
                }
            }
        };
    }

    // Clears the start padding of the view group and of all nested groups
    private void removePadding(View v) {
        // Views that are not ViewGroups have no children and keep their padding.
        if(!(v instanceof ViewGroup)) return;

        ViewGroup vg = (ViewGroup) v;
        int count = vg.getChildCount();
        for(int i = 0; i < count; i++) {
            removePadding(vg.getChildAt(i));
            // The reset sits inside the loop, so a group's start padding is cleared once per child
            // and a group without children keeps its padding; relative padding is used from API
            // 17, left padding before it, keeping top, end or right, and bottom.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                vg.setPaddingRelative(0, vg.getPaddingTop(), vg.getPaddingEnd(), vg.getPaddingBottom());
            else
                vg.setPadding(0, vg.getPaddingTop(), vg.getPaddingRight(), vg.getPaddingBottom());
        }
    }
}
