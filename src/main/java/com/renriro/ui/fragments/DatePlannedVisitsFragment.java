/*
 * Shows the planned visits for one chosen day, as a list in portrait or as numbered map markers
 * joined by a route in landscape. onResume picks the day from a passed timestamp or the current
 * time, then refreshVisits reads the local store and starts a background day sync when the store
 * is empty, the day lies after the remembered range, or the user forces it. The sync result comes
 * back through syncHandler, which reloads the visits. In landscape, loadVisits feeds
 * loadVisitPoints, which places markers and asks for a driving route whose listener draws the line
 * and moves the camera.
 */
package com.renriro.ui.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.PlannedVisitsAdapter2;
import com.renriro.app.BaseFragment;
import com.renriro.general.DeviceStatisticLogger;
import com.renriro.general.GeneralHelper;
import com.renriro.route.AbstractRouting;
import com.renriro.route.Route;
import com.renriro.route.RouteListener;
import com.renriro.route.Routing;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.dialogs.FabOptionsDialog;
import com.renriro.ui.fragments.customer.CustomerFragment;
import com.renriro.ui.fragments.dialogs.DatePickerDialogFragment;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.db.VisitDetails;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for map readiness and marker taps; the fields below are shared between the UI thread and
 * the listeners.
 */
public class DatePlannedVisitsFragment extends BaseFragment implements
        GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    private View rootView;
    private DeviceStatisticLogger tracker;
    private PlannedVisitStore visitRepository;
    private SettingsStore plannerService;
    private FirebaseAnalytics analytics;
    /**
     * Views looked up only in portrait, so they stay null in landscape and every use checks the
     * orientation or null first.
     */
    private LinearLayout selectDateButton, noVisitsLayout;
    private FrameLayout listLayout;
    private LinearLayout scheduleVisitButton;
    private TextView dateTitle;
    private ProgressBar progressBar;
    private MainActivity activity;
    private Context context;
    private PlannedVisitsAdapter2 visitAdapter;
    private RecyclerView visitsList;
    private DatePickerDialogFragment datePicker;
    /**
     * Day being shown; setSelectedTime pins it to 12:00:00, but a date picked in the dialog
     * replaces it as given.
     */
    private Calendar selectedDate;
    private DateFormat dateFormat;
    /**
     * Last result of the store query for the selected day; loadVisitPoints builds its markers from
     * this list.
     */
    private List<VisitDetails> scheduledVisits;
    private Toast syncToast;
    private Animation rotateAnimation;
    private FloatingActionButton optionsFab;
    private GoogleMap map;
    /**
     * Marker data in visit order, rebuilt from scheduledVisits on each map reload.
     */
    private List<PlannedVisitObj> plannedVisits;
    /**
     * Insertion order matches visit order, so iterating it gives the path used for the straight
     * fallback polyline.
     */
    private LinkedHashMap<Marker, PlannedVisitObj> visitsByMarker;
    /**
     * Read once in onCreateView; portrait means list mode, any other value means map mode.
     */
    private int orientation;
    /**
     * Start and end of the day, in seconds, of the last time passed to setSelectedTime;
     * refreshVisits compares the selected date against them to decide whether to sync.
     */
    private int rangeStart;
    private int rangeEnd;
    /**
     * Time in milliseconds asked for through the arguments; -1 means none was given, and onResume
     * then uses the current time.
     */
    private long requestedTimeMillis;
    private ImageView syncIcon;
    /**
     * True from startSync until syncHandler gets any message, or until the fragment is hidden.
     */
    private boolean isSyncing;
    /**
     * When false, the next marker tap is only used to set it and falls through to the map's
     * default handling.
     */
    private boolean markerClickArmed;
    /**
     * Set once markers have been drawn for a non-empty list, so onMapReady does not redraw them
     * unless a reload is forced.
     */
    private boolean pointsLoaded;
    private PanelAccess seller;
    private Company2 territory;

/**
 * Starts with no selected day, empty marker collections and no requested time.
 */
public DatePlannedVisitsFragment() 
    {
        super();
        isSyncing = false;
        orientation = Configuration.ORIENTATION_PORTRAIT;
        plannedVisits = new ArrayList();
        visitsByMarker = new LinkedHashMap();
        markerClickArmed = false;
        pointsLoaded = false;
        rangeStart = 0;
        rangeEnd = 0;
        requestedTimeMillis = -1l;
    };

