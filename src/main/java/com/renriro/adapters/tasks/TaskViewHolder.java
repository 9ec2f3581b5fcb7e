/*
 * Holds one RecyclerView task row. It looks up the title, time, actions layout, status icon and
 * two buttons once, and wires each button to open TaskActivity. Both listeners read the task id
 * from the clicked button's tag, so the code that binds the row must tag each button with a Long
 * id, or a toast reports an open error. The finish button sends taskToView false and the view
 * button sends true, each with the id as the taskId extra.
 */
package com.renriro.adapters.tasks;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renriro.ui.activities.TaskActivity;
import com.zlifecare.R;

public final class TaskViewHolder extends RecyclerView.ViewHolder {
	public TextView titleView;
	public TextView timeView;

	public LinearLayout actionsLayout;
	public ImageView statusIcon;
	public Button finishedButton;
	public Button viewButton;

	public TaskViewHolder(View itemView) {
		super(itemView);

		titleView = itemView.findViewById(R.id.tvTaskTitle);
		timeView = itemView.findViewById(R.id.tvTaskTime);
		actionsLayout = itemView.findViewById(R.id.llActions);
		statusIcon = itemView.findViewById(R.id.ivTaskStatus);

		finishedButton = itemView.findViewById(R.id.btnTaskFinished);
		// The listener fields are initialized before this constructor body runs, so they are
		// already non-null here.
		finishedButton.setOnClickListener(finishTaskListener);

		viewButton = itemView.findViewById(R.id.btnTaskView);
		viewButton.setOnClickListener(viewTaskListener);
	}

	private View.OnClickListener finishTaskListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Context ctx = v.getContext();
			Object rawTaskId = v.getTag();

			// A tag that is not a Long makes this cast throw; only a null tag reaches the toast
			// below.
			Long taskId = (Long) rawTaskId;
			if (taskId == null) {
				Toast.makeText(ctx, ctx.getString(R.string.task_open_error), Toast.LENGTH_SHORT).show();
				return;
			}

			Intent intent = new Intent(v.getContext(), TaskActivity.class);
			intent.putExtra("taskToView", false);
			intent.putExtra("taskId", taskId);
			ctx.startActivity(intent);
		}
	};

	private View.OnClickListener viewTaskListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Context ctx = v.getContext();
			Object rawTaskId = v.getTag();

			Long taskId = (Long) rawTaskId;
			if (taskId == null) {
				Toast.makeText(ctx, ctx.getString(R.string.task_open_error), Toast.LENGTH_SHORT).show();
				return;
			}

			Intent intent = new Intent(v.getContext(), TaskActivity.class);
			intent.putExtra("taskToView", true);
			intent.putExtra("taskId", taskId);
			ctx.startActivity(intent);
		}
	};
}
