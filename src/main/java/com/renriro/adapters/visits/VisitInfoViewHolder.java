/*
 * Holds the text and layout views of a visit row that only shows information and has no action
 * buttons. The fields are public so the adapter can fill them directly. The constructor looks up
 * each one once and gives the customer image a click listener that does nothing.
 */
package com.renriro.adapters.visits;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renriro.ui.activities.MainActivity;
import com.zlifecare.R;

public final class VisitInfoViewHolder extends RecyclerView.ViewHolder {

	/**
	 * Attaching any click listener makes the view clickable. The image then consumes its own taps
	 * instead of passing them to the views around it.
	 */
	private View.OnClickListener noOpClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View patientImageListener) {
			// Intentionally does nothing
		}
	};

	public TextView orderText, customerNameText, dateText, timeText, timeCheckedText,
			addressText, quizTitleText, scheduledByText;

	public LinearLayout scheduledByLayout;

	public ImageView customerImage;

	public RelativeLayout contentLayout;

	public LinearLayout infoLayout, quizzesLayout;

	private MainActivity activity;

	public VisitInfoViewHolder(MainActivity activity, View rootView) {
		super(rootView);

		this.activity = activity;

		orderText = rootView.findViewById(R.id.tvVisitCustomerOrder);
		customerNameText = (TextView) rootView.findViewById(R.id.tvVisitCustomerName);
		dateText = (TextView) rootView.findViewById(R.id.tvVisitDate);
		timeText = (TextView) rootView.findViewById(R.id.tvVisitTime);
		timeCheckedText = (TextView) rootView.findViewById(R.id.tvVisitTimeChecked);
		addressText = (TextView) rootView.findViewById(R.id.tvVisitCustomerAddress);
		quizTitleText = (TextView) rootView.findViewById(R.id.tvQuizTitle);
		scheduledByText = (TextView) rootView.findViewById(R.id.tvVisitScheduledBy);
		customerImage = rootView.findViewById(R.id.ivCustomerVisit);
		contentLayout = rootView.findViewById(R.id.rlContent);
		scheduledByLayout = rootView.findViewById(R.id.llScheduledBy);
		infoLayout = rootView.findViewById(R.id.llInfoLayout);
		quizzesLayout = (LinearLayout) rootView.findViewById(R.id.llQuizzesContent);

		// This relies on the lookup above finding ivCustomerVisit in the row layout, because
		// findViewById returns null when the id is absent.
		customerImage.setOnClickListener(noOpClickListener);
	}
}