/**
 * Inflates the layout, reads stores and the current company and user from MainActivity, and wires
 * the portrait list only when the device is in portrait.
 */
@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Check for an existing view or parent hierarchy.
        if (rootView != null)
        {
            // A reused view may still be attached to the old container; it must be detached before
            // it can be returned again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
            {
                parent.removeView(rootView);
            }
        }

        try
        {
            rootView = inflater
                    .inflate(R.layout.date_planned_visits_fragment, container, false);
        }

        catch (InflateException exception)
        {
            // On failure rootView keeps its earlier value, which is null on the first call, and
            // the lookups below would then fail.
            Logger.error(getClass().getName(), "Error inflating view!");
        }

        context = getActivity();
        activity = (MainActivity) getActivity();
        if (getArguments() != null)
        {
            // Must run before onResume, which reads requestedTimeMillis to pick the first day.
            restoreTimestamp(getArguments());
        }
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        visitRepository = PlannedVisitStoreFactory.create(context);
        plannerService = SettingsFactory.create(context);
        orientation = getResources().getConfiguration().orientation;

        // Firebase Tracking
        analytics = FirebaseAnalytics.getInstance(getContext());
        tracker = new DeviceStatisticLogger(getContext());
        tracker.logEvent("CalendarVisitsFragment", "Opened", "");
        analytics.logEvent("customersPortScreen_actSelf__A__open", null);

        // Both must be set here because the adapter below and loadVisits read their ids.
        seller = activity.getCurrentAppUser();
        territory = activity.getCurrentCompany();

        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            noVisitsLayout = rootView.findViewById(R.id.llNoVisits);
            dateTitle = rootView.findViewById(R.id.tvDateTitle);
            visitsList = rootView.findViewById(R.id.rvFuturePlannedVisits);
            progressBar = rootView.findViewById(R.id.pgbListLayout);
            progressBar.getIndeterminateDrawable()
                    .setColorFilter(
                            ContextCompat.getColor(context, R.color.blue_default),
                            PorterDuff.Mode.SRC_IN);

            selectDateButton = rootView.findViewById(R.id.llBtnSelectDate);
            ImageView todayImage = rootView.findViewById(R.id.ivCalendarNoVisits);
            todayImage.setImageDrawable(
                    new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_today)
                            .color(ContextCompat.getColor(context, R.color.white))
                            .sizeDp(25));
            scheduleVisitButton = rootView.findViewById(R.id.llBtnScheduleVisit);
            ImageView eventImage = rootView.findViewById(R.id.ivBtnScheduleVisit);
            eventImage.setImageDrawable(new IconicsDrawable(context)
                    .icon(GoogleMaterial.Icon.gmd_event).color(ContextCompat.getColor(context, R.color.white))
                    .sizeDp(25));
            listLayout = rootView.findViewById(R.id.flListLayout);

            selectDateButton.setOnClickListener(datePickClickListener);

            // The adapter is tied to the account, company and user current at creation; later
            // company changes only refresh the data.
            visitAdapter = new PlannedVisitsAdapter2((MainActivity) getActivity(), territory.getAccountId(), territory.getId(),
                    seller.getAppUserId());
            visitsList.setLayoutManager(new LinearLayoutManager(context));
            visitsList.setAdapter(visitAdapter);
        }

        ImageView calendarIcon = rootView.findViewById(R.id.ivDateIcon);
        calendarIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_date_range)
                .colorRes(R.color.primary)
                .sizeDp(55)
                .paddingDp(15));

        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_refresh);
        // Repeats until setLoading(false) sets the count back to 0.
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        // Registered under the class's simple name, so a later registration with the same name
        // would presumably replace this one.
        activity.registerCompanyListener(getClass().getSimpleName(), selectionListener);

        optionsFab = rootView.findViewById(R.id.fabOptions);
        optionsFab.setOnClickListener(optionsClickListener);

        return rootView;
    }

  /**
   * Returns no state, so nothing is saved for this fragment.
   */
  @Override
    protected Bundle buildState()
    {
        return null;
    }

    public View.OnClickListener optionsClickListener = new View.OnClickListener() {
        public void onClick(View v)
        {
            showOptionsDialog();
        }
    };

    /**
     * Opens the floating options menu with only the schedule-visit action enabled.
     */
    public void showOptionsDialog()
    {
        FabOptionsDialog dialog = new FabOptionsDialog(activity);
        dialog.disableStartVisit(true);
        dialog.disableFieldStaff(true);
        dialog.disableEmailVisit(true);
        dialog.enableScheduleVisit(true);
        dialog.show(getParentFragmentManager(), "mainOptionsDialog");
    };

    /**
     * Moves selectedDate to the given instant, sets the time to 12:00:00 and stores that day's
     * bounds in rangeStart and rangeEnd. The time is set before the bounds are taken, so both
     * bounds come from the same calendar day.
     */
    private void setSelectedTime(long itemTime)
    {
        if (selectedDate == null)
        {
            selectedDate = Calendar.getInstance();
        }
        selectedDate.setTimeInMillis(itemTime);
        selectedDate.set(Calendar.HOUR_OF_DAY, 12);
        selectedDate.set(Calendar.MINUTE, 0);
        selectedDate.set(Calendar.SECOND, 0);
        rangeStart = CommonUtils.getStartOfDaySeconds(selectedDate);
        rangeEnd = CommonUtils.getEndOfDaySeconds(selectedDate);
    }

    /**
     * Reads "timestamp" in seconds and keeps it in milliseconds; for example 100 becomes 100000. A
     * missing key gives -1, and it, like 0, leaves requestedTimeMillis unchanged.
     */
    public void restoreTimestamp(Bundle args)
    {
        int timestamp = args.getInt("timestamp", -1);
        if (timestamp > 0)
        {
            requestedTimeMillis = CommonUtils.secondsToMillis(timestamp);
        }
    }

    /**
     * Rebuilds the picker arguments from the current selectedDate so the dialog opens on that day;
     * minDate blocks days before now.
     */
    private void showDatePicker()
    {
        Bundle args = new Bundle();
        args.putInt("day", selectedDate.get(Calendar.DAY_OF_MONTH));
        args.putInt("month", selectedDate.get(Calendar.MONTH));
        args.putInt("year", selectedDate.get(Calendar.YEAR));
        args.putLong("minDate", System.currentTimeMillis());
        datePicker.setArguments(args);
        datePicker.show(getChildFragmentManager(), "datePicker");
    }

    // Map

    @Override
    public void onMapReady(GoogleMap readyMap)
    {
        // Marker taps go to onMarkerClick; the first load only draws if no points were drawn yet.
        map = readyMap;
        map.setOnMarkerClickListener(this);
        loadVisitPoints(false);
    }

    /**
     * Rebuilds all markers and the route from scheduledVisits. The work is posted to rootView so
     * it runs on the UI thread after pending layout. With reload false it does nothing once
     * pointsLoaded is set. An empty or null list clears the map and leaves pointsLoaded as it was.
     */
    private void loadVisitPoints(boolean reload)
    {
        rootView.post(new Runnable() {
            @Override public void run()
            {
                try
                {
                    if (map != null && (!pointsLoaded || reload))
                    {
                        // Clearing the map removes old markers and polylines, so the map and both
                        // collections are reset together.
                        map.clear();
                        plannedVisits.clear();
                        visitsByMarker.clear();
                        List<VisitDetails> visits = scheduledVisits;
                        if (visits != null && visits.size() > 0)
                        {
                            // Numbers visits 1, 2, 3… in list order; the number is stored as the
                            // marker status and drawn into the marker icon.
                            int sequence = 1;
                            for (VisitDetails details : visits)
                            {
                                Visit visit = details.getVisit();
                                CustomerInfo customer = details.getCustomer();
                                long customerId = visit.getCustomerForeignId();
                                String customerName;
                                String customerAddress = "";
                                int customerType = CustomerInfo.getGreenColor();
                                // Stays at 0,0 when neither a customer nor a check-in reading
                                // gives a location.
                                LatLng position = new LatLng(0, 0);
                                if (customer != null)
                                {
                                    customerType = customer.getWeightColor();
                                    customerName = customer.getName();
                                    customerAddress = customer.formatAddress(context);
                                    // The customer's latitude and longitude are parsed from their
                                    // string values with Double.valueOf.
                                    position = new LatLng(Double.valueOf(customer.getLocationLatitude()),
                                            Double.valueOf(customer.getLocationLongitude()));
                                }
                                else
                                {
                                    // Visits without a customer record use the typed name and,
                                    // when present, the check-in reading's position and address.
                                    customerName = visit.getCustomCustomer();
                                    Reading2 reading = visit.getReadingCheckin();
                                    if (reading != null)
                                    {
                                        position = new LatLng(reading.getLocation().getLatitude(),
                                                reading.getLocation().getLongitude());
                                        customerAddress = reading.getAddress();
                                    }
                                }
                                plannedVisits.add(new PlannedVisitObj(customerId, customerName, sequence,
                                        customerAddress, position, customerType));
                                sequence++;
                            }
                            List<LatLng> pointsMarkers = new ArrayList();
                            for (PlannedVisitObj plannedVisit : plannedVisits)
                            {
                                Marker marker = map.addMarker(new MarkerOptions()
                                        .icon(GeneralHelper.createPlannedVisitMarker(context,
                                                Integer.valueOf(plannedVisit.status),
                                                Integer.valueOf(plannedVisit.type)))
                                        .anchor(0.5F, 0.5F)
                                        .position(plannedVisit.position)
                                        .title(plannedVisit.customerName + " - "
                                                + plannedVisit.address));
                                pointsMarkers.add(plannedVisit.position);
                                visitsByMarker.put(marker, plannedVisit);
                            }

                            // A route needs at least two waypoints; with a single marker the map
                            // is not moved here.
                            if (pointsMarkers.size() >= 2)
                            {
                                // Requests a driving route through the points in visit order,
                                // without reordering them or returning alternatives; results
                                // arrive in routingListener.
                                new Routing.RouteRequestBuilder().travelMode(AbstractRouting.TravelMode.DRIVING)
                                                                .withListener(routingListener)
                                                                .waypoints(pointsMarkers)
                                                                .alternativeRoutes(false)
                                                                .optimize(false)
                                                                .language("pt-BR")
                                                                .key("YOUR_GOOGLE_MAPS_API_KEY").build()
                                                                .execute();
                            }
                            pointsLoaded = true;
                        }
                    }
                } catch (IllegalStateException e) {
                    // The map throws IllegalStateException when it is not ready to draw; the error
                    // is only logged.
                    Logger.error(getClass().getName(),
                            "Error to loadVisitPoints - probably the map is not visible()");
                }
            }
        });
    }

    /**
     * Draws a straight line through the markers when the request starts, then replaces it with the
     * route when one arrives, or leaves a straight line if none does.
     */
    private RouteListener routingListener = new RouteListener() {
        // Straight line drawn in onRouteStart; it is removed once a real route has been drawn.
        private Polyline fallbackLine;

        @Override public void onRouteStart()
        {
            // Two or more markers get a polyline and a zoom to fit them all; a single marker gets
            // a fixed zoom; with none nothing happens.
            if (visitsByMarker.size() >= 2)
            {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                PolylineOptions polylineOptions = new PolylineOptions();
                for (Map.Entry<Marker, PlannedVisitObj> entry : visitsByMarker
                        .entrySet())
                {
                    polylineOptions.add(entry.getKey().getPosition());
                }
                polylineOptions
                        .width((float) GeneralHelper.dpToPx(2, context));
                polylineOptions.color(ContextCompat.getColor(context, R.color.visit_color_polyline_stroke));
                fallbackLine = map.addPolyline(polylineOptions);

                for (Map.Entry<Marker, PlannedVisitObj> entry : visitsByMarker
                        .entrySet())
                {
                    builder.include(entry.getKey().getPosition());
                }
                zoomToBounds(builder.build());
            }
            else
            {
                // With fewer than two entries the loop ends on the only marker, if any.
                Marker lastMarker = null;
                for (Map.Entry<Marker, PlannedVisitObj> singleEntry : visitsByMarker
                        .entrySet())
                {
                    lastMarker = singleEntry.getKey();
                }
                if (lastMarker != null)
                {
                    // Zoom level 16 centres closely on the single visit.
                    CameraUpdate updateCamera = CameraUpdateFactory.newLatLngZoom(lastMarker.getPosition(), 16);
                    map.animateCamera(updateCamera);
                }
            }
        }

        @Override public void onRoutesLoaded(List<Route> routes, int shortestRouteIndex)
        {
            // No routes: draws the straight line again, without keeping its reference, and fits
            // the camera as onRouteStart does.
            if (routes == null)
            {
                if (visitsByMarker.size() >= 2)
                {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    PolylineOptions polylineOptions = new PolylineOptions();
                    for (Map.Entry<Marker, PlannedVisitObj> entry : visitsByMarker
                            .entrySet())
                    {
                        polylineOptions.add(entry.getKey().getPosition());
                    }
                    polylineOptions.width((float) GeneralHelper.dpToPx(2, context));
                    polylineOptions.color(
                            ContextCompat.getColor(context, R.color.visit_color_polyline_stroke));
                    map.addPolyline(polylineOptions);

                    for (Map.Entry<Marker, PlannedVisitObj> entry : visitsByMarker
                            .entrySet())
                    {
                        builder.include(entry.getKey().getPosition());
                    }
                    zoomToBounds(builder.build());
                }
                else
                {
                    Marker singleMarker = null;
                    for (Map.Entry<Marker, PlannedVisitObj> singleEntry : visitsByMarker
                            .entrySet())
                    {
                        singleMarker = singleEntry.getKey();
                    }
                    if (singleMarker != null)
                    {
                        CameraUpdate updateCamera =
                                CameraUpdateFactory.newLatLngZoom(singleMarker.getPosition(), 16);
                        map.animateCamera(updateCamera);
                    }
                }
            }
            else
            {
                try
                {
                    // Takes the first route in the list, not the one at shortestRouteIndex, and
                    // draws it in the route colour.
                    Route shortestRoute = routes.get(0);
                    PolylineOptions polylineOptions = shortestRoute.getPolylineOptions();
                    polylineOptions
                            .color(ContextCompat.getColor(context, R.color.route_color_primary));
                    map.addPolyline(polylineOptions);
                    // The straight line is removed only after the route line is on the map, so a
                    // line is always shown in between.
                    if (fallbackLine != null)
                    {
                        fallbackLine.remove();
                        fallbackLine = null;
                    }
                    zoomToBounds(shortestRoute.getLatLngBounds());
                }
                catch (Exception exception)
                {
                    if (visitsByMarker.size() >= 2)
                    {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        PolylineOptions polylineOptions = new PolylineOptions();
                        for (Map.Entry<Marker, PlannedVisitObj> entry : visitsByMarker
                                .entrySet())
                        {
                            polylineOptions.add(entry.getKey().getPosition());
                        }
                        polylineOptions.width((float) GeneralHelper
                                .dpToPx(2, context));
                        polylineOptions.color(ContextCompat.getColor(context,
                                R.color.visit_color_polyline_stroke));
                        map.addPolyline(polylineOptions);

                        for (Map.Entry<Marker, PlannedVisitObj> entry : visitsByMarker
                                .entrySet())
                        {
                            builder.include(entry.getKey().getPosition());
                        }
                        zoomToBounds(builder.build());
                    }
                    else
                    {
                        Marker singleMarker = null;
                        for (Map.Entry<Marker, PlannedVisitObj> singleEntry : visitsByMarker
                                .entrySet())
                        {
                            singleMarker = singleEntry.getKey();
                        }
                        if (singleMarker != null)
                        {
                            CameraUpdate updateCamera =
                                    CameraUpdateFactory.newLatLngZoom(singleMarker.getPosition(), 16);
                            map.animateCamera(updateCamera);
                        }
                    }
                }
            }
        }

        // On failure the fallback from onRouteStart stays, and a second straight line is drawn
        // over it.
        @Override public void onRouteFailed()
        {
            if (visitsByMarker.size() >= 2)
            {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                PolylineOptions polylineOptions = new PolylineOptions();
                for (Map.Entry<Marker, PlannedVisitObj> entry : visitsByMarker
                        .entrySet())
                {
                    polylineOptions.add(entry.getKey().getPosition());
                }
                polylineOptions.width((float) GeneralHelper.dpToPx(2, context));
                polylineOptions.color(ContextCompat.getColor(context, R.color.visit_color_polyline_stroke));
                map.addPolyline(polylineOptions);

                for (Map.Entry<Marker, PlannedVisitObj> entry : visitsByMarker
                        .entrySet())
                {
                    builder.include(entry.getKey().getPosition());
                }
                zoomToBounds(builder.build());
            }
            else
            {
                Marker singleMarker = null;
                for (Map.Entry<Marker, PlannedVisitObj> singleEntry : visitsByMarker
                        .entrySet())
                {
                    singleMarker = singleEntry.getKey();
                }
                if (singleMarker != null)
                {
                    CameraUpdate updateCamera =
                            CameraUpdateFactory.newLatLngZoom(singleMarker.getPosition(), 16);
                    map.animateCamera(updateCamera);
                }
            }
        }
    };

    /**
     * Animates the camera to fit the bounds with 10 dp padding; skipped when the fragment has no
     * context or the map is not ready.
     */
    private void zoomToBounds(LatLngBounds bounds)
    {
        if (context == null)
        {
            return;
        }
        if (map == null)
        {
            return;
        }

        CameraUpdate updateCamera = CameraUpdateFactory
                .newLatLngBounds(bounds, GeneralHelper.dpToPx(10, context));
        map.animateCamera(updateCamera);
    }

    /**
     * Returns true to consume the tap and false to let the map handle it. A tap that arms the flag
     * falls through; later taps on a known marker open CustomerFragment for that visit's customer,
     * and taps on an unknown marker are consumed without action.
     */
    @Override public boolean onMarkerClick(Marker marker)
    {
        if (!markerClickArmed)
        {
            markerClickArmed = true;
            return false;
        }

        PlannedVisitObj selected = visitsByMarker.get(marker);
        if (selected == null)
        {
            return true;
        }

        Bundle args = new Bundle();
        args.putLong("customerId", selected.customerId);
        CustomerFragment customerFragment = new CustomerFragment();
        customerFragment.readArguments(args);
        activity.showFragment(customerFragment);
        return true;
    }

    /**
     * Reads the selected day's visits from the local store and shows them. Returns false only when
     * the store gives no visits, which refreshVisits treats as a reason to sync. Returns true when
     * there is no date or no valid company, so no sync starts in those cases.
     */
    private boolean loadVisits(boolean showNoConnection)
    {
        if (selectedDate == null)
        {
            return true;
        }

        if (territory == null || territory.getId() < 0L)
        {
            return true;
        }

        // In portrait this first hides the list and the empty view; the branches below show the
        // right one again.
        setLoading(false);
        // Bounds come from selectedDate itself, not from rangeStart and rangeEnd, so a date picked
        // in the dialog is queried for its own day.
        int from = CommonUtils.getStartOfDaySeconds(selectedDate);
        int to = CommonUtils.getEndOfDaySeconds(selectedDate);
        scheduledVisits =
                visitRepository.getSummaryByTime(from, to, territory.getCompanyForeignId());

        if (scheduledVisits == null || scheduledVisits.size() <= 0)
        {
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                // The adapter keeps its previous list here; only its visibility changes.
                visitAdapter.notifyDataSetChanged();
                noVisitsLayout.setVisibility(View.VISIBLE);
                visitsList.setVisibility(View.GONE);
            }

            // The connection error appears only when the caller asks for it and the fragment is on
            // screen.
            if (showNoConnection && isVisible() && isAdded())
            {
                Toast.makeText(context, R.string.error_connect_to_server,
                        Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            visitAdapter.setVisits(scheduledVisits);
            visitAdapter.notifyDataSetChanged();
            noVisitsLayout.setVisibility(View.GONE);
            visitsList.setVisibility(View.VISIBLE);
        }
        else
        {
            // Landscape has no list, so the map markers are rebuilt instead.
            loadVisitPoints(true);
        }
        return true;
    }

// Here we listen for the user to select a date from the DatePicker
private DatePickerDialogFragment.OnDateSelected dateSelectedListener =
        new DatePickerDialogFragment.OnDateSelected() {
            // Takes the picked day as is and refreshes; the picker blocks days before now.
            @Override public void onDateSelected(Calendar selectedDateFromPicker)
            {
                selectedDate = selectedDateFromPicker;
                refreshVisits(false);
            }
        };

// Opens the date picker when the select-date button is clicked
private View.OnClickListener datePickClickListener = new View.OnClickListener() {
    // The picker is created in onResume, so taps before the first resume do nothing.
    @Override public void onClick(View v)
    {
        if (datePicker != null)
        {
            showDatePicker();
        }
    }
};

@Override public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Chooses the day to show, recreates the date picker for it and refreshes the visits. A
     * requested time always wins, even over a day already selected. In landscape it also requests
     * the map, whose callback draws the markers.
     */
    @Override public void onResume()
    {
        super.onResume();

        if (selectedDate == null)
        {
            // Example: with no arguments, requestedTimeMillis is -1, so the current time is used
            // and today at 12:00 becomes the selected day.
            long timestamp =
                    requestedTimeMillis > 0L ? requestedTimeMillis : System.currentTimeMillis();
            setSelectedTime(timestamp);
        }
        else if (requestedTimeMillis > 0L)
        {
            setSelectedTime(requestedTimeMillis);
        }

        datePicker = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("day", selectedDate.get(Calendar.DAY_OF_MONTH));
        args.putInt("month", selectedDate.get(Calendar.MONTH));
        args.putInt("year", selectedDate.get(Calendar.YEAR));
        args.putLong("minDate", System.currentTimeMillis());
        datePicker.setArguments(args);
        datePicker.setOnDateSelectedListener(dateSelectedListener);

        setHasOptionsMenu(true);

        refreshVisits(false);

        // Reread after refreshVisits, so that refresh used the company held before this resume.
        territory = activity.getCurrentCompany();
        seller = activity.getCurrentAppUser();

        if (orientation != Configuration.ORIENTATION_PORTRAIT)
        {
            // The map fragment is looked up by id in the child manager and is expected to exist in
            // the non-portrait layout.
            SupportMapFragment mapFragment =
                    (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Hiding disarms marker taps and, if a sync is running, marks it stopped and ends the loading
     * state. Showing again arms marker taps, restores the menu and refreshes the visits.
     */
    @Override public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (hidden)
        {
            markerClickArmed = false;
            if (isSyncing)
            {
                isSyncing = false;
                if (syncIcon != null)
                {
                    syncIcon.clearAnimation();
                }
                setLoading(false);
            }
        }
        else
        {
            markerClickArmed = true;
            setHasOptionsMenu(!hidden);
            refreshVisits(false);
        }
    }

/**
 * Replaces the refresh item with an inflated image so it can rotate during a sync.
 */
@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_next_visits, menu);

        syncIcon = (ImageView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.imageview_sync_rotate, null);
        menu.findItem(R.id.refreshDates).setActionView(syncIcon);
        syncIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                // While a sync runs, a tap only shows which day is being synced.
                if (isSyncing)
                {
                    showSyncingToast();
                }
                else
                {
                    refreshVisits(true);
                }
            }
        });

        // The menu can be rebuilt during a sync, so the new icon starts rotating again.
        if (isSyncing && syncIcon != null && rotateAnimation != null)
        {
            syncIcon.startAnimation(rotateAnimation);
        }
    }

    /**
     * The calendar item opens the picker unless a sync is running.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.openCalendar)
        {
            if (isSyncing)
            {
                showSyncingToast();
            }
            else if (datePicker != null)
            {
                showDatePicker();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels any previous toast before showing the new one, so repeated taps do not queue
     * messages.
     */
    private void showSyncingToast()
    {
        if (selectedDate == null)
        {
            return;
        }

        if (syncToast != null)
        {
            syncToast.cancel();
        }
        Date dateToSync = new Date(selectedDate.getTimeInMillis());
        String formattedDate = String.format(context.getString(R.string.date_syncing),
                dateFormat.format(dateToSync));
        syncToast = Toast.makeText(context, formattedDate, Toast.LENGTH_SHORT);
        syncToast.show();
    }

