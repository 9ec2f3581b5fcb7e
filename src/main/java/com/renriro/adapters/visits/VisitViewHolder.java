/*
 * Holds one visit row's views, looked up once by id: customer name, dates, professional, visit
 * type and result, and the rows and icons around them. The more-info button opens
 * VisitServiceActivity for result with request code 1092. The intent passes the user id from the
 * constructor and the visit and company ids from a VisitTag that must be set as the button's tag.
 * An untagged click does nothing, and while the static taskInProgress flag is set every instance
 * shows a toast instead of opening anything.
 */
package com.renriro.adapters.visits;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renriro.app.ZmActivity;
import com.renriro.ui.activities.VisitServiceActivity;
import com.zlifecare.R;

public final class VisitViewHolder extends RecyclerView.ViewHolder {
    public ZmActivity activity;
    private Long appUserId;
    private View.OnClickListener clickListener;
    public TextView customerNameView;
    public TextView dateView;
    public ImageView dateIcon;
    public ImageView icon;
    public LinearLayout customerRow;
    public LinearLayout moreInfoButton;
    public ImageView moreInfoIcon;
    public TextView outDateView;
    public ImageView outDateIcon;
    public TextView professionalView;
    public ImageView professionalIcon;
    public TextView visitResultView;
    public ImageView visitResultIcon;
    public TextView visitTypeView;
    public ImageView visitTypeIcon;
    /**
     * Static, so one assignment blocks clicks on every VisitViewHolder at once; it is a separate
     * field from VisitCodeViewHolder's flag of the same name.
     */
    public static boolean taskInProgress = false;
    public LinearLayout outDateRow;
    public LinearLayout visitTypeRow;
    public LinearLayout visitResultRow;
    public LinearLayout professionalRow;

    public VisitViewHolder(View view, ZmActivity zmActivity, Long userId) {
        super(view);
        // The listener exists before activity and appUserId are set, but reads them only when
        // clicked, after the constructor has assigned them.
        this.clickListener = new View.OnClickListener() {
            public void onClick(View clickedView) {
                if (taskInProgress) {
                    Toast.makeText(clickedView.getContext(), R.string.wait_task_finished, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Read from moreInfoButton, the only view given this listener; a tag that is not
                // this class's VisitTag throws ClassCastException.
                VisitTag tag = ((VisitTag) clickedView.getTag());
                if (tag == null) {
                    return;
                }

                Intent i = new Intent(activity, VisitServiceActivity.class);
                i.putExtra("appUserId", appUserId);
                i.putExtra("accomplishedVisitId", tag.getAccomplishedVisitId());
                i.putExtra("companyId", tag.getCompanyId());
                // The result arrives in the activity's onActivityResult under request code 1092,
                // the same code the other visit holders use.
                activity.startActivityForResult(i, 1092);
            }
        };

        this.activity = zmActivity;
        this.appUserId = userId;
        this.dateView = view.findViewById(R.id.tvDate);
        this.outDateView = view.findViewById(R.id.tvOutDate);
        this.professionalView = view.findViewById(R.id.tvProfessional);
        this.visitTypeView = view.findViewById(R.id.tvVisitType);
        this.visitResultView = view.findViewById(R.id.tvVisitResult);
        this.customerNameView = view.findViewById(R.id.tvVisitCustomerName);
        this.moreInfoButton = view.findViewById(R.id.btnMoreInfo);
        this.moreInfoIcon = view.findViewById(R.id.ivBtnMoreInfo);
        this.icon = view.findViewById(R.id.ivIcon);
        this.dateIcon = view.findViewById(R.id.ivIconDate);
        this.outDateIcon = view.findViewById(R.id.ivIconOutDate);
        this.professionalIcon = view.findViewById(R.id.ivIconPrefessional);
        this.visitTypeIcon = view.findViewById(R.id.ivIconVisitType);
        this.visitResultIcon = view.findViewById(R.id.ivIconVisitResult);
        this.outDateRow = view.findViewById(R.id.llOutDate);
        this.visitTypeRow = view.findViewById(R.id.llVisitType);
        this.visitResultRow = view.findViewById(R.id.llVisitResult);
        this.professionalRow = view.findViewById(R.id.llProfessional);
        this.customerRow = view.findViewById(R.id.llCustomer);
        // Only the more-info button is wired; tapping elsewhere in the row does nothing here.
        this.moreInfoButton.setOnClickListener(this.clickListener);
    }

    /**
     * Non-static inner class, so it is created through a holder instance (holder.new VisitTag());
     * unset ids stay null and go into the intent as null.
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
