/*
 * Backs a customer's visit history list, where each item is either a visit row or a load-more row
 * chosen by the item's own getPosition value. Icons, date and time formats, and the visit type and
 * visit result lists are built once in the constructor and reused for every row. Binding a visit
 * fills the date, end date, professional, customer, visit type and visit result rows, hiding each
 * row whose data is absent. Tapping load more swaps its text for a spinner and calls the
 * RetryListener set through setListener, if any.
 */
package com.renriro.adapters;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.items.ItemEntry;
import com.renriro.adapters.visits.LoadMoreViewHolder;
import com.renriro.adapters.visits.VisitViewHolder;
import com.renriro.app.ZmActivity;
import com.renriro.general.ZmApplication;
import com.google.gson.Gson;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.CustomerVisitInfo;
import com.brarinix.zoemob.api.db.VisitResult2;
import com.brarinix.zoemob.api.db.VisitTypeEntity;
import com.brarinix.zoemob.api.items.ItemStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.brarinix.zoemob.api.account2.AccountStoreFactory;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter used to populate customer historic list.
 */
public final class CustomerHistoryAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;

    private Drawable briefcaseIcon;

    private Drawable arrowDownIcon;

    private Drawable arrowUpIcon;

    private Drawable editIcon;

    private Drawable checkIcon;

    private Drawable personIcon;

    private Drawable subjectIcon;

    private ZmActivity activity;

    /**
     * Passed to each VisitViewHolder when it is created.
     */
    private Long branchId;

    /**
     * Text form of the customer id given to the constructor; a null id becomes the string "null"
     * through String.valueOf.
     */
    private String customerId;

    /**
     * Starts empty and is replaced wholesale by setItems; getItemCount and binding read it
     * directly.
     */
    private List<ItemEntry> items = new ArrayList<>();

    /**
     * Loaded once in the constructor and scanned by getVisitTypeDesc for each bound visit whose
     * type is given as an id.
     */
    private List<VisitTypeEntity> visitTypes;

    /**
     * Loaded once in the constructor and scanned by getVisitResultDesc in the same way.
     */
    private List<VisitResult2> visitResults;

    private DateFormat dateFormat;

    private DateFormat timeFormat;

    private Gson gson;

    /**
     * Stays null until setListener is called; until then a load-more tap only shows the spinner.
     */
    private RetryListener listener = null;

    /**
     * Creates the adapter for the given customer.
     */
    public CustomerHistoryAdapter(
        final ZmActivity activity,
        final Gson gson,
        final Long customerId,
        final Long branchId
    ) {
        this.activity = activity;
        this.gson = gson;
        this.inflater = LayoutInflater.from(activity);
        this.customerId = String.valueOf(customerId);
        this.branchId = branchId;
        this.dateFormat = android.text.format.DateFormat.getDateFormat(activity);
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
        // Both lookup lists are read here once, so records added to the stores later are not seen
        // by this adapter.
        visitTypes = AccountStoreFactory.create(activity).getAll();
        visitResults = ItemStoreFactory.create(activity).listAll();

        // Chooses between the heartbeat and briefcase glyphs for the main row icon below.
        final boolean isHealthcareApp = ZmApplication.isHealthcareApp(this.activity);

        subjectIcon = new com.mikepenz.iconics.IconicsDrawable(activity)
            .icon(GoogleMaterial.Icon.gmd_subject).colorRes(R.color.white).sizeDp(30).paddingDp(8);
        briefcaseIcon = new com.mikepenz.iconics.IconicsDrawable(activity)
            .icon(
                ((!isHealthcareApp)
                    ? FontAwesome.Icon.faw_briefcase
                    : FontAwesome.Icon.faw_heartbeat))
            .colorRes(R.color.icon_card_main).sizeDp(25).paddingDp(4);
        arrowDownIcon = new com.mikepenz.iconics.IconicsDrawable(activity)
            .icon(FontAwesome.Icon.faw_arrow_down).colorRes(R.color.icon_card_secondary).sizeDp(35).paddingDp(3);
        arrowUpIcon = new com.mikepenz.iconics.IconicsDrawable(activity)
            .icon(FontAwesome.Icon.faw_arrow_up).colorRes(R.color.icon_card_secondary).sizeDp(35).paddingDp(3);
        personIcon = new com.mikepenz.iconics.IconicsDrawable(activity)
            .icon(GoogleMaterial.Icon.gmd_person).colorRes(R.color.icon_card_secondary).sizeDp(35).paddingDp(3);
        editIcon = new com.mikepenz.iconics.IconicsDrawable(activity)
            .icon(FontAwesome.Icon.faw_pen_square).colorRes(R.color.icon_card_secondary).sizeDp(35).paddingDp(3);
        // The check icon comes from a drawable resource rather than an icon font, so its color is
        // applied as a tint.
        checkIcon = ContextCompat.getDrawable(activity, R.drawable.check_square_solid_36dp);
        DrawableCompat.setTint(checkIcon, ContextCompat.getColor(activity, R.color.icon_card_secondary));
    }

    /**
     * Set items to be displayed.
     */
    public void setItems(List<ItemEntry> items) {
        // Only the reference is replaced; the caller must notify the adapter to redraw, and a null
        // list gives zero rows.
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // The entry's getPosition value, not its index, becomes the view type; with no items it
        // falls back to 0.
        if (items != null && items.size() > 0) {
            return items.get(position).getPosition();
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
        final ViewGroup parent,
        final int viewType
    ) {
        // Type 2 inflates the load-more row. Any other type builds a visit row whose icons are set
        // once here, since binding changes only texts and visibility.
        if (viewType == 2) {
            View v = inflater.inflate(R.layout.load_more_row, parent, false);
            return new LoadMoreViewHolder(v);
        } else {
            View v = inflater.inflate(R.layout.customer_history_list_row, parent, false);
            final VisitViewHolder holder = new VisitViewHolder(v, activity, branchId);
            holder.icon.setImageDrawable(briefcaseIcon);
            holder.dateIcon.setImageDrawable(arrowDownIcon);
            holder.outDateIcon.setImageDrawable(arrowUpIcon);
            holder.professionalIcon.setImageDrawable(personIcon);
            holder.visitTypeIcon.setImageDrawable(editIcon);
            holder.visitResultIcon.setImageDrawable(checkIcon);
            holder.moreInfoIcon.setImageDrawable(subjectIcon);
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Each bind resets the load-more row to show its text and hide the spinner, so a recycled
        // row does not stay in the loading state.
        if (viewHolder instanceof LoadMoreViewHolder) {
            // Initialize load more button
            final LoadMoreViewHolder loadMore = (LoadMoreViewHolder) viewHolder;
            loadMore.loadMoreText.setVisibility(View.VISIBLE);
            loadMore.progressBar.setVisibility(View.GONE);
            loadMore.loadMoreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The visibility check makes a second tap while the spinner shows do nothing,
                    // so onRetry runs once per shown button.
                    if (loadMore.loadMoreText.getVisibility() == View.VISIBLE) {
                        loadMore.loadMoreText.setVisibility(View.GONE);
                        loadMore.progressBar.getIndeterminateDrawable().setColorFilter(
                            ContextCompat.getColor(activity, R.color.white), PorterDuff.Mode.SRC_IN);
                        loadMore.progressBar.setVisibility(View.VISIBLE);
                        if (listener != null) {
                            listener.onRetry();
                        }
                    }
                }
            });
            return;
        } else if (!(viewHolder instanceof VisitViewHolder)) {
            // Any holder type other than the two created above is left unbound.
            return;
        } else {
            // Populate visit.

            final VisitViewHolder holder = (VisitViewHolder) viewHolder;

            // The entry's fields are read without a null check, so a visit item must carry a
            // non-null entry.
            final CustomerVisitInfo visitInfo = items.get(position).getEntry();

            // Date of visit
            final Date date = new Date();
            // The start time goes through CommonUtils.secondsToMillis before setTime, which takes
            // milliseconds; the text is the date format output, then " - ", then the time format
            // output.
            date.setTime(CommonUtils.secondsToMillis(visitInfo.getStartTime()));
            final StringBuffer dateStr = new StringBuffer();
            dateStr.append(dateFormat.format(date));
            dateStr.append(" - ");
            dateStr.append(timeFormat.format(date));
            holder.dateView.setText(dateStr.toString());

            // Check end date.
            try {
                // The same Date and buffer are reused for the end time, with setLength(0) clearing
                // the start text first. An end time of zero or less hides the end row.
                int endTime = visitInfo.getEndTime();
                if (endTime > 0) {
                    date.setTime(CommonUtils.secondsToMillis(endTime));
                    dateStr.setLength(0);
                    dateStr.append(dateFormat.format(date));
                    dateStr.append(" - ");
                    dateStr.append(timeFormat.format(date));
                    holder.outDateView.setText(dateStr.toString());
                    holder.outDateRow.setVisibility(View.VISIBLE);
                } else {
                    holder.outDateRow.setVisibility(View.GONE);
                }
            } catch (final Exception e) {
                // Any failure while reading or formatting the end time hides the row instead of
                // breaking the bind.
                Logger.logError(this.getClass().getName(), "Error to load end date from visit.");
                holder.outDateRow.setVisibility(View.GONE);
            }

            // Professional name
            holder.professionalRow.setVisibility(TextUtils.isEmpty(visitInfo.getProffName()) ? View.GONE : View.VISIBLE);
            // The row is hidden above when the name is null or empty, but the text is set either
            // way so a recycled holder does not keep an earlier name.
            holder.professionalView.setText(visitInfo.getProffName());

            // Tag the more info button with the visit and customer ids.
            final VisitViewHolder.VisitTag tag = holder.new VisitTag();
            // A new tag is built on every bind so a recycled button never keeps another visit's
            // ids.
            tag.setAccomplishedVisitId(visitInfo.getAccomplishedVisitId());
            tag.setCompanyId(this.customerId);
            holder.moreInfoButton.setTag(tag);

            // Customer
            final CustomerInfo customer = visitInfo.toCustomer(gson);
            // The customer is rebuilt from the visit with Gson; a null result hides the whole
            // customer row.
            if (customer != null) {
                holder.customerRow.setVisibility(View.VISIBLE);
                StringBuffer customerStr = new StringBuffer();
                final String customerCode = customer.getForeignCode();
                // The code is wrapped in small HTML and the name is appended, both escaped, and the
                // whole string is parsed as HTML. For example, code "A1" and name "Shop" give
                // "<small>(A1)</small> Shop".
                if (!TextUtils.isEmpty(customerCode)) {
                    customerStr.append("<small>(").append(TextUtils.htmlEncode(customerCode)).append(")</small> ");
                }
                // String.valueOf turns a null name into the text "null".
                customerStr.append(TextUtils.htmlEncode(String.valueOf(customer.getName())));
                holder.customerNameView.setText(Html.fromHtml(customerStr.toString()));
            } else {
                holder.customerRow.setVisibility(View.GONE);
            }

            // Reason for visit.
            if (!TextUtils.isEmpty(visitInfo.getCustomVisitType())) {
                // A custom visit type text wins over the type id; the id is looked up only when no
                // custom text is present, and an id with no description hides the row.
                holder.visitTypeRow.setVisibility(View.VISIBLE);
                holder.visitTypeView.setText(visitInfo.getCustomVisitType());
            } else if (!TextUtils.isEmpty(visitInfo.getZfVisitTypeId())) {
                final String visitTypeDesc = getVisitTypeDesc(visitInfo.getZfVisitTypeId());
                if (!TextUtils.isEmpty(visitTypeDesc)) {
                    holder.visitTypeRow.setVisibility(View.VISIBLE);
                    holder.visitTypeView.setText(visitTypeDesc);
                } else {
                    holder.visitTypeRow.setVisibility(View.GONE);
                }
            } else {
                holder.visitTypeRow.setVisibility(View.GONE);
            }

            // Visit result
            if (!TextUtils.isEmpty(visitInfo.getCustomVisitResult())) {
                // Same priority as the visit type: custom result text first, then the description
                // found for the result id, otherwise the row is hidden.
                holder.visitResultRow.setVisibility(View.VISIBLE);
                holder.visitResultView.setText(visitInfo.getCustomVisitResult());
            } else if (!TextUtils.isEmpty(visitInfo.getZfVisitResultId())) {
                final String visitResultDesc = this.getVisitResultDesc(visitInfo.getZfVisitResultId());
                if (!TextUtils.isEmpty(visitResultDesc)) {
                    holder.visitResultRow.setVisibility(View.VISIBLE);
                    holder.visitResultView.setText(visitResultDesc);
                } else {
                    holder.visitResultRow.setVisibility(View.GONE);
                }
            } else {
                holder.visitResultRow.setVisibility(View.GONE);
            }

        }
    }

    /* *
     * Method responsible to find visit type description using id.
     * @param _type Visit type id.
     */
    private String getVisitTypeDesc(final String _type) {
        // Returns an empty string when there is nothing to search or no id, and callers hide the
        // row on an empty result.
        if (visitTypes == null || visitTypes.size() <= 0 || TextUtils.isEmpty(_type)) {
            return "";
        } else {
            String desc = "";
            // The scan does not stop at the first match, so when several entries share the id the
            // last one's description is returned. For example, id "7" matched by the second and
            // fifth entries yields the fifth entry's getResultDesc.
            for (final VisitTypeEntity entity : visitTypes) {
                try {
                    if (entity != null) {
                        // Parsing happens per entry, so a non-numeric id throws in every
                        // iteration; each throw is caught and logged, and the result stays empty.
                        final Long id = Long.valueOf(_type);
                        if (entity.getVisitResultForeignId() == id.longValue()) {
                            desc = entity.getResultDesc();
                        }
                    }
                } catch (final Exception e) {
                    Logger.logError(this.getClass().getSimpleName(), "Error to getVisitTypeDesc()");
                }
            }
            return desc;
        }
    }

    /**
     * @see #getVisitTypeDesc
     */
    private String getVisitResultDesc(final String _type) {
        // Same rules as getVisitTypeDesc, applied to visit results.
        if (visitResults == null || visitResults.size() <= 0 || TextUtils.isEmpty(_type)) {
            return "";
        } else {
            String desc = "";
            for (final VisitResult2 entity : visitResults) {
                try {
                    if (entity != null) {
                        final Long id = Long.valueOf(_type);
                        if (entity.getVisitResultForeignId() == id.longValue()) {
                            desc = entity.getDesc();
                        }
                    }
                } catch (final Exception e) {
                    Logger.logError(this.getClass().getSimpleName(), "Error to getVisitResultDesc()");
                }
            }
            return desc;
        }
    }

    @Override
    public int getItemCount() {
        // A null list from setItems gives zero rows.
        return (items == null) ? 0 : items.size();
    }

    /* *
     * Called by adapter when the user asks to load more items.
     */
    public interface RetryListener {
        /**
         * Invoked from a load-more tap after the text is hidden and the spinner shown; the spinner
         * stays until the row is bound again.
         */
        void onRetry();
    }

    /**
     * Replaces any earlier listener; null turns retry off while a tap still shows the spinner.
     */
    public void setListener(RetryListener listener) {
        this.listener = listener;
    }
}
