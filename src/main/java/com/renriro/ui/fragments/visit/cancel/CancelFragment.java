/*
 * Shows a planned visit's details and lets the user cancel it with a reason, an optional note and
 * any forms the chosen reason requires. The visit id comes in through the static readVisitId
 * before the fragment is shown. onResume and onHiddenChanged then load the visit, bind its
 * customer and time range, and rebuild the form list for the reason picked in the spinner. Picking
 * a reason resets the required-form flag and reloads the forms; tapping a form opens QuizActivity,
 * and a successful result refreshes the list. The cancel button checks requiredFormsDone and the
 * reason, writes status, reason and payload onto the visit, saves it and starts a background sync
 * before popping back, while leaving without cancelling goes through isRetainingState, which
 * deletes the visit's form records.
 */
package com.renriro.ui.fragments.visit.cancel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.renriro.app.BaseFragment;
import com.renriro.ui.activities.CustomerActivity;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.activities.QuizActivity;
import com.renriro.ui.widgets.OptionsSpinner;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.Form;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.db.VisitCancelReason2;
import com.brarinix.zoemob.api.permission.PermissionUtils;
import com.brarinix.zoemob.api.engine.PhaseHolder;
import com.brarinix.zoemob.api.files.FileStore;
import com.brarinix.zoemob.api.files.FileStoreFactory;
import com.brarinix.zoemob.api.formdao.FormDao;
import com.brarinix.zoemob.api.formdao.FormDaoFactory;
import com.brarinix.zoemob.api.readings.ReadingStore;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.brarinix.zoemob.api.records.RecordStore;
import com.brarinix.zoemob.api.records.RecordStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class CancelFragment extends BaseFragment {

	private TextView customerAddressText;
	private TextView customerNameText;

	private TextView visitTitleText;
	private TextView visitQuizzesText;
	private TextView visitDateText;
	private OptionsSpinner reasonSelector;
	private LinearLayout quizzesContainer;
	private LinearLayout infoButton;
	private ImageView headerIcon;
	private LinearLayout visitTitleLayout;
	private LinearLayout cancelButton;
	private EditText otherInfoInput;

	private ImageView visitTitleIcon;
	private ImageView customerIcon;
	private ImageView customerAddressIcon;
	private ImageView visitDateIcon;
	private ImageView infoIcon;
	private ImageView cancelReasonIcon;
	private ImageView quizzesIcon;
	private ImageView otherInfoIcon;

	private CardView quizzesCard;

	/**
	 * Stays null until loadVisit finds the visit; the handlers check it for null before use.
	 */
	Visit visit;
	private Long appUserId;
	/**
	 * Static, so one value is shared by all instances of the fragment. A value of -1 means no id
	 * was given and makes loadVisit report an error; 0 skips the lookup.
	 */
	private static long visitId = -1;
	private Long accountId;

	private LayoutInflater layoutInflater;
	private Toast toast;

	/**
	 * One drawable, built once in onCreateView and reused as the marker on every required form
	 * row.
	 */
	private Drawable requiredIcon;

	Context context;
	private CancelFragment fragment;

	/**
	 * False while some required form of the selected reason is unanswered; the cancel button
	 * refuses to proceed until it is true again.
	 */
	boolean requiredFormsDone = true;
	/**
	 * True once any listed form has been answered; switching reasons or leaving the screen then
	 * deletes those answers.
	 */
	boolean hasCompletedQuizzes = false;

	private View rootView;
	MainActivity activity;
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	Company2 session;

	private ProgressDialog progressDialog;

	private SettingsStore settings;
	private ReadingStore deviceDataManager;
	FormDao quizManager;
	FileStore analytics;
	PlannedVisitStore visitService;
	private RecordStore cancelReasonManager;

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.visit_cancel_fragment, container, false);

		layoutInflater = inflater;
		context = getActivity();
		// The host must be a MainActivity; any other activity makes this cast throw
		// ClassCastException.
		activity = (MainActivity) getActivity();
		fragment = this;

		settings = SettingsFactory.create(context);
		deviceDataManager = ReadingStoreFactory.create(context);
		quizManager = FormDaoFactory.create(context);
		analytics = FileStoreFactory.create(context);
		// Both formats run in UTC, so the stored start time in seconds is shown as-is, without the
		// device's offset added.
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		visitService = PlannedVisitStoreFactory.create(context);
		cancelReasonManager = RecordStoreFactory.create(context);
		// The current user and company are read once here; later the user id goes to QuizActivity
		// and the company's account id goes to CustomerActivity.
		appUserId = activity.getCurrentAppUser().getAppUserId();
		session = activity.getCurrentCompany();

		// Declares no menu items and asks the activity to rebuild its menu without entries from
		// this fragment.
		setHasOptionsMenu(false);
		activity.invalidateOptionsMenu();

		customerAddressText = rootView.findViewById(R.id.tvCustomerAddress);
		customerNameText = rootView.findViewById(R.id.tvCustomerName);
		visitTitleText = rootView.findViewById(R.id.tvVisitTitle);
		visitQuizzesText = rootView.findViewById(R.id.tvVisitQuizzes);
		visitDateText = rootView.findViewById(R.id.tvVisitDate);
		quizzesContainer = rootView.findViewById(R.id.llQuizzes);
		headerIcon = rootView.findViewById(R.id.ivVisitHeaderIcon);
		visitTitleLayout = rootView.findViewById(R.id.llVisitTitle);
		cancelButton = rootView.findViewById(R.id.llCancelButton);
		otherInfoInput = rootView.findViewById(R.id.etOtherInfo);

		visitTitleIcon = rootView.findViewById(R.id.ivVisitTitle);
		customerIcon = rootView.findViewById(R.id.ivCustomerIcon);
		customerAddressIcon = rootView.findViewById(R.id.ivVisitCustomerAddress);
		visitDateIcon = rootView.findViewById(R.id.ivVisitDate);
		infoIcon = rootView.findViewById(R.id.ivBtnInfo);
		cancelReasonIcon = rootView.findViewById(R.id.ivVisitCancelReason);
		quizzesIcon = rootView.findViewById(R.id.ivVisitQuizzes);
		otherInfoIcon = rootView.findViewById(R.id.ivCustomerVisitOtherInfo);
		infoButton = rootView.findViewById(R.id.btnInfo);
		quizzesCard = rootView.findViewById(R.id.cvQuizzes);

		visitTitleIcon.setImageDrawable(new IconicsDrawable(context)
			.icon(GoogleMaterial.Icon.gmd_bookmark)
			.colorRes(R.color.icon_card_secondary)
			.sizeDp(35)
			.paddingDp(3));

		infoIcon.setImageDrawable(new IconicsDrawable(context)
			.icon(FontAwesome.Icon.faw_briefcase)
			.colorRes(R.color.btn_color_cancel_normal)
			.sizeDp(25)
			.paddingDp(3));

		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The tag holds the customer foreign id set by bindVisitDetails, which also makes
				// the button visible only once a customer was found.
				Long customerId = (Long)v.getTag();
				Intent intent = new Intent(context, CustomerActivity.class);
				intent.putExtra("customerId", customerId);
				intent.putExtra("accountId",session.getAccountId());
				activity.startActivity(intent);
			}
		});

		requiredIcon = new IconicsDrawable(context)
			.icon(GoogleMaterial.Icon.gmd_priority_high)
			.colorRes(R.color.checkinout_icon)
			.paddingDp(3)
			.sizeDp(15);

		quizzesIcon.setImageDrawable(new IconicsDrawable(context)
			.icon(GoogleMaterial.Icon.gmd_format_list_numbered)
			.colorRes(R.color.checkinout_icon)
			.sizeDp(35)
			.paddingDp(3));

		headerIcon.setImageDrawable(new IconicsDrawable(context)
			.icon(GoogleMaterial.Icon.gmd_clear)
			.colorRes(R.color.white)
			.sizeDp(30)
			.paddingDp(7));

		customerIcon.setImageDrawable(new IconicsDrawable(context)
			.icon(FontAwesome.Icon.faw_briefcase)
			.colorRes(R.color.checkinout_icon)
			.sizeDp(24)
			.paddingDp(2));

		customerAddressIcon.setImageDrawable(new IconicsDrawable(context)
			.icon(GoogleMaterial.Icon.gmd_room)
			.colorRes(R.color.icon_card_secondary)
			.sizeDp(35)
			.paddingDp(3));

		visitDateIcon.setImageDrawable(new IconicsDrawable(context)
			.icon(GoogleMaterial.Icon.gmd_today)
			.colorRes(R.color.icon_card_secondary)
			.sizeDp(35)
			.paddingDp(3));

		cancelReasonIcon.setImageDrawable(new IconicsDrawable(context)
			.icon(FontAwesome.Icon.faw_window_close1)
			.colorRes(R.color.checkinout_icon)
			.sizeDp(35)
			.paddingDp(2));

		otherInfoIcon.setImageDrawable(new IconicsDrawable(context)
			.icon(GoogleMaterial.Icon.gmd_note_add)
			.colorRes(R.color.checkinout_icon)
			.sizeDp(24)
			.paddingDp(2));

		// The same listener handles every cancel attempt; it reads the spinner, the note field and
		// the loaded visit at click time.
		cancelButton.setOnClickListener(cancelClickListener);

		// The reason spinner is built only when a company is present and it has at least one
		// cancel reason; otherwise reasonSelector stays null, refreshQuizzes hides the form card
		// and cancelling reports an error.
		if (session != null) {
			List<VisitCancelReason2> reasonsList = cancelReasonManager.listByAccount(session.getAccountId());
			if (reasonsList != null && reasonsList.size() > 0) {
				FrameLayout spinnerLayout = rootView.findViewById(R.id.flOptionsSpinner);
				List<String> options = new ArrayList<>();
				List<Long> values = new ArrayList<>();

				// Values and labels are filled in the same order, so the spinner's n-th label maps
				// to the n-th reason foreign id.
				for (VisitCancelReason2 reason : reasonsList) {
					values.add(reason.getForeignId());
					options.add(reason.getDesc());
				}

				// Besides the listed reasons, the spinner gets a custom "other" entry with a
				// free-text hint.
				OptionsSpinner.OptionsBuilder builder = new OptionsSpinner
					.OptionsBuilder(context, spinnerLayout)
					.setOptions(options)
					.setValues(values)
					.setCustomHint(getString(R.string.describe_visit_cancel))
					.setDefaultOption(getString(R.string.select_reason))
					.enableNotify(true)
					.setCustomOption(getString(R.string.other))
					.setTextColor(ContextCompat.getColor(context, R.color.secondary_text))
					.setTextSize(16);


				builder.setListener(new OptionsSpinner.ValueListener() {
					@Override
					public void onValueSelected(final Long value) {
						// This resets first, so a value of -3 (which returns early) never leaves
						// cancel blocked by forms of a previously chosen reason.
						requiredFormsDone = true;

						// -3 is the spinner's no-value result; the custom ("other") option is -2
						if (value == -3L) {
							return;
						}

						// Answers given for the previous reason's forms are deleted, together with
						// files in status "w", before the new reason's list is loaded.
						if (hasCompletedQuizzes) {
							if (visit != null) {
								quizManager.delete(visit.getRowId());
							}
							analytics.deleteByStatus("w");
						}

						refreshQuizzes();
					}
				});

				reasonSelector = builder.build();
			}
		}

		return rootView;
	}

	@Override
	public final void onAttachFragment(final Fragment childFragment) {
		super.onAttachFragment(childFragment);

		// Refreshes the cached context and activity, matching what onAttach does.
		context = getActivity();
		activity = (MainActivity) getActivity();
		fragment = this;
	}

	@Override
	public final void onAttach(final Context context) {
		super.onAttach(context);

		// The parameter is not used; the fields are taken from getActivity(), which is set by the
		// time super.onAttach returns.
		this.context = getActivity();
		activity = (MainActivity) getActivity();
		fragment = this;
	}

	@Override
	public final void onHiddenChanged(final boolean hidden) {
		super.onHiddenChanged(hidden);

		// Becoming visible again runs the same reload as onResume.
		if (!hidden) {
			loadVisit();
			refreshQuizzes();
		}
	}

	@Override
	protected final Bundle buildState() {
		// Returns no state bundle to the base class.
		return null;
	}

	@Override
	public final void onResume() {
		super.onResume();

		loadVisit();
		refreshQuizzes();
	}

	// Reads the id of the visit to be canceled from the fragment arguments
	public static void readVisitId(final Bundle bundle) {
		// Must run before the fragment resumes; a bundle without the key yields -1, which
		// loadVisit treats as an error.
		visitId = bundle.getLong("visitId", -1L);
	}

	private void loadVisit() {
		if (visitId < 0) {
			showLoadError();
			return;
		}

		// The account id is read only after the id check, so a missing id never touches the
		// current company.
		accountId = activity.getCurrentCompany().getAccountId();

		// An id of 0 skips the lookup, so any visit loaded earlier stays in place; if there is
		// none, the error toast shows.
		if (visitId > 0) {
			visit = visitService.getById(visitId);
		}

		if (visit != null) {
			// The customer is looked up by the visit's customer foreign id; a null result still
			// binds the visit, using its own customer fields.
			bindVisitDetails(CustomerStoreFactory.create(context).getByForeignId(visit.getCustomerForeignId()));
			return;
		}

		showLoadError();
	}

	private void showLoadError() {
		dismissProgressDialog(false);

		// Cancelling the previous toast keeps repeated messages from queueing behind each other.
		if (toast != null) {
			toast.cancel();
		}

		toast = Toast.makeText(context, R.string.error_load_visit, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void dismissProgressDialog(final boolean visible) {
		// Closes the dialog only when one exists and is currently showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void bindVisitDetails(final CustomerInfo customer) {
		if (visit == null) {
			return;
		}

		String visitTitle2 = visit.getVisitTitle();
		if (!TextUtils.isEmpty(visitTitle2)) {
			visitTitleLayout.setVisibility(View.VISIBLE);
			visitTitleText.setText(visitTitle2);
		} else {
			visitTitleLayout.setVisibility(View.GONE);
		}

		if (customer != null) {
			infoButton.setTag(customer.getForeignId());
			infoButton.setVisibility(View.VISIBLE);
		}

		// Example: a start of 3600 seconds and a duration of 1800 give the date, then 01:00, then
		// 01:30 in UTC, joined by " - "; the exact look follows the locale's formats.
		int startTimeInSeconds = visit.getStartTime(true);
		Date covertedDate = new Date();
		covertedDate.setTime(CommonUtils.secondsToMillis(startTimeInSeconds));
		String visitStartDate = dateFormat.format(covertedDate) + " - " +
			timeFormat.format(covertedDate);

		covertedDate.setTime(CommonUtils.secondsToMillis(startTimeInSeconds + visit
			.getDuration()));
		String visitEndDate = visitStartDate + " - " + timeFormat.format(covertedDate);

		visitDateText.setText(visitEndDate);

		// Without a customer record the address falls back to a fixed string unless the visit
		// carries its own address text, and the name comes from the visit's custom customer field.
		if (customer == null) {
			String customerAddressOrigin = context.getString(R.string.without_checkin_address);
			customerAddressText.setText(customerAddressOrigin);

			String customerAddressLocal = visit.getComplete();
			if (!TextUtils.isEmpty(customerAddressLocal)) {
				customerAddressText.setText(customerAddressLocal);
			}

			customerNameText.setText(visit.getCustomCustomer());
			return;
		}

		String customerAddress = customer.getName();
		String customerCode = customer.getForeignCode();
		String customerFinalName = customerAddress;
		// A code is prefixed when present: code "A12" and name "Acme" give "A12 - Acme".
		if (!TextUtils.isEmpty(customerCode)) {
			StringBuilder customerNameBuilder = new StringBuilder(customerCode + " - " +
				customerAddress);
			customerFinalName = customerNameBuilder.toString();
		}

		customerNameText.setText(customerFinalName);

		customerAddressText.setText(customer.formatAddress(context));
	}

	@Override
	public final boolean isRetainingState() {
		// With answered forms, leaving asks first. Yes deletes them, clears the flag and pops the
		// fragment; Cancel just closes the dialog. False is returned at once while the dialog is
		// open.
		if (hasCompletedQuizzes) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context,
				R.style.customAlertDialogStyle);

			alertDialogBuilder.setTitle(getString(R.string.forms_and_checklists));
			alertDialogBuilder.setMessage(getString(R.string.dialog_remove_quiz_desc));
			alertDialogBuilder.setPositiveButton(getString(android.R.string.yes), new DialogInterface
				.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					hasCompletedQuizzes = false;

					if (visit != null) {
						quizManager.delete(visit.getRowId());
						analytics.deleteByStatus("w");
					}
					dialog.dismiss();
					activity.popFragment();
				}
			});
			alertDialogBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface
				.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
				}
				});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();

			return false;
		}
		// Without answered forms, the visit's form records and files in status "w" are removed
		// before deferring to the base class.
		if (visit != null) {
			quizManager.delete(visit.getRowId());
			analytics.deleteByStatus("w");
		}
		return super.isRetainingState();
	}

	final void refreshQuizzes() {
		// Both flags are recomputed from scratch on every call, so they reflect only the forms of
		// the current reason.
		requiredFormsDone = true;
		hasCompletedQuizzes = false;

		Long customSelectedReason = reasonSelector != null ? reasonSelector.getSelectedValue() : null;
		// A null or non-positive selection (nothing picked, or the custom option), or no loaded
		// visit, hides the form card.
		if (customSelectedReason == null || customSelectedReason <= 0 || visit == null) {
			quizzesCard.setVisibility(View.GONE);
			return;
		}
		// Forms are fetched for this visit row and the selected reason id, and the container is
		// rebuilt from them in that order.
		List<Form> quizzes = quizManager.listRangeOrdered(visit.getRowId(),
			customSelectedReason);

		if (quizzes != null && quizzes.size() > 0) {
			// build a list of quizzes and show on screen with check or unchecked
			quizzesContainer.removeAllViews();

			for (Form quiz : quizzes) {
				RelativeLayout quizRl = (RelativeLayout) layoutInflater
					.inflate(R.layout.quiz_form_visit_type, quizzesContainer, false);
				ImageView requiredIm = quizRl.findViewById(R.id.ivQuizRequired);

				// A start time of 1 marks a form as required here; any other value shows no
				// marker.
				if (quiz.getStartTime() == 1) {
					requiredIm.setVisibility(View.VISIBLE);
					requiredIm.setImageDrawable(requiredIcon);
				} else {
					requiredIm.setVisibility(View.GONE);
				}

				TextView quizName = quizRl.findViewById(R.id.tvQuiz);
				quizName.setText("" + quiz.getTitle());

				quizzesContainer.addView(quizRl);

				IconicsDrawable quizIcon;

				// Sync state 0 counts as unanswered. Any other value counts as answered, gets a
				// checked box and sets hasCompletedQuizzes.
				if (quiz.getSyncState() == 0) {
					// try to see if the quiz is required, if so it must be answered
					if (quiz.getStartTime() == 1) {
						requiredFormsDone = false;
					}

					quizIcon = new IconicsDrawable(context)
						.icon(GoogleMaterial.Icon.gmd_check_box_outline_blank).color(ContextCompat.getColor(context, R.color.white))
						.sizeDp(20);

				} else {
					hasCompletedQuizzes = true;

					quizIcon = new IconicsDrawable(context)
						.icon(GoogleMaterial.Icon.gmd_check_box).color(ContextCompat.getColor(context, R.color.white))
						.sizeDp(20);
				}

				ImageView quizImage = quizRl.findViewById(R.id.ivQuiz);
				quizImage.setImageDrawable(quizIcon);
				// The form is stored on the row, so the shared click listener can read it back.
				quizRl.setTag(quiz);
				quizRl.setOnClickListener(quizClickListener);
			}

			visitQuizzesText.setVisibility(View.VISIBLE);
			quizzesCard.setVisibility(View.VISIBLE);
		} else {
			// An empty or null list hides the card, and both flags stay at their reset values.
			quizzesCard.setVisibility(View.GONE);
		}
	}

	private View.OnClickListener quizClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Rows carry their Form in the tag, set in refreshQuizzes.
			Form formSelected = (Form) v.getTag();

			if (formSelected.getSyncState() == 0) {
				// this quiz was not answered

				// first thing we need to see if the app has the permissions to answer the quiz
				try {
					String[] formPermissions = formSelected.getPermissions();
					// When permissions are missing they are requested and the tap ends, so the
					// user has to tap the form again after granting them. A failure during the
					// check is logged and the form still opens.
					if (formPermissions != null && formPermissions.length > 0) {
						if (!PermissionUtils.hasAllPermissions(context, formPermissions)) {
							PermissionUtils.requestPermissions(fragment, formPermissions);

							return;
						}
					}
				} catch (Exception ex) {
					Logger.error(this.getClass().getSimpleName(),
						"Error to check has permission to answer the form!");
				}

				// open the quiz activity to answer the selected form
				long formRowId = formSelected.getRowId();
				Long calledByUserId = appUserId;
				Long accountId = session.getCompanyForeignId();

				Intent intent = new Intent(context, QuizActivity.class);
				Bundle bundle = new Bundle();
				bundle.putLong("quizID", formRowId);
				bundle.putLong("quizAppUserId", calledByUserId);
				bundle.putLong("quizCompanyId", accountId);

				// With the fixed "c", the chain always yields "cancel".
				String visitTypeText = "c";
				String quizType = visitTypeText.equalsIgnoreCase("f")
					? "checkout"
					: (visitTypeText.equalsIgnoreCase("s")
					? "checkin"
					: (visitTypeText.equalsIgnoreCase("c")
					? "cancel" : "arrival"));
				bundle.putString("quizType", quizType);

				intent.putExtras(bundle);

				// Request code 2626 is matched in onActivityResult to refresh the form list.
				activity.startActivityForResult(intent, 2626);

				return;
			}

			// Answered forms cannot be reopened; the tap only shows a message.
			if (toast != null) {
				toast.cancel();
			}

			toast = Toast.makeText(context, R.string.quiz_already_concluded, Toast.LENGTH_SHORT);
			toast.show();
		}
	};

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only a successful result refreshes; a cancelled form leaves the list and flags as they
		// were.
		if (requestCode == 2626 && resultCode == Activity.RESULT_OK) {
			refreshQuizzes();
		}
	}

	private void showCancelError() {
		if (toast != null) {
			toast.cancel();
		}

		toast = Toast.makeText(context, R.string.visit_cancel_error, Toast.LENGTH_SHORT);
		toast.show();
	}

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			// Checked first: an unanswered required form stops the cancel before any validation or
			// write, and the screen is set to portrait with the drawer unlocked.
			if (!requiredFormsDone) {
				if (toast != null) {
					toast.cancel();
				}

				toast = Toast.makeText(context, R.string.visit_forms_error, Toast.LENGTH_LONG);
				toast.show();
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				activity.setDrawerLocked(false);
				return;
			}

			if (reasonSelector == null || visit == null) {
				showCancelError();
				return;
			}

			Long reason = reasonSelector.getSelectedValue();
			String customReason = reasonSelector.getCustomText();

			// A listed reason needs a positive id, and the custom option needs non-empty text. For
			// example, custom selected with empty text passes this test but fails the next.
			if ((reason == null || reason <= 0) && !reasonSelector.isCustomSelected()) {
				showCancelError();
				return;
			}

			if (reasonSelector.isCustomSelected() && TextUtils.isEmpty(customReason)) {
				showCancelError();
				return;
			}

			// The reading is fetched by the stored device id; when none exists, the payload is not
			// touched by this step.
			String deviceId = settings.getValue("deviceId");
			Reading2 reading = deviceDataManager.getReading(deviceId);

			int today = CommonUtils.longMillisToSeconds(System.currentTimeMillis());
			visit.setPStatus("c");
			visit.setSyncStatus("e");

			// The current time, converted from milliseconds to seconds, is passed to
			// setRecordFlags.
			visit.setRecordFlags(today);

			// store any reading information available inside the visit payload
			Visit v = visit;

			if (reading != null) {
				JSONObject payload = null;
				// A payload that is null or fails to parse is replaced by an empty object, so in
				// that case only the keys written here end up in it.
				try {
					payload = new JSONObject(v.getPayload());
				} catch (JSONException | NullPointerException e) {
					Logger.error(v.getClass().getName(), "setReadingCanceled() - " +
						"error to load payload info!");
				}

				if (payload == null) {
					payload = new JSONObject();
				}

				try {
					// An existing result object is kept and gains a readingCanceled entry holding
					// the reading plus its timestamp; otherwise a new result object is made with
					// just that entry.
					if (payload.has("result")) {
						JSONObject result = payload.getJSONObject("result");
						// now put the reading inside
						JSONObject readingJSON = reading.getReadings();
						readingJSON.put("timestamp", reading.getTimestamp());
						result.put("readingCanceled", readingJSON);

						payload.put("result", result);
					} else {
						JSONObject result = new JSONObject();
						// now put the reading inside
						JSONObject readingJSON = reading.getReadings();
						readingJSON.put("timestamp", reading.getTimestamp());
						result.put("readingCanceled", readingJSON);
						payload.put("result", result);
					}
				} catch (Exception e) {
					Logger.error(v.getClass().getName(), "setReadingCanceled() " +
						"ERROR: " + e.getMessage());
				}

				v.setPayload(payload.toString());
			}

			// Custom reasons store -1 as the id plus the text; listed reasons clear the text and
			// store the chosen id.
			if (reasonSelector.isCustomSelected()) {
				visit.setVisitCancelReasonId(-1L);
				visit.setCustomVisitCancelReason(customReason);
			} else {
				visit.setCustomVisitCancelReason((String) null);
				visit.setVisitCancelReasonId(reason);
			}

			// A non-empty note goes into the payload under infoVisitCancelReason. The payload is
			// re-read from the visit, so the reading written above is kept.
			if (otherInfoInput != null && otherInfoInput.getText() != null && !TextUtils
				.isEmpty(otherInfoInput.getText().toString())) {
				Visit v2 = visit;
				String otherInfoStr = otherInfoInput.getText().toString();

				JSONObject payload2 = null;
				try {
					payload2 = new JSONObject(v2.getPayload());
				} catch (JSONException | NullPointerException e) {
					Logger.error(v2.getClass().getName(), "setInfoVisitCancelReason() - error" +
						" to load payload info!");
				}

				if (payload2 == null) {
					payload2 = new JSONObject();
				}

				try {
					payload2.put("infoVisitCancelReason", otherInfoStr);
				} catch (Exception e) {
					Logger.error(v2.getClass().getName(), "setInfoVisitCancelReason() ERROR: " + e
						.getMessage());
				}

				v2.setPayload(payload2.toString());
			}

			// The visit is saved before the event is posted and before the form and file statuses
			// are moved on from "w".
			visitService.insertCommit(visit, true);
			EventBus.getDefault().post(new PhaseHolder(6));

			quizManager.updateStatus(visit.getRowId(), "w", "a");
			analytics.updateStatus("w", "n");

			// syncAll runs on a new thread, so it does not block the UI thread while the toast
			// shows and the fragment is popped.
			new Thread(new Runnable() {
				@Override
				public void run() {
					visitService.syncAll();
				}
			}).start();


			Toast.makeText(context, getString(R.string.visit_canceled_msg), Toast.LENGTH_LONG).show();

			activity.popFragment();
		}
	};
}
