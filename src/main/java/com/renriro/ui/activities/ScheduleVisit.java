package com.renriro.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.renriro.app.ZmActivity;
import com.renriro.general.GeneralHelper;
import com.renriro.ui.fragments.dialogs.DatePickerDialogFragment;
import com.renriro.ui.fragments.dialogs.TimePickerDialogFragment;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.company2.CompanyStoreFactory;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.engine.FlagHolder;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Schedules a visit to a customer, or reschedules a planned one. Started for result with request
 * code 1090.
 * <p>
 * Extras: "appUserId" (the app user the visit is planned for, required), "visitId" (the planned
 * visit's foreign id, to reschedule it) and "customerId" (the customer's row id, to preselect it
 * for a new visit).
 * <p>
 * The plan is posted through {@link PlannedVisitStore#syncVisit}; the server's answer comes back
 * as a {@link FlagHolder} event, and a saved plan is stored locally by the sync. On success the
 * result is RESULT_OK with "timestamp", the visit's start in epoch seconds, so the caller can open
 * that day.
 */
public class ScheduleVisit extends ZmActivity {

    private static final String TAG = "ScheduleVisit";

    /**
     * Request code of the customer picker.
     */
    private static final int REQUEST_CUSTOMER = 2;

    private static final int DEFAULT_DURATION_MINUTES = 60;

    private static final String STATE_START = "startMillis";
    private static final String STATE_CUSTOMER = "customerRowId";

    /**
     * A post that never reports back (for example when the sync could not even send it) stops
     * waiting after this long.
     */
    private static final long SAVE_TIMEOUT_MS = 30000;

    private Context context;
    private PlannedVisitStore visitStore;
    private CustomerStore customerStore;

    private PanelAccess appUser;
    private Company2 company;
    /**
     * The planned visit being rescheduled; null for a new visit.
     */
    private Visit editedVisit;
    private CustomerInfo customer;
    /**
     * Chosen start, in the device's time zone; seconds and milliseconds are zero.
     */
    private Calendar start;

    private TextView customerNameText;
    private TextView customerAddressText;
    private TextView dateText;
    private TextView timeText;
    private EditText durationInput;
    private EditText titleInput;
    private Button saveButton;
    private ProgressBar progressBar;

    private DateFormat dateFormat;
    private DateFormat timeFormat;

    private boolean saving = false;
    private int savedStartSeconds;
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    private final Runnable saveTimeout = new Runnable() {
        @Override
        public void run() {
            if (saving) {
                Logger.error(TAG, "No answer to the schedule post");
                setSaving(false);
                Toast.makeText(context, R.string.planning_schedule_failed, Toast.LENGTH_LONG).show();
            }
        }
    };

    private final View.OnClickListener customerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker lists the customers of the account held in its static field.
            CustomersSelectActivity.appUserId = appUser.getAccountId();
            CustomersSelectActivity.selectedCustomer = null;
            Intent intent = new Intent(context, CustomersSelectActivity.class);
            Bundle extras = new Bundle();
            extras.putLong("zfAppUserId", appUser.getAppUserId());
            extras.putLong("accountId", appUser.getAccountId());
            intent.putExtras(extras);
            startActivityForResult(intent, REQUEST_CUSTOMER);
        }
    };

    private final View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerDialogFragment picker = new DatePickerDialogFragment();
            Bundle args = new Bundle();
            args.putInt("day", start.get(Calendar.DAY_OF_MONTH));
            args.putInt("month", start.get(Calendar.MONTH));
            args.putInt("year", start.get(Calendar.YEAR));
            args.putLong("minDate", System.currentTimeMillis());
            picker.setArguments(args);
            picker.setOnDateSelectedListener(new DatePickerDialogFragment.OnDateSelected() {
                @Override
                public void onDateSelected(Calendar calendar) {
                    start.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                    start.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
                    start.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
                    showStart();
                }
            });
            picker.show(getSupportFragmentManager(), "scheduleDatePicker");
        }
    };

    private final View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TimePickerDialogFragment picker = new TimePickerDialogFragment();
            Bundle args = new Bundle();
            args.putInt("hour", start.get(Calendar.HOUR_OF_DAY));
            args.putInt("minute", start.get(Calendar.MINUTE));
            picker.setArguments(args);
            picker.setOnTimeSelectedListener(new TimePickerDialogFragment.OnTimeSelected() {
                @Override
                public void onTimeSelected(int referenceId, Calendar calendar) {
                    start.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                    start.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                    showStart();
                }
            });
            picker.show(getSupportFragmentManager(), "scheduleTimePicker");
        }
    };

    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            save();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.schedule_visit_activity);

        visitStore = PlannedVisitStoreFactory.create(context);
        customerStore = CustomerStoreFactory.create(context);
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        LinearLayout selectCustomerLayout = findViewById(R.id.llSelectCustomer);
        customerNameText = findViewById(R.id.tvCustomerName);
        customerAddressText = findViewById(R.id.tvCustomerAddress);
        dateText = findViewById(R.id.tvScheduleDate);
        timeText = findViewById(R.id.tvScheduleTime);
        durationInput = findViewById(R.id.etDuration);
        titleInput = findViewById(R.id.etVisitTitle);
        saveButton = findViewById(R.id.btnSaveSchedule);
        progressBar = findViewById(R.id.pgbSaving);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        appUser = AppUserStoreFactory.create(context).getById(extras.getLong("appUserId", -1));
        company = appUser != null ? findCompany(appUser) : null;
        if (appUser == null || company == null) {
            Logger.error(TAG, "No app user or company for appUserId " + extras.getLong("appUserId", -1));
            Toast.makeText(context, R.string.planning_schedule_no_user, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (extras.containsKey("visitId")) {
            editedVisit = visitStore.getCurrent(extras.getLong("visitId"));
            if (editedVisit == null) {
                Logger.error(TAG, "Planned visit " + extras.getLong("visitId") + " is not stored");
                Toast.makeText(context, R.string.planning_schedule_visit_not_found, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(editedVisit != null ? R.string.planning_reschedule_title : R.string.planning_schedule_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        start = Calendar.getInstance();
        int durationMinutes = DEFAULT_DURATION_MINUTES;

        if (editedVisit != null) {
            customer = customerStore.getByForeignId(editedVisit.getCustomerForeignId());
            // The visit's own start is offered, unless it has already passed.
            if (editedVisit.getStartTime(false) > CommonUtils.currentSeconds()) {
                start.setTimeInMillis(CommonUtils.secondsToMillis(editedVisit.getStartTime(false)));
            } else {
                start.add(Calendar.HOUR_OF_DAY, 1);
                start.set(Calendar.MINUTE, 0);
            }
            if (editedVisit.getDuration() > 0) {
                durationMinutes = Math.max(1, editedVisit.getDuration() / 60);
            }
            titleInput.setText(editedVisit.getVisitTitle());
            // A rescheduled visit keeps its customer.
            selectCustomerLayout.setClickable(false);
        } else {
            if (extras.containsKey("customerId")) {
                customer = customerStore.getById(extras.getLong("customerId"));
            }
            // A new visit starts at the next full hour.
            start.add(Calendar.HOUR_OF_DAY, 1);
            start.set(Calendar.MINUTE, 0);
            selectCustomerLayout.setOnClickListener(customerClickListener);
        }
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        // Choices made before the activity was recreated win over the defaults above; the text
        // fields restore themselves.
        if (savedInstanceState != null) {
            start.setTimeInMillis(savedInstanceState.getLong(STATE_START, start.getTimeInMillis()));
            long customerRowId = savedInstanceState.getLong(STATE_CUSTOMER, -1);
            if (customerRowId >= 0) {
                customer = customerStore.getById(customerRowId);
            }
        }

        durationInput.setText(String.valueOf(durationMinutes));
        dateText.setOnClickListener(dateClickListener);
        timeText.setOnClickListener(timeClickListener);
        saveButton.setOnClickListener(saveClickListener);

        showCustomer();
        showStart();
        setSaving(false);

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (start != null) {
            outState.putLong(STATE_START, start.getTimeInMillis());
        }
        if (customer != null) {
            outState.putLong(STATE_CUSTOMER, customer.getId());
        }
    }

    @Override
    protected void onDestroy() {
        timeoutHandler.removeCallbacks(saveTimeout);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker hands its choice back through its static field.
        if (requestCode == REQUEST_CUSTOMER && resultCode == Activity.RESULT_OK
                && CustomersSelectActivity.selectedCustomer != null) {
            customer = CustomersSelectActivity.selectedCustomer;
            showCustomer();
        }
    }

    /**
     * The answer to the post: 1 saved; 2 nothing saved; 3 the request failed; 4 to 7 the server
     * refused it with status 309 to 312. Events that arrive while nothing is being saved are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FlagHolder event) {
        if (event == null || !saving) {
            return;
        }
        setSaving(false);

        int flag = event.getFlag();
        if (flag == 1) {
            Toast.makeText(context, R.string.planning_schedule_saved, Toast.LENGTH_SHORT).show();
            Intent data = new Intent();
            data.putExtra("timestamp", savedStartSeconds);
            setResult(Activity.RESULT_OK, data);
            finish();
        } else if (flag == 3) {
            Toast.makeText(context, R.string.planning_schedule_connection_failed, Toast.LENGTH_LONG).show();
        } else if (flag >= 4 && flag <= 7) {
            Toast.makeText(context, getString(R.string.planning_schedule_refused, 305 + flag), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.planning_schedule_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The app user's company: the one stored for that app user, else the one of its account.
     */
    private Company2 findCompany(PanelAccess user) {
        List<Company2> companies = CompanyStoreFactory.create(context).getAll();
        if (companies == null) {
            return null;
        }
        Company2 byAccount = null;
        for (Company2 candidate : companies) {
            if (candidate.getAppUserId() == user.getAppUserId()) {
                return candidate;
            }
            if (byAccount == null && candidate.getAccountId() == user.getAccountId()) {
                byAccount = candidate;
            }
        }
        return byAccount;
    }

    private void showCustomer() {
        if (customer == null) {
            // A rescheduled visit whose customer is not stored shows the name the visit carries.
            String visitCustomer = editedVisit != null ? editedVisit.getCustomCustomer() : null;
            if (!TextUtils.isEmpty(visitCustomer)) {
                customerNameText.setText(visitCustomer);
            } else {
                customerNameText.setText(R.string.planning_schedule_choose_customer);
            }
            customerAddressText.setVisibility(View.GONE);
            return;
        }
        String name = customer.getName();
        if (!TextUtils.isEmpty(customer.getForeignCode())) {
            name = customer.getForeignCode() + " - " + name;
        }
        customerNameText.setText(name);
        String address = customer.formatAddress(context);
        customerAddressText.setText(address);
        customerAddressText.setVisibility(TextUtils.isEmpty(address) ? View.GONE : View.VISIBLE);
    }

    private void showStart() {
        dateText.setText(dateFormat.format(start.getTime()));
        timeText.setText(timeFormat.format(start.getTime()));
    }

    private void setSaving(boolean value) {
        saving = value;
        progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
        saveButton.setEnabled(!value);
        if (!value) {
            timeoutHandler.removeCallbacks(saveTimeout);
        }
    }

    /**
     * Checks the form, fills the visit and posts it on a worker thread, since the post may run
     * synchronously.
     */
    private void save() {
        if (saving) {
            return;
        }
        GeneralHelper.hideKeyboard(context, durationInput.getWindowToken());

        // A rescheduled visit already names its customer.
        if (editedVisit == null && customer == null) {
            Toast.makeText(context, R.string.planning_schedule_no_customer, Toast.LENGTH_LONG).show();
            return;
        }

        int durationMinutes;
        try {
            durationMinutes = Integer.parseInt(durationInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            durationMinutes = 0;
        }
        if (durationMinutes <= 0) {
            Toast.makeText(context, R.string.planning_schedule_invalid_duration, Toast.LENGTH_LONG).show();
            return;
        }

        final int startSeconds = CommonUtils.calendarToSeconds(start);
        if (startSeconds <= CommonUtils.currentSeconds()) {
            Toast.makeText(context, R.string.planning_schedule_past_time, Toast.LENGTH_LONG).show();
            return;
        }

        final Visit visit = editedVisit != null ? editedVisit : newVisit();
        final int durationSeconds = durationMinutes * 60;
        visit.setStartTime(startSeconds);
        visit.setDuration(durationSeconds);
        visit.setEndTime(startSeconds + durationSeconds);
        // Lists show the start less dstOffset formatted as UTC, so the offset is the negated zone
        // offset at the start: the list then shows the time chosen here.
        TimeZone zone = start.getTimeZone();
        visit.setDstOffset(-zone.getOffset(start.getTimeInMillis()) / 1000);
        setTimezoneId(visit, zone.getID());

        visit.setVisitTitle(titleInput.getText().toString().trim());

        savedStartSeconds = startSeconds;
        setSaving(true);
        timeoutHandler.postDelayed(saveTimeout, SAVE_TIMEOUT_MS);

        final boolean reschedule = editedVisit != null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A rescheduled plan is sent with its planned visit id, so the server updates it;
                // a new one without, so the server creates it.
                visitStore.syncVisit(reschedule, appUser, visit);
            }
        }, TAG).start();
    }

    private Visit newVisit() {
        Visit visit = new Visit();
        visit.setCompanyForeignId(company.getCompanyForeignId());
        visit.setCustomerForeignId(customer.getForeignId());
        visit.setPStatus("p");
        visit.setSyncStatus("n");
        return visit;
    }

    /**
     * Visit has no setter for "timezoneId", which getTimezoneId reads from the payload.
     */
    private void setTimezoneId(Visit visit, String timezoneId) {
        JSONObject payload;
        try {
            payload = TextUtils.isEmpty(visit.getPayload()) ? new JSONObject() : new JSONObject(visit.getPayload());
        } catch (JSONException e) {
            payload = new JSONObject();
        }
        try {
            payload.put("timezoneId", timezoneId);
        } catch (JSONException e) {
            Logger.error(TAG, "Could not set the time zone: " + e.getMessage());
        }
        visit.setPayload(payload.toString());
    }
}
