/*
 * Shows the planned customer visits in order and lets the user drag rows to reorder them. Touching
 * a row's handle asks the DragStartListener to start a drag, and each move swaps entries in the
 * caller's visits list and animates the row. When the drag ends, onItemClear redraws all rows so
 * the shown order numbers match the new positions. A row shows a time label when labelsById has
 * one for the customer's foreign id.
 */
package com.renriro.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.visits.ItemActionListener;
import com.renriro.touch.DragStartListener;
import com.renriro.touch.ItemMoveListener;
import com.renriro.ui.fragments.VisitsPlanFragment;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PlannedVisitsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemMoveListener {

    private Context context;
    /**
     * Assigned in the constructor; holders read it when created, so it must be set
     * before any onCreateViewHolder call.
     */
    private Drawable dragHandleIcon;
    /**
     * Receives the holder whose handle was pressed, so it knows which row to start dragging.
     */
    final DragStartListener dragStarter;
    /**
     * Replaced by the caller's list in the constructor, so reorders made here are visible to the
     * caller.
     */
    private List<VisitsPlanFragment.PlVisit> visits = new ArrayList();
    /**
     * Keyed by customer foreign id; a null or empty map hides the duration area on every row.
     */
    private Map<Long, String> labelsById = new HashMap<>();

    public final class PlannedVisitViewHolder extends RecyclerView.ViewHolder implements ItemActionListener {

        public final TextView customerName;
        public final TextView customerAddress;
        public final TextView orderNumber;
        public final TextView trackingText;
        public final ImageView handle;
        public final LinearLayout durationLayout;
        public Context context;

        public PlannedVisitViewHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            customerName = itemView.findViewById(R.id.tvCustomerName);
            customerAddress = itemView.findViewById(R.id.tvCustomerAddress);
            orderNumber = itemView.findViewById(R.id.tvVisitCustomerOrder);
            durationLayout = itemView.findViewById(R.id.llPathDuration);
            trackingText = itemView.findViewById(R.id.tvTracking);
            handle = itemView.findViewById(R.id.ivHandle);
            // Reads the outer adapter's field, so one drawable instance is shared by every handle.
            handle.setImageDrawable(dragHandleIcon);
        }

        @Override
        public void onConfirm() {
            itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_light));
        }

        @Override
        public void onCancel() {
            // A color of 0 is fully transparent, which clears the tint onConfirm set.
            itemView.setBackgroundColor(0);
        }
    }

    public PlannedVisitsAdapter(Context context, DragStartListener dragStarter, List<VisitsPlanFragment.PlVisit> visits,
                                Map<Long, String> labels) {
        this.context = context;
        this.visits = visits;
        this.labelsById = labels;
        this.dragStarter = dragStarter;
        dragHandleIcon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_reorder).colorRes(R.color.primary_dark).sizeDp(20);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.planned_visit_draggable_view_row, parent, false);
        PlannedVisitViewHolder vh = new PlannedVisitViewHolder(parent.getContext(), v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlannedVisitViewHolder castHolder = (PlannedVisitViewHolder) holder;
        CustomerInfo customerInfo = visits.get(position).getCustomer();
        // Shows the zero-based adapter position, so the first row reads "0". The text only changes
        // on rebind, which is why onItemClear redraws everything.
        castHolder.orderNumber.setText("" + position);
        castHolder.customerName.setText(customerInfo.getName());
        castHolder.customerAddress.setText(customerInfo.formatAddress(context));
        if(labelsById != null && labelsById.size() > 0) {
            // With labels {42 = "15 min"} and a customer foreign id of 42, the row shows "15 min";
            // an id with no entry, or an empty label, hides the area.
            String time = labelsById.get(customerInfo.getForeignId());
            if(!TextUtils.isEmpty(time)) {
                castHolder.durationLayout.setVisibility(View.VISIBLE);
                castHolder.trackingText.setText(time);
            } else
                castHolder.durationLayout.setVisibility(View.GONE);
        } else
            castHolder.durationLayout.setVisibility(View.GONE);
        // pressing the handle starts dragging the row
        castHolder.handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() ==
                        MotionEvent.ACTION_DOWN) {
                    dragStarter.onStartDrag(castHolder);
                }
                return false;
            }
        });
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The list is changed before notifying so the next bind at either position reads the moved
        // entry; returning true accepts the move.
        Collections.swap(visits, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemClear() {
        // notifyItemMoved only animates, so a full rebind is needed to renumber the rows.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return visits.size();
    }
}
