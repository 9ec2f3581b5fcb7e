/*
 * Binds each VisitDetails entry to a VisitViewHolder2 card that shows the customer, optional extra
 * fields and category, the planned date and time, check-in and check-out times, the address and a
 * set of status buttons. onBindViewHolder chooses the visible buttons from the visit's status
 * string and from where its start falls against the day bounds stored by refreshTimeWindow. Some
 * rows also get a details map on the more-options button through bindDetails. Two company flags
 * decide whether that map is built; loadSettings reads them at construction and again on a mode-1
 * event. setVisits only swaps the list reference, so the caller must notify the adapter before
 * rows are rebound.
 */
package com.renriro.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.visits.VisitViewHolder2;
import com.renriro.general.CompanyConfig2;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.renriro.ui.activities.MainActivity;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.db.VisitDetails;
import com.brarinix.zoemob.api.engine.ModeHolder;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Adapter that lists planned visits together with their customer data and status actions.
 */
public final class PlannedVisitsAdapter2 extends RecyclerView.Adapter {

    /**
     * activity is handed to every view holder; context is the same object and is used for
     * resources, fonts and locale formats.
     */
    private MainActivity activity;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts as an empty list and is replaced by setVisits; getItemCount treats null as zero rows,
     * while onBindViewHolder reads it directly.
     */
    private List<VisitDetails> visits;

    /**
     * The three ids are only passed unchanged to each VisitViewHolder2 created in
     * onCreateViewHolder.
     */
    private Long userId;
    private Long companyId;
    private Long ownerId;

    /**
     * When false, rows show their 1-based position, the action-button area and the planned time
     * range; when true, only finished visits keep the button area.
     */
    private boolean hideRowNumbers;
    /**
     * Pixel value of 6dp, set in the constructor and used as bottom padding under each extra-field
     * line.
     */
    private int padding;
    private boolean hideActions;

    /**
     * timeFormat and dateFormat are switched to UTC in the constructor; endTimeFormat keeps the
     * locale formatter's default zone and only formats check-in and check-out times.
     */
    private DateFormat timeFormat;
    private DateFormat endTimeFormat;
    private DateFormat dateFormat;

    private Typeface typeface;

    private boolean showNotes;
    private boolean showTimes;

    /**
     * Day bounds in seconds, filled by refreshTimeWindow: endOfToday receives the start-of-day
     * value and startOfToday the end-of-day value, and onBindViewHolder compares starts against
     * them as stored.
     */
    private int endOfToday;
    private int startOfToday;

    public PlannedVisitsAdapter2(final MainActivity activity, final Long ownerId,
                                final Long userId, final Long companyId) {
        // Defaults before any settings are read; showNotes and showTimes are overwritten by
        // loadSettings at the end of the constructor.
        this.hideRowNumbers = false;
        this.padding = 0;
        this.hideActions = false;
        this.visits = new ArrayList<>();
        this.showNotes = false;
        this.showTimes = false;

        this.context = activity;
        this.activity = activity;
        this.userId = userId;
        this.companyId = companyId;
        this.ownerId = ownerId;
        this.inflater = LayoutInflater.from(activity);
        this.hideRowNumbers = false;

        // Locale-aware formats, so the order and style of date and time text follow the device
        // settings.
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(this.context);
        this.endTimeFormat = android.text.format.DateFormat.getTimeFormat(this.context);
        this.dateFormat = android.text.format.DateFormat.getDateFormat(this.context);

        this.padding = GeneralHelper.dpToPx(6, this.context);

        this.typeface = ResourcesCompat.getFont(this.context, R.font.roboto_regular);

        // Planned start and end are formatted in UTC, so the clock time shown is the stored
        // seconds read as UTC wall time, not shifted by the device's time zone.
        this.timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The day bounds are taken once here and stay fixed until refreshTimeWindow is called
        // again.
        refreshTimeWindow();
        loadSettings();
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of an exception.
        return this.visits != null ? this.visits.size() : 0;
    }

    /**
     * Keeps the given reference without copying or notifying, so later changes to that list show
     * up only after the adapter is told to rebind.
     */
    public void setVisits(final List<VisitDetails> visits) {
        this.visits = visits;
    }

