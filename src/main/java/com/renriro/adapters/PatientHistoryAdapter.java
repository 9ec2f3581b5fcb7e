/*
 * Lists a patient's past visits, one row per CustomerVisitInfo, showing the visit date,
 * professional, visit id and category. Each holder is built with the activity and patient id, and
 * each row's more-info icon carries a VisitTag with the visit id and the patient name for the
 * holder to use. setItems only stores the list, so the caller must notify the adapter after
 * replacing it.
 */
package com.renriro.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.visits.VisitSummaryViewHolder;
import com.renriro.ui.activities.MainActivity;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.db.CustomerVisitInfo;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class PatientHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<CustomerVisitInfo> items = new ArrayList<>();
    private LayoutInflater inflater;
    private DateFormat dateFormat;
    /**
     * Built once in the constructor, and the same drawable instance is set on every row's icon.
     */
    private Drawable icon;
    private String patientName;
    private Long patientId;
    private MainActivity activity;
    private Context context;

    public PatientHistoryAdapter(Context context, String patientName, MainActivity activity, Long patientId) {
        this.context = context;
        this.activity = activity;
        this.patientName = patientName;
        this.patientId = patientId;
        inflater = LayoutInflater.from(this.activity);
        // Formats the date only, following the device's date setting.
        dateFormat = android.text.format.DateFormat.getDateFormat(this.context);
        icon = new IconicsDrawable(this.context).icon(GoogleMaterial.Icon.gmd_library_books).sizeDp(35).colorRes(R.color.white);
    }

    public void setItems(List<CustomerVisitInfo> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.patient_history_list_row, parent, false);
        VisitSummaryViewHolder vh = new VisitSummaryViewHolder(v, activity, patientId);
        vh.moreInfoIcon.setImageDrawable(icon);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VisitSummaryViewHolder visitViewHolder = (VisitSummaryViewHolder) holder;
        CustomerVisitInfo item = items.get(position);
        Date d = new Date();
        // getStartTime goes through secondsToMillis because Date.setTime takes milliseconds.
        d.setTime(CommonUtils.secondsToMillis(item.getStartTime()));
        visitViewHolder.dateView.setText(dateFormat.format(d));
        visitViewHolder.professionalView.setText(item.getProffName());
        // Appending "" makes this a String; setText with a plain int would treat it as a string
        // resource id.
        visitViewHolder.serviceCodeView.setText(item.getAccomplishedVisitId() + "");
        visitViewHolder.specialtyView.setText(item.getProffCategory());

        VisitSummaryViewHolder.VisitTag tag = visitViewHolder.new VisitTag();
        tag.setAccomplishedVisitId(Long.valueOf(item.getAccomplishedVisitId()));
        // The tag's company id field carries the patient name here.
        tag.setCompanyId(patientName);
        visitViewHolder.moreInfoIcon.setTag(tag);
    }
}
