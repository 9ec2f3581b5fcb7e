/*
 * Holds one visit row's views, looked up once by id: customer name and code, dates, professional,
 * visit type and result, plus the rows and icons around them. The more-info button opens
 * VisitServiceActivity for result with request code 1092. The intent carries the user id given
 * here and the visit and company ids from a VisitTag that the binding code must set as that
 * button's tag. A click with no tag does nothing, and while the static taskInProgress flag is set
 * every instance answers with a toast instead.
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

public final class VisitCodeViewHolder extends RecyclerView.ViewHolder {
    /**
     * Used both to build the intent and to start it, so this activity's onActivityResult receives
     * request code 1092.
     */
    public ZmActivity activity;
    private Long appUserId;
    private View.OnClickListener clickListener;
    public TextView customerNameView;
    public TextView dateView;
    public ImageView dateIcon;
    public ImageView icon;
    public LinearLayout customerRow;
    public LinearLayout customerCodeRow;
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
    public TextView customerCodeView;
    public ImageView codeIcon;
    /**
     * Static, so it is shared by every VisitCodeViewHolder and setting it blocks clicks on all
     * rows at once; it is separate from VisitViewHolder's flag of the same name.
     */
    public static boolean taskInProgress = false;
    public LinearLayout visitResultRow;
    public LinearLayout professionalRow;
    public LinearLayout visitTypeRow;
    public LinearLayout outDateRow;

    public VisitCodeViewHolder(View view, ZmActivity zmActivity, Long userId) {
        super(view);
        // The listener is created before activity and appUserId are assigned, but it reads them
        // only when clicked, by which time the constructor has set both.
        this.clickListener = new View.OnClickListener() {
            public void onClick(View clickedView) {
                if (taskInProgress) {
                    // While the flag is set, nothing is started; the user only sees the toast.
                    Toast.makeText(clickedView.getContext(), R.string.wait_task_finished, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The tag is read from moreInfoButton, the only view given this listener, so it
                // must be this class's VisitTag; a tag of another type throws ClassCastException.
                VisitTag tag = ((VisitTag) clickedView.getTag());
                if (tag == null) {
                    return;
                }

                Intent i = new Intent(activity, VisitServiceActivity.class);
                i.putExtra("appUserId", appUserId);
                i.putExtra("accomplishedVisitId", tag.getAccomplishedVisitId());
                i.putExtra("companyId", tag.getCompanyId());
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
        this.customerCodeView = view.findViewById(R.id.tvCustomerCode);
        this.moreInfoButton = view.findViewById(R.id.btnMoreInfo);
        this.moreInfoIcon = view.findViewById(R.id.ivBtnMoreInfo);
        this.icon = view.findViewById(R.id.ivIcon);
        this.dateIcon = view.findViewById(R.id.ivIconDate);
        this.outDateIcon = view.findViewById(R.id.ivIconOutDate);
        this.codeIcon = view.findViewById(R.id.ivIconCode);
        this.professionalIcon = view.findViewById(R.id.ivIconPrefessional);
        this.visitTypeIcon = view.findViewById(R.id.ivIconVisitType);
        this.visitResultIcon = view.findViewById(R.id.ivIconVisitResult);
        this.visitTypeRow = view.findViewById(R.id.llVisitType);
        this.outDateRow = view.findViewById(R.id.llOutDate);
        this.visitResultRow = view.findViewById(R.id.llVisitResult);
        this.professionalRow = view.findViewById(R.id.llProfessional);
        this.customerRow = view.findViewById(R.id.llCustomer);
        this.customerCodeRow = view.findViewById(R.id.llCustomerCode);
        // Only the more-info button responds to clicks; the rest of the row gets no listener here.
        this.moreInfoButton.setOnClickListener(this.clickListener);
    }

    /**
     * Non-static inner class, so an instance needs an enclosing holder, e.g. holder.new
     * VisitTag(); its fields start null until set.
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