    /**
     * Recomputes the day bounds from the current clock; rows are classified against the day of the
     * last call, so after midnight a caller must call this again and rebind.
     */
    public void refreshTimeWindow() {
        final Calendar c = Calendar.getInstance();

        c.setTimeInMillis(System.currentTimeMillis());
        // Stores the start-of-day seconds in endOfToday and the end-of-day seconds in
        // startOfToday; the comparisons in onBindViewHolder depend on this assignment.
        this.endOfToday = CommonUtils.getStartOfDaySeconds(c);
        this.startOfToday = CommonUtils.getEndOfDaySeconds(c);
    }

    /**
     * Runs on the main thread when EventBus delivers a ModeHolder to this subscriber; only mode 1
     * reloads the flags, and rows already bound keep their old more-options state until they are
     * rebound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final ModeHolder event) {
        if (event == null) {
            return;
        }

        if (event.getMode() == 1) {
            loadSettings();
        }
    }

    /**
     * Copies company flags 8 and 17 into showNotes and showTimes; the application context must be
     * a ZmApplication, or the cast throws ClassCastException.
     */
    private void loadSettings() {
        final ZmApplication app = (ZmApplication) this.context.getApplicationContext();
        final CompanyConfig2 config = app.getCompanyConfig();

        this.showNotes = config.isEnabled(8, false);
        this.showTimes = config.isEnabled(17, false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Inflates with the parent so the row gets RecyclerView layout params, but does not attach
        // it, because RecyclerView adds the view itself.
        final View v = this.inflater.inflate(R.layout.planned_visit_new_row, parent, false);
        // Each created holder carries the activity and the three ids; binding data is applied
        // later in onBindViewHolder.
        final VisitViewHolder2 holder = new VisitViewHolder2(this.activity, v, this.ownerId, this.userId, this.companyId);

        return holder;
    }

    /**
     * Puts a map on the more-options button's tag. Key 0 always holds the customer's server id.
     * Key 2 holds the visit's row id when showNotes is set. Key 1 holds the planned visit's
     * foreign id when showTimes is set, the id is not negative, and the visit has not ended.
     * INVISIBLE keeps the button's space in the layout.
     */
    private void bindDetails(final VisitViewHolder2 holder, final Visit visit) {
        if (this.showNotes || this.showTimes) {
            final Map<Integer, Object> details = new HashMap<Integer, Object>();
            final boolean checkinAvailable;
            int now;

            if (this.showNotes) {
                details.put(2, visit.getRowId());
            }

            if (this.showTimes) {
                now = CommonUtils.currentSeconds();
                // The comparison is strict: with an end time of 1200 and now equal to 1200,
                // checkinAvailable is false and key 1 is left out.
                checkinAvailable = now < visit.getEndTime(false);

                // A foreign id of 0 passes this test, while -1 does not.
                if (visit.getPlannedVisitForeignId() >= 0 && checkinAvailable) {
                    details.put(1, visit.getPlannedVisitForeignId());
                }
            }

            // Key 0 is written whichever flag is set, so the map is never empty when the button is
            // shown.
            details.put(0, visit.getCustomerForeignId());

            holder.moreOptionsButton.setVisibility(View.VISIBLE);
            // A new map replaces the tag on every bind, so no entries carry over from the visit a
            // recycled holder showed before.
            holder.moreOptionsButton.setTag(details);
        } else {
            holder.moreOptionsButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only creates VisitViewHolder2 instances.
        final VisitViewHolder2 h = (VisitViewHolder2) holder;
        final VisitDetails visitDetails = this.visits.get(position);
        final Visit v = visitDetails.getVisit();
        final CustomerInfo customerInfo = visitDetails.getCustomer();
        final boolean isTechnicianVisit = v.isTechnicianVisit();
        final int start = v.getStartTime(true);
        final int checkinTime = v.getCheckinTime();
        final int checkoutTime = v.getCheckoutTime();
        // getPStatus must return non-null, because equalsIgnoreCase is called on it in every
        // button branch below.
        final String status = v.getPStatus();
        // With start-of-day S stored in endOfToday and end-of-day E in startOfToday: for S=86400
        // and E=172799, a start of 90000 makes both flags true, 80000 makes only beforeToday true,
        // and 180000 makes only afterToday true.
        final boolean beforeToday = v.getStartTime(false) < this.startOfToday;
        final boolean afterToday = v.getStartTime(false) >= this.endOfToday;

        // Holders are recycled, so every tag is cleared first; otherwise a row could still carry
        // the visit it showed earlier.
        h.card.setTag(null);
        h.checkInButton.setTag(null);
        h.checkOutButton.setTag(null);
        h.checkWaitButton.setTag(null);
        h.canceledButton.setTag(null);
        h.actionButtons.setTag(null);
        h.detailsButton.setTag(null);

        // All status buttons start hidden, so each branch below only has to reveal its own.
        h.checkInButton.setVisibility(View.GONE);
        h.checkOutButton.setVisibility(View.GONE);
        h.checkWaitButton.setVisibility(View.GONE);
        h.expiredButton.setVisibility(View.GONE);
        h.canceledButton.setVisibility(View.GONE);
        h.detailsButton.setVisibility(View.GONE);
        h.continueButton.setVisibility(View.GONE);
        h.categoriesLayout.setVisibility(View.GONE);

        if (customerInfo != null) {
            // Asks the customer for the extra fields configured for the "list" screen; an empty or
            // null result hides the extra-field area.
            final List<CustomerInfo.ScreenLabel> customerScreensLabel = customerInfo.getExtraFields(this.context, "list");

            if(customerScreensLabel != null && customerScreensLabel.size() > 0){
                Logger.log("RobinPlannedVisitsNewAdapter", "customerScreensLabel != null and size >= 0");

                h.extraFieldsLayout.setVisibility(View.VISIBLE);
                // Earlier lines are removed first, because a recycled row would otherwise pile up
                // fields from previously shown customers.
                h.extraFieldsLayout.removeAllViews();

                // One TextView per field under every label: the label title in dark grey, three
                // non-breaking spaces, then the value in a lighter grey, built as HTML with the
                // value inserted as-is.
                for (CustomerInfo.ScreenLabel screenLabel : customerScreensLabel){
                    for (CustomerInfo.Label label : screenLabel.getLabels()) {
                        for(CustomerInfo.ExtraField extraField : label.getFields()){
                            final String fieldText = "<font color='#383838'>" + label.getTitle() + "</font>&nbsp;&nbsp;&nbsp;<font color='#6B6B6B'>" + extraField.getValue() + "</font>";
                            final TextView pt = new TextView(this.context);

                            pt.setText(fieldText);
                            pt.setTypeface(this.typeface);
                            pt.setPadding(0,0,0, this.padding);
                            pt.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
                            pt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);

                            // On Android N and later the mode argument is required; both calls
                            // parse the same legacy-style markup.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                pt.setText(Html.fromHtml(fieldText, Html.FROM_HTML_MODE_LEGACY));
                            } else{
                                pt.setText(Html.fromHtml(fieldText));
                            }

                            h.extraFieldsLayout.addView(pt);
                        }
                    }
                }
            } else {
                h.extraFieldsLayout.setVisibility(View.GONE);
            }

            String customerString = customerInfo.getName();
            final String customerCode = customerInfo.getForeignCode();

            // Prefixes a non-empty code, e.g. code "C12" and name "Corner Shop" give "C12 - Corner
            // Shop".
            if (!TextUtils.isEmpty(customerCode)) {
                customerString = customerCode + " - " + customerString;
            }

            h.customerNameText.setText(customerString);

            h.categoriesLayout.setVisibility(View.GONE);
            // customerString is reused for the category: title "Retail" with first subcategory
            // "Kiosk" shows "Retail: Kiosk", and an empty title keeps the category row hidden.
            final CustomerInfo.Category2 category = customerInfo.getLastCategory();
            if(category != null){
                customerString = category.getTitle();
                if(!TextUtils.isEmpty(customerString)){
                    final List<CustomerInfo.SubCategory> subcategories = category.getSubCategories();
                    if(subcategories != null && subcategories.size() > 0){
                        customerString += ": " + subcategories.get(0).getTitle();
                    }
                    if(!TextUtils.isEmpty(customerString)){
                        h.categoriesLayout.setVisibility(View.VISIBLE);
                        h.categoryText.setText(customerString);
                    }
                }
            }
        } else {
            // Without a customer record, the visit's custom customer text is shown;
            // categoriesLayout is already hidden from the reset above.
            h.customerNameText.setText(v.getCustomCustomer());
            h.extraFieldsLayout.setVisibility(View.GONE);
        }

        if (!this.hideRowNumbers) {
            h.orderText.setVisibility(View.VISIBLE);
            // Positions are 0-based, so the first row shows "1".
            h.orderText.setText("" + (position + 1));
        } else {
            h.orderText.setVisibility(View.GONE);
        }

        h.finishedButton.setVisibility(View.GONE);
        h.detailsButton.setVisibility(View.GONE);

        // By default the card carries the real visit; some branches below replace this tag with a
        // new Visit holding a negative row id.
        h.card.setTag(v);

        if (!this.hideRowNumbers) {
            // The button area is visible whenever row numbers are shown, even when hideActions
            // leaves every button inside it hidden.
            h.actionButtons.setVisibility(View.VISIBLE);

            if (!this.hideActions) {
                // Rows whose start is before the end-of-day value, that is today or earlier, are
                // handled here by status; a status outside p, w, s, soff, f, foff and c leaves
                // every status button hidden.
                if (beforeToday) {
                    h.actionButtons.setVisibility(View.VISIBLE);

                    if (status.equalsIgnoreCase("p")) {
                        // Status p with a start at or after the start of day gets check-in and the
                        // more-options details.
                        if (afterToday) {
                            h.checkInButton.setVisibility(View.VISIBLE);
                            h.checkOutButton.setVisibility(View.GONE);
                            h.checkWaitButton.setVisibility(View.GONE);
                            h.expiredButton.setVisibility(View.GONE);
                            h.canceledButton.setVisibility(View.GONE);
                            bindDetails(h, v);
                        } else {
                            // Status p with a start before the start of day shows the expired
                            // button instead.
                            h.checkInButton.setVisibility(View.GONE);
                            h.checkInButton.setVisibility(View.GONE);
                            h.checkOutButton.setVisibility(View.GONE);
                            h.expiredButton.setVisibility(View.VISIBLE);
                            h.canceledButton.setVisibility(View.GONE);

                            // the card is tagged with a placeholder visit carrying a marker id
                            final Visit dummyVisit = new Visit();
                            dummyVisit.setRowId(-15L);

                            h.card.setTag(dummyVisit);
                        }
                    } else if (status.equalsIgnoreCase("w")) {
                        // Status w shows only the wait button.
                        h.checkInButton.setVisibility(View.GONE);
                        h.checkOutButton.setVisibility(View.GONE);
                        h.checkWaitButton.setVisibility(View.VISIBLE);
                        h.expiredButton.setVisibility(View.GONE);
                        h.canceledButton.setVisibility(View.GONE);
                    } else if (status.equalsIgnoreCase("s") || status.equalsIgnoreCase("soff")) {
                        // Status s or soff shows check-out and the continue button, which was
                        // reset to GONE above.
                        h.checkInButton.setVisibility(View.GONE);
                        h.checkOutButton.setVisibility(View.VISIBLE);
                        h.continueButton.setVisibility(View.VISIBLE);
                        h.checkWaitButton.setVisibility(View.GONE);
                        h.expiredButton.setVisibility(View.GONE);
                        h.canceledButton.setVisibility(View.GONE);
                    } else if (status.equalsIgnoreCase("f") || status.equalsIgnoreCase("foff")) {
                        // Status f or foff shows the finished and details buttons.
                        h.checkInButton.setVisibility(View.GONE);
                        h.checkOutButton.setVisibility(View.GONE);
                        h.checkWaitButton.setVisibility(View.GONE);
                        h.expiredButton.setVisibility(View.GONE);
                        h.finishedButton.setVisibility(View.VISIBLE);
                        h.detailsButton.setVisibility(View.VISIBLE);
                        h.canceledButton.setVisibility(View.GONE);
                    } else if (status.equalsIgnoreCase("c")) {
                        h.checkInButton.setVisibility(View.GONE);
                        h.checkOutButton.setVisibility(View.GONE);
                        h.checkWaitButton.setVisibility(View.GONE);
                        h.expiredButton.setVisibility(View.GONE);
                        h.finishedButton.setVisibility(View.GONE);
                        h.detailsButton.setVisibility(View.GONE);
                        // Only the canceled button gets the visit as its tag; the other buttons
                        // keep the null set at the start.
                        h.canceledButton.setTag(v);
                        h.canceledButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Rows starting at or after the end-of-day value show finished or canceled
                    // buttons for those statuses; any other status gets the more-options details,
                    // and the card's tag is replaced by a new Visit with row id -10.
                    if (status.equalsIgnoreCase("f") || status.equalsIgnoreCase("foff")) {
                        h.actionButtons.setVisibility(View.VISIBLE);
                        h.checkInButton.setVisibility(View.GONE);
                        h.checkOutButton.setVisibility(View.GONE);
                        h.expiredButton.setVisibility(View.GONE);
                        h.finishedButton.setVisibility(View.VISIBLE);
                        h.detailsButton.setVisibility(View.VISIBLE);
                        h.canceledButton.setVisibility(View.GONE);
                    } else if (status.equalsIgnoreCase("c")) {
                        h.checkInButton.setVisibility(View.GONE);
                        h.checkOutButton.setVisibility(View.GONE);
                        h.checkWaitButton.setVisibility(View.GONE);
                        h.expiredButton.setVisibility(View.GONE);
                        h.finishedButton.setVisibility(View.GONE);
                        h.detailsButton.setVisibility(View.GONE);
                        h.canceledButton.setTag(v);
                        h.canceledButton.setVisibility(View.VISIBLE);
                    } else {
                        bindDetails(h, v);
                        final Visit dummyVisit = new Visit();
                        dummyVisit.setRowId(-10L);
                        h.card.setTag(dummyVisit);
                    }
                }
            } else {
                // With hideActions set, the container stays visible but every status button is
                // hidden.
                h.checkInButton.setVisibility(View.GONE);
                h.checkOutButton.setVisibility(View.GONE);
                h.checkWaitButton.setVisibility(View.GONE);
                h.expiredButton.setVisibility(View.GONE);
                h.canceledButton.setVisibility(View.GONE);
                h.finishedButton.setVisibility(View.GONE);
                h.detailsButton.setVisibility(View.GONE);
            }
        } else {
            // With row numbers hidden, only finished visits (f or foff) keep the button area with
            // the finished and details buttons.
            if (status.equalsIgnoreCase("f") || status.equalsIgnoreCase("foff")) {
                h.actionButtons.setVisibility(View.VISIBLE);
                h.checkInButton.setVisibility(View.GONE);
                h.checkOutButton.setVisibility(View.GONE);
                h.expiredButton.setVisibility(View.GONE);
                h.finishedButton.setVisibility(View.VISIBLE);
                h.detailsButton.setVisibility(View.VISIBLE);
                h.canceledButton.setVisibility(View.GONE);
            } else {
                h.actionButtons.setVisibility(View.GONE);
            }
        }

        // One Date is reused for every timestamp below and reset before each format call.
        final Date d = new Date();

        d.setTime(CommonUtils.secondsToMillis(start));

        // The date alone is shown for technician visits and when row numbers are hidden.
        String visitInfo = this.dateFormat.format(d);

        // Appends start and end times; a start at 09:00 UTC with a duration of 2700 seconds yields
        // "date - 09:00 - 09:45", because the duration is added in seconds before conversion.
        if (!this.hideRowNumbers && !isTechnicianVisit) {
            final String timeText;
            final int end = start + v.getDuration();

            timeText = this.timeFormat.format(d);

            d.setTime(CommonUtils.secondsToMillis(end));
            visitInfo += " - " + timeText + " - " + this.timeFormat.format(d);
        }

        h.visitDateText.setText(visitInfo);

        // The scheduler row is shown only for a non-empty name.
        if (!TextUtils.isEmpty(v.getScheduledBy())) {
            h.scheduledByLayout.setVisibility(View.VISIBLE);
            h.scheduledByText.setText(v.getScheduledBy());
        } else {
            h.scheduledByLayout.setVisibility(View.GONE);
        }

        // A check-in time of zero or below hides the row; the date is rendered in UTC but the time
        // through endTimeFormat in the default zone.
        if (checkinTime > 0) {
            d.setTime(CommonUtils.secondsToMillis(checkinTime));
            h.dateLayout.setVisibility(View.VISIBLE);
            h.dateText.setText(this.dateFormat.format(d) + " - " + this.endTimeFormat.format(d));
        } else {
            h.dateLayout.setVisibility(View.GONE);
        }

        // Check-out follows the same rule and formats as check-in.
        if (checkoutTime > 0) {
            d.setTime(CommonUtils.secondsToMillis(checkoutTime));
            h.outDateLayout.setVisibility(View.VISIBLE);
            h.outDateText.setText(this.dateFormat.format(d) + " - " + this.endTimeFormat.format(d));
        } else {
            h.outDateLayout.setVisibility(View.GONE);
        }

        // Address
        h.addressText.setVisibility(View.VISIBLE);

        // A customer's formatted address wins; otherwise the visit's own address text is used, and
        // an empty one hides the field.
        if (customerInfo != null) {
            h.addressText.setText(customerInfo.formatAddress(this.context));
        } else {
            String address = v.getComplete();

            if (!TextUtils.isEmpty(address)) {
                h.addressText.setText(address);
            } else {
                h.addressText.setVisibility(View.GONE);
            }
        }

        // Set last, after the reset to null at the top, so the button area always holds the visit
        // currently bound.
        h.actionButtons.setTag(v);
    }
}
