/*
 * Shows visit performance for one app user of the current company over a chosen period, as
 * counters, durations, portfolio coverage and a bar chart of visits. onCreateView wires the views
 * and configures the chart once. onResume and both listeners call loadPerformance, which labels
 * the period, shows the loading state, converts the period into a start and end in seconds and
 * calls apiClient.report. Rendering happens separately in onEvent, which handles any VisitsState
 * posted on the default EventBus while the fragment is between onStart and onStop. The filter
 * fields and the current user and company are shared state: listeners write them, and
 * loadPerformance and the filter dialog read them.
 */
package com.renriro.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.renriro.app.BaseFragment;
import com.renriro.general.DeviceStatisticLogger;
import com.renriro.general.GeneralHelper;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.dialogs.PerformanceFilterDialog;
import com.renriro.ui.utils.AxisLabelFormatter;
import com.renriro.ui.utils.ChartMarkerView;
import com.renriro.ui.utils.WholeNumberFormatter;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.position.PositionReporter;
import com.brarinix.zoemob.api.position.PositionReporterFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.engine.VisitsState;
import com.brarinix.zoemob.api.sync.responseObjects.visitsOverview.VisitOverviewDay;
import com.brarinix.zoemob.api.sync.responseObjects.visitsOverview.VisitsOverview;
import com.brarinix.zoemob.api.sync.responseObjects.visitsOverview.portfolio.AllPortfolioVisits;
import com.brarinix.zoemob.api.sync.responseObjects.visitsOverview.portfolio.PortfolioVisits;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PerformanceFragment extends BaseFragment {

	private View rootView;
	private ScrollView scrollView;
	/**
	 * Filled only by onEvent: portfolio coverage, visit counters and formatted durations; the last
	 * two show the selected user and period and are set by loadPerformance.
	 */
	private TextView totalPortfolioText, portVisitsText, portVisitsPercentText, madeText, plannedText, performedText, performNotPlannedText, canceledText, lostText, totalTimeText, avgTimeText, avgInterTimeText, avgIntWaitTimeText, appUserNameText, periodText;
	private FrameLayout loadingLayout;
	private FrameLayout errorLayout;
	private ImageView filterIcon;
	private TextView chartTitleText;
	/**
	 * Configured once in onCreateView; later events reuse its first data set rather than building
	 * a new BarData.
	 */
	protected BarChart visitsChart;

	private PositionReporter apiClient;
	/**
	 * Last overview received; getLabelTitles reads this field, so onEvent must assign it before
	 * building the axis labels.
	 */
	private VisitsOverview visitsOverview;
	private FirebaseAnalytics analytics;
	private DeviceStatisticLogger tracker;

	private MainActivity activity;
	private Context context;
	private DateFormat dateFormat;

    Company2 appUser;
    PanelAccess appUserEntry;
	private String appUserName;

	/**
	 * Period code: 0 today, 1 yesterday, 2 last seven days, 3 this month, 4 last month, 5 the
	 * custom startDate to endDate range; the default 0 means a fresh screen shows today.
	 */
	int period = 0;
	/**
	 * Stays -1 until onCreateView reads the current app user from the activity.
	 */
	long appUserId = -1;
	/**
	 * startDate and endDate hold epoch seconds (loadPerformance converts them with
	 * secondsToMillis) and -1 while no range is chosen; only period 5 uses them as given.
	 */
	int startDate = -1;
	int endDate = -1;

	/**
	 * Reloads only when the company foreign id or the app user id differs from the held pair, so a
	 * repeat notification for the same selection sends no new request.
	 */
	private MainActivity.CompanyChangeListener userChangeListener = new MainActivity.CompanyChangeListener() {
		@Override
        public void onCompanyChanged(Company2 company, PanelAccess appUserCompanyEntry) {
		    if (appUser.getCompanyForeignId() != company.getCompanyForeignId() || appUserEntry.getAppUserId() != appUserCompanyEntry.getAppUserId()) {
                appUser = company;
                appUserEntry = appUserCompanyEntry;
                appUserName = appUserEntry.getName();
                appUserId = appUserEntry.getAppUserId();
                loadPerformance();
			}
		}
	};

	/**
	 * Copies all five filter values and reloads; period and appUserId arrive boxed, so a null
	 * there throws NullPointerException when unboxed into the int and long fields.
	 */
	PerformanceFilterDialog.PerformanceFilterListener filterListener = new PerformanceFilterDialog.PerformanceFilterListener() {
		@Override
		public void onFilterApply(Integer period, Long appUserId, String appUserName, int startDate, int endDate) {
			PerformanceFragment.this.period = period;
			PerformanceFragment.this.appUserId = appUserId;
			PerformanceFragment.this.appUserName = appUserName;
			PerformanceFragment.this.startDate = startDate;
			PerformanceFragment.this.endDate = endDate;
			loadPerformance();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflate the layout for this fragment.
		// The last two arguments ensure LayoutParams are inflated properly.

		if (rootView != null) {
			// A cached root view may still be attached to an earlier container; it is detached
			// before a replacement is inflated.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}
		try {
			rootView = inflater.inflate(R.layout.performance_fragment, container, false);

		} catch (InflateException e) {
			// On InflateException only a log line is written, and rootView keeps its previous
			// value.
			Logger.error(getClass().getName(), "Error inflating view!");
		}

		context = getActivity();
		apiClient = PositionReporterFactory.create(context);

		// The host must be a MainActivity; the current user, company, drawer lock and listener
		// registration all come from it.
		activity = (MainActivity) getActivity();
		dateFormat = android.text.format.DateFormat.getDateFormat(context);

        // The current user and company are read before the listener is registered, so its first
        // comparison has values to compare against.
        appUserEntry = activity.getCurrentAppUser();
        appUser = activity.getCurrentCompany();
        appUserName = appUserEntry.getName();
        appUserId = appUserEntry.getAppUserId();
		// Registered under the class's simple name as its key.
		activity.registerCompanyListener(this.getClass().getSimpleName(), userChangeListener);

        analytics = FirebaseAnalytics.getInstance(getContext());
        tracker = new DeviceStatisticLogger(getContext());
		tracker.logEvent("performanceFragment", "Opened", "");
		analytics.logEvent("performanceScreen_actSelf__A__open", null);

		totalPortfolioText = rootView.findViewById(R.id.tvTotalPortfolio);
		portVisitsText = rootView.findViewById(R.id.tvPortVisits);
		portVisitsPercentText = rootView.findViewById(R.id.tvPortVisitsPercent);

		madeText = rootView.findViewById(R.id.tvMade);
		plannedText = rootView.findViewById(R.id.tvPLanned);
		performedText = rootView.findViewById(R.id.tvPerformed);
		performNotPlannedText = rootView.findViewById(R.id.tvPerformNotPlanned);
		canceledText = rootView.findViewById(R.id.tvCanceled);
		lostText = rootView.findViewById(R.id.tvLost);

		totalTimeText = rootView.findViewById(R.id.tvTotalTime);
		avgTimeText = rootView.findViewById(R.id.tvAvgTime);
		avgInterTimeText = rootView.findViewById(R.id.tvAvgInterTime);
		avgIntWaitTimeText = rootView.findViewById(R.id.tvAvgIntWaitTime);

		appUserNameText = rootView.findViewById(R.id.tvAppUserName);
		periodText = rootView.findViewById(R.id.tvPeriod);

		loadingLayout = rootView.findViewById(R.id.flLoading);
		errorLayout = rootView.findViewById(R.id.flError);
		scrollView = rootView.findViewById(R.id.svPerformance);

		filterIcon = rootView.findViewById(R.id.ivSearchFilter);
		filterIcon.setImageDrawable(new IconicsDrawable(context)
				.icon(GoogleMaterial.Icon.gmd_filter_list)
				.color(ContextCompat.getColor(context, R.color.primary))
				.sizeDp(30));

		chartTitleText = rootView.findViewById(R.id.tvChartTitle);

		// The child fragment manager ties the filter dialog to this fragment.
		final FragmentManager fragmentManager = getChildFragmentManager();
		filterIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PerformanceFilterDialog filterDialog = new PerformanceFilterDialog();
				filterDialog.setFilterListener(filterListener);

				// The current filter goes into the arguments so the dialog opens with it
				// preselected.
				Bundle bundle = new Bundle();
				bundle.putInt("period", period);
				bundle.putLong("appUserId", appUserId);
				bundle.putInt("startDate", startDate);
				bundle.putInt("endDate", endDate);
				filterDialog.setArguments(bundle);  //pass it to dialog

				filterDialog.setCurrentUser(appUserEntry);
				filterDialog.setAccount(appUser);
				filterDialog.setFilterListener(filterListener);
				filterDialog.show(fragmentManager, PerformanceFilterDialog.class.getSimpleName());
			}
		});

		ImageView errorIcon = rootView.findViewById(R.id.ivError);
		errorIcon.setImageDrawable(new IconicsDrawable(context)
				.icon(GoogleMaterial.Icon.gmd_error_outline)
				.color(ContextCompat.getColor(context, R.color.white))
				.sizeDp(100).paddingDp(25));

		ProgressBar pgbPerformance = rootView.findViewById(R.id.pgbPerformance);
		// SRC_IN replaces the spinner's colour with the theme's blue while keeping its shape.
		pgbPerformance.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.blue_default), PorterDuff.Mode.SRC_IN );

		ImageView performIcon = rootView.findViewById(R.id.ivPerformIcon);
		performIcon.setImageDrawable(new IconicsDrawable(context)
				.icon(GoogleMaterial.Icon.gmd_assessment)
				.colorRes(R.color.primary)
				.sizeDp(55).paddingDp(15));


		// Zoom, drag and scaling are switched off so the chart stays fixed inside the scroll view,
		// while highlighting stays on so a tapped bar shows the marker view.
		visitsChart = rootView.findViewById(R.id.bcMainDays);
		visitsChart.getDescription().setEnabled(false);

		visitsChart.setPinchZoom(false);

		visitsChart.setDrawBarShadow(false);
		visitsChart.setDrawGridBackground(false);
		visitsChart.setDragEnabled(false);
		visitsChart.setScaleEnabled(false);
		visitsChart.setDoubleTapToZoomEnabled(false);
		visitsChart.setHighlightPerDragEnabled(true);

		XAxis xAxis = visitsChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextSize(8f);
		xAxis.setTextColor(Color.BLACK);
		xAxis.setDrawAxisLine(true);
		xAxis.setDrawGridLines(false);
		// Granularity 1 keeps X steps on whole entry indices, which the label formatter maps to
		// day or month names.
		xAxis.setGranularity(1f);
		xAxis.setGranularityEnabled(true);

		YAxis leftAxis = visitsChart.getAxisLeft();
		// Visit counts are whole numbers, so the left axis also steps by 1.
		leftAxis.setGranularity(1f);
		leftAxis.setGranularityEnabled(true);
		leftAxis.setDrawZeroLine(false);

		YAxis rightAxis = visitsChart.getAxisRight();
		rightAxis.setGranularity(1f);
		rightAxis.setGranularityEnabled(true);
		// The right axis keeps its granularity but draws no labels, leaving the scale on the left
		// only.
		rightAxis.setDrawLabels(false);

		// onEvent casts this formatter back to AxisLabelFormatter, so it must stay of that type.
		xAxis.setValueFormatter(new AxisLabelFormatter());

		visitsChart.getAxisLeft().setDrawGridLines(false);

		// create our own marker which we can show on selecting a value in the cart
		ChartMarkerView markerView = new ChartMarkerView(context);

		// Set the marker to the chart
		visitsChart.setMarker(markerView);

		// draw points over time
		visitsChart.animateY(1000);

		// get the legend
		Legend l = visitsChart.getLegend();

		l.setEnabled(false);

		return rootView;
	}

	/**
	 * Any earlier error view is cleared first; while loading, the drawer is locked and the content
	 * is hidden behind the loading layout.
	 */
	private void showLoading(boolean isLoading) {
		showError(false);
        if (isLoading) {
			activity.setDrawerLocked(true);
			scrollView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
		}
		else {
			activity.setDrawerLocked(false);
			loadingLayout.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The drawer is unlocked in both branches; with false it only hides the error layout and
	 * leaves the loading and content views to the caller.
	 */
	private void showError(boolean isError) {
		activity.setDrawerLocked(false);
		if (isError) {
			loadingLayout.setVisibility(View.GONE);
			scrollView.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
		}
		else {
			errorLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates the header, shows the loading state and sends a report request; it returns nothing,
	 * and onEvent draws the answer.
	 */
	private void loadPerformance() {
		appUserNameText.setText(appUserName);

		// An unknown period code leaves the period text unchanged.
		switch (period) {
		case 0:
			periodText.setText(getString(R.string.today));
			break;
		case 1:
			periodText.setText(getString(R.string.yesterday));
			break;
		case 2:
			periodText.setText(getString(R.string.last_seven_days));
			break;
		case 3:
			periodText.setText(getString(R.string.this_month));
			break;
		case 4:
			periodText.setText(getString(R.string.last_month));
			break;
		case 5:
			Date startDateDate = new Date(CommonUtils.secondsToMillis(startDate));
			Date endDateDate = new Date(CommonUtils.secondsToMillis(endDate));
			periodText.setText(dateFormat.format(startDateDate) + " - " + dateFormat.format(endDateDate));
			break;
		}

		showLoading(true);

		//get start and end date in seconds
		Calendar calendar = Calendar.getInstance();
		// Unset bounds (-1) become 0; only period 5 and unknown codes keep these values.
		int start = (startDate > 0) ? startDate : 0;
		int end = (endDate > 0) ? endDate : 0;

		switch (period) {
			case 0: // Today
				start = CommonUtils.getStartOfDaySeconds(calendar);
				end = CommonUtils.getEndOfDaySeconds(calendar);
				break;
			case 1: // Yesterday
				calendar.add(Calendar.DATE, -1);
				start = CommonUtils.getStartOfDaySeconds(calendar);
				end = CommonUtils.getEndOfDaySeconds(calendar);
				break;
			case 2: // Last 7 days
				// End of today, then six days back for the start, so today is included: on the
				// 10th the range runs from the start of the 4th to the end of the 10th.
				end = CommonUtils.getEndOfDaySeconds(calendar);
				calendar.add(Calendar.DATE, -6);
				start = CommonUtils.getStartOfDaySeconds(calendar);
				break;
			case 3: // This month
				// From the first of the current month up to the end of today, not to the end of
				// the month.
				end = CommonUtils.getEndOfDaySeconds(calendar);
				calendar.set(Calendar.DATE, 1);
				start = CommonUtils.getStartOfDaySeconds(calendar);
				break;
			case 4: // Last month
				// Setting day 1 and then stepping back one day lands on the last day of the
				// previous month, which gives the end; day 1 of that month gives the start. On 15
				// March this yields 1 February to the end of 28 or 29 February.
				calendar.set(Calendar.DATE, 1);
				calendar.add(Calendar.DATE, -1);
				end = CommonUtils.getEndOfDaySeconds(calendar);
				calendar.set(Calendar.DATE, 1);
				start = CommonUtils.getStartOfDaySeconds(calendar);
				break;
			case 5:
				start = startDate;
				end = endDate;
		}
		//get performance for specific period
		apiClient.report(appUser.getCompanyForeignId(), appUserId, start, end);

	};

	/**
	 * Each resume re-queries the current filter, so the figures refresh when the user comes back
	 * to the screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		loadPerformance();
	}

	/**
	 * The subscription runs only from onStart to onStop; a VisitsState posted while stopped is not
	 * delivered here.
	 */
	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * A null state or a code of zero or less counts as failure, and so does a missing overview;
	 * both show the error layout.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent (VisitsState state) {
	    if (state == null || state.getCode() <= 0) {
			showError(true);
			return;
		}

	    this.visitsOverview = state.getVisitsOverview();
	    if (visitsOverview == null) {
			showError(true);
			return;
		}

		// From here the content is shown and the drawer unlocked before the chart and texts are
		// filled.
		showLoading(false);

		// First fill the data
		List<VisitOverviewDay> days = visitsOverview.getDays();
		int daysCount = 0;
		if (days != null && days.size() > 0) {
			daysCount = days.size();
		}
		((AxisLabelFormatter)visitsChart.getXAxis().getValueFormatter()).setLabels(null);

		//Show some limits on the X axis
		if (period == 3 || period == 4) { //this month and last month
			visitsChart.getXAxis().setLabelCount(5);
			chartTitleText.setText(getString(R.string.visits_made_day));
		}
		else if (period == 5) {
			// More than 31 days switches to one bar per month, the same threshold getLabelTitles
			// uses, so labels and bars line up by index.
			if (daysCount > 31) {
				chartTitleText.setText(getString(R.string.visits_made_month));
			}
			else {
				chartTitleText.setText(getString(R.string.visits_made_day));
				visitsChart.getXAxis().setLabelCount(5);
			}
		}

		AxisLabelFormatter axisLabelFormatter = (AxisLabelFormatter) visitsChart.getXAxis().getValueFormatter();
		axisLabelFormatter.setLabels(getLabelTitles());

		// create a dataset and give it a type
		ArrayList<BarEntry> values = new ArrayList<>();
		days = visitsOverview.getDays();
		if (days != null && days.size() > 0) {
			// One bar per day in list order: x is its index, y the accomplished visits, and the
			// formatted day is attached as the entry's data.
			if (daysCount <= 31) {
				int i = 0;
				for (VisitOverviewDay day : days) {
					float total = day.getTotalAccomplished();
					String dayStr = GeneralHelper.formatDayMonth(day.getDay(), "yyyy-MM-dd", Locale.getDefault());
					values.add(new BarEntry(i, total, dayStr));
					i++;
				}
			} else {
				// The LinkedHashMap keeps months in first-seen order and sums their days: two days
				// of one month with 3 and 5 visits give one bar of 8.
				Map<String, Integer> months = new LinkedHashMap<>();
				for (VisitOverviewDay day : days) {
					int totalAccomplished = day.getTotalAccomplished();
					String monthYear = GeneralHelper.formatMonthYear(day.getDay(), "yyyy-MM-dd", Locale.getDefault());
					// Capitalises the first character; it needs a non-empty formatted month.
					monthYear = monthYear.substring(0, 1).toUpperCase() + monthYear.substring(1);
					if (months.containsKey(monthYear)) {
						int previousTotal = months.get(monthYear);
						months.put(monthYear, previousTotal + totalAccomplished);
					} else {
						months.put(monthYear, totalAccomplished);
					}
				}
				int i = 0;
				for (String key : months.keySet()) {
					int total = months.get(key);
					values.add(new BarEntry(i, total, key));
					i++;
				}
			}
		}

        // When a data set exists, its values are replaced and both the data and the chart are
        // notified so axis ranges are recalculated before the redraw.
        if (visitsChart.getData() != null && visitsChart.getData().getDataSetCount() > 0) {
            BarDataSet set1;
            set1 = (BarDataSet) visitsChart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            set1.setDrawValues(true);
            set1.setHighlightEnabled(true);
            visitsChart.getData().notifyDataChanged();
            visitsChart.notifyDataSetChanged();
        }
        else {
            // Created on the first event only; these style settings persist because later events
            // reuse this set.
            BarDataSet set = new BarDataSet(values, "Data Set");
            set.setValueFormatter(new WholeNumberFormatter());
            set.setValueTextSize(8f);
            set.setColors(ContextCompat.getColor(context, R.color.blue_default));
            set.setDrawValues(true);
            set.setHighlightEnabled(true);

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set);

            BarData data = new BarData(dataSets);

            visitsChart.setData(data);
            visitsChart.setFitBars(true);
        }
        // Redraws with the new or updated data.
        visitsChart.invalidate();

		// These stay 0 when the overview has no portfolio data.
		int totalPortfolio = 0, portVisits = 0, portVisitsPercent = 0;
		PortfolioVisits portfolioVisits = visitsOverview.getPortfolioVisits();
		if (portfolioVisits != null) {
			AllPortfolioVisits all = portfolioVisits.getAll();
			if (all != null) {
				totalPortfolio = all.getSize();
				portVisits = all.getUniqueVisits();
				// an empty portfolio has no percentage of visited entries
				portVisitsPercent = totalPortfolio != 0 ? (portVisits * 100) / totalPortfolio : 0;
			}
		}
		// Visits made count planned and unplanned visits that were accomplished.
		int made = visitsOverview.getTotalAccomplishedPlanned() + visitsOverview.getTotalAccomplishedNotPlanned();
		// Lost visits are planned visits neither accomplished nor cancelled: 10 planned, 6 done
		// and 1 cancelled give 3.
		int lost = visitsOverview.getTotalPlanned() - visitsOverview.getTotalAccomplishedPlanned() - visitsOverview.getTotalPlannedCanceled();

		totalPortfolioText.setText("" + totalPortfolio);
		portVisitsText.setText("" + portVisits);
		portVisitsPercentText.setText("" + portVisitsPercent + "%");

		madeText.setText("" + made);
		plannedText.setText("" + visitsOverview.getTotalPlanned());
		performedText.setText("" + visitsOverview.getTotalAccomplishedPlanned());
		performNotPlannedText.setText("" + visitsOverview.getTotalAccomplishedNotPlanned());
		canceledText.setText("" + visitsOverview.getTotalPlannedCanceled());
		lostText.setText("" + lost);

		// Zero placeholders, overwritten right after by the formatted durations.
		avgIntWaitTimeText.setText("00:00:00");
		avgTimeText.setText("00:00:00");
		totalTimeText.setText("00:00:00");
		avgInterTimeText.setText("00:00:00");

		totalTimeText.setText(GeneralHelper.formatDuration(visitsOverview.getTotalDurationInSeconds(), true));
		avgIntWaitTimeText.setText(GeneralHelper.formatDuration(visitsOverview.getAverageVisitWaitingTime(), true));
		avgTimeText.setText(GeneralHelper.formatDuration(visitsOverview.getAverageVisitDuration(), true));
		avgInterTimeText.setText(GeneralHelper.formatDuration(visitsOverview.getAverageVisitInterval(), true));


	}

	/**
	 * Builds the X labels from visitsOverview; it returns null when there is no overview or no
	 * days, which leaves the formatter with no labels.
	 */
	private List<String> getLabelTitles() {
		List<String> labels = null;
		if (visitsOverview != null) {
			List<VisitOverviewDay> days = visitsOverview.getDays();
			if (days != null && days.size() > 0) {
				labels = new ArrayList<>();
				if (days.size() <= 31) {
					for (VisitOverviewDay day : days) {
						labels.add(GeneralHelper.formatDayMonth(day.getDay(), "yyyy-MM-dd", Locale.getDefault()));
					}
				} else {
					// The LinkedHashSet keeps each month once, in first-seen order, matching the
					// order of the summed bars.
					Set<String> keys = new LinkedHashSet<>();
					for (VisitOverviewDay day : days) {
						String monthYear = GeneralHelper.reformatDate(day.getDay(), "yyyy-MM-dd", "MMM yyyy", Locale.getDefault());
						monthYear = monthYear.substring(0, 1).toUpperCase() + monthYear.substring(1);
						if (!keys.contains(monthYear)) {
							keys.add(monthYear);
						}
					}
					for (String key : keys) {
						labels.add(key);
					}
				}
			}
		}
		return labels;
	}

	/**
	 * Returns no state bundle for this fragment.
	 */
	@Override
	protected Bundle buildState() {
		return null;
	}
}
