/*
 * Shows the cancellation report of one visit: the customer, when it was cancelled, the reason and
 * any extra info. For a visit with no stored customer it shows the visit's custom name and the
 * address of the reading taken at cancellation instead. The visit is chosen from ids kept in
 * static fields that loadArguments fills, and reloadVisit reads it again on every resume and every
 * time the fragment is unhidden. For a known customer, company settings can reveal a button that
 * opens the visit scheduler and another that picks a date and time and hands a new event to the
 * device calendar.
 */
package com.renriro.ui.fragments.visit.cancel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renriro.app.BaseFragment;
import com.renriro.general.CompanyConfig2;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.activities.ScheduleVisit;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.db.VisitCancelReason2;
import com.brarinix.zoemob.api.records.RecordStore;
import com.brarinix.zoemob.api.records.RecordStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CancelReportFragment extends BaseFragment{

    /**
     * Static, so the ids outlive any single instance, and the last loadArguments call decides
     * which visit every instance loads; -1 means not set.
     */
    private static long plannedVisitForeignId = -1L;
    private static long accomplishedId = -1L;
    private static long recordId = -1L;

    private View rootView;
    private Context context;
    private Visit visit;
    private CustomerInfo customer;

    private MainActivity activity;
    private ProgressDialog progressDialog;
    private CancelReportFragment fragment;

    private SwitchDateTimeDialogFragment dateTimeDialog;
    private String displayName;
    private String customerCode;
    private String customerName;

    private PlannedVisitStore visitService;
    private RecordStore reasonService;
    private CompanyConfig2 settings;

    private DateFormat dateFormat;
    private DateFormat timeFormat;

    private Toast toast;
    private Button rescheduleButton;
    private Button rescheduleEmailButton;
    private ImageView visitHeaderIcon;
    private ImageView timeCanceledIcon;
    private ImageView visitCancelIcon;
    private ImageView visitInfoCancelIcon;

    private TextView customerNameView;
    private TextView customerAddressView;
    private TextView timeCanceledView;
    private TextView visitCancelView;
    private TextView visitInfoCancelView;
    private TextView starTitleView;
    private SimpleRatingBar ratingBar;

    private LinearLayout visitInfoContent;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only views and stores are set up here; the data is filled later by reloadVisit from
        // onResume, once these views exist.
        rootView = inflater.inflate(R.layout.cancel_report_fragment, container, false);
        context = getActivity();
        activity = (MainActivity) getActivity();
        fragment = this;

        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        visitService = PlannedVisitStoreFactory.create(context);
        reasonService = RecordStoreFactory.create(context);
        settings = new CompanyConfig2(context);

        ratingBar = rootView.findViewById(R.id.srbCustomerWeight);

        customerNameView = rootView.findViewById(R.id.tvCustomerName);
        customerAddressView = rootView.findViewById(R.id.tvCustomerAddress);
        timeCanceledView = rootView.findViewById(R.id.tvTimeCanceled);
        visitCancelView = rootView.findViewById(R.id.tvVisitCancel);
        visitInfoCancelView = rootView.findViewById(R.id.tvVisitInfoCancel);
        starTitleView = rootView.findViewById(R.id.tvStarTitle);

        visitHeaderIcon = rootView.findViewById(R.id.ivVisitHeaderIcon);
        timeCanceledIcon = rootView.findViewById(R.id.ivTimeCanceled);
        visitCancelIcon = rootView.findViewById(R.id.ivVisitCancel);
        visitInfoCancelIcon = rootView.findViewById(R.id.ivVisitInfoCancel);

        visitInfoContent = rootView.findViewById(R.id.llVisitInfoCancelContent);

        // Turning the options menu off and invalidating makes the activity rebuild its menu
        // without items from this fragment.
        setHasOptionsMenu(false);
        activity.invalidateOptionsMenu();

        return rootView;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Must run before the fragment resumes; a key missing from the bundle resets the matching id
     * to -1.
     */
    public static void loadArguments(Bundle args) {
        plannedVisitForeignId = args.getLong("plannedVisitForeignId", -1L);
        accomplishedId = args.getLong("accomplishedId", -1L);
        recordId = args.getLong("id",-1L);
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            reloadVisit();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        reloadVisit();
    }

    private void reloadVisit() {
        // The error is shown straight away only when all three ids are negative; ids of zero pass
        // this check but load nothing below.
        if (plannedVisitForeignId < 0 && accomplishedId < 0 && recordId < 0) {
            showConnectError();
            return;
        }
        // The lookups run in order and a later positive id overwrites the earlier result, so
        // plannedVisitForeignId wins over accomplishedId, which wins over recordId. If none is
        // positive, visit keeps its previous value.
        if(recordId>0) {
            visit = visitService.getById(recordId);
        }
        if(accomplishedId>0) {
            visit = visitService.getNext(accomplishedId);
        }
        if(plannedVisitForeignId>0) {
            visit = visitService.getCurrent(plannedVisitForeignId);
        }
        if (visit != null) {
            // The customer is looked up by the visit's foreign id and may be null;
            // showCustomerDetails picks its layout from that.
            this.customer = CustomerStoreFactory.create(context).getByForeignId(visit.getCustomerForeignId());
            showCustomerDetails(visit);
            showVisitInfo(visit);
            return;
        }
        // Reached when the chosen lookup found no visit.
        showConnectError();
    }

    private void showVisitInfo(Visit visit) {
        if (visit == null) {
            return;
        }

        visitHeaderIcon.setImageDrawable(
                new com.mikepenz.iconics.IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_clear).
                        colorRes(R.color.white).sizeDp(45));

        // A positive value is read as seconds and turned into milliseconds; for example, 60
        // becomes 60000 ms after the epoch. With zero or less, the time text is cleared.
        int flags = visit.getRecordFlags();
        if (flags > 0) {
            timeCanceledIcon.setImageDrawable(
                    new com.mikepenz.iconics.IconicsDrawable(context).icon(FontAwesome.Icon.faw_hourglass_start).
                                         colorRes(R.color.primary).sizeDp(25).paddingDp(4));
            Date date = new Date();
            date.setTime(CommonUtils.secondsToMillis(flags));
            timeCanceledView.setText(dateFormat.format(date) + " \u00e0s " + timeFormat.format(date));
        } else {
            timeCanceledView.setText("");
        }

        // The reason view first gets the custom text and is then overwritten by the stored
        // reason's description when reasonService finds one, so the stored reason takes
        // precedence. With neither, the view stays empty and no icon is set.
        String reason_text = visit.getCustomVisitCancelReason();
        long reason_id = visit.getVisitCancelReasonId();

        visitCancelView.setText("");
        if (!TextUtils.isEmpty(reason_text) || reason_id > 0) {
            visitCancelIcon.setImageDrawable(
                    new com.mikepenz.iconics.IconicsDrawable(context).icon(FontAwesome.Icon.faw_list_alt).
                                         colorRes(R.color.primary).sizeDp(25).paddingDp(4));
            if (!TextUtils.isEmpty(reason_text)) {
                visitCancelView.setText(reason_text);
            }

            // The lookup also runs when only custom text exists, in which case reason_id may be
            // zero or less.
            VisitCancelReason2 reason = reasonService.getById(reason_id);
            if (reason != null) {
                visitCancelView.setText(reason.getDesc());
            }
        }

        // Without extra info the whole info block is hidden, so text from an earlier visit is not
        // left on screen.
        String info_text = visit.getCustomInfoVisitCancelReason();
        if (TextUtils.isEmpty(info_text)) {
            visitInfoContent.setVisibility(View.GONE);
            return;
        }
        visitInfoContent.setVisibility(View.VISIBLE);
        visitInfoCancelView.setText(info_text);
        visitInfoCancelIcon.setImageDrawable(
                new com.mikepenz.iconics.IconicsDrawable(context).icon(FontAwesome.Icon.faw_info_circle).
                        colorRes(R.color.primary).sizeDp(25).paddingDp(4));
    }

    private void showCustomerDetails(Visit visit) {
        // With no stored customer, the name comes from the visit's custom customer text and the
        // address from the reading recorded at cancellation. The reschedule button and rating bar
        // are hidden and setupButtons is not called.
        if (customer == null) {
            Reading2 latlon = visit.getReadingCanceled();
            String not_found = getString(R.string.profile_addr_notfound);
            if (latlon != null) {
                String address = latlon.getAddress();
                // An empty address, or one equal to the not-found text, triggers a lookup from the
                // reading's coordinates.
                if (TextUtils.isEmpty(address) || address.equalsIgnoreCase(not_found)) {
                    final Location location = latlon.getLocation();
                    if(location != null) {
                        // The address lookup runs on a separate thread, and its result is posted
                        // back to the UI thread because views may only be changed there.
                        Thread thread = new Thread(new Runnable(){
                            @Override
                            public void run() {
                                final String address = GeneralHelper.getAddress(context, location, true);
                                activity.runOnUiThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        customerAddressView.setText(address);
                                    }
                                });
                            }
                        });
                        thread.start();
                    } else {
                        customerAddressView.setText(not_found);
                    }
                } else {
                    customerAddressView.setText(address);
                }
            }
            customerNameView.setText(visit.getCustomCustomer());
            rootView.findViewById(R.id.btnRescheduleVisit).setVisibility(View.GONE);
            ratingBar.setVisibility(View.GONE);
            return;
        } else {
            ratingBar.setVisibility(View.VISIBLE);
        }
        // The code, when present, is put before the name; for example code "A7" and name "Main
        // Store" give "A7 - Main Store".
        displayName = customerName = customer.getName();
        customerCode = customer.getForeignCode();
        if (!TextUtils.isEmpty(customerCode)) {
            displayName = customerCode + " - " + displayName;
        }
        customerNameView.setText(displayName);
        customerAddressView.setText(customer.formatAddress(context));

        ratingBar.setRating(customer.getScaledWeight());
        // When ratings are hidden, the star title text shows in place of the bar; the rating value
        // is still set on the bar.
        if (ZmApplication.isRatingHidden(context)) {
            starTitleView.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.GONE);
        } else {
            starTitleView.setVisibility(View.GONE);
            ratingBar.setVisibility(View.VISIBLE);
        }
        setupButtons();
    }

    private void setupButtons() {
        // Setting 10 (false by default) shows the email reschedule button and prepares the
        // date-time dialog that the button opens.
        if (settings.isEnabled(10, false)) {
            rescheduleEmailButton = rootView.findViewById(R.id.btnRescheduleVisitEmail);
            rescheduleEmailButton.setVisibility(View.VISIBLE);
            String TAG_DATETIME_FRAGMENT = "TAG_DATETIME_FRAGMENT";
            // A dialog already registered under this tag is reused, so only a newly created one is
            // configured here; both get the listener.
            dateTimeDialog = (SwitchDateTimeDialogFragment) getChildFragmentManager().findFragmentByTag(TAG_DATETIME_FRAGMENT);
            if (dateTimeDialog == null) {
                // Init DateTimePicker
                dateTimeDialog = SwitchDateTimeDialogFragment.newInstance(getString(R.string.label_datetime_dialog),
                        getString(android.R.string.ok),
                        getString(android.R.string.cancel)
                );
                dateTimeDialog.setTheme(R.style.ZmSwitchDateTime);
                dateTimeDialog.set24HoursMode(android.text.format.DateFormat.is24HourFormat(context));
                dateTimeDialog.setTimeZone(TimeZone.getDefault());
            }
            // Set listener for date
            dateTimeDialog.setOnButtonClickListener(dateSetListener);
            rescheduleEmailButton.setOnClickListener(rescheduleEmailClickListener);
        }
        boolean show_scheduler = settings.isEnabled(17, false);
        // The scheduler button needs both a known customer and setting 17 enabled.
        if (customer == null || !show_scheduler) {
            return;
        }
        rescheduleButton = rootView.findViewById(R.id.btnRescheduleVisit);
        rescheduleButton.setVisibility(View.VISIBLE);
        rescheduleButton.setOnClickListener(rescheduleClickListener);
    }

    private void showConnectError() {
        hideProgress(false);
        // Cancelling the previous toast keeps repeated errors from queueing one toast after
        // another.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, R.string.error_connect_to_server, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void hideProgress(boolean hide) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected final Bundle buildState() {
        return null;
    }

    // Opens the calendar insert screen for a meeting with the customer at the chosen time
    public SwitchDateTimeDialogFragment.OnButtonClickListener dateSetListener = new SwitchDateTimeDialogFragment.OnButtonClickListener() {
        @Override
        public final void onPositiveButtonClick(Date calendar) {

            // customerCode and customerName come from showCustomerDetails; the email click
            // listener opens the dialog only when the code and display name are non-empty.
            String title = customerCode + " - " + customerName;
            long start = calendar.getTime();
            Integer duration_n = settings.getInt(11);
            // Setting 11 is read as seconds: 1800 gives 1,800,000 ms, a 30-minute event. A
            // missing, zero or negative value gives one hour (3,600,000 ms).
            long duration = ((duration_n != null && duration_n > 0) ? (duration_n * 1000L) : (3600 * 1000L));
            long end = start + duration;

            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
            // The calendar event item type lets the system route this ACTION_INSERT to a calendar
            // app.
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra(CalendarContract.Events.TITLE, title);
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, customerName);

            String attendent = settings.getString(12);
            // Setting 12, when not empty, is passed as the attendee email.
            if (!TextUtils.isEmpty(attendent)) {
                intent.putExtra(Intent.EXTRA_EMAIL, attendent);
            }
            startActivity(intent);
        }

    };

    public View.OnClickListener rescheduleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // Only setupButtons attaches this listener, and it runs only after a customer was
            // found, so customer is set here.
            Intent intent = new Intent(activity, ScheduleVisit.class);
            Bundle bundle = new Bundle();
            bundle.putLong("appUserId", activity.getCurrentAppUser().getAppUserId());
            bundle.putLong("customerId", customer.getId());
            intent.putExtras(bundle);
            // Started from the activity, so the result with request code 1090 goes to the
            // activity's onActivityResult rather than this fragment's.
            activity.startActivityForResult(intent, 1090);
		}
	};

	public View.OnClickListener rescheduleEmailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // Both the code and the display name must be present, since the calendar title is
            // built from the code.
            if (TextUtils.isEmpty(customerCode) || TextUtils.isEmpty(displayName)) {
                Toast.makeText(context, getString(R.string.customer_code_required), Toast.LENGTH_LONG).show();
            } else {
                dateTimeDialog.startAtCalendarView();
                // Shown under the same tag that setupButtons looks up, so a dialog restored by the
                // child fragment manager is found and reused.
                dateTimeDialog.show(getChildFragmentManager(), "TAG_DATETIME_FRAGMENT");
            }
		}
	};

}