/**
 * Runs the store's day sync on a new thread with force set to true; it reports back through
 * syncHandler.
 */
private void startSync()
    {
        if (selectedDate == null)
        {
            return;
        }
        isSyncing = true;
        (new Thread(new Runnable() {
            @Override public void run()
            {
                // selectedDate is read on the worker thread, so a date picked during the sync may
                // change which day is synced.
                visitRepository.syncDay(true, selectedDate, syncHandler);
            }
        })).start();
    }

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that created the fragment.
     */
    public Handler syncHandler = new Handler() {
        @Override public void handleMessage(Message msg)
        {
            // Any message ends the syncing state before the visits are reloaded.
            isSyncing = false;
            // Result codes sent by the day sync
            switch (msg.what)
            {
                // Codes 46 and 47 reload without an error toast.
                case 46:
                    loadVisits(false);
                    break;

                case 47:
                    loadVisits(false);
                    break;

                // Code 48 reloads and shows the connection error toast if the day is still empty.
                case 48:
                    loadVisits(true);
                    break;
            }
        }
    };

    /**
     * Shows the local visits and decides whether to sync, using the range from the last
     * setSelectedTime. Same day: sync when the store is empty or forced. Later day: always sync.
     * Earlier day: sync only when forced, otherwise read the store. Example: today remembered, a
     * later day picked, syncs at once.
     */
    private void refreshVisits(boolean forceSync)
    {
        updateDateTitle();
        if (isDateInRange())
        {
            // When the store has visits and no sync is forced, the else branch reads them a second
            // time.
            if (!loadVisits(false) || forceSync)
            {
                setLoading(true);
                startSync();
            }
            else
            {
                loadVisits(false);
            }
        }
        else if (!isDateBeforeRange() || forceSync)
        {
            setLoading(true);
            startSync();
        }
        else
        {
            loadVisits(false);
        }
    }

    /**
     * True when the selected instant lies within the remembered day, bounds included.
     */
    private boolean isDateInRange()
    {
        int seconds = CommonUtils.longMillisToSeconds(selectedDate.getTimeInMillis());
        return seconds >= rangeStart && seconds <= rangeEnd;
    }

    private boolean isDateBeforeRange()
    {
        int seconds = CommonUtils.longMillisToSeconds(selectedDate.getTimeInMillis());
        return seconds < rangeStart;
    }

    /**
     * Writes the selected day as day/month/year into the title; portrait only.
     */
    private void updateDateTitle()
    {
        if (dateTitle == null)
        {
            return;
        }
        if (selectedDate == null)
        {
            return;
        }
        if (orientation != Configuration.ORIENTATION_PORTRAIT)
        {
            return;
        }
        String strDay =
                GeneralHelper.formatTwoDigits(selectedDate.get(Calendar.DAY_OF_MONTH), 2);
        // Calendar.MONTH counts from 0, so January, stored as 0, is shown as 1.
        int month = selectedDate.get(Calendar.MONTH) + 1;
        String strMonth = GeneralHelper.formatTwoDigits(month, 2);
        String strYear =
                GeneralHelper.formatTwoDigits(selectedDate.get(Calendar.YEAR), 2);
        String strDate = strDay + "/" + strMonth + "/" + strYear;

        dateTitle.setText(
                String.format(context.getString(R.string.next_visits), strDate));
    }

    /**
     * In portrait both the list and the empty view are hidden and the progress frame follows the
     * flag; callers show the right view afterwards.
     */
    private void setLoading(boolean loading)
    {
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (noVisitsLayout != null)
            {
                noVisitsLayout.setVisibility(View.GONE);
            }
            if (visitsList != null)
            {
                visitsList.setVisibility(View.GONE);
            }
            if (listLayout != null)
            {
                listLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        }

        if (loading)
        {
            if (syncIcon != null && rotateAnimation != null)
            {
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                syncIcon.startAnimation(rotateAnimation);
            }
        }
        else
        {
            if (rotateAnimation != null)
            {
                // The animation is not cleared here; a repeat count of 0 lets the current turn be
                // the last one.
                rotateAnimation.setRepeatCount(0);
            }
        }
    }

    /**
     * Refreshes only when the company id or the user id really changed, so repeated notices for
     * the same pair cost nothing.
     */
    private MainActivity.CompanyChangeListener selectionListener = new MainActivity.CompanyChangeListener() {
        @Override
        public void onCompanyChanged(Company2 newCompany, PanelAccess newSeller)
        {
            if (territory.getId() != newCompany.getId() || seller.getAppUserId() != newSeller.getAppUserId())
            {
                territory = newCompany;
                seller = newSeller;
                refreshVisits(false);
            }
        }
    };

    /**
     * Internal class to allow multiple locations markers
     */
    public class PlannedVisitObj {
        private long customerId;
        private String customerName;
        private String address;
        private LatLng position;
        private int status;
        private int type;

        public PlannedVisitObj(long customerId, String customerName, int status,
                               String address, LatLng position, int type)
        {
            this.customerId = customerId;
            this.customerName = customerName;
            this.status = status;
            this.address = address;
            this.position = position;
            this.type = type;
        }
    }
}
