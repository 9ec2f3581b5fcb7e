/*
 * Holds the views of a compact visit row (date, service code, professional and specialty) and
 * makes its more-info icon open VisitServiceActivity for result with request code 1092. The intent
 * carries the user id given to the constructor plus the visit and company ids from a VisitTag that
 * must be set as the icon's tag. An untagged icon ignores the click, and unlike the other visit
 * holders no taskInProgress flag is checked.
 */
package com.renriro.adapters.visits;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renriro.app.ZmActivity;
import com.renriro.ui.activities.VisitServiceActivity;
import com.zlifecare.R;

public final class VisitSummaryViewHolder extends RecyclerView.ViewHolder {
    public ZmActivity activity;
    private Long appUserId;
    private View.OnClickListener clickListener;
    public TextView dateView;
    public ImageView moreInfoIcon;
    public TextView professionalView;
    public TextView specialtyView;
    public TextView serviceCodeView;

    public VisitSummaryViewHolder(View view, ZmActivity zmActivity, Long userId) {
        super(view);
        // Built before activity and appUserId are assigned, but it reads them only on click, after
        // the constructor has finished.
        this.clickListener = new View.OnClickListener() {
            public void onClick(View clickedView) {
                // Must be this class's own VisitTag; another holder's VisitTag type would throw
                // ClassCastException.
                VisitTag tag = (VisitTag) clickedView.getTag();
                if (tag == null) {
                    return;
                }

                Long accomplishedVisitId = tag.getAccomplishedVisitId();
                String companyId = tag.getCompanyId();

                Intent i = new Intent(activity, VisitServiceActivity.class);
                i.putExtra("appUserId", appUserId);
                i.putExtra("accomplishedVisitId", accomplishedVisitId);
                i.putExtra("companyId", companyId);
                activity.startActivityForResult(i, 1092);
            }
        };

        this.activity = zmActivity;
        this.appUserId = userId;
        this.dateView = view.findViewById(R.id.tvDate);
        this.serviceCodeView = view.findViewById(R.id.tvServiceCode);
        this.professionalView = view.findViewById(R.id.tvProfessional);
        this.specialtyView = view.findViewById(R.id.tvSpecialty);
        this.moreInfoIcon = view.findViewById(R.id.ivMoreInfo);
        // Only this icon responds to clicks, so the tag belongs on it and not on the row.
        this.moreInfoIcon.setOnClickListener(this.clickListener);
    }

    /**
     * Non-static inner class: create it as holder.new VisitTag(); both ids stay null until set.
     */
    public final class VisitTag {
        private Long accomplishedVisitId;
        private String companyId;

        public Long getAccomplishedVisitId() {
            return this.accomplishedVisitId;
        }

        public String getCompanyId() {
            return this.companyId;
        }

        public void setAccomplishedVisitId(Long accomplishedVisitId) {
            this.accomplishedVisitId = accomplishedVisitId;
        }

        public void setCompanyId(String companyId) {
            this.companyId = companyId;
        }
    }

}
