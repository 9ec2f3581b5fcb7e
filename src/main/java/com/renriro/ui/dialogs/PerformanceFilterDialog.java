/*
 * Collects a reporting period and, when the current user holds the colleague-access flag, a
 * colleague, then passes both to a listener when Apply is pressed. setCurrentUser, setAccount and
 * setArguments must be called before the dialog is created. onCreateDialog reads the user and
 * account fields directly, and the arguments seed the preselected period, date range and
 * colleague. Choosing the sixth period opens a DateRangeDialog, whose result is written back into
 * startDate, endDate and that slot's label. While started, the dialog is registered with EventBus;
 * onStart runs a throttled colleague sync on a background thread, and a PriorityHolder event
 * received on the main thread is treated as the sync result that rebuilds the colleague spinner.
 */
package com.renriro.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renriro.adapters.ColoredSpinnerAdapter;
import com.renriro.general.GeneralHelper;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.widgets.SpinnerReselectItem;
import com.brarinix.zoemob.api.appusers.AppUserStore;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.engine.PriorityHolder;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This dialog is used to let the user choose which appUser to filter by,
 * as well as the time period to consider for the performance.
 */
public class PerformanceFilterDialog extends DialogFragment {

    private Context context;
    private MainActivity activity;
    private Toast toast;
    private Animation rotateAnimation;
    private SettingsStore settings;
    private DateFormat dateFormat;
    /**
     * Colleague id to preselect, taken from the arguments; -1 when the key is missing, which skips
     * the preselection search in loadAppUsers.
     */
    private long appUserId;
    private Company2 account;
    /**
     * Custom range bounds in seconds, as updatePeriodLabel converts them with secondsToMillis; -1
     * means no range has been chosen.
     */
    private int startDate = -1;
    private int endDate = -1;
    /**
     * Spinner position to restore, from the "period" argument, with 0 as the default.
     */
    private int period;
    private View view;
    private SpinnerReselectItem periodSpinner;
    /**
     * Built with Arrays.asList, so the list has a fixed size: set() works, but add or remove would
     * throw. Slot 5 is rewritten to show either the chosen range or the plain custom label.
     */
    private List<String> periodLabels;
    private ColoredSpinnerAdapter periodAdapter;
    private PerformanceFilterListener filterListener;
    private PanelAccess currentUser;
    /**
     * Decides whether the colleague spinner is built and whether syncAppUsers does anything at
     * all.
     */
    private boolean canAccessColleagues = false;
    private List<String> appUserNames;
    private SpinnerReselectItem appUserSpinner;
    private ImageView refreshButton;

    public void setCurrentUser(PanelAccess user) {
        this.currentUser = user;
    }

    public void setAccount(Company2 account) {
        this.account = account;
    }

    public void setFilterListener(PerformanceFilterListener filterListener) {
        this.filterListener = filterListener;
    }

    public interface PerformanceFilterListener {
        void onFilterApply(Integer periodSelected, Long appUserId, String appUserName, int startDate, int endDate);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        context = getActivity();
        activity = (MainActivity) getActivity();

        settings = SettingsFactory.create(context);
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_refresh);
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        // currentUser must already be set through setCurrentUser, because it is dereferenced here
        // without a check.
        canAccessColleagues = currentUser.hasFlag("allowColleaguesDataAccess");

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        view = View.inflate(getActivity(), R.layout.dialog_performance_filter, null);
        dialog.setContentView(view);

        periodLabels = Arrays.asList(context.getResources().getStringArray(R.array.performance_period));
        // Each item equals its own position (0 to 5), so the Integer read back on Apply is the
        // spinner position. The string array therefore needs at least six labels, since slot 5 is
        // overwritten.
        List<Integer> periodIndex = new ArrayList<>();
        int periodSelection = period;
        periodIndex.add(0, 0);
        periodIndex.add(1, 1);
        periodIndex.add(2, 2);
        periodIndex.add(3, 3);
        periodIndex.add(4, 4);
        periodIndex.add(5, 5);

        periodSpinner = view.findViewById(R.id.spPeriod);
        periodAdapter = new ColoredSpinnerAdapter(context);
        periodAdapter.setLabels(periodLabels);
        periodAdapter.setItems(periodIndex);
        periodAdapter.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
        periodAdapter.setTextSize(16);
        periodSpinner.setAdapter(periodAdapter);
        // Restores the saved period; if it is the custom slot, the label shows the stored range.
        // No adapter notify is needed because the adapter was only just attached.
        if (periodSelection >= 0) {
            periodSpinner.setSelection(periodSelection);
            if (periodSelection == 5) {
                updatePeriodLabel(false);
            }
        }

