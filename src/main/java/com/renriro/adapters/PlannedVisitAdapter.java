/*
 * Binds a list of planned visits to RecyclerView rows. Each row shows the visit title, the
 * customer's details or a custom customer name, extra fields and category, a 1-based order number,
 * the planned date and time window, actual check-in and check-out times and an address. The status
 * buttons shown depend on the visit's status and on where its start time falls against today's
 * bounds. The constructor fixes those bounds, the date formats, the icons and a config flag once,
 * and every later bind reads them. Views are tagged with the row's Visit, or with a placeholder
 * Visit whose row id is -10 or -15.
 */
package com.renriro.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.visits.VisitActionsViewHolder;
import com.renriro.general.CompanyConfig2;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.renriro.ui.activities.MainActivity;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.db.VisitDetails;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public final class PlannedVisitAdapter extends RecyclerView.Adapter {

    /**
     * Set to false both here and in the constructor. When true, the order number and time range
     * are hidden, and the action area is shown only for finished visits.
     */
    private boolean hideNumbers = false;

    private Context context;
    private MainActivity activity;
    private LayoutInflater inflater;

    /**
     * Holds whatever list setVisits passes in, which may be null. getItemCount reports zero in
     * that case, so no rows get bound.
     */
    private List<VisitDetails> items = new ArrayList<>();

    /**
     * timeFormat and dateFormat are switched to UTC in the constructor, while rangeTimeFormat
     * keeps the device's default zone. Planned times are therefore printed as UTC clock values,
     * and actual check-in and check-out times as local ones.
     */
    private DateFormat timeFormat;
    private DateFormat dateFormat;

    private Drawable doneIcon;
    private Drawable clearIcon;
    private Drawable smallClearIcon;

    /**
     * dayStart and dayEnd are second-based bounds of the day on which the adapter was built. They
     * are not recomputed, so rows bound after midnight still compare against the construction day.
     */
    private int dayStart;
    private int dayEnd;

    private DateFormat rangeTimeFormat;
    private Drawable roleIcon;
    /**
     * Bottom padding in pixels for each generated extra-field TextView, converted from 6dp in the
     * constructor.
     */
    private int padding = 0;

    /**
     * Once lockActions sets this, nothing in this class clears it. While it is set, bound rows
     * hide the check-in, check-out, wait and expired buttons.
     */
    private boolean actionsLocked = false;
    /**
     * Read once from CompanyConfig2 option 8, defaulting to false. It decides whether open visits
     * outside today get a tagged cancel icon.
     */
    private boolean showExtras = false;

    @Override
    public int getItemCount() {
        // Guards against a null list stored by setVisits.
        if (items != null)
            return items.size();
        else
            return 0;
    }

    /** Stores the caller's list by reference; the caller notifies the RecyclerView. */
    public void setVisits(List<VisitDetails> visits) {
        items = visits;
    }

    public void lockActions() {
        // Only rows bound after this call are affected, so the caller has to refresh the list for
        // visible rows to change.
        actionsLocked = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.planned_visit_row, viewGroup, false);
        final VisitActionsViewHolder holder = new VisitActionsViewHolder(activity, view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final VisitActionsViewHolder holder = (VisitActionsViewHolder) viewHolder;
        // VisitDetails pairs a Visit with an optional CustomerInfo, and the customer may be null.
        VisitDetails vd = items.get(position);

        final Visit visit = vd.getVisit();
        CustomerInfo customer = vd.getCustomer();
        holder.infoImage.setImageDrawable(roleIcon);
        holder.cancelImage.setImageDrawable(smallClearIcon);

        // Holders are recycled, so every tag and the cancel icon's visibility are cleared first.
        // Without this, a row could keep the previous visit's tags.
        holder.cancelImage.setVisibility(View.GONE);
        holder.rootView.setTag(null);
        holder.checkInButton.setTag(null);
        holder.checkOutButton.setTag(null);
        holder.checkWaitButton.setTag(null);
        holder.infoLayout.setTag(null);
        holder.cancelImage.setTag(null);

        // title
        String title = visit.getVisitTitle();
        if (!TextUtils.isEmpty(title)) {
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText(title);
        } else {
            holder.titleText.setVisibility(View.GONE);
        }

        // category
        holder.categoryLayout.setVisibility(View.GONE);
        boolean hasCustomer = false;
        if (customer != null) {
            // Extra fields for the "list" screen become one TextView per field. The layout is
            // emptied first so that a recycled row does not pile up views from earlier binds.
            List<CustomerInfo.ScreenLabel> screenLabels = customer.getExtraFields(context, "list");
            if (screenLabels != null && screenLabels.size() > 0) {
                holder.extraFieldsLayout.setVisibility(View.VISIBLE);
                holder.extraFieldsLayout.removeAllViews();

                for (CustomerInfo.ScreenLabel screenLabel : screenLabels) {
                    for (CustomerInfo.Label label: screenLabel.getLabels()) {
                        for (CustomerInfo.ExtraField extraField: label.getFields()) {
                            // The label title and field value are wrapped in colored font tags and
                            // rendered as HTML.
                            String text = "<font color='#F05F40'>" + label.getTitle() + "</font>" + " " + "<font color='#484848'>" + extraField.getValue() + "</font>";
                            TextView textView = new TextView(context);
                            textView.setText(text);
                            textView.setPadding(0, 0, 0, padding);
                            textView.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);

                            // The flag-taking Html.fromHtml overload exists from API 24, and older
                            // devices use the single-argument form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                textView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                textView.setText(Html.fromHtml(text));
                            }

                            holder.extraFieldsLayout.addView(textView);
                        }
                    }
                }
            } else {
                holder.extraFieldsLayout.setVisibility(View.GONE);
            }
            hasCustomer = true;
            holder.infoLayout.setVisibility(View.VISIBLE);
            holder.weightRatingBar.setVisibility(View.VISIBLE);

            String customerName = customer.getName();
            String code = customer.getForeignCode();
            // A non-empty foreign code is prefixed, so code "A12" and name "Store" display as "A12
            // - Store".
            if (!TextUtils.isEmpty(code))
                customerName = code + " - " + customerName;
            holder.customerNameText.setText(customerName);
            holder.weightRatingBar.setRating(customer.getWeight());

            // Only the first subcategory is shown, for example "Retail: Small". If the category
            // title is empty or missing, the layout stays hidden from the reset above, and it is
            // also hidden when there are no subcategories.
            CustomerInfo.Category2 category2 = customer.getLastCategory();
            if (category2 != null) {
                String cat = category2.getTitle();
                if (!TextUtils.isEmpty(cat)) {
                    holder.categoryLayout.setVisibility(View.VISIBLE);

                    LinkedList<CustomerInfo.SubCategory> subCats = category2.getSubCategories();
                    if (subCats != null && subCats.size() > 0) {
                        CustomerInfo.SubCategory subCat = subCats.get(0);
                        String text = cat + ": " + subCat.getTitle();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            holder.categoryText.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            holder.categoryText.setText(Html.fromHtml(text));
                        }
                    } else {
                        holder.categoryLayout.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            holder.infoLayout.setVisibility(View.GONE);
            holder.extraFieldsLayout.setVisibility(View.GONE);
            holder.customerNameText.setText(visit.getCustomCustomer());
            holder.weightRatingBar.setVisibility(View.GONE);
        }

        // The role check runs last and overrides the rating bar visibility set in the customer
        // branch.
        if (ZmApplication.isUserRole(context)) {
            holder.weightRatingBar.setVisibility(View.GONE);
            holder.starTitleText.setVisibility(View.VISIBLE);
        } else {
            if (hasCustomer)
                holder.weightRatingBar.setVisibility(View.VISIBLE);
            holder.starTitleText.setVisibility(View.GONE);
        }

        if (!hideNumbers) {
            holder.orderText.setVisibility(View.VISIBLE);
            // Position 0 displays as "1".
            holder.orderText.setText(String.valueOf(position + 1));
        } else {
            holder.orderText.setVisibility(View.GONE);
        }

        // When isTechnicianVisit is true, the planned time range below is hidden.
        boolean isRecurring = visit.isTechnicianVisit();
        int eventStart = visit.getStartTime(true);
        int startTime = visit.getCheckinTime();
        int endTime = visit.getCheckoutTime();
        String status = visit.getPStatus();
        // isToday only checks that the start is before today's end, so earlier days count too, and
        // isExpired marks those. With dayStart 1000 and dayEnd 87399, a start of 500 is both today
        // and expired, 50000 is today and not expired, and 90000 is neither.
        boolean isToday = (visit.getStartTime(false) < dayEnd);
        boolean isExpired = (visit.getStartTime(false) < dayStart);

        // Shown in place of the checked-time text when there is no check-in or check-out.
        String str = "";

        holder.finishedImage.setVisibility(View.GONE);
        // The real visit is the default tag, and the expired and not-today branches replace it
        // with a placeholder.
        holder.rootView.setTag(visit);

        if (!hideNumbers) {
            holder.actionButtonsLayout.setVisibility(View.VISIBLE);
            if (!actionsLocked) {
                if (isToday) {
                    // planned is today
                    holder.actionButtonsLayout.setVisibility(View.VISIBLE);
                    // getPStatus must be non-null here, since equalsIgnoreCase is called on it.
                    // Codes are compared without regard to case.
                    if (status.equalsIgnoreCase("p")) { // planned
                        if (!isExpired) { // not expired
                            holder.checkInButton.setVisibility(View.VISIBLE);
                            holder.checkOutButton.setVisibility(View.GONE);
                            holder.checkWaitButton.setVisibility(View.GONE);
                            holder.expiredButton.setVisibility(View.GONE);
                            holder.cancelImage.setVisibility(View.VISIBLE);

                            // All three buttons are tagged with the visit, whichever of them is
                            // visible.
                            holder.checkInButton.setTag(visit);
                            holder.checkOutButton.setTag(visit);
                            holder.checkWaitButton.setTag(visit);
                            holder.cancelImage.setTag(visit);

                        } else { // expired
                            holder.checkInButton.setVisibility(View.GONE);
                            holder.checkWaitButton.setVisibility(View.GONE);
                            holder.checkOutButton.setVisibility(View.GONE);
                            holder.expiredButton.setVisibility(View.VISIBLE);

                            // set -15 to root view
                            Visit visit2 = new Visit();
                            visit2.setRowId(-15L);
                            holder.rootView.setTag(visit2);
                        }
                    } else if (status.equalsIgnoreCase("w")) { // wait-start
                        holder.checkInButton.setVisibility(View.GONE);
                        holder.checkOutButton.setVisibility(View.GONE);
                        holder.checkWaitButton.setVisibility(View.VISIBLE);
                        holder.expiredButton.setVisibility(View.GONE);

                        // As in the planned case, every button is tagged, and only the wait button
                        // is shown.
                        holder.checkInButton.setTag(visit);
                        holder.checkOutButton.setTag(visit);
                        holder.checkWaitButton.setTag(visit);
                    } else if (status.equalsIgnoreCase("s") || status.equalsIgnoreCase("soff")) { // started
                        holder.checkInButton.setVisibility(View.GONE);
                        holder.checkOutButton.setVisibility(View.VISIBLE);
                        holder.checkWaitButton.setVisibility(View.GONE);
                        holder.expiredButton.setVisibility(View.GONE);

                        holder.checkInButton.setTag(visit);
                        holder.checkOutButton.setTag(visit);
                        holder.checkWaitButton.setTag(visit);
                    } else if (status.equalsIgnoreCase("f") || status.equalsIgnoreCase("foff")) { // finished
                        holder.checkInButton.setVisibility(View.GONE);
                        holder.checkOutButton.setVisibility(View.GONE);
                        holder.checkWaitButton.setVisibility(View.GONE);
                        holder.expiredButton.setVisibility(View.GONE);

                        holder.finishedImage.setVisibility(View.VISIBLE);
                        holder.finishedImage.setImageDrawable(doneIcon);

                        // Finished visits get the done icon on a light blue circle, and cancelled
                        // ones the clear icon on gray.
                        setCircleBackground(holder.finishedImage, ContextCompat.getDrawable(context, R.drawable.bg_circle_blue_light));
                    } else if (status.equalsIgnoreCase("c")) { // cancelled
                        holder.checkInButton.setVisibility(View.GONE);
                        holder.checkOutButton.setVisibility(View.GONE);
                        holder.checkWaitButton.setVisibility(View.GONE);
                        holder.expiredButton.setVisibility(View.GONE);

                        holder.finishedImage.setVisibility(View.VISIBLE);
                        holder.finishedImage.setImageDrawable(clearIcon);

                        setCircleBackground(holder.finishedImage, ContextCompat.getDrawable(context, R.drawable.bg_circle_gray));
                    }
                } else { // not today
                    // For visits outside today, only finished and cancelled visits show an
                    // indicator.
                    if (status.equalsIgnoreCase("f") || status.equalsIgnoreCase("foff")) { // finished
                        holder.actionButtonsLayout.setVisibility(View.VISIBLE);
                        holder.checkInButton.setVisibility(View.GONE);
                        holder.checkOutButton.setVisibility(View.GONE);
                        holder.expiredButton.setVisibility(View.GONE);

                        holder.finishedImage.setVisibility(View.VISIBLE);
                        holder.finishedImage.setImageDrawable(doneIcon);

                        setCircleBackground(holder.finishedImage, ContextCompat.getDrawable(context, R.drawable.bg_circle_blue_light));
                    } else if (status.equalsIgnoreCase("c")) { // cancelled
                        holder.checkInButton.setVisibility(View.GONE);
                        holder.checkOutButton.setVisibility(View.GONE);
                        holder.checkWaitButton.setVisibility(View.GONE);
                        holder.expiredButton.setVisibility(View.GONE);

                        holder.finishedImage.setVisibility(View.VISIBLE);
                        holder.finishedImage.setImageDrawable(clearIcon);
                        holder.cancelImage.setVisibility(View.GONE);

                        setCircleBackground(holder.finishedImage, ContextCompat.getDrawable(context, R.drawable.bg_circle_gray));
                    } else { // otherwise
                        // The cancel icon is offered here only when the config flag is on. Its tag
                        // is cleared otherwise, so a recycled row cannot carry an earlier visit.
                        if (showExtras) {
                            holder.cancelImage.setTag(visit);
                            holder.cancelImage.setVisibility(View.VISIBLE);
                        } else {
                            holder.cancelImage.setVisibility(View.GONE);
                            holder.cancelImage.setTag(null);
                        }

                        // Open visits outside today hide the whole action area, and the row tag
                        // becomes a placeholder with row id -10.
                        holder.actionButtonsLayout.setVisibility(View.GONE);
                        // set -10 to root view
                        Visit visit2 = new Visit();
                        visit2.setRowId(-10L);
                        holder.rootView.setTag(visit2);
                    }
                }
            } else {
                // With actions locked, every button is hidden, but the action area's own
                // visibility stays as set above.
                holder.checkInButton.setVisibility(View.GONE);
                holder.checkOutButton.setVisibility(View.GONE);
                holder.checkWaitButton.setVisibility(View.GONE);
                holder.expiredButton.setVisibility(View.GONE);
            }
        } else {
            // With numbers hidden, only finished visits show the done icon, and every other status
            // hides the action area.
            if (status.equalsIgnoreCase("f") || status.equalsIgnoreCase("foff")) { // finished
                holder.actionButtonsLayout.setVisibility(View.VISIBLE);
                holder.checkInButton.setVisibility(View.GONE);
                holder.checkOutButton.setVisibility(View.GONE);
                holder.expiredButton.setVisibility(View.GONE);

                holder.finishedImage.setVisibility(View.VISIBLE);
                holder.finishedImage.setImageDrawable(doneIcon);
            } else {
                holder.actionButtonsLayout.setVisibility(View.GONE);
            }
        }

        // date
        Date eventDate = new Date();
        // Visit times are in seconds and are converted to milliseconds for Date.
        eventDate.setTime(CommonUtils.secondsToMillis(eventStart));
        holder.dateText.setText(dateFormat.format(eventDate) + " - ");

        // time
        if (!hideNumbers) {
            if (!isRecurring) {
                holder.timeText.setVisibility(View.VISIBLE);
                // The end is the start plus the duration in seconds. A start of 36000 with a
                // duration of 5400 gives 41400, which prints in UTC as 10:00 to 11:30 in the
                // locale's time format.
                int end = eventStart + visit.getDuration();
                String timeRang = timeFormat.format(eventDate);
                // eventDate is reused from here on, so after this line it holds the end time, not
                // the start.
                eventDate.setTime(CommonUtils.secondsToMillis(end));
                timeRang += " - " + timeFormat.format(eventDate);
                holder.timeText.setText(timeRang);
            } else {
                holder.timeText.setVisibility(View.GONE);
            }
        } else {
            holder.timeText.setVisibility(View.GONE);
        }

        // scheduled by
        String scheduledBy = visit.getScheduledBy();
        if (!TextUtils.isEmpty(scheduledBy)) {
            holder.scheduledByLayout.setVisibility(View.VISIBLE);
            holder.scheduledByText.setText(scheduledBy);
        } else {
            holder.scheduledByLayout.setVisibility(View.GONE);
        }

        // actual time
        String startTimeText = "";
        // A value of zero or less counts as no check-in, which leaves the start text empty.
        if (startTime > 0) {
            Date startDate = new Date();
            startDate.setTime(CommonUtils.secondsToMillis(startTime));
            startTimeText = rangeTimeFormat.format(startDate);
        }

        // The default is a single space, so a visit with only a check-in reads as its start time
        // followed by " -  ".
        String endTimeText = " ";
        if (endTime > 0) {
            eventDate.setTime(CommonUtils.secondsToMillis(endTime));
            endTimeText = rangeTimeFormat.format(eventDate);
        }

        String time = startTimeText + " - " + endTimeText;

        // time checked
        holder.timeCheckedText.setText((startTime > 0 || endTime > 0) ? "( " + time + " )" : str);

        // address
        holder.addressText.setVisibility(View.VISIBLE);
        // With a customer, the formatted customer address is shown and the info area is tagged
        // with the customer id. Without one, the visit's own address text is used, and the address
        // is hidden when that is empty.
        if (customer != null) {
            holder.addressText.setText(customer.formatAddress(context));
            holder.infoLayout.setTag(customer.getId());
        } else {
            String address = visit.getComplete();
            if (!TextUtils.isEmpty(address)) {
                holder.addressText.setText(address);
            } else {
                holder.addressText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The activity serves as the context, the holder's owner and the source of the inflater.
     */
    public PlannedVisitAdapter(MainActivity activity) {
        this.context = activity;
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.hideNumbers = false;

        // Three separate DateFormat instances are needed because setTimeZone changes the instance
        // it is called on. Sharing one would put the actual-time format in UTC as well.
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        rangeTimeFormat = android.text.format.DateFormat.getTimeFormat(context);

        padding = GeneralHelper.dpToPx(6, context);

        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        CompanyConfig2 config2 = new CompanyConfig2(context);
        // The flag is read once here, so configuration changes made later only apply to a new
        // adapter.
        showExtras = config2.isEnabled(8, false);

        // Today's bounds come from the current time in the default-zone Calendar.
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(System.currentTimeMillis());
        dayStart = CommonUtils.getStartOfDaySeconds(nowCal);
        dayEnd = CommonUtils.getEndOfDaySeconds(nowCal);

        // resources
        doneIcon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_done).colorRes(R.color.white).sizeDp(30);
        clearIcon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_clear).colorRes(R.color.white).sizeDp(30);
        smallClearIcon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_clear).colorRes(R.color.white).sizeDp(30).paddingDp(8);

        // role icon
        if (ZmApplication.isUserRole(context)) {
            roleIcon = new IconicsDrawable(context).icon(FontAwesome.Icon.faw_user).colorRes(R.color.white).sizeDp(15);
        } else {
            roleIcon = new IconicsDrawable(context).icon(FontAwesome.Icon.faw_briefcase).colorRes(R.color.white).sizeDp(15);
        }
    }

    /**
     * A null view is ignored. View.setBackground exists from API 16, and older versions fall back
     * to the deprecated setBackgroundDrawable.
     */
    @SuppressWarnings("deprecation")
    private static void setCircleBackground(View view, Drawable drawable) {
        if (view == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
