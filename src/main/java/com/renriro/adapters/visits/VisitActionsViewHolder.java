/*
 * Binds one visit row with its action buttons and routes each tap to a fragment shown through
 * MainActivity. The constructor looks up every view and wires five listeners. Each listener reads
 * what the adapter stored in the tapped view's tag: a Visit, or a Long customer id for the info
 * button. When that tag or the activity is missing, the listener stops, except the info button,
 * which shows a toast. Which fragment opens depends on the visit's status code and on
 * ZmApplication.isPatientMode. One Toast field is shared by all listeners, so a new message
 * cancels the one still on screen.
 */
package com.renriro.adapters.visits;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renriro.general.ZmApplication;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.fragments.patient.PatientMainFragment;
import com.renriro.ui.fragments.visit.cancel.CancelFragment;
import com.renriro.ui.fragments.visit.cancel.CancelReportFragment;
import com.renriro.ui.fragments.visit.checkin.CheckinFragment;
import com.renriro.ui.fragments.visit.checkin.CheckinMainFragment;
import com.renriro.ui.fragments.visit.checkout.CheckoutFragment;
import com.renriro.ui.fragments.visit.checkout.CheckoutMainFragment;
import com.renriro.ui.fragments.visit.checkout.CheckoutReportFragment;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.brarinix.zoemob.api.db.Visit;
import com.zlifecare.R;

public final class VisitActionsViewHolder extends RecyclerView.ViewHolder {

	private View.OnClickListener cancelVisitListener = new View.OnClickListener() {
		@Override
		public final void onClick(View cancelVisitListener) {
			// Opens the cancel screen for the tagged Visit, passing only its row id under
			// "visitId".
			Visit cancelUnplannedVisit = (Visit) cancelVisitListener.getTag();

			if (cancelUnplannedVisit == null || activity == null) return;

			Bundle cancelVisitBundle = new Bundle();
			cancelVisitBundle.putLong("visitId", cancelUnplannedVisit.getRowId());

			CancelFragment cancelVisitFragment = new CancelFragment();
			cancelVisitFragment.readVisitId(cancelVisitBundle);

			activity.showFragment(cancelVisitFragment);
		}
	};