        periodSpinner.setOnItemSelectedListener(periodSelectedListener);

        loadAppUsers();

        view.findViewById(R.id.btnApplyFilters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On Apply, the period item is read from the spinner. Users without colleague
                // access always get their own id and name. Otherwise, the id and the name come
                // from the same position in the two parallel colleague lists. The dialog is
                // dismissed even when no listener is set.
                if (filterListener != null) {
                    Integer periodSelected = (Integer) periodSpinner.getSelectedItem();
                    Long appUserId = currentUser.getAppUserId();
                    String appUserName = currentUser.getName();
                    if (currentUser.hasFlag("allowColleaguesDataAccess")){
                        appUserId=(Long) appUserSpinner.getSelectedItem();
                        appUserName = appUserNames.get(appUserSpinner.getSelectedItemPosition());
                    }
                    filterListener.onFilterApply(periodSelected, appUserId, appUserName, startDate, endDate);
                }
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration in onStart is paired with unregistration in onStop, so onMessageEvent,
        // which touches views, only runs while the dialog is started.
        EventBus.getDefault().register(this);
        // Non-forced, so the sync is skipped if the last successful one is less than 7200 seconds
        // old.
        syncAppUsers(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Turns the two second-based bounds into millisecond Dates and formats them with the device's
     * short date format as "start - end" in slot 5. notifyAdapter is false only when called before
     * any redraw is needed.
     */
    private void updatePeriodLabel(boolean notifyAdapter) {
        Date date = new Date();
        date.setTime(CommonUtils.secondsToMillis(startDate));
        Date date2 = new Date();
        date2.setTime(CommonUtils.secondsToMillis(endDate));
        periodLabels.set(5, dateFormat.format(date) + " - " + dateFormat.format(date2));

        if (notifyAdapter) {
            periodAdapter.notifyDataSetChanged();
        }
    }

    public AdapterView.OnItemSelectedListener periodSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position 5 is the custom date range
            if (position != 5) {
                // Picking any other period restores the plain custom label, but startDate and
                // endDate keep their values and are still passed on Apply.
                periodLabels.set(5, getString(R.string.custom));
                periodAdapter.notifyDataSetChanged();
            } else {
                DateRangeDialog rangedialog = new DateRangeDialog();
                rangedialog.setListener(customRangeListener);
                // A previous range is handed to the range dialog only when both bounds are
                // positive, so -1 opens it without presets.
                if (startDate > 0 && endDate > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("startDate", startDate);
                    bundle.putInt("endDate", endDate);
                    rangedialog.setArguments(bundle);
                }
                rangedialog.show(getFragmentManager(), DateRangeDialog.class.getSimpleName());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    public DateRangeDialog.DateRangeListener customRangeListener = new DateRangeDialog.DateRangeListener() {
        @Override
        public void onDateRangeSelected(boolean cancel, Integer start, Integer end) {
            // On cancel, the range is cleared and the label is reset. The spinner moves back to
            // position 0 so the custom slot is not left selected without a range.
            if (cancel) {
                startDate = -1;
                endDate = -1;
                periodLabels.set(5, getString(R.string.custom));
                periodAdapter.notifyDataSetChanged();
                periodSpinner.setSelection(0);
            } else {
                // start and end are unboxed into the int fields here, so on a non-cancel call both
                // must be non-null.
                startDate = start;
                endDate = end;
                updatePeriodLabel(true);
            }

        }

    };

    /**
     * Get all colleagues of the account to choose from
     */
    private void loadAppUsers() {
        // Also re-run after every successful sync, building a new adapter from the store each
        // time.
        LinearLayout appUserLayout = view.findViewById(R.id.llAppUser);
        if (appUserLayout != null && canAccessColleagues) {
            List<Long> appUserIndex = new ArrayList<>();
            appUserNames = new ArrayList<>();
            int select = -1;
            // The current user is always entry 0. The account's other users follow, and the
            // current user is skipped by comparing ids numerically through subtraction, so the
            // list never repeats them.
            appUserNames.add(currentUser.getName());
            appUserIndex.add(currentUser.getAppUserId());
            AppUserStore appUserDB = AppUserStoreFactory.create(context);

            for (PanelAccess user : appUserDB.listByAccount(account.getAccountId())) {
                if (user.getAppUserId() - currentUser.getAppUserId() != 0) {
                    appUserNames.add(user.getName());
                    appUserIndex.add(user.getAppUserId());
                }
            }

            // Searches the whole list without breaking, so the last match wins. Example: ids [7,
            // 3, 9] with appUserId 9 gives select 2. With no match, the spinner stays on entry 0,
            // the current user.
            if (appUserId >= 0L) {
                int appUserPos = 0;
                for (Long id : appUserIndex) {
                    if (id - appUserId == 0L) {
                        select = appUserPos;
                    }
                    appUserPos++;
                }
            }

            appUserSpinner = view.findViewById(R.id.spAppUser);
            ColoredSpinnerAdapter appUserAdapter = new ColoredSpinnerAdapter(context);
            appUserAdapter.setLabels(appUserNames);
            appUserAdapter.setItems(appUserIndex);
            appUserAdapter.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
            appUserAdapter.setTextSize(16);
            appUserSpinner.setEnabled(true);
            appUserSpinner.setAdapter(appUserAdapter);
            if (select >= 0) {
                appUserSpinner.setSelection(select);
            }

            // The refresh icon forces a sync that ignores the two-hour threshold.
            refreshButton = view.findViewById(R.id.ivUpdate);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    syncAppUsers(true);
                }
            });
        } else {
            appUserLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Used to sync the Colleagues with the main server; without force,
     * it only syncs when the last sync is older than 2h (7200s)
     *
     * @param force true to manually force sync, false to sync if a time threshold is passed
     */
    private void syncAppUsers(final boolean force) {
        if (!canAccessColleagues) {
            return;
        }

        // appUsersAutoSync holds the seconds of the last successful sync. Example: now 100000
        // gives a threshold of 92800; a stored 95000 is at least that, so nothing is synced.
        if (force == false) {
            String lastSync = settings.getValue("appUsersAutoSync");
            if (!TextUtils.isEmpty(lastSync)) {
                Integer lastSyncTime = Integer.valueOf(lastSync);
                Integer threshold = CommonUtils.currentSeconds() - 7200;
                if (lastSyncTime >= threshold) {
                    return;
                }
            }
        }
        // The animation repeats indefinitely until onMessageEvent sets the repeat count to 0,
        // which lets the current turn finish.
        this.rotateAnimation.setRepeatCount(Animation.INFINITE);
        if (refreshButton != null && rotateAnimation != null) {
            refreshButton.startAnimation(rotateAnimation);
        }

        // The sync call runs off the main thread. Enabling the spinner is posted back through the
        // activity, because views may only be changed on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    SyncFactory.getBatterySync(context).syncAppUsers(account.getCompanyForeignId());
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            appUserSpinner.setEnabled(true);
                        }
                    });
                } catch (ZmFactoryAccessDeniedException e) {
                    Logger.error(getClass().getName(), "Error to start app users access sync!");
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread so it can update views. Priority 2 is handled as a failed
     * connection: a toast is shown and the stored sync time is left unchanged, so the next onStart
     * tries again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PriorityHolder event) {
        if (event == null) {
            return;
        }
        if (event.getPriority() == 2) {
            showToast(getString(R.string.error_connect_to_server));
            return;
        }
        // Written as a decimal string of seconds, which is the format syncAppUsers parses with
        // Integer.valueOf.
        settings.putValue("appUsersAutoSync", "" + CommonUtils.currentSeconds());
        if (rotateAnimation != null) {
            rotateAnimation.setRepeatCount(0);
        }
        showToast(getString(R.string.updated));
        loadAppUsers();
    }

    /**
     * Cancels the previous toast so that a new message replaces it rather than queuing behind it.
     */
    private void showToast(String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // Width is 300dp converted to pixels and height wraps the content. This is set in
        // onResume, when the dialog window exists.
        window.setLayout(GeneralHelper.dpToPx(300, context), LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(0));
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        setStyle(2, android.R.style.Theme);
    }

    /**
     * Copies the values into fields at once, so arguments must be set before onCreateDialog.
     * Missing keys fall back to -1, and to 0 for period.
     */
    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        if (arguments != null) {
            this.appUserId = arguments.getLong("appUserId", -1L);
            this.startDate = arguments.getInt("startDate", -1);
            this.endDate = arguments.getInt("endDate", -1);
            this.period = arguments.getInt("period", 0);
        }
    }

}
