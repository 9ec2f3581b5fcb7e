/*
 * Binds each VisitFormBundle to a VisitInfoViewHolder row: a list of form entries the user can
 * open, then the visit's customer, its planned date and time, actual check-in and check-out times,
 * the address and who scheduled it. Forms are filtered by sync state and by how their type string
 * relates to the visit's status. Each kept form gets a background chosen by type, plus click and
 * long-click handlers that start QuizActivity through the MainActivity with ids and a quiz type.
 * setItems only swaps the list reference, so the caller must notify the adapter before rows are
 * rebound.
 */
package com.renriro.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.visits.VisitInfoViewHolder;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.activities.QuizActivity;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.Form;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.formdao.VisitFormBundle;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public final class QuizListAdapter extends RecyclerView.Adapter {

    /**
     * Used to build the inflater and the holders, and to start QuizActivity so the result returns
     * to it.
     */
    MainActivity activity;
    private LayoutInflater inflater;
    Context context;
    /**
     * May be null; getItemCount then reports zero rows.
     */
    private List<VisitFormBundle> items;
    /**
     * White 30dp icon with 6dp padding, built once in the constructor and shared by every row.
     */
    private Drawable icon;
    private DateFormat timeFormat;
    private DateFormat dateFormat;
    /**
     * Pixel value of 5dp, set in the constructor and used as the top margin above each form entry.
     */
    private int padding;
    /**
     * Both ids are written into every quiz launch bundle through putLong, which unboxes them, so a
     * null id throws NullPointerException on click.
     */
    Long companyId;
    Long appUserId;

    public QuizListAdapter(final Context context, final Long appUserId, final Long companyId, final MainActivity activity,
                           final List<VisitFormBundle> items) {
        this.padding = 0;

        this.context = context;
        this.activity = activity;
        this.companyId = companyId;

        this.inflater = LayoutInflater.from(activity);
        this.items = items;
        this.appUserId = appUserId;

        this.timeFormat = android.text.format.DateFormat.getTimeFormat(this.context);
        this.dateFormat = android.text.format.DateFormat.getDateFormat(this.context);

        this.padding = GeneralHelper.dpToPx(5, this.context);

        // Every time on these rows, planned or actual, is formatted in UTC, so the shown clock
        // times are not shifted by the device's time zone.
        this.timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The personal edition shows a user icon; every other edition shows a briefcase.
        if(ZmApplication.isPersonalEdition(this.context)) {
            this.icon = new IconicsDrawable(this.context)
                    .icon(FontAwesome.Icon.faw_user)
                    .colorRes(R.color.white)
                    .sizeDp(30)
                    .paddingDp(6);
        } else {
            this.icon = new IconicsDrawable(this.context)
                    .icon(FontAwesome.Icon.faw_briefcase)
                    .colorRes(R.color.white)
                    .sizeDp(30)
                    .paddingDp(6);
        }
    }

    /**
     * Keeps the given reference without copying or notifying the adapter.
     */
    public void setItems(final List<VisitFormBundle> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View v = this.inflater.inflate(R.layout.quiz_list_row, parent, false);
        final VisitInfoViewHolder holder = new VisitInfoViewHolder(this.activity, v);

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final VisitInfoViewHolder h = (VisitInfoViewHolder) holder;
        // A null list or a null entry makes the method return without binding anything.
        final VisitFormBundle item = this.items == null ? null : this.items.get(position);

        if (item == null) {
            return;
        }

        // Form views from the previously bound item are removed, because holders are recycled.
        h.quizzesLayout.removeAllViews();

        // getVisit must not return null, since its status and times are read unguarded below.
        final String visitStatus = item.getVisit().getPStatus();
        final List<Form> forms = item.getEntries();

        if (forms != null && forms.size() > 0) {
            // The count includes forms skipped later: one form shows the quiz title, while three
            // shows the forms-and-checklists title even if only one of them is displayed.
            final int titleId = forms.size() <= 1 ? R.string.quiz : R.string.forms_and_checklists;

            h.quizTitleText.setText(titleId);

            for (Form quiz: forms) {
                // A form is drawn only while its sync state is zero or below and the visit has a
                // status.
                if (quiz != null
                        && visitStatus != null
                        && quiz.getSyncState() <= 0) {
                    final View quizView = this.inflater.inflate(R.layout.quiz_inner_row, h.quizzesLayout, false);

                    // Made clickable so the row reacts to both the click and the long-click
                    // listeners set below.
                    quizView.setClickable(true);

                    // Forms whose type matches none of the rules below keep this arrival
                    // background.
                    int drawableId = R.drawable.btn_quiz_arrived_selector;

                    // The type is matched by substring, and checkOut is tested before checkIn, so
                    // a type containing both follows the check-out rule. Check-out forms are
                    // hidden while the status is s, soff or w. Check-in forms are hidden while it
                    // is w. Cancel forms, except types also containing "arrival", appear only for
                    // status c. Any other type keeps the arrival drawable. getCustomerName must
                    // not be null.
                    if (quiz.getCustomerName().contains("checkOut")) {
                        if (visitStatus.equalsIgnoreCase("s") || visitStatus.equalsIgnoreCase("soff")
                                || visitStatus.equalsIgnoreCase("w")) {
                            continue;
                        } else {
                            drawableId = R.drawable.btn_quiz_finished_selector;
                        }
                    } else if (quiz.getCustomerName().contains("checkIn")) {
                        if (visitStatus.equalsIgnoreCase("w")) {
                            continue;
                        } else {
                            drawableId = R.drawable.btn_quiz_started_selector;
                        }
                    } else if (!quiz.getCustomerName().contains("arrival") && quiz.getCustomerName().contains("cancel")) {
                        if (visitStatus.equalsIgnoreCase("c")) {
                            drawableId = R.drawable.btn_quiz_canceled_selector;
                        } else {
                            continue;
                        }
                    }

                    // setBackground exists from API 16; older versions use the deprecated
                    // setBackgroundDrawable with the same drawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        quizView.setBackground(ContextCompat.getDrawable(this.context,
                                drawableId));
                    } else {
                        quizView.setBackgroundDrawable(ContextCompat.getDrawable(this.context,
                                drawableId));
                    }

                    final TextView tvQuizTitle = quizView.findViewById(R.id.tvQuizTitle);
                    final TextView tvQuizDesc = quizView.findViewById(R.id.tvQuizDesc);
                    final View vDivider = quizView.findViewById(R.id.vDivider);

                    if (TextUtils.isEmpty(quiz.getTitle())) {
                        tvQuizTitle.setVisibility(View.GONE);
                        vDivider.setVisibility(View.GONE);
                    } else {
                        // A form whose getStartTime equals 1 gets a "* " prefix, e.g. "* Safety
                        // check".
                        String title = "";

                        if (quiz.getStartTime() == 1) {
                            title += "* ";
                        }

                        title += quiz.getTitle();

                        tvQuizTitle.setVisibility(View.VISIBLE);
                        tvQuizTitle.setText(title);
                    }

                    if (TextUtils.isEmpty(quiz.getDetail())) {
                        tvQuizDesc.setVisibility(View.GONE);
                        // The divider is hidden when either the title or the description is empty,
                        // and shown only when both exist.
                        vDivider.setVisibility(View.GONE);
                    } else {
                        tvQuizDesc.setVisibility(View.VISIBLE);
                        tvQuizDesc.setText(quiz.getDetail());
                    }

                    // The view was inflated with quizzesLayout as root, so its params come from
                    // that parent, which must be a LinearLayout for this cast; the margin is set
                    // before addView.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) quizView.getLayoutParams();
                    layoutParams.topMargin = padding;

                    h.quizzesLayout.addView(quizView);

                    // The form travels on the view's tag, so the listeners read it back instead of
                    // capturing the loop variable.
                    quizView.setTag(quiz);

                    quizView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag is re-read at click time, and a view without a form does
                            // nothing.
                            final Form quiz = ((Form) v.getTag());

                            if (quiz == null) {
                                return;
                            }

                            final Bundle params = new Bundle();

                            // The row id and both ids go into the launch bundle under the keys
                            // QuizActivity receives.
                            params.putLong("quizID",
                                    quiz.getRowId());
                            params.putLong("quizAppUserId",
                                    appUserId);
                            params.putLong("quizCompanyId",
                                    companyId);

                            // Only an exact "f", "s" or "c", ignoring case, maps to checkout,
                            // checkin or cancel; every other value leaves "arrival".
                            String quizType = "arrival";

                            if (quiz.getCustomerName().equalsIgnoreCase("f")) {
                                quizType = "checkout";
                            } else if (quiz.getCustomerName().equalsIgnoreCase("s")) {
                                quizType = "checkin";
                            } else if (quiz.getCustomerName().equalsIgnoreCase("c")) {
                                quizType = "cancel";
                            }

                            final Intent intent = new Intent(context, QuizActivity.class);
                            // Every launch from this list is flagged as standalone.
                            params.putBoolean("isStandalone", true);
                            params.putString("quizType", quizType);
                            intent.putExtras(params);

                            // The result comes back to MainActivity's onActivityResult with
                            // request code 2626.
                            activity.startActivityForResult(intent,
                                    2626);
                        }
                    });

                    // A long press builds the same bundle and starts the same activity, returning
                    // true so the press is not also handled as a click.
                    quizView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            final Form quiz = ((Form) v.getTag());

                            if (quiz == null) {
                                return false;
                            }

                            final Bundle params = new Bundle();

                            params.putLong("quizID",
                                    quiz.getRowId());
                            params.putLong("quizAppUserId",
                                    appUserId);
                            params.putLong("quizCompanyId",
                                    companyId);

                            String quizType = "arrival";

                            if (quiz.getCustomerName().equalsIgnoreCase("f")) {
                                quizType = "checkout";
                            } else if (quiz.getCustomerName().equalsIgnoreCase("s")) {
                                quizType = "checkin";
                            } else if (quiz.getCustomerName().equalsIgnoreCase("c")) {
                                quizType = "cancel";
                            }

                            final Intent intent = new Intent(context, QuizActivity.class);
                            params.putBoolean("isStandalone", true);
                            params.putString("quizType", quizType);
                            intent.putExtras(params);

                            activity.startActivityForResult(intent, 2626);

                            return true;
                        }
                    });
                }
            }
        }

        // getForm supplies the customer record for this row, and getVisit the visit.
        final CustomerInfo customer = item.getForm();
        final Visit v = item.getVisit();

        if (customer != null) {
            String customerName = customer.getName();
            final String customerCode = customer.getForeignCode();

            if (!TextUtils.isEmpty(customerCode)) {
                customerName = customerCode + " - " + customerName;
            }

            // The icon and the customer id are set on the image, but the image is hidden in both
            // branches.
            h.customerImage.setImageDrawable(icon);
            h.customerImage.setTag(customer.getId());

            h.customerImage.setVisibility(View.GONE);

            h.customerNameText.setText(customerName);
        } else {
            h.customerImage.setTag(null);
            h.customerImage.setVisibility(View.GONE);

            // Without a customer record, the visit's custom customer text is shown.
            h.customerNameText.setText(v.getCustomCustomer());
        }

        h.orderText.setText("" + (position + 1)); // starting from 0; thus +1

        final boolean isTechnicianVisit = v.isTechnicianVisit();
        final int start = v.getStartTime(true);
        final int checkinTime = v.getCheckinTime();
        final int checkoutTime = v.getCheckoutTime();

        Date d = new Date();
        d.setTime(CommonUtils.secondsToMillis(start));
        // The date ends with " - " so the time range shown next to it reads as its continuation.
        h.dateText.setText(this.dateFormat.format(d) + " - ");

        // Technician visits show no time range; otherwise a 09:00 start with a duration of 1800
        // seconds shows "09:00 - 09:30".
        if (!isTechnicianVisit) {
            h.timeText.setVisibility(View.VISIBLE);

            final int end = start + v.getDuration();
            final String timeText = this.timeFormat.format(d);

            d.setTime(CommonUtils.secondsToMillis(end));

            h.timeText.setText(timeText + " - " + this.timeFormat.format(d));
        } else {
            h.timeText.setVisibility(View.GONE);
        }

        String timeCheckInString = "";
        String timeCheckOutString = "";
        String timeCheckText = "";

        // Each side is filled only when its time is above zero.
        if (checkinTime > 0) {
            d = new Date();
            d.setTime(CommonUtils.secondsToMillis(checkinTime));
            timeCheckInString = this.timeFormat.format(d);
        }

        if (checkoutTime > 0) {
            d.setTime(CommonUtils.secondsToMillis(checkoutTime));
            timeCheckOutString = this.timeFormat.format(d);
        } else {
            // A missing check-out becomes a single space, so a check-in at 09:05 alone shows "(
            // 09:05 -   )".
            timeCheckOutString = " ";
        }

        timeCheckText = timeCheckInString + " - " + timeCheckOutString;

        // The parentheses appear only if at least one time is set; a check-out at 10:00 alone
        // shows "(  - 10:00 )", and neither shows empty text.
        h.timeCheckedText.setText(
                (checkinTime > 0 || checkoutTime > 0) ? ("( " + timeCheckText + " )") : "");

        if (customer != null) {
            // A customer's formatted address wins; otherwise the address of the check-in reading
            // is used.
            h.addressText.setText(customer.formatAddress(this.context));
        } else {
            final Reading2 checkinReading = v.getReadingCheckin();
            final String notFoundLabel = this.context.getString(R.string.profile_addr_notfound);

            if (checkinReading != null) {
                final String baseAddress = checkinReading.getAddress();

                // An empty address, or one equal to the not-found label ignoring case, falls back
                // to the raw latitude and longitude, and to the label itself when there is no
                // location.
                if (TextUtils.isEmpty(baseAddress)
                        || baseAddress.equalsIgnoreCase(notFoundLabel)) {
                    final Location loc = checkinReading.getLocation();

                    if (loc != null) {
                        h.addressText.setText("Coord.: " + loc.getLatitude()
                                + ", " + loc.getLongitude());
                    } else {
                        h.addressText.setText(notFoundLabel);
                    }
                } else {
                    h.addressText.setText(baseAddress);
                }
            } else {
                // With no customer and no check-in reading, the address is cleared so a recycled
                // row shows nothing.
                h.addressText.setText("");
            }
        }

        // The scheduler row is shown only for a non-empty name.
        if (!TextUtils.isEmpty(v.getScheduledBy())) {
            h.scheduledByLayout.setVisibility(View.VISIBLE);
            h.scheduledByText.setText(v.getScheduledBy());
        } else {
            h.scheduledByLayout.setVisibility(View.GONE);
        }
    }
}