	private View.OnClickListener infoClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View infoClickListener) {
			// The info button's tag is a Long customer id, not a Visit, so a tag of any other type
			// fails this cast.
			Long customerId = (Long) infoClickListener.getTag();

			// Without a customer id, the user gets a short toast instead of a screen. The previous
			// toast is cancelled first, so messages never stack.
			if (customerId == null || activity == null) {
				if (toast != null)
					toast.cancel();
				toast = Toast.makeText(activity, R.string.without_customer_info,
						Toast.LENGTH_SHORT);
				toast.show();
				return;
			}

			// Outside patient mode, the id goes to CheckinMainFragment under "customerId". In
			// patient mode, the same id goes to PatientMainFragment under "patientId".
			if (!ZmApplication.isPatientMode(activity)) {
				Bundle patientFragment = new Bundle();
				patientFragment.putLong("customerId", customerId);

				CheckinMainFragment patientMainFragment = new CheckinMainFragment();
				patientMainFragment.loadArguments(patientFragment);

				activity.showFragment(patientMainFragment);
			} else {
				Bundle patientFragment = new Bundle();
				patientFragment.putLong("patientId", customerId);

				PatientMainFragment patientMainFragment = new PatientMainFragment();
				patientMainFragment.readArguments(patientFragment);

				activity.showFragment(patientMainFragment);
			}
		}
	};

	private View.OnClickListener rowClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View rowClickListener) {
			Visit visit = (Visit) rowClickListener.getTag();

			// A missing Visit or activity ends the tap with no feedback.
			if (visit == null || activity == null) return;



			// Negative row ids mark placeholder rows that cannot be opened
			if (visit.getRowId() == -15l) {
				// Row id -15 shows the expired message and -10 shows the planned-day message. Both
				// return before any bundle is built.
				if (toast != null)
					toast.cancel();

				toast = Toast.makeText(activity, activity.getString(R.string.expired),
						Toast.LENGTH_SHORT);
				toast.show();

				return;
			} else if (visit.getRowId() == -10l) {
				if (toast != null)
					toast.cancel();

				toast = Toast.makeText(activity,
						activity.getString(R.string.visit_available_planned_day),
						Toast.LENGTH_SHORT);
				toast.show();

				return;
			}

			String pStatus = visit.getPStatus();


			Bundle visitsArgs = new Bundle();
			// The row id goes under both "plannedVisitId" and "id", and every branch below
			// receives this same bundle.
			visitsArgs.putLong("plannedVisitId", visit.getRowId());
			visitsArgs.putLong("accomplishedId", visit.getAccomplishedId());
			visitsArgs.putLong("id", visit.getRowId());

			// Status codes are matched regardless of case. "p" or "w" opens check-in
			// (PatientMainFragment in patient mode), "c" opens the cancel report, "f" or "foff"
			// opens the checkout report, and any other code opens the checkout screen for the
			// current mode. For example, "FOFF" reaches CheckoutReportFragment.
			if (pStatus.equalsIgnoreCase("p") || pStatus
					.equalsIgnoreCase("w")) {
				if (ZmApplication.isPatientMode(activity)) {
					PatientMainFragment patientMainFragment = new PatientMainFragment();
					patientMainFragment.readArguments(visitsArgs);
					activity.showFragment(patientMainFragment);
				} else {
					CheckinFragment visitChkInFragment = new CheckinFragment();
					visitChkInFragment.readArguments(visitsArgs);
					activity.showFragment(visitChkInFragment);
				}
			} else if (pStatus.equalsIgnoreCase("c")) {
				CancelReportFragment visitCancelReportFragment = new CancelReportFragment();
				visitCancelReportFragment.loadArguments(visitsArgs);
				activity.showFragment(visitCancelReportFragment);
			} else {
				boolean isFinished = visit.getPStatus().equalsIgnoreCase("f")
						|| visit.getPStatus().equalsIgnoreCase("foff");

				if (isFinished) {
					CheckoutReportFragment visitCheckOutReportFragment = new CheckoutReportFragment();
					visitCheckOutReportFragment.loadArguments(visitsArgs);
					activity.showFragment(visitCheckOutReportFragment);
				} else {
					// An unfinished visit goes to CheckoutMainFragment in patient mode. Otherwise
					// it goes to CheckoutFragment, which takes the bundle through loadVisitIds.
					if (ZmApplication.isPatientMode(activity)) {
						CheckoutMainFragment visitCheckOutMainFragment = new CheckoutMainFragment();
						visitCheckOutMainFragment.readArguments(visitsArgs);
						activity.showFragment(visitCheckOutMainFragment);
					} else {
						CheckoutFragment visitCheckOutFragment = new CheckoutFragment();
						visitCheckOutFragment.loadVisitIds(visitsArgs);
						activity.showFragment(visitCheckOutFragment);
					}
				}
			}
		}
	};

	private View.OnClickListener checkInClickListener = new View.OnClickListener() {

		@Override
		public final void onClick(View checkInClickListener) {
            // The check-in and wait buttons share this listener. It passes only the row id, under
            // "plannedVisitId", with no accomplished id.
            Visit visit = (Visit) checkInClickListener.getTag();

            if (visit == null || activity == null) return;

            Bundle visitBundle = new Bundle();
            visitBundle.putLong("plannedVisitId", visit.getRowId());

            // In patient mode, PatientMainFragment opens in place of the check-in screen, with the
            // same bundle.
            boolean needPatient = ZmApplication.isPatientMode(activity);

            if (needPatient) {
                PatientMainFragment patientMainFragment = new PatientMainFragment();
                patientMainFragment.readArguments(visitBundle);
                activity.showFragment(patientMainFragment);
            } else {
                CheckinFragment visitChkInFragment = new CheckinFragment();
                visitChkInFragment.readArguments(visitBundle);
                activity.showFragment(visitChkInFragment);
            }
		}
	};


	private View.OnClickListener checkOutClickListener = new View.OnClickListener() {

		@Override
		public final void onClick(View cancelVisitListener) {
			Visit visit = (Visit) cancelVisitListener.getTag();

			if (visit == null || activity == null) return;

			Bundle visitBundle = new Bundle();
			// Unlike the row tap, this bundle carries the planned visit's foreign id under
			// "plannedVisitForeignId". It also carries the accomplished id and the row id.
			visitBundle.putLong("plannedVisitForeignId", visit.getPlannedVisitForeignId());
			visitBundle.putLong("accomplishedId", visit.getAccomplishedId());
			visitBundle.putLong("id", visit.getRowId());

			// Here only "f" and "foff" (in any case) count as finished. Every other status goes to
			// a checkout screen, including "c", which has no branch of its own.
			boolean isFinished = visit.getPStatus().equalsIgnoreCase("f")
					|| visit.getPStatus().equalsIgnoreCase("foff");

			if (isFinished) {
				CheckoutReportFragment visitCheckOutReportFragment = new CheckoutReportFragment();
				visitCheckOutReportFragment.loadArguments(visitBundle);
				activity.showFragment(visitCheckOutReportFragment);
			} else {
				if (ZmApplication.isPatientMode(activity)) {
					CheckoutMainFragment visitCheckOutMainFragment = new CheckoutMainFragment();
					visitCheckOutMainFragment.readArguments(visitBundle);
					activity.showFragment(visitCheckOutMainFragment);
				} else {
					CheckoutFragment visitCheckOutFragment = new CheckoutFragment();
					visitCheckOutFragment.loadVisitIds(visitBundle);
					activity.showFragment(visitCheckOutFragment);
				}
			}
		}
	};

	/**
	 * These views are public so the adapter can bind data and tags into them directly.
	 */
	public View rootView;
	public TextView orderText;
	public TextView customerNameText;
	public TextView addressText;
	public TextView timeText;
	public TextView titleText;
	public TextView timeCheckedText;
	public SimpleRatingBar weightRatingBar;
	public LinearLayout actionButtonsLayout, scheduledByLayout, categoryLayout, extraFieldsLayout;
	public TextView scheduledByText;
	/**
	 * checkWaitButton shares checkInClickListener, and this class gives expiredButton no listener.
	 */
	public Button checkInButton, checkWaitButton, checkOutButton, expiredButton;
	public ImageView finishedImage;
	public TextView dateText, starTitleText, categoryText;
	public LinearLayout infoLayout;
	public ImageView infoImage;
	public ImageView cancelImage;
	private MainActivity activity;
	/**
	 * Holds the last toast shown from this row so that the next message can cancel it.
	 */
	private Toast toast;

	public VisitActionsViewHolder(MainActivity activity, View rootView) {
		super(rootView);

		this.activity = activity;
		this.rootView = rootView;

		orderText = rootView.findViewById(R.id.tvVisitCustomerOrder);
		customerNameText = rootView.findViewById(R.id.tvVisitCustomerName);
		addressText = rootView.findViewById(R.id.tvVisitCustomerAddress);
		timeText = rootView.findViewById(R.id.tvVisitTime);
		titleText = rootView.findViewById(R.id.tvVisitTitle);
		timeCheckedText = rootView.findViewById(R.id.tvVisitTimeChecked);
		weightRatingBar = rootView.findViewById(R.id.srbCustomerWeight);
		actionButtonsLayout = rootView.findViewById(R.id.llActionButtons);
		scheduledByText = rootView.findViewById(R.id.tvVisitScheduledBy);
		scheduledByLayout = (LinearLayout) rootView.findViewById(R.id.llScheduledBy);
		categoryLayout = (LinearLayout) rootView.findViewById(R.id.llCustomerCategory);
		extraFieldsLayout = (LinearLayout) rootView.findViewById(R.id.llExtraFields);
		checkInButton = rootView.findViewById(R.id.btnCheckIn);
		checkWaitButton = (Button) rootView.findViewById(R.id.btnCheckWait);
		checkOutButton = (Button) rootView.findViewById(R.id.btnCheckOut);
		expiredButton = (Button) rootView.findViewById(R.id.btnExpired);
		finishedImage = rootView.findViewById(R.id.ivVisitFinished);
		dateText = rootView.findViewById(R.id.tvVisitDate);
		starTitleText = (TextView) rootView.findViewById(R.id.tvStarTitle);
		categoryText = (TextView) rootView.findViewById(R.id.tvCategory);
		infoLayout = rootView.findViewById(R.id.btnInfo);
		infoImage = rootView.findViewById(R.id.ivBtnInfo);
		cancelImage = rootView.findViewById(R.id.ivCancelVisit);

		// Each listener is fixed here, and per-item data reaches it only through view tags. The
		// adapter must therefore tag rootView, checkInButton, checkWaitButton and checkOutButton
		// with a Visit, infoLayout with a Long, and cancelImage with a Visit.
		this.rootView.setOnClickListener(rowClickListener);
		checkInButton.setOnClickListener(checkInClickListener);
		checkWaitButton.setOnClickListener(checkInClickListener);
		checkOutButton.setOnClickListener(checkOutClickListener);
		infoLayout.setOnClickListener(infoClickListener);
		cancelImage.setOnClickListener(cancelVisitListener);
	}
}
