/*
 * Binds a customer's visit history to RecyclerView rows. The constructor loads the visit type and
 * visit result lists once from their stores, takes date and time formats from the device settings
 * and builds the row icons. onCreateViewHolder inflates a row and sets those icons on it, and
 * onBindViewHolder fills each row from the list passed to setVisits. Type and result labels use
 * the visit's custom text when present, and otherwise look up the stored id in the preloaded
 * lists; the row is hidden when neither gives text. The end date, professional and customer rows
 * are also hidden when their data is absent.
 */
package com.renriro.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.visits.VisitCodeViewHolder;
import com.renriro.app.ZmActivity;
import com.renriro.general.ZmApplication;
import com.google.gson.Gson;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.account2.AccountStoreFactory;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.CustomerVisitInfo;
import com.brarinix.zoemob.api.db.VisitResult2;
import com.brarinix.zoemob.api.db.VisitTypeEntity;
import com.brarinix.zoemob.api.items.ItemStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class CustomerHistoryAdapter2 extends RecyclerView.Adapter {
   /**
    * Locale-aware formats taken from the activity's system settings; onBindViewHolder joins them
    * as "date - time".
    */
   private final DateFormat dateFormat;
   private Context context;
   private Gson gson;
   private ZmActivity activity;
   private LayoutInflater inflater;

   /**
    * Each icon is built once in the constructor, and the same Drawable instance is set on every
    * row that onCreateViewHolder creates.
    */
   private final Drawable subjectIcon;
   private final Drawable statusIcon;
   private final Drawable arrowDownIcon;
   private final Drawable arrowUpIcon;
   private final Drawable personIcon;
   private final Drawable editIcon;
   private final Drawable checkIcon;

   private String customerKey;
   private Long customerId;
   private final DateFormat timeFormat;

   /**
    * Loaded once in the constructor and not reloaded when visits change, so the looked-up
    * descriptions come from the stores as they were at construction.
    */
   private List<VisitTypeEntity> visitTypes;
   private List<VisitResult2> visitResults;
   /**
    * Starts empty and can be set to null by setVisits; getItemCount treats null as zero rows.
    */
   private List<CustomerVisitInfo> visits = new ArrayList<>();

   /**
    * Sets the visits
    *
    * @param visits The visits
    */
   public void setVisits(List<CustomerVisitInfo> visits) {
      // Only the reference is replaced and notifyDataSetChanged is not called here; getItemCount
      // and onBindViewHolder read this list directly.
      this.visits = visits;
   }

   /**
    * Gets the visit type description.
    *
    * @param visitTypeId the visit type id.
    * @return the visit type description.
    */
   private String getVisitTypeDesc(String visitTypeId) {
      // Returns the empty string when the list is null or empty, the id is empty, or no entry
      // matches. The loop does not stop at a match, so with duplicate ids the last matching entry
      // wins. A non-numeric id makes Long.valueOf throw for each non-null entry; each failure is
      // logged and the result stays empty. Example: "7" matches the entry whose getId() is 7.
      String visitTypeDesc = "";
      if (this.visitTypes != null && this.visitTypes.size() > 0 && !TextUtils.isEmpty(visitTypeId)) {
         for (VisitTypeEntity vType : visitTypes) {
            if (vType != null) {
               try {
                  Long id = Long.valueOf(visitTypeId);
                  if (vType.getId() == id.longValue()) {
                     visitTypeDesc = vType.getResultFullDesc();
                  }
               } catch (Exception e) {
                  Logger.error(getClass().getSimpleName(), "Error to getVisitTypeDesc()");
               }
            }
         }
      }
      return visitTypeDesc;
   }

   /**
    * Gets the visit result description.
    *
    * @param visitResultId the visit result id.
    * @return the visit result description.
    */
   private String getVisitResultDesc(String visitResultId) {
      // Same scheme as getVisitTypeDesc, but matches the id against getVisitResultForeignId and
      // returns getDesc; with duplicates the last match wins.
      String visitResultDesc = "";

      if (this.visitResults != null && this.visitResults.size() > 0 && !TextUtils.isEmpty(visitResultId)) {
         for (VisitResult2 vResult : this.visitResults) {
            if (vResult != null) {
               try {
                  Long id = Long.valueOf(visitResultId);
                  if (vResult.getVisitResultForeignId() == id.longValue()) {
                     visitResultDesc = vResult.getDesc();
                  }
               } catch (Exception e) {
                  Logger.error(getClass().getSimpleName(), "Error to getVisitResultDesc()");
               }
            }
         }
      }
      return visitResultDesc;
   }

   @Override
   public int getItemCount() {
      if (visits == null) {
         return 0;
      }
      return visits.size();
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // attachToRoot is false because RecyclerView attaches the row itself; the holder also
      // receives the activity and customerId.
      View rowListItem = inflater.inflate(R.layout.customer_history_list_row, parent, false);
      VisitCodeViewHolder myViewHolder = new VisitCodeViewHolder(rowListItem, activity, customerId);

      myViewHolder.icon.setImageDrawable(statusIcon);
      myViewHolder.dateIcon.setImageDrawable(arrowDownIcon);
      myViewHolder.outDateIcon.setImageDrawable(arrowUpIcon);
      myViewHolder.professionalIcon.setImageDrawable(personIcon);
      myViewHolder.visitTypeIcon.setImageDrawable(editIcon);
      myViewHolder.visitResultIcon.setImageDrawable(checkIcon);
      myViewHolder.moreInfoIcon.setImageDrawable(subjectIcon);
      return myViewHolder;
   }

   public CustomerHistoryAdapter2(Context context, Gson gson, String customerKey, ZmActivity activity, Long customerId) {
      this.context = context;
      this.activity = activity;
      this.gson = gson;
      // The inflater and both date formats come from the activity, not from the context argument.
      this.inflater = LayoutInflater.from(activity);
      this.customerKey = customerKey;
      this.customerId = customerId;

      this.dateFormat = android.text.format.DateFormat.getDateFormat(activity);
      this.timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
      this.visitTypes = AccountStoreFactory.create(context).getAll();
      this.visitResults = ItemStoreFactory.create(context).listAll();

      // Patient mode only changes the status icon, which becomes a heartbeat instead of a
      // briefcase; every other icon is the same in both modes.
      boolean isPatient = ZmApplication.isPatientMode(context);

      this.subjectIcon = new IconicsDrawable(activity).icon(GoogleMaterial.Icon.gmd_subject).colorRes(R.color.white).sizeDp(30).paddingDp(8);
      this.statusIcon = new IconicsDrawable(activity).icon(!isPatient ? FontAwesome.Icon.faw_briefcase : FontAwesome.Icon.faw_heartbeat).colorRes(R.color.icon_card_main).sizeDp(25).paddingDp(4);
      this.arrowDownIcon = new IconicsDrawable(activity).icon(FontAwesome.Icon.faw_arrow_down).colorRes(R.color.icon_card_secondary).sizeDp(35).paddingDp(3);
      this.arrowUpIcon = new IconicsDrawable(activity).icon(FontAwesome.Icon.faw_arrow_up).colorRes(R.color.icon_card_secondary).sizeDp(35).paddingDp(3);
      this.personIcon = new IconicsDrawable(activity).icon(GoogleMaterial.Icon.gmd_person).colorRes(R.color.icon_card_secondary).sizeDp(35).paddingDp(3);
      this.editIcon = new IconicsDrawable(activity).icon(FontAwesome.Icon.faw_pen_square).colorRes(R.color.icon_card_secondary).sizeDp(35).paddingDp(3);
      // This icon is a drawable resource rather than an Iconics one, so it is tinted separately
      // with the same secondary colour as the other row icons.
      this.checkIcon = ContextCompat.getDrawable(activity, R.drawable.check_square_solid_36dp);
      DrawableCompat.setTint(checkIcon, ContextCompat.getColor(activity, R.color.icon_card_secondary));
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      if (holder instanceof VisitCodeViewHolder) {
         VisitCodeViewHolder visitHolder = (VisitCodeViewHolder) holder;
         CustomerVisitInfo visit = visits.get(position);

         // Date field
         Date date = new Date();
         // Start time is stored in seconds and converted to milliseconds for Date. The same Date
         // object is reused below for the end time.
         date.setTime(CommonUtils.secondsToMillis(visit.getStartTime()));
         String visitDate = dateFormat.format(date) + " - " + timeFormat.format(date);
         visitHolder.dateView.setText(visitDate);

         // Out date field
         try {
            int outDate = visit.getEndTime();
            // An end time of zero or less means there is none, so the whole out-date row is
            // hidden. An exception while reading it also hides the row.
            if (outDate > 0) {
               date.setTime(CommonUtils.secondsToMillis(outDate));
               visitDate = dateFormat.format(date) + " - " + timeFormat.format(date);
               visitHolder.outDateView.setText(visitDate);
               visitHolder.outDateRow.setVisibility(View.VISIBLE);
            } else {
               visitHolder.outDateRow.setVisibility(View.GONE);
            }
         } catch (Exception e) {
            Logger.error(getClass().getName(), "Error to load end date from visit.");
            visitHolder.outDateRow.setVisibility(View.GONE);
         }

         // Professional field
         visitHolder.professionalRow.setVisibility(TextUtils.isEmpty(visit.getProffName()) ? View.GONE : View.VISIBLE);
         visitHolder.professionalView.setText(visit.getProffName());

         // Set position Tag
         VisitCodeViewHolder.VisitTag visitTag = visitHolder.new VisitTag();
         // The tag carries the accomplished visit id and this adapter's customerKey, which the
         // more-info button handler reads from the view.
         visitTag.setAccomplishedVisitId(Long.valueOf(visit.getAccomplishedVisitId()));
         visitTag.setCompanyId(customerKey);
         visitHolder.moreInfoButton.setTag(visitTag);

         // Customer field
         CustomerInfo customer = visit.toCustomer(gson);
         if (customer != null) {
            visitHolder.customerRow.setVisibility(View.VISIBLE);
            String customerData = "";
            String customerCode = customer.getForeignCode();
            if (!TextUtils.isEmpty(customerCode)) {
               // Code and name are HTML-escaped before Html.fromHtml, so the small tag is the only
               // markup. Example: code "C12" and name "Blue & Green" give "<small>(C12)</small>
               // Blue &amp; Green", shown as a smaller "(C12)" followed by "Blue & Green".
               // String.valueOf turns a null name into "null".
               customerData += "<small>(" + TextUtils.htmlEncode(customerCode) + ")</small> ";
            }
            customerData += TextUtils.htmlEncode(String.valueOf(customer.getName()));
            visitHolder.customerNameView.setText(Html.fromHtml(customerData));
         } else {
            visitHolder.customerRow.setVisibility(View.GONE);
            visitHolder.customerCodeRow.setVisibility(View.GONE);
         }

         // Visit Type field
         if (!TextUtils.isEmpty(visit.getCustomVisitType())) {
            visitHolder.visitTypeRow.setVisibility(View.VISIBLE);
            visitHolder.visitTypeView.setText(visit.getCustomVisitType());
         } else if (!TextUtils.isEmpty(visit.getZfVisitTypeId())) {
            String visitTypeDesc = getVisitTypeDesc(visit.getZfVisitTypeId());
            if (!TextUtils.isEmpty(visitTypeDesc)) {
               visitHolder.visitTypeRow.setVisibility(View.VISIBLE);
               visitHolder.visitTypeView.setText(visitTypeDesc);
            } else {
               visitHolder.visitTypeRow.setVisibility(View.GONE);
            }
         } else {
            visitHolder.visitTypeRow.setVisibility(View.GONE);
         }

         // Visit Result field
         if (!TextUtils.isEmpty(visit.getCustomVisitResult())) {
            visitHolder.visitResultRow.setVisibility(View.VISIBLE);
            visitHolder.visitResultView.setText(visit.getCustomVisitResult());
         } else if (!TextUtils.isEmpty(visit.getZfVisitResultId())) {
            String visitResultDesc = getVisitResultDesc(visit.getZfVisitResultId());
            if (!TextUtils.isEmpty(visitResultDesc)) {
               visitHolder.visitResultRow.setVisibility(View.VISIBLE);
               visitHolder.visitResultView.setText(visitResultDesc);
            } else {
               visitHolder.visitResultRow.setVisibility(View.GONE);
            }
         } else {
            visitHolder.visitResultRow.setVisibility(View.GONE);
         }
      }
   }
}
