/*
 * Shows tasks in a RecyclerView, one row per Task2 with its title and its time in the device's
 * time format. When showStatus is false, binding hides the action area and stops. Otherwise a
 * pending task (status "n") gets a colored dot by how close its deadline is, and a task with
 * status "as" shows a view button in place of the finish button. Both buttons carry the task's row
 * id as their tag.
 */
package com.renriro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.tasks.TaskViewHolder;
import com.brarinix.zoemob.api.db.Task2;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class VisitAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Task2> items;
    private DateFormat timeFormat;
    private Boolean showStatus;

    public VisitAdapter(Context context, boolean showStatus) {
        this.items = new ArrayList();
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // Follows the device's 12- or 24-hour setting.
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        this.showStatus = Boolean.valueOf(showStatus);
    }

    public int getItemCount() {
        return this.items.size();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        TaskViewHolder holder = (TaskViewHolder) viewHolder;
        Task2 task = this.items.get(position);
        holder.titleView.setText(((CharSequence) task.getTask()));
        Date date = new Date();
        // Task times are stored in seconds; Date needs milliseconds.
        date.setTime(CommonUtils.secondsToMillis(task.getTaskTime()));
        String timeText = this.timeFormat.format(date);
        holder.timeView.setText(((CharSequence) timeText));
        // Both buttons are reset on every bind, because a recycled holder may still show the
        // previous task's button state.
        holder.finishedButton.setVisibility(View.VISIBLE);
        holder.viewButton.setVisibility(View.GONE);
        if(!this.showStatus.booleanValue()) {
            // This early return also skips the status icon and the button tags, so they keep
            // whatever a previous bind left.
            holder.actionsLayout.setVisibility(View.GONE);
            return;
        }

        if (task.getStatus().equalsIgnoreCase("n")) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            int currentTime = CommonUtils.currentSeconds();
            // Example: taskTime 10000 and notifyTime 600 give warningStart 9400; at 9000 the dot
            // is green, at 9500 yellow, at 10000 or later red.
            int warningStart = task.getTaskTime() - task.getNotifyTime();
            if (currentTime >= task.getTaskTime()) {
                holder.statusIcon.setBackground(ContextCompat.getDrawable(this.context, R.drawable.bg_circle_red_stroke_primary));
            } else if (currentTime >= warningStart) {
                holder.statusIcon.setBackground(ContextCompat.getDrawable(this.context, R.drawable.bg_circle_yellow_stroke_primary));
            }
            else if(currentTime < warningStart) {
                holder.statusIcon.setBackground(ContextCompat.getDrawable(this.context, R.drawable.bg_circle_green_stroke_primary));
            }
        }
        else {
            // Non-pending tasks hide the dot, which clears a color left by a recycled row.
            holder.statusIcon.setVisibility(View.GONE);
        }

        if (task.getStatus().equalsIgnoreCase("as")) {
            holder.finishedButton.setVisibility(View.GONE);
            holder.viewButton.setVisibility(View.VISIBLE);
        }

        holder.finishedButton.setTag(task.getRowId());
        holder.viewButton.setTag(task.getRowId());
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TaskViewHolder(this.inflater.inflate(R.layout.task_row_viewholder, parent, false));
    }

    public void setItems(List<Task2> items) {
        // Replaces the list reference and redraws every row.
        this.items = items;
        this.notifyDataSetChanged();
    }
}
