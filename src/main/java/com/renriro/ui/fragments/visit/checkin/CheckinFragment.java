/*
 * Runs the check-in screen for a planned visit, or for a bare customer when only a customer
 * foreign id is given. readArguments stores the ids in static fields before the fragment is shown.
 * onResume and onHiddenChanged then load either the visit or the customer, and fill the header,
 * ETA button, forms, tags and photo strip. Pressing check-in runs isCheckinBlocked, startCheckin,
 * an optional wait-time dialog and then checkIn. checkIn needs a location reading at most ten
 * minutes old. It writes the visit with a status and sync flag, schedules alarms, relabels pending
 * photos, starts a background sync and pops the fragment. Several fields carry state between these
 * steps: visit, waitSeconds, formsComplete, hasCompletedQuiz and checkinStarted.
 */
package com.renriro.ui.fragments.visit.checkin;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.cardview.widget.CardView;
import androidx.core.app.AlarmManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.PhotoAdapter;
import com.renriro.adapters.PopupMenuAdapter;
import com.renriro.app.BaseFragment;
import com.renriro.notifications.DeviceMessageAction;
import com.renriro.general.AlarmScheduler;
import com.renriro.general.CompanyConfig2;
import com.renriro.general.DeviceStatisticLogger;
import com.renriro.general.DiskUtil;
import com.renriro.general.DistanceMatrixFetcher;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.renriro.general.ZmTaskReceiver;
import com.renriro.general.distance.DistanceMatrix;
import com.renriro.ui.activities.CustomerActivity;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.activities.QuizActivity;
import com.renriro.ui.activities.ScheduleVisit;
import com.renriro.ui.activities.camera.CameraActivity;
import com.renriro.ui.fragments.visit.cancel.CancelFragment;
import com.renriro.ui.utils.DigitalChronometer;
import com.renriro.ui.utils.DigitalClock;
import com.renriro.ui.widgets.OptionsSpinner;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.Form;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.db.Tag;
import com.brarinix.zoemob.api.db.Task2;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.db.VisitPhotoPath;
import com.brarinix.zoemob.api.db.VisitTypeEntity;
import com.brarinix.zoemob.api.files.FileStore;
import com.brarinix.zoemob.api.files.FileStoreFactory;
import com.brarinix.zoemob.api.formdao.FormDao;
import com.brarinix.zoemob.api.formdao.FormDaoFactory;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.engine.PhaseHolder;
import com.brarinix.zoemob.api.permission.PermissionUtils;
import com.brarinix.zoemob.api.visitphoto.RecordStore;
import com.brarinix.zoemob.api.visitphoto.RecordStoreFactory;
import com.brarinix.zoemob.api.readings.ReadingStore;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.brarinix.zoemob.api.account2.AccountStore;
import com.brarinix.zoemob.api.account2.AccountStoreFactory;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.task.TaskStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.brarinix.zoemob.api.visit.VisitStoreFactory;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns every view and listener of the check-in layout. It reaches the data layer
 * through the store factories, resolving each store once in onCreateView.
 */
public class CheckinFragment extends BaseFragment {

    /**
     * The three ids are static, so they are shared by every instance and persist until
     * readArguments overwrites them. A value of -1 means the argument was absent.
     */
    private static long foreignPlannedVisitId = -1;
    private static long plannedVisitId = -1;
    private static long customerForeignId = -1;

    private DigitalClock digitalClock;
    /**
     * Counts the elapsed wait while the visit has status "w". loadVisit seeds it from the visit's
     * stored wait time.
     */
    private DigitalChronometer waitChronometer;

    private TextView visitTypeHeaderText;
    private LinearLayout checkinButtonLayout;
    private LinearLayout visitTitleLayout;
    private LinearLayout visitTagsLayout;
    private LinearLayout moreOptionsLayout;

    /**
     * Lets the anonymous listeners pass the fragment itself to PermissionUtils.requestPermissions
     * and to the PhotoAdapter constructor.
     */
    private CheckinFragment self;
    Context context;
    MainActivity mainActivity;
    private LayoutInflater layoutInflater;
    PlannedVisitStore visitRepository;
    private CustomerStore customerRepository;
    /**
     * Holds the latest Reading2 per device id. It supplies the ETA origin, the ten-minute
     * freshness check in checkIn and the location JSON stored with each captured photo.
     */
    private ReadingStore deviceLocationRepository;
    private ZmApplication app;
    private CompanyConfig2 appConfig;
    /**
     * Stays null until loadVisit finds a row. In the customer-only path it remains null until
     * checkIn builds a new Visit.
     */
    Visit visit;
    /**
     * Form answers are tied to the visit row id. A changed visit type deletes them, and checkIn
     * moves their status from "w" to "a".
     */
    FormDao formsRepository;
    /**
     * Its entries with status "w" are deleted when the visit type changes after a quiz was
     * answered. checkIn moves them to "n".
     */
    FileStore visitStatusRepository;

    private SettingsStore deviceSettings;
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    /**
     * checkIn asks this engine for a new location whenever the stored reading is missing or too
     * old.
     */
    private com.brarinix.zoemob.api.dataAcquirer.LocationEngine dataAcquirer;

    /**
     * Built only when the account has at least one visit type. While it is null, isCheckinBlocked
     * refuses check-in and loadVisit skips restoring a saved type.
     */
    OptionsSpinner visitTypeSpinner;
    Company2 userSession;
    private AccountStore visitTypeRepository;

    /**
     * Both flags come from company config in onCreateView. updateMoreOptionsVisibility uses them
     * to decide which popup entries exist.
     */
    private boolean showFormsOption = false;
    private boolean showArrivalOption = false;

    /**
     * isWaiting mirrors whether the loaded visit has status "w". waitSeconds is the wait chosen in
     * the time dialog, in seconds. onResume, onHiddenChanged, loadVisit and the dialog itself
     * reset waitSeconds to 0.
     */
    boolean isWaiting = false;
    int waitSeconds = 0;

    /**
     * Each dialog is created lazily on first use and then reused, so repeated calls only show or
     * dismiss the same instance.
     */
    private ProgressDialog loadingDialog;
    private ProgressDialog gpsWaitDialog;
    private Dialog gpsAlertDialog;
    /**
     * Kept so that each new message cancels the previous toast instead of queueing behind it.
     */
    Toast toast;

    private DeviceStatisticLogger eventTracker;
    private FirebaseAnalytics analytics;

    private ScrollView contentScroll;

    private TextView customerNameText;
    private TextView customerAddressText;
    private ImageView customerIcon;
    private ImageView addressIcon;
    private ImageView dateIcon;
    private ImageView titleIcon;
    private ImageView tagsIcon;
    private ImageView typesIcon;
    private ImageView quizzesIcon;
    private ImageView customerInfoIcon;
    private ImageView attachImagesIcon;
    private ImageView etaIcon;
    private ImageView infoIcon;
    private ImageView moreOptionsIcon;

    private LinearLayout infoButton;
    private LinearLayout etaButton;
    ListPopupWindow optionsPopup;

    private ImageView headerIcon;
    private TextView visitDateText;
    private TextView visitTitleText;
    private TextView asp1Text;
    private TextView asp2Text;

    private LinearLayout quizzesLayout;
    private TextView quizzesText;
    private TextView quizzesDescText;

    private TextView tagsText;
    
    private CardView customerInfoCard;
    private TextView customerInfoText;
    private TextView chronometerText;

    private TextView etaText;

    /**
     * Captured from MainActivity in onCreateView. openQuiz uses appUserId, loadCustomer's sync
     * uses accountId, and openCamera passes ownerId as its device id.
     */
    private Long appUserId;
    private Long accountId;
    private Long ownerId;

    private TextView attachImagesText;
    private TextView attachImagesTitleText;
    private RecyclerView attachedImagesList;
    /**
     * Replaced with a new adapter each time updateAttachedImages runs. The photo-delete result
     * updates whichever adapter is current.
     */
    private PhotoAdapter attachedImagesAdapter;

    /**
     * Built once and reused by every form row that is marked required.
     */
    private Drawable priorityIcon;

    /**
     * loadQuizzes recomputes both quiz flags. formsComplete turns false when a form with start
     * time 1 still has sync state 0. hasCompletedQuiz turns true when any form has a non-zero sync
     * state.
     */
    boolean formsComplete = true;
    boolean hasCompletedQuiz = false;
    /**
     * Ensures the saved visit type is pushed into the spinner only once per fragment instance, so
     * reloads on resume do not override the user's current choice.
     */
    private boolean visitTypeRestored = false;

    private View rootView;

    /**
     * Read from company config in onCreateView. When it is false, startCheckin skips the wait-time
     * dialog unless another visit is already checked in.
     */
    boolean waitTimeFeatureEnabled = true;

    /**
     * Request code compared in onActivityResult. A RESULT_FIRST_USER result with this code carries
     * the objectId of a photo record to delete.
     */
    private static final int requestVisitType = 4331;

    /**
     * Must run before the fragment is resumed or shown, because onResume and onHiddenChanged
     * branch on these values. A key missing from the bundle leaves its field at -1.
     */
    public static void readArguments(Bundle arguments) {

        foreignPlannedVisitId = arguments.getLong("plannedVisitForeignId",-1);
        plannedVisitId  = arguments.getLong("plannedVisitId",-1);
        customerForeignId = arguments.getLong("customerForeignId", -1);
    }

    @Override
    public final boolean isRetainingState() {
        return super.isRetainingState();
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context=context;
        mainActivity=(MainActivity) getActivity();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.check_in_fragment, container, false);
        this.layoutInflater=inflater;
        context = getActivity();
        self = this;

        app = (ZmApplication) getActivity().getApplicationContext();
        appConfig = app.getCompanyConfig();

        // Reads the wait-time flag with a default of true, so check-in offers a wait choice unless
        // the config turns it off.
        waitTimeFeatureEnabled = appConfig.isEnabled(21, true);

        deviceSettings = SettingsFactory.create(context);
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        // Both formats use UTC, so the visit times in loadVisit are shown as UTC clock times,
        // whatever the device zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        mainActivity = (MainActivity) getActivity();
        visitRepository = PlannedVisitStoreFactory.create(context);
        customerRepository = CustomerStoreFactory.create(context);
        deviceLocationRepository = ReadingStoreFactory.create(context);

        // Replaces the inflater passed in with the system inflater service. showCheckinTimeDialog
        // and loadQuizzes inflate through this one.
        layoutInflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        dataAcquirer = com.brarinix.zoemob.api.dataAcquirer.LocationEngine.getInstance(app);

        this.visitTypeRepository = AccountStoreFactory.create(context);
        formsRepository = FormDaoFactory.create(context);
        visitStatusRepository = FileStoreFactory.create(context);

        // The session company and app user are read once here. Later changes in MainActivity are
        // not seen until the view is recreated, except where a method reads MainActivity again.
        userSession = mainActivity.getCurrentCompany();
        appUserId = mainActivity.getCurrentAppUser().getAppUserId();
        accountId = mainActivity.getCurrentCompany().getAccountId();
        ownerId = mainActivity.getCurrentAppUser().getCustomerId();

        // The screen contributes no options menu, and invalidating makes the activity rebuild its
        // menu without this fragment's items.
        setHasOptionsMenu(false);
        mainActivity.invalidateOptionsMenu();

        analytics = FirebaseAnalytics.getInstance(getContext());
        eventTracker = new DeviceStatisticLogger(getContext());
        // Logs the opening both to the device statistics logger and to Firebase, the latter with
        // no parameters.
        eventTracker.logEvent("checkinFragment", "Opened", "");
        String title = "checkinScreen_actSelf__A__open";
        Bundle bundle = null;
        analytics.logEvent(title, bundle);

        headerIcon = (ImageView) rootView.findViewById(R.id.ivVisitHeaderIcon);
        customerIcon = (ImageView) rootView.findViewById(R.id.ivCustomerIcon);
        addressIcon = (ImageView) rootView.findViewById(R.id.ivVisitCustomerAddress);
        dateIcon = (ImageView) rootView.findViewById(R.id.ivVisitDate);
        titleIcon = (ImageView) rootView.findViewById(R.id.ivVisitTitle);
        tagsIcon = (ImageView) rootView.findViewById(R.id.ivVisitTags);
        typesIcon = (ImageView) rootView.findViewById(R.id.ivVisitTypes);
        quizzesIcon = (ImageView) rootView.findViewById(R.id.ivVisitQuizzes);
        customerInfoIcon = (ImageView) rootView.findViewById(R.id.ivCustomerVisitInfo);
        attachImagesIcon = (ImageView) rootView.findViewById(R.id.ivTotalAttachImages);
        etaIcon = (ImageView) rootView.findViewById(R.id.ivBtnCalcEta);

        customerNameText = (TextView) rootView.findViewById(R.id.tvCustomerName);
        customerAddressText = (TextView) rootView.findViewById(R.id.tvCustomerAddress);
        quizzesText = (TextView) rootView.findViewById(R.id.tvVisitQuizzes);
        quizzesDescText = (TextView) rootView.findViewById(R.id.tvDescQuizzes);
        visitTypeHeaderText = (TextView) rootView.findViewById(R.id.tvHeaderVisitType);
        checkinButtonLayout = (LinearLayout) rootView.findViewById(R.id.llCheckinButton);
        visitTitleLayout = (LinearLayout) rootView.findViewById(R.id.llVisitTitle);
        visitTagsLayout = (LinearLayout) rootView.findViewById(R.id.llVisitTags);
        customerInfoCard = (CardView) rootView.findViewById(R.id.cvCustomerVisitInfo);
        chronometerText = (TextView) rootView.findViewById(R.id.tvChronometer);
        quizzesLayout = (LinearLayout) rootView.findViewById(R.id.llQuizzes);
        contentScroll = (ScrollView) rootView.findViewById(R.id.svContent);
        digitalClock = (DigitalClock) rootView.findViewById(R.id.digitalClock);
        waitChronometer = (DigitalChronometer) rootView.findViewById(R.id.chrWaitTime);
        headerIcon = (ImageView) rootView.findViewById(R.id.ivVisitHeaderIcon);
        visitDateText = (TextView) rootView.findViewById(R.id.tvVisitDate);
        visitTitleText = (TextView) rootView.findViewById(R.id.tvVisitTitle);
        asp1Text = (TextView) rootView.findViewById(R.id.tvAsp1);
        asp2Text = (TextView) rootView.findViewById(R.id.tvAsp2);
        tagsText = (TextView) rootView.findViewById(R.id.tvVisitTags);
        customerInfoText = (TextView) rootView.findViewById(R.id.tvCustomerVisitInfoVal);
        etaText = (TextView) rootView.findViewById(R.id.tvBtnCalcEta);
        infoButton = (LinearLayout) rootView.findViewById(R.id.btnInfo);
        etaButton = (LinearLayout) rootView.findViewById(R.id.btnCalcEta);
        infoIcon = (ImageView) rootView.findViewById(R.id.ivBtnInfo);
        moreOptionsIcon = (ImageView) rootView.findViewById(R.id.ivbtnMoreOptions);
        moreOptionsLayout = (LinearLayout) rootView.findViewById(R.id.btnMoreOptions);

        priorityIcon = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_priority_high)
                .colorRes(R.color.checkinout_icon)
                .paddingDp(3)
                .sizeDp(15);

        infoIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(FontAwesome.Icon.faw_briefcase)
                .colorRes(R.color.btn_color_cancel_normal)
                .sizeDp(25)
                .paddingDp(3));

        etaIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_flag)
                .colorRes(R.color.btn_color_cancel_normal)
                .sizeDp(25)
                .paddingDp(3));

        moreOptionsIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_more_horiz)
                .colorRes(R.color.btn_color_cancel_normal)
                .sizeDp(25)
                .paddingDp(3));

        // The tag holds the customer id, set by updateCustomerHeader. That method is also the only
        // place that makes this button visible, so the tag is set before a click can happen.
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Long customerId = (Long) view.getTag();
                Intent intent = new Intent(context, CustomerActivity.class);
                intent.putExtra("customerId", customerId);
                intent.putExtra("accountId", userSession.getAccountId());

                mainActivity.startActivity(intent);
            }
        });

        moreOptionsLayout.setOnClickListener(new View.OnClickListener() {
            // Opens a modal popup built from the action-to-value map that
            // updateMoreOptionsVisibility stored as the view tag. The content width is measured
            // from the widest adapter row.
            @Override
            public void onClick(View view) {
                // Guards against clicks before a visit is loaded or after the activity is gone.
                if(visit==null || mainActivity == null) return;

                HashMap<Integer, Long> options = (HashMap<Integer, Long>) view.getTag();
                PopupMenuAdapter adapter = new PopupMenuAdapter(mainActivity, options);
                optionsPopup = new ListPopupWindow(mainActivity);
                optionsPopup.setAdapter(adapter);
                optionsPopup.setAnchorView(view);
                optionsPopup.setWidth(100);
                optionsPopup.setContentWidth(GeneralHelper.measureAdapterMaxWidth(mainActivity, adapter));
                optionsPopup.setModal(true);
                optionsPopup.setOnItemClickListener(optionClickListener);
                optionsPopup.show();
            }
        });

        customerIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(FontAwesome.Icon.faw_briefcase)
                .colorRes(R.color.checkinout_icon)
                .sizeDp(24)
                .paddingDp(2));

        dateIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_today)
                .colorRes(R.color.icon_card_secondary)
                .sizeDp(35)
                .paddingDp(3));

        typesIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(FontAwesome.Icon.faw_pen_square)
                .colorRes(R.color.checkinout_icon)
                .sizeDp(35)
                .paddingDp(3));

        quizzesIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_format_list_numbered)
                .colorRes(R.color.checkinout_icon)
                .sizeDp(35)
                .paddingDp(3));

        customerInfoIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_notifications)
                .colorRes(R.color.checkinout_icon)
                .sizeDp(35)
                .paddingDp(3));

        //attach images icon
        attachImagesIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_photo_camera)
                .colorRes(R.color.checkinout_icon)
                .sizeDp(35)
                .paddingDp(3));

        tagsIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_local_offer)
                .colorRes(R.color.icon_card_secondary)
                .sizeDp(35)
                .paddingDp(3));

        titleIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_bookmark)
                .colorRes(R.color.icon_card_secondary)
                .sizeDp(35)
                .paddingDp(3));

        addressIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_room)
                .colorRes(R.color.icon_card_secondary)
                .sizeDp(35)
                .paddingDp(3));

        headerIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(FontAwesome.Icon.faw_clock)
                .colorRes(R.color.white)
                .sizeDp(30)
                .paddingDp(7));

        checkinButtonLayout.setOnClickListener(new View.OnClickListener() {
            // Hides the keyboard first, then stops if validation fails, then offers to restart
            // paused location sharing. Only when all of these pass does the normal check-in flow
            // start.
            @Override
            public void onClick(View v) {

                GeneralHelper.hideKeyboardFromActivity(mainActivity);

                if (isCheckinBlocked()) return;

                if (mainActivity.isLocationSharingPaused()) {
                    showLocationStoppedDialog();
                    return;
                }

                startCheckin();
            }
        });

        // The spinner exists only when the session company has at least one visit type. Without
        // one, isCheckinBlocked rejects every check-in.
        if (userSession != null) {
            List<VisitTypeEntity> visitTypes = visitTypeRepository.getByAccount(userSession.getAccountId());
            if (visitTypes != null && visitTypes.size() > 0) {

                FrameLayout spinnerLayout = (FrameLayout) rootView.findViewById(R.id.flOptionsSpinner);

                // The two lists are filled in the same loop, so the value and title at each index
                // describe the same visit type.
                List<Long> spinnerValues = new ArrayList<>();
                List<String> spinnerTitles = new ArrayList<>();
                for (VisitTypeEntity visitType : visitTypes) {
                    spinnerValues.add(visitType.getId());
                    spinnerTitles.add(visitType.getResultDesc());
                }

                // A config flag decides whether the spinner offers a free-text "other" option.
                // isCheckinBlocked requires its text to be non-empty when it is selected.
                boolean supportsCustomOption = appConfig.isEnabled(4, false);

                OptionsSpinner.OptionsBuilder builder = new OptionsSpinner.OptionsBuilder(context, spinnerLayout)
                        .setOptions(spinnerTitles)
                        .setValues(spinnerValues)
                        .setCustomHint(getString(R.string.describe_visit_type))
                        .setDefaultOption(getString(R.string.visit_reason_error))
                        .enableNotify(true)
                        .setTextColor(ContextCompat.getColor(context, R.color.secondary_text))
                        .setTextSize(16);


                if (supportsCustomOption)
                    builder.setCustomOption(getString(R.string.other));

                // setShowAsText receives the inverse of another config flag.
                builder.setShowAsText(!appConfig.isEnabled(5, false));

                builder.setListener(new OptionsSpinner.ValueListener() {
                    @Override
                    public void onValueSelected(Long value) {
                        formsComplete = true;
                        if (value == -3) return;
                        if (hasCompletedQuiz) {
                            if(visit != null)
                                formsRepository.delete(visit.getRowId());

                            visitStatusRepository.deleteByStatus("w");
                        }
                        loadQuizzes();

                    }
                });
                visitTypeSpinner = builder.build();

            }
        }

        attachImagesText = (TextView) rootView.findViewById(R.id.tvTotalAttachImages);
        attachImagesTitleText = (TextView) rootView.findViewById(R.id.tvTotalAttachImagesTitle);

        // A horizontal layout manager turns the RecyclerView into a single row of thumbnails.
        LinearLayoutManager attachImagesLayoutManager = new LinearLayoutManager(context);
        attachImagesLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        attachedImagesList = (RecyclerView) rootView.findViewById(R.id.rvAttachedImages);
        attachedImagesList.setLayoutManager(attachImagesLayoutManager);

        attachedImagesList.setVisibility(View.VISIBLE);
        attachImagesText.setVisibility(View.VISIBLE);
        attachImagesTitleText.setVisibility(View.VISIBLE);
        // The text and the adapter both use 5 as the maximum number of attached images.
        attachImagesText.setText(String.format(context.getString(R.string.image_attach_max_files), 5));
        attachImagesTitleText.setText(getString(R.string.image_attach));

        List<VisitPhotoPath> visitPhotos = new ArrayList<>();

        // Starts with an empty list. updateAttachedImages replaces this adapter with one holding
        // the visit's pending photos once a visit is loaded.
        attachedImagesAdapter = new PhotoAdapter(mainActivity, self, visitPhotos, 5, false);
        attachedImagesList.setAdapter(attachedImagesAdapter);


        // Company config is read again through the application context to set the two popup option
        // flags.
        CompanyConfig2 config = ((ZmApplication)context.getApplicationContext()).getCompanyConfig();

        showFormsOption = config.isEnabled(8, false);
        showArrivalOption = config.isEnabled(17, false);


        return rootView;
    }

    /**
     * Decides what the more-options button offers. With no visit it is GONE; with no options it is
     * INVISIBLE, which keeps its place in the layout. Otherwise it is VISIBLE, with the map stored
     * as its tag for the click listener.
     */
    private void updateMoreOptionsVisibility() {
        if(visit == null) {
            moreOptionsLayout.setVisibility(View.GONE);
            return;
        }

        if(!showFormsOption && !showArrivalOption) {
            moreOptionsLayout.setVisibility(View.INVISIBLE);
            return;
        }

        boolean foundOptions = false;
        HashMap<Integer, Long> options = new HashMap<>();
        // Action 2 maps to the visit row id and is handled in optionClickListener by opening
        // CancelFragment.
        if(showFormsOption) {
            foundOptions = true;
            options.put(2, visit.getRowId());
        }

        if(showArrivalOption) {
            // Action 1 is offered only for visits with a foreign id and only before their end
            // time. For example, with an end time of 1000 s and now at 900 s it is added; at 1000
            // s it is not.
            boolean canAddOption = CommonUtils.currentSeconds() < visit.getEndTime(false);
            if(visit.getPlannedVisitForeignId() >= 0 && canAddOption) {
                foundOptions = true;
                options.put(1, visit.getPlannedVisitForeignId());
            }
        }

        if(!foundOptions) {
            moreOptionsLayout.setVisibility(View.INVISIBLE);
            return;
        }

        moreOptionsLayout.setVisibility(View.VISIBLE);
        moreOptionsLayout.setTag(options);
    }

    /**
     * Dismisses the popup and dispatches on the item's action. Action 2 opens CancelFragment for
     * the visit id. Action 1 starts ScheduleVisit for result with request code 1090.
     */
    AdapterView.OnItemClickListener optionClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            optionsPopup.dismiss();

            View optionTextView = view.findViewById(R.id.tvDesc);
            // The selected MenuItem2 is read from the tag of the row's tvDesc view.
            PopupMenuAdapter.MenuItem2 selectedItem = (PopupMenuAdapter.MenuItem2) optionTextView.getTag();
            Bundle params = new Bundle();

            if(selectedItem.getAction() == 2) {
                CancelFragment cancelFragment = new CancelFragment();
                params.putLong("visitId", selectedItem.getValue());
                // CancelFragment reads its visit id through a static call before it is shown, in
                // the same way this fragment uses readArguments.
                CancelFragment.readVisitId(params);
                mainActivity.showFragment(cancelFragment);
            }
            else if(selectedItem.getAction() == 1) {
                Intent intent = new Intent(mainActivity, ScheduleVisit.class);
                params.putLong("appUserId", mainActivity.getCurrentAppUser().getAppUserId());
                params.putLong("visitId", selectedItem.getValue());
                intent.putExtras(params);
                mainActivity.startActivityForResult(intent, 1090);
            }
        }
    };

    /**
     * A form with sync state 0, shown with an empty check box, is opened after any permissions it
     * declares are granted. If permissions are missing, they are requested and the click ends. Any
     * other sync state only shows the "already concluded" toast.
     */
    private View.OnClickListener quizClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view){
            Form formItem = (Form)view.getTag();
            if(formItem.getSyncState() == 0) {
                try {
                    String[] permissions = formItem.getPermissions();
                    if (permissions != null && permissions.length > 0) {
                        boolean hasPermissions = PermissionUtils.hasAllPermissions(context, permissions);
                        if (!hasPermissions) {
                            PermissionUtils.requestPermissions(self, permissions);
                            return;
                        }
                    }
                }
                catch (Exception error) {Logger.logError(getClass().getSimpleName(), "Error to check has permission to answer the form!");}

                openQuiz(formItem.getRowId(), "checkIn");
                return;
            }

            if(toast != null)
                toast.cancel();

            toast = Toast.makeText(context, R.string.quiz_already_concluded, Toast.LENGTH_SHORT);
            toast.show();
        }
    };

    /**
     * Keeps the ETA button enabled and clickable so a tap explains that the feature is
     * unavailable, instead of doing nothing.
     */
    private void showEtaNotEnabled() {
        etaButton.setEnabled(true);
        etaButton.setClickable(true);
        etaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(context, getString(R.string.feature_not_enable_full), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Chooses the ETA button state from the result saved under the visit row id. No result, or one
     * without an ETA, arms a new fetch. A non-empty status leaves the button inactive with an
     * error toast. A saved ETA makes it active. Requires a loaded visit.
     */
    private void updateEtaState(final CustomerInfo customerInfo) {
        DistanceMatrix savedEta = GeneralHelper.loadPlannedVisitEta(context, visit.getRowId() + "");

        if(savedEta == null) {
            setEtaButtonActive(false);
            startEtaRoute(customerInfo);
            return;
        }

        if(!TextUtils.isEmpty(savedEta.getStatus())) {
            setEtaButtonActive(false);
            etaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, getString(R.string.error_distance_elements), Toast.LENGTH_LONG).show();
                }
            });
        }
        else if(savedEta.getEta() == null) {
            setEtaButtonActive(false);
            startEtaRoute(customerInfo);
        }
        else {
            // Only this branch uses the active style, meaning a usable ETA was saved earlier.
            setEtaButtonActive(true);
            etaButton.setEnabled(true);
            etaButton.setClickable(true);
            etaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, getString(R.string.eta_enabled), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Swaps background, text colour and flag icon between the active style and the white inactive
     * style. Only appearance changes; click behaviour is set by the callers.
     */
    private void setEtaButtonActive(boolean active) {
        if(active) {
            etaButton.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_card_secondary_selector));
            etaText.setTextColor(ContextCompat.getColor(context, R.color.btn_color_cancel_normal));
            etaIcon.setImageDrawable(new IconicsDrawable(context)
                    .icon(GoogleMaterial.Icon.gmd_flag)
                    .colorRes(R.color.btn_color_cancel_normal)
                    .sizeDp(25)
                    .paddingDp(3));
        }
        else {
            etaButton.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_planned_visit_checkinfo_selector));
            etaText.setTextColor(ContextCompat.getColor(context, R.color.white));
            etaIcon.setImageDrawable(new IconicsDrawable(context)
                    .icon(GoogleMaterial.Icon.gmd_flag)
                    .colorRes(R.color.white)
                    .sizeDp(25)
                    .paddingDp(3));
        }
    }

    /**
     * Arms the ETA button only when the customer has coordinates and a device reading with a
     * location exists. Any missing piece falls back to showEtaNotEnabled. The origin is fixed from
     * the reading at this moment, not at click time.
     */
    private void startEtaRoute(final CustomerInfo customerInfo) {
        if(customerInfo == null) {
            showEtaNotEnabled();
            return;
        }

        final String latString = customerInfo.getLocationLatitude();
        final String longString = customerInfo.getLocationLongitude();

        if(TextUtils.isEmpty(latString) || TextUtils.isEmpty(longString)) {
            showEtaNotEnabled();
            return;
        }

        // Both coordinates are parsed once, and the parsed values are captured by the click
        // listener below.
        final Double destinationLatitude = Double.valueOf(latString);
        final Double destinationLongitude = Double.valueOf(longString);
        if(destinationLatitude == null || destinationLongitude == null) {
            showEtaNotEnabled();
            return;
        }

        // The device id in settings is the key for the last stored location reading.
        String deviceId = deviceSettings.getValue("deviceId");

        Reading2 reading = deviceLocationRepository.getReading(deviceId);
        if(reading == null) {
            showEtaNotEnabled();
            return;
        }

        Location location = reading.getLocation();
        if(location == null) {
            showEtaNotEnabled();
            return;
        }

        final Double originLatitude = location.getLatitude();
        final Double originLongitude = location.getLongitude();

        if(originLatitude == null || originLongitude == null) {
            showEtaNotEnabled();
            return;
        }

        etaButton.setEnabled(true);
        etaButton.setClickable(true);

        etaText.setText(getString(R.string.en_route));

        // A tap fetches the distance matrix. On success the result is saved and updateEtaState
        // runs again, so the button moves to the active branch. On error null is saved, so the
        // next load arms a new fetch. Error code 1 gets its own message.
        etaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DistanceMatrixFetcher.Builder builder = new DistanceMatrixFetcher.Builder();
                builder.setOrigin(originLatitude, originLongitude);
                builder.setDestination(destinationLatitude, destinationLongitude);
                builder.setListener(new DistanceMatrixFetcher.Listener() {
                    @Override
                    public void onStart() {
                        mainActivity.showLoading(true);
                    }

                    @Override
                    public void onResult(DistanceMatrix result) {
                        mainActivity.showLoading(false);

                        GeneralHelper.savePlannedVisitEta(context, visit.getRowId() + "", result);
                        updateEtaState(customerInfo);

                        Toast.makeText(context, getString(R.string.eta_enabled), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(int error) {
                        mainActivity.showLoading(false);
                        GeneralHelper.savePlannedVisitEta(context, visit.getRowId() + "", null);
                        if(error == 1)
                            Toast.makeText(context, getString(R.string.error_distance_elements), Toast.LENGTH_LONG).show();
                        else Toast.makeText(context, getString(R.string.error_generic_sync), Toast.LENGTH_LONG).show();
                    }
                });

                DistanceMatrixFetcher matrixFetcher = builder.build();
                // FetchTask is an inner class, so it is created through the fetcher instance
                // before execute is called.
                matrixFetcher.new FetchTask().execute();
            }
        });

    }

    /**
     * Shows the visit's tags as one sentence, comma-separated and ending with a period. Tags "a",
     * "b" become "a, b." and a single tag "a" becomes "a.". A missing visit or empty list hides
     * the row.
     */
    private void updateTagsText() {
        if (visit == null) {
            visitTagsLayout.setVisibility(View.GONE);
            return;
        }
        List<Tag> visitTags = VisitStoreFactory.create(context).getPlannedVisitTasks(visit.getRowId());

        if (visitTags != null && visitTags.size() > 0) {
            // The text is cleared first. Tags whose text is empty still contribute their
            // separators to the string.
            tagsText.setText("");

            String tagsString = "";

            int currentTag = 0;
            int finalTag = visitTags.size() - 1;

            for (Tag tag : visitTags) {
                String tagText = tag.getTag();

                if (currentTag < finalTag)
                    tagText += ", ";
                else tagText += ".";

                tagsString += tagText;
                currentTag += 1;
            }

            if (!TextUtils.isEmpty(tagsString))
            {
                visitTagsLayout.setVisibility(View.VISIBLE);
                tagsText.setText(tagsString);
            }
        } else {
            visitTagsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the photo strip from the visit's records with name "w", which marks photos captured
     * before check-in. Without a visit the strip gets an empty list.
     */
    private void updateAttachedImages() {

        RecordStore photosRepository = RecordStoreFactory.create(context);
        List<VisitPhotoPath> visitPhotos  = new ArrayList<>();
        if (visit != null) {
            visitPhotos = photosRepository.getByCompanyAndType(visit.getRowId(), "w");
        }

        attachedImagesList.setVisibility(View.VISIBLE);
        attachImagesText.setVisibility(View.VISIBLE);
        attachImagesTitleText.setVisibility(View.VISIBLE);
        attachImagesTitleText.setText(getString(R.string.image_attach));

        // A new adapter is attached on every refresh, which drops any state the previous adapter
        // held.
        attachedImagesAdapter = new PhotoAdapter(mainActivity, self, visitPhotos, 5, false);
        attachedImagesList.setAdapter(attachedImagesAdapter);

    }

    /**
     * Rebuilds the form rows for the selected visit type and recomputes formsComplete and
     * hasCompletedQuiz. Both flags are reset first, so an early return leaves them at complete and
     * none answered. The hint text stays visible until at least one row is added.
     */
    final void loadQuizzes() {
        formsComplete = true;
        hasCompletedQuiz = false;
        quizzesLayout.removeAllViews();

        quizzesDescText.setVisibility(View.VISIBLE);
        quizzesDescText.setText(getString(R.string.need_select_type_show_forms));

        if (visit == null) {
            return;
        }

        // A null selection, or the values 0 and -1, leave only the "select a type" hint. Those
        // values fail the range test below.
        Long selectedVisitTypeId = visitTypeSpinner.getSelectedValue();


        if (selectedVisitTypeId == null) return;
        if (selectedVisitTypeId > 0 || selectedVisitTypeId < -1)
        {

            // Values of -2 and below reach the outer test but have no forms, so the "no forms"
            // text replaces the hint.
            if (selectedVisitTypeId <= -2) {
                quizzesDescText.setText(getString(R.string.no_forms_for_this_result));
                return;
            }

            // Saving the chosen type per visit row lets loadVisit restore it later. checkIn clears
            // it once the visit is written.
            GeneralHelper.savePlannedVisitTypeId(context, visit.getRowId()+"", selectedVisitTypeId);

            List<Form> foundForms = new ArrayList<>();

            // Results of listBetweenDesc come first, followed by those of listBetween. Both are
            // appended exactly as returned.
            List<Form> specificDescFormsList = formsRepository.listBetweenDesc(visit.getRowId(), selectedVisitTypeId);
            List<Form> specificAscFormsList = formsRepository.listBetween(visit.getRowId(), selectedVisitTypeId);

            if(specificDescFormsList != null && specificDescFormsList.size() > 0)
                foundForms.addAll(specificDescFormsList);

            if(specificAscFormsList != null && specificAscFormsList.size() > 0)
                foundForms.addAll(specificAscFormsList);

            if (foundForms.size() <= 0 ) {
                quizzesDescText.setText(getString(R.string.no_forms_for_this_result));
                return;

            }

            for (Form form : foundForms) {

                RelativeLayout quizItem = (RelativeLayout)layoutInflater.inflate(
                        R.layout.quiz_form_visit_type, quizzesLayout, false);

                ImageView priorityImage = (ImageView)quizItem.findViewById(R.id.ivQuizRequired);

                // A start time of 1 marks a required form. It gets the priority icon and, while
                // unanswered, blocks check-in through formsComplete.
                if (form.getStartTime() == 1) {
                    priorityImage.setVisibility(View.VISIBLE);
                    priorityImage.setImageDrawable(priorityIcon);
                }
                else {
                    priorityImage.setVisibility(View.GONE);
                }

                TextView formTitle = (TextView)quizItem.findViewById(R.id.tvQuiz);
                formTitle.setText(form.getTitle());

                quizzesLayout.addView(quizItem);

                ImageView checkBoxImage = (ImageView)quizItem.findViewById(R.id.ivQuiz);
                IconicsDrawable iconImage;
                // Sync state 0 means not yet answered here: a blank check box. Any other value
                // shows a filled box and sets hasCompletedQuiz.
                if (form.getSyncState() == 0) {
                    if(form.getStartTime() == 1) formsComplete = false;
                    iconImage = new IconicsDrawable(context)
                            .icon(GoogleMaterial.Icon.gmd_check_box_outline_blank)
                            .color(ContextCompat.getColor(context, R.color.white))
                            .sizeDp(20);
                }
                else
                {
                    hasCompletedQuiz = true;
                    iconImage = new IconicsDrawable(context)
                            .icon(GoogleMaterial.Icon.gmd_check_box)
                            .color(ContextCompat.getColor(context, R.color.white))
                            .sizeDp(20);
                }

                checkBoxImage.setImageDrawable(iconImage);

                // The Form is stored as the row tag so quizClickListener can read it back on tap.
                quizItem.setTag(form);
                quizItem.setOnClickListener(quizClickListener);
            }

            quizzesDescText.setVisibility(View.GONE);

        }
    }

    @Override
    protected final Bundle buildState() {

        return null;
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        waitSeconds = 0;
        if (!hidden) {

            if (customerForeignId < 0) {
                loadVisit();
            } else {
                loadCustomer(false);
            }

            cancelNotifications();
        }
        else
        {
            scrollToTop();
        }
    }




    @Override
    public final void onDestroy() {
        scrollToTop();
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        waitSeconds = 0;

        if (customerForeignId < 0) {
            loadVisit();
        } else {
            loadCustomer(false);
        }

        cancelNotifications();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    /**
     * Besides scrolling, it always hides the loading dialog. The null check covers calls made
     * before the view exists.
     */
    private void scrollToTop() {
        showLoading(false);
        if ( contentScroll != null )
            contentScroll.fullScroll(ScrollView.FOCUS_UP);
    }
    
    /**
     * Loads the visit from the static ids and fills every section of the screen. The local
     * plannedVisitId is applied after the foreign id, so when both are set the local lookup wins.
     * A missing id or a missing row pops the fragment.
     */
    private void loadVisit() {

        if (foreignPlannedVisitId < 0 && plannedVisitId < 0) {
            mainActivity.popFragment();
            return;
        }

        // Any wait chosen earlier is discarded on reload.
        waitSeconds = 0;

        scrollToTop();

        if (foreignPlannedVisitId >= 0) {
            this.visit = visitRepository.getCurrent(foreignPlannedVisitId);
        }

        if (plannedVisitId >= 0) {
            this.visit = visitRepository.getById(plannedVisitId);
        }

        if (this.visit == null) {
            showLoadVisitError();
            mainActivity.popFragment();
            return;

        }

        String visitTitle = this.visit.getVisitTitle();

        if (!TextUtils.isEmpty(visitTitle))
        {
            visitTitleLayout.setVisibility(View.VISIBLE);
            visitTitleText.setText(visitTitle);
        }
        else
        {
            visitTitleLayout.setVisibility(View.GONE);
        }

        //Load the date of the visit as a string to display on screen
        int startTime = this.visit.getStartTime(true);
        // Builds "date - start - end" from seconds. With a start of 3600 s and a duration of 1800
        // s, the UTC formats give 01:00 and 01:30, with the date formatted in the same zone.
        Date auxDate = new Date();
        auxDate.setTime(CommonUtils.secondsToMillis(startTime));
        String visitStartDate = dateFormat.format(auxDate) + " - " + timeFormat.format(auxDate);
        auxDate.setTime(CommonUtils.secondsToMillis(startTime + this.visit.getDuration()));
        visitStartDate += " - " + timeFormat.format(auxDate);
        visitDateText.setText(visitStartDate);


        CustomerInfo customer = customerRepository.getByForeignId(visit.getCustomerForeignId());
        // A visit with status "w" is already waiting, which switches the header to the wait
        // display and later lets startCheckin skip the time dialog.
        isWaiting = this.visit.getPStatus().equalsIgnoreCase("w");

        if (isWaiting) {

            visitTypeHeaderText.setVisibility(View.GONE);

            chronometerText.setVisibility(View.VISIBLE);
            waitChronometer.setVisibility(View.VISIBLE);
            asp1Text.setVisibility(View.VISIBLE);
            asp2Text.setVisibility(View.VISIBLE);
            visitTypeHeaderText.setText(R.string.visit_wait);

            // setBackground exists from Jelly Bean on; earlier versions use the older
            // setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                headerIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_circle_green_light));
            } else {
                headerIcon.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_circle_green_light));
            }

            waitChronometer.setVisibility(View.VISIBLE);
            // The offset is the time elapsed since the wait began. A wait time of 1000 s with now
            // at 1300 s gives 300, so the chronometer shows five minutes once restarted.
            int globalSeconds = this.visit.getWaitTime();
            int currentSeconds = CommonUtils.longMillisToSeconds(System.currentTimeMillis());
            int localOffset = currentSeconds - globalSeconds;

            waitChronometer.stop();
            waitChronometer.addOffsetSeconds(localOffset);
            waitChronometer.start();
        }
        else
        {
            visitTypeHeaderText.setVisibility(View.VISIBLE);

            chronometerText.setVisibility(View.GONE);
            waitChronometer.setVisibility(View.GONE);
            asp1Text.setVisibility(View.GONE);
            asp2Text.setVisibility(View.GONE);
            visitTypeHeaderText.setText(R.string.start_checkin);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                headerIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_circle_green));
            } else {
                headerIcon.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_circle_green));
            }

            waitChronometer.setVisibility(View.GONE);
            // Older versions again need setBackgroundDrawable for the check-in button's selector.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                checkinButtonLayout.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.btn_planned_visit_checkin_selector));
            } else {
                checkinButtonLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_planned_visit_checkin_selector));
            }
        }

        // These updates run after the header branch. updateEtaState and the popup options both
        // need the loaded visit.
        updateCustomerHeader(customer);
        updateEtaState(customer);

        updateCustomerInfo();
        updateMoreOptionsVisibility();

        // The saved type is restored only once per fragment instance. A saved id below zero falls
        // back to the visit's own type id. selectValue fires the spinner listener through the
        // spinner's callback, which loads the forms. This needs the spinner, which exists only
        // when the account has visit types.
        if(!visitTypeRestored) {
            Long savedTypeId = GeneralHelper.getPlannedVisitTypeId(context, visit.getRowId() + "");
            // A saved id below zero falls back to the visit's own visit type id.
            if(savedTypeId < 0) savedTypeId = visit.getVisitTypeId();

            if(savedTypeId >= 0 && visitTypeSpinner != null) {
                visitTypeRestored = true;
                visitTypeSpinner.setSelectedValue(savedTypeId);
                visitTypeSpinner.selectValue(savedTypeId);
            }
        }

        // The photo strip and tags come last; neither depends on the spinner.
        updateAttachedImages();

        updateTagsText();
    }

    /**
     * Closes the loading dialog and replaces any current toast with the load error. loadVisit pops
     * the fragment right after.
     */
    private void showLoadVisitError() {
        showLoading(false);

        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, R.string.error_load_visit, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Shows the customer from the local store. On a miss with showError false, it shows the
     * loading dialog and syncs the customer on a background thread. The handler then calls back
     * with showError true, so a second miss shows the connect error and pops the fragment instead
     * of syncing again.
     */
    private void loadCustomer(boolean showError) {

        if (customerForeignId < 0) return;
        scrollToTop();

        CustomerInfo customer = customerRepository.getByForeignId(customerForeignId);

        if (customer != null) {
            updateCustomerHeader(customer);
            updateCustomerInfo();
        } else {
            if (showError) {
                showConnectError();
            } else {
                showLoading(true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the UI thread. Results come back through messageHandler, which
                        // was created on the main thread.
                        customerRepository.syncByForeignId(accountId, customerForeignId, messageHandler);
                    }
                }).start();
            }
        }
    }

    /**
     * The loading dialog cannot be cancelled by the user, so it stays until showLoading(false) or
     * scrollToTop dismisses it.
     */
    private void showLoading(boolean show) {
        if (show) {

            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(context, R.style.customAlertDialogStyle);
                loadingDialog.setMessage(context.getString(R.string.process_checkin_info));
                loadingDialog.setCancelable(false);
                loadingDialog.setCanceledOnTouchOutside(false);
            }

            loadingDialog.show();

        } else {

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Starts the camera only after camera and storage permissions are granted, free space exists
     * and an image directory for the company can be resolved. Each failure shows a toast and
     * stops. The result returns through onActivityResult with request code 10056.
     */
    public final void openCamera() {

        if (!PermissionUtils.hasAllPermissions(context, new String []{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}))
        {
            PermissionUtils.requestPermissions(self, new String []{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
            Toast.makeText(context, getString(R.string.need_permissions), Toast.LENGTH_LONG).show();
            return;
        }

        if (!DiskUtil.hasSpace(getContext())) {
            Toast.makeText(getContext(), getString(R.string.device_no_space_msg), Toast.LENGTH_LONG).show();
            return;
        }

        String photosPath = DiskUtil.getImageDir(null, String.valueOf(userSession.getCompanyForeignId()), context);
        if (TextUtils.isEmpty(photosPath)) {
            Toast.makeText(getContext(), getString(R.string.device_no_space_msg), Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(context, CameraActivity.class);
        Bundle params = new Bundle();
        intent.putExtra("filePath", photosPath);
        // The owner id from the app user is passed under the "deviceId" key.
        intent.putExtra("deviceId", String.valueOf(ownerId));
        intent.putExtras(params);
        mainActivity.startActivityForResult(intent, 10056);
    }

    /**
     * Closes the loading dialog, replaces the toast and pops the fragment. Popping is skipped once
     * the fragment manager has saved state, so no fragment transaction runs after state is saved.
     */
    private void showConnectError() {
        showLoading(false);

        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, R.string.error_connect_to_server, Toast.LENGTH_SHORT);
        toast.show();

        if (!getParentFragmentManager().isStateSaved()) {
            mainActivity.popFragment();
        }
    }

    /**
     * Shows the visit's reminder text in the info card, and hides the card when it is empty.
     * Without a visit nothing changes.
     */
    private void updateCustomerInfo() {

        if (visit == null) return;
        String customerSender = visit.getReminder();

        if (!TextUtils.isEmpty(customerSender)) {
            customerInfoCard.setVisibility(View.VISIBLE);
            customerInfoText.setText(customerSender);
        } else {
            customerInfoCard.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels notifications whose ids are the planned-visit and customer foreign ids cast to int.
     * Nothing is cancelled when both ids are 0 or less.
     */
    private void cancelNotifications() {
        if (context == null) return;

        if (foreignPlannedVisitId <= 0 && customerForeignId <= 0) return;

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel((int)foreignPlannedVisitId);
        mNotificationManager.cancel((int)customerForeignId);
    }

    /**
     * Without a customer record, the header uses the visit's own fields. The address starts as the
     * "no address" text and is replaced when the visit has one; the name is the visit's custom
     * customer text. That branch therefore requires a loaded visit.
     */
    private void updateCustomerHeader(CustomerInfo customerInfo) {

        if (customerInfo == null) {
            String noAddressText = context.getString(R.string.without_checkin_address);
            customerAddressText.setText(noAddressText);

            String customerAddress = visit.getComplete();

            if (!TextUtils.isEmpty(customerAddress)) {
                    customerAddressText.setText(customerAddress);
            }

            String mainTitle = visit.getCustomCustomer();
            customerNameText.setText(mainTitle);
            return;
        }

        infoButton.setTag(customerInfo.getId());
        infoButton.setVisibility(View.VISIBLE);

        String mainTitle = customerInfo.getName();
        String mainGroup = customerInfo.getForeignCode();

        // A non-empty foreign code is prefixed to the name. Code "C12" and name "Shop" give "C12 -
        // Shop".
        if (!TextUtils.isEmpty(mainGroup)) {
            mainTitle = mainGroup+" - " + mainTitle;
        }

        customerNameText.setText(mainTitle);
        customerAddressText.setText(customerInfo.formatAddress(context));
    }

    /**
     * Asks how long the user will wait before checking in. Each radio choice maps to seconds: rb15
     * gives 900, rb30 1800, rb60 3600 and rb120 7200, and rb0 keeps 0. On OK, a wait is refused
     * when another visit is already waiting; otherwise checkIn runs with the chosen seconds.
     */
    private void showCheckinTimeDialog(final boolean isQueueCheckin) {
        waitSeconds = 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.customAlertDialogStyle);
        builder.setTitle(getString(R.string.dialog_check_in_wait_title));

        View parentLayout = layoutInflater.inflate(R.layout.dialog_checkin_prompt, null, false);
        builder.setView(parentLayout);

        RadioGroup group = (RadioGroup) parentLayout.findViewById(R.id.rgTime);
        // Only AppCompatRadioButton children are tinted, with separate colours for the unchecked
        // and checked states.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof AppCompatRadioButton) {
                int[][] states = new int[][] {
                        new int[] { -android.R.attr.state_checked}, // unchecked
                        new int[] {  android.R.attr.state_checked}  // checked
                };

                int[] colors = new int[] {
                        ContextCompat.getColor(context, R.color.radio_group_normal),
                        ContextCompat.getColor(context, R.color.radio_group_selected)
                };
                ColorStateList radioColor = new ColorStateList(states, colors);

                AppCompatRadioButton radioButton = (AppCompatRadioButton)v;
                radioButton.setSupportButtonTintList(radioColor);
            }
        }


        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId)
                {

                    case R.id.rb0:
                        waitSeconds = 0;
                        return;
                    case R.id.rb15:
                        waitSeconds = 15 * 60;
                        return;
                    case R.id.rb30:
                        waitSeconds = 30 * 60;
                        return;
                    case R.id.rb60:
                        waitSeconds = 60 * 60;
                        return;
                    case R.id.rb120:
                        waitSeconds = 120 * 60;
                }
            }
        });

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // isQueueCheckin is true when another visit already has status "w". A second wait
                // is then blocked, while a choice of 0 still checks in directly.
                if (isQueueCheckin && waitSeconds > 0) {
                    showOnlyOneCheckInDialog();
                    return;
                }
                checkIn(waitSeconds);
            }
        });

        // Create and show the dialog
        AlertDialog checkinToQueueDialog = builder.create();
        checkinToQueueDialog.show();
    }

    /**
     * Hiding only dismisses the wait dialog. Showing does nothing while the loading dialog or GPS
     * alert is visible. Otherwise it registers checkinRunnable as the application's pending
     * runnable, asks for a new location and shows the wait dialog. After 45 seconds it tries
     * showGpsAlert.
     */
    private void showGpsWait(boolean show) {

        if(!show) {
            if (gpsWaitDialog != null && gpsWaitDialog.isShowing()) {
                gpsWaitDialog.dismiss();
            }
            return;
        }

        if((loadingDialog != null && loadingDialog.isShowing()) ||
          (gpsAlertDialog != null && gpsAlertDialog.isShowing()))
            return;
        
        ZmApplication.setPendingRunnable(checkinRunnable);


        dataAcquirer.requestLocation();

        if(gpsWaitDialog == null) {
            gpsWaitDialog = new ProgressDialog(context, R.style.customAlertDialogStyle);
            gpsWaitDialog.setMessage(getString(R.string.waiting_gps_location));
            gpsWaitDialog.setIndeterminate(true);
            gpsWaitDialog.setCanceledOnTouchOutside(false);
            gpsWaitDialog.setCancelable(false);
        }

        gpsWaitDialog.show();

        final Handler handler = new Handler();
        // Every call posts its own delayed runnable. showGpsAlert acts only while the wait dialog
        // is still showing, so runnables that fire after the wait ended do nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showGpsAlert();
            }
        }, 45000); // Show alert after 45 secs
    }

    /**
     * Replaces the GPS wait dialog with an alert that asks the user to restart GPS. The alert is
     * built once, from HTML text, using the newer fromHtml overload from Nougat on.
     */
    private void showGpsAlert() {
        if(gpsWaitDialog != null && gpsWaitDialog.isShowing()) {
            gpsWaitDialog.dismiss();

            if(gpsAlertDialog == null) {
                // prepare dialog
                Spanned htmlAsSpanned;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    htmlAsSpanned = Html.fromHtml(getString(R.string.restart_device_gps_msg), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    htmlAsSpanned = Html.fromHtml(getString(R.string.restart_device_gps_msg));
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.customAlertDialogStyleGps);
                builder.setTitle(getString(R.string.gps_problems));
                builder.setMessage(htmlAsSpanned);
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                gpsAlertDialog = builder.create();
                gpsAlertDialog.setCanceledOnTouchOutside(false);
            }

            // show dialog
            gpsAlertDialog.show();
        }
    }

    /**
     * Clears itself as the pending action so it runs only once per registration, then retries
     * checkIn with the wait chosen earlier, which registers it again while the reading is old.
     */
    public Runnable checkinRunnable = new Runnable() {
        @Override
        public void run() {
            ZmApplication.setPendingRunnable(null);
            checkIn(waitSeconds);
        }
    };

    /**
     * Shows the type error when typeError is true and the reason error otherwise. It also forces
     * portrait orientation and unlocks the drawer.
     */
    final void showFormsError(boolean typeError) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, typeError ? R.string.describe_visit_type : R.string.visit_reason_error, Toast.LENGTH_SHORT);
        toast.show();

        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mainActivity.setDrawerLocked(false);
    }

    /**
     * Writes the check-in. A missing location reading, or one older than ten minutes, sends it to
     * the GPS wait. Otherwise it sets status, times, readings and visit type on the existing visit
     * or a new one. It then saves, notifies, schedules alarms, relabels pending photos, syncs in
     * the background and pops the fragment.
     */
    private void checkIn(int waitSeconds) {

        Long typeId = visitTypeSpinner.getSelectedValue();
        String description = visitTypeSpinner.getCustomText();

        String deviceId = deviceSettings.getValue("deviceId");

        // With now at 10000 s the threshold is 9400 s. A reading stamped 9300 s triggers the GPS
        // wait; one at 9500 s proceeds.
        Reading2 readingEntity = deviceLocationRepository.getReading(deviceId);
        //Check if readingEntity information exists, if it doesn't, wait for GPS
        if ((readingEntity == null) || (readingEntity.getLocation() == null)){
            showGpsWait(true);
            return;
        }

        int currentSeconds = CommonUtils.longMillisToSeconds(System.currentTimeMillis()) - 600; // Minus 10 minutes

        int captureDate = readingEntity.getTimestamp();

        if(captureDate < currentSeconds) {
            showGpsWait(true);
            return;
        }

        // A fresh reading closes any GPS wait dialog left from an earlier attempt.
        showGpsWait(false);

        boolean createdNewVisit = false;

        // From here on currentSeconds is the real current time, without the ten-minute margin.
        currentSeconds = CommonUtils.longMillisToSeconds(System.currentTimeMillis());

        //Check if it is an existing visit. If it is not, create new one
        if (visit != null) {
            // Choosing a wait puts the visit in "w". The arrival reading, wait start, last wait
            // notification time and requested wait are stored, but no check-in time is set.
            if (waitSeconds > 0) {
                visit.setPStatus("w");
                visit.setWaitTime(currentSeconds);
                visit.setReadingArrival(readingEntity);
                visit.setWaitLastNotif(currentSeconds);
                visit.setIsWaiting(waitSeconds);

                // A custom type is stored as type id -1 plus its description; otherwise the
                // description is cleared. The same rule repeats in every branch.
                if (visitTypeSpinner.isCustomSelected()) {
                    visit.setVisitTypeId(-1L);
                    visit.setCustomVisitType(description);
                }
                else {
                    visit.setCustomVisitType(null);
                    visit.setVisitTypeId(typeId);
                }

            } else {
                // Check if already in "w" (wait) status
                if (isWaiting) {

                    // Killing old wait notification
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Cancels the notification whose id is the visit's wait time, which is the id
                    // used here for the wait notification.
                    mNotificationManager.cancel(visit.getWaitTime());

                    // A visit that already has an accomplished id gets status "s"; one without
                    // gets "soff". Both record the check-in time and reading.
                    if (visit.getAccomplishedId() >= 0) {
                        checkinStarted = true;
                        visit.setPStatus("s");
                        visit.setCheckinTime(currentSeconds);
                        visit.setReadingCheckin(readingEntity);
                    } else {
                        checkinStarted = true;
                        visit.setPStatus("soff");
                        visit.setCheckinTime(currentSeconds);
                        visit.setReadingCheckin(readingEntity);
                    }

                    if (visitTypeSpinner.isCustomSelected()) {
                        visit.setVisitTypeId(-1L);
                        visit.setCustomVisitType(description);
                    }
                    else {
                        visit.setCustomVisitType(null);
                        visit.setVisitTypeId(typeId);
                    }

                } else {
                    // A visit that was not waiting and has no wait chosen checks in directly with
                    // status "s".
                    checkinStarted = true;
                    visit.setPStatus("s");
                    visit.setCheckinTime(currentSeconds);
                    visit.setReadingCheckin(readingEntity);

                    if (visitTypeSpinner.isCustomSelected()) {
                        visit.setVisitTypeId(-1L);
                        visit.setCustomVisitType(description);
                    }
                    else {
                        visit.setCustomVisitType(null);
                        visit.setVisitTypeId(typeId);
                    }
                }
            }

            // Existing visits are flagged "e" and new visits "n", as the two inline notes state.
            visit.setSyncStatus("e"); // write visit -> edit
        } else {
            Company2 userSession = mainActivity.getCurrentCompany();
            
            createdNewVisit = true;

            // A visit built here has no planned or accomplished id, both set to -1. Its start time
            // is now and it is tied to the customer given to readArguments.
            visit = new Visit();
            visit.setPlannedVisitForeignId(-1L);
            visit.setAccomplishedId(-1L);
            if (waitSeconds > 0) {
                visit.setPStatus("w");
                visit.setWaitTime(currentSeconds);
                visit.setStartTime(currentSeconds);
                visit.setReadingArrival(readingEntity);
                visit.setWaitLastNotif(currentSeconds);
                visit.setIsWaiting(waitSeconds);
            } else {
                checkinStarted = true;
                visit.setPStatus("s");
                visit.setCheckinTime(currentSeconds);
                visit.setStartTime(currentSeconds);
                visit.setReadingCheckin(readingEntity);
            }

            if (visitTypeSpinner.isCustomSelected()) {
                visit.setVisitTypeId(-1L);
                visit.setCustomVisitType(description);
            }
            else {
                visit.setCustomVisitType(null);
                visit.setVisitTypeId(typeId);
            }

            visit.setCustomerForeignId(customerForeignId);
            visit.setCompanyForeignId(userSession.getCompanyForeignId());
            visit.setSyncStatus("n"); // write visit -> new
        }

        // Form answers and status entries held in "w" are moved on ("a" and "n") so they belong to
        // this check-in. The saved spinner choice for the visit is cleared.
        formsRepository.updateStatus(visit.getRowId(), "w", "a");
        visitStatusRepository.updateStatus("w", "n");

        GeneralHelper.clearPlannedVisitTypeId(context, visit.getRowId() + "");
        // A positive id from the insert becomes the row id, so later lookups of photos and tasks
        // use the stored row.
        long visitId = visitRepository.insertCommit(visit, true);
        if(visitId > 0) {
            visit.setRowId(visitId);
        }
        if (waitSeconds > 0) {
            DeviceMessageAction.showWaitNotification(context, visit);
        }

        //If notifications are enabled, set the corresponding alarm
        String showNotifications = deviceSettings.getValue("newInstallShowNotifications");

        // The alarm fires ten minutes after a reference time. For a new visit that is now plus the
        // config int read with key 11; for example, now at 1000 s and a value of 3600 give 4600 s
        // plus 600000 ms. For an existing visit it is the end time.
        if (!TextUtils.isEmpty(showNotifications) && showNotifications.equalsIgnoreCase("true")){

            Date auxDate = new Date();

            // + 10 minutes
            if (createdNewVisit) {
                auxDate.setTime(CommonUtils.secondsToMillis(currentSeconds + appConfig.getInt(11)) + 600000 );
            }
            else {
                auxDate.setTime(CommonUtils.secondsToMillis(visit.getEndTime(false)) + 600000);
            }

            AlarmScheduler.scheduleAlarm(mainActivity, auxDate, 2);
        }

        //Notify subscribers that the visit phase changed
        EventBus.getDefault().post(new PhaseHolder(6));


        // Alarms are scheduled for the visit's tasks only after the row id is set.
        scheduleTaskAlarms(this.visit);

        List<VisitPhotoPath> photos = new ArrayList<>();
        RecordStore photosRepository = RecordStoreFactory.create(context);
        // Photos captured before check-in carry name "w". They are labelled "checkin" once a
        // check-in has started, "arrived" otherwise, then stored again with name "n".
        if (visit.getRowId() >= 0) {
            photos = photosRepository.getByCompany(visit.getRowId());
        }

        if (photos != null && photos.size() > 0) {
            for (VisitPhotoPath photo: photos) {
                if (photo.getName().equalsIgnoreCase("w")) {
                    if (checkinStarted) {
                        photo.setPhotoId("checkin");
                    } else {
                        photo.setPhotoId("arrived");
                    }
                    photo.setName("n");
                    photosRepository.insert(photo);
                }
            }
        }

        // Syncing all visits runs on its own thread so the UI can pop immediately.
        new Thread(new Runnable() {
            @Override
            public void run() {
                visitRepository.syncAll();
            }
        }).start();

        // A wait of 0 or less reports a started visit; a positive wait reports arrival.
        Toast.makeText(context, getString(waitSeconds <= 0 ? R.string.visit_started_msg : R.string.visit_arrived_msg), Toast.LENGTH_LONG).show();
        mainActivity.popFragment();
    }

    /**
     * Schedules one alarm per task of the visit. The fire time is the task time minus its notify
     * lead. Tasks with no lead are skipped. A fire time already past shows the notification
     * immediately. For example, task time 5000 s with lead 600 s gives 4400 s; if now is 4500 s it
     * notifies at once.
     */
    private void scheduleTaskAlarms(Visit visit) {

        List<Task2> visibleTasks = TaskStoreFactory.create(context).getTasksForVisit(visit.getRowId());
        if (visibleTasks == null || visibleTasks.size() <= 0)
            return;

        int currentSeconds = CommonUtils.longMillisToSeconds(System.currentTimeMillis());

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        for (Task2 item : visibleTasks) {
            if (item != null) {
                int taskTime = item.getTaskTime();
                int advanceSeconds = item.getNotifyTime();

                if (advanceSeconds <= 0) continue;

                int auxDate = taskTime - advanceSeconds;
                if (auxDate <= currentSeconds) {
                    Intent intent = new Intent();
                    intent.putExtra("taskId", item.getRowId());
                    DeviceMessageAction.showTaskNotification(context, intent);
                    continue;
                }

                Intent alarmIntent = new Intent(ZmTaskReceiver.alarmTriggerAction);
                alarmIntent.setClass(context, ZmTaskReceiver.class);
                alarmIntent.putExtra("taskId", item.getRowId());
                // The task row id, cast to int, is the request code, so each task gets its own
                // PendingIntent. FLAG_ONE_SHOT lets it fire once.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) item.getRowId(), alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                // From Marshmallow on, the exact alarm is allowed to fire while the device is
                // idle.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, CommonUtils.secondsToMillis(auxDate), pendingIntent);
                else
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, CommonUtils.secondsToMillis(auxDate), pendingIntent);
            }
        }
    }

    /**
     * Only ever set to true in this class, by the check-in branches of checkIn. Photos captured
     * after that are labelled "checkin"; before it, "arrived".
     */
    private boolean checkinStarted = false;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 2626 && resultCode == Activity.RESULT_OK) {
            loadQuizzes();
        } else if (requestCode == 10056) {

            if (resultCode == Activity.RESULT_OK) {
                String fullFilePath = data.getStringExtra("fullFilePath");

                VisitPhotoPath photo = new VisitPhotoPath();
                // Name "w" marks the photo as pending until checkIn relabels it. The parent id is
                // set only when a visit is already loaded.
                photo.setName("w");
                photo.setCaption(VisitPhotoPath.imageExtension);
                photo.setThumbnailUrl("-");
                photo.setLabel("-");
                photo.setFilePath(fullFilePath);
                if (visit != null) {
                    photo.setParentId(visit.getRowId());
                }

                if (checkinStarted) {
                    photo.setPhotoId("checkin");
                } else {
                    photo.setPhotoId("arrived");
                }

                String deviceId = deviceSettings.getValue("deviceId");
                Reading2 deviceLocation = deviceLocationRepository.getReading(deviceId);
                // The device's latest readings JSON is stamped with the capture time and stored in
                // the photo's remote URL field. Without a reading the field is left unset.
                JSONObject locationJson = deviceLocation != null ? deviceLocation.getReadings() : null;

                try {
                    if (locationJson != null) locationJson.put("timestamp", CommonUtils.longMillisToSeconds(System.currentTimeMillis()));
                } catch (JSONException e) {
                    Logger.logException(e);
                }
                if (locationJson != null) photo.setRemoteUrl(locationJson.toString());

                RecordStore fileStore = RecordStoreFactory.create(context);
                fileStore.insert(photo);
            }
            
        } else if (requestCode == requestVisitType) {
            
            if (resultCode == Activity.RESULT_CANCELED) return;
            if (resultCode == Activity.RESULT_FIRST_USER) {

                // A negative or missing objectId deletes nothing. After a delete the adapter
                // reloads the visit's remaining photos.
                Long objectId = data.getLongExtra("objectId", -1);
                if (objectId != null && objectId >= 0) {
                    RecordStore fileStore = RecordStoreFactory.create(context);
                    fileStore.deleteById(objectId);
                    List<VisitPhotoPath> photos = fileStore.getByOwner(visit.getRowId());

                    if (attachedImagesAdapter != null) {
                        attachedImagesAdapter.setPhotos(photos);
                        attachedImagesAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Runs the checks in order: required forms answered, spinner present, a type or the custom
     * option chosen, custom text filled. The first failure shows its message and returns true.
     */
    private boolean isCheckinBlocked() {

        if (!formsComplete) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, R.string.visit_forms_error, Toast.LENGTH_LONG);
            toast.show();

            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mainActivity.setDrawerLocked(false);

            return true;
        }

        if (visitTypeSpinner == null) {
            showFormsError(true);
            return true;
        }

        // A type id of 0 or below counts as no selection unless the custom option is chosen.
        Long typeId = visitTypeSpinner.getSelectedValue();
        String description = visitTypeSpinner.getCustomText();

        // check if visit type was selected
        if ((typeId == null || typeId <= 0) && !visitTypeSpinner.isCustomSelected()) {
            showFormsError(true);
            return true;
        }

        // check if describe visit type was filled
        if (visitTypeSpinner.isCustomSelected() && TextUtils.isEmpty(description)) {
            showFormsError(false);
            return true;
        }

        return false;
    }

    /**
     * Offers to restart location sharing through MainActivity.resetSync and confirms with a toast.
     * Cancel just closes the dialog.
     */
    private void showLocationStoppedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.customAlertDialogStyle);
        builder.setTitle(context.getString(R.string.location_is_stopped_checkin_dialog_title));
        builder.setMessage(context.getString(R.string.location_is_stopped_checkin));
        builder.setPositiveButton(context.getString(R.string.location_is_stopped_checkin_positive_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mainActivity.resetSync();
                showLocationRestartedToast();
            }
        });
        builder.setNegativeButton(context.getString(R.string.dialog_check_btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Scans today's visits for a check-in in progress, meaning status "s" or "soff". If one
     * exists, a confirm dialog leads to the time dialog. If not, an already waiting visit or a
     * disabled wait feature checks in directly with the current waitSeconds; any other case shows
     * the time dialog.
     */
    private void startCheckin() {

        List<Visit> activeVisits = this.visitRepository.getToday();
        boolean hasCheckin = false;
        if (activeVisits != null && activeVisits.size() > 0) {
            for (Visit visit: activeVisits) {
                if (visit != null && (visit.getPStatus().equalsIgnoreCase("s") || visit.getPStatus().equalsIgnoreCase("soff"))) {
                    hasCheckin = true;
                    break;
                }
            }
        }

        boolean shouldWarn = hasCheckin;
        if (shouldWarn) {

            final String checkinTitle = getString(R.string.dialog_check_in_exists_title);
            final String checkinMessage = getString(R.string.dialog_check_in_exists_msg);

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.customAlertDialogStyle);
            builder.setTitle(checkinTitle);
            builder.setMessage(checkinMessage);
            builder.setNegativeButton(getString(R.string.dialog_check_btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(getString(R.string.dialog_check_btn_confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // After confirmation, the time dialog is told whether any visit is already
                    // waiting, which limits it to an immediate check-in.
                    List<Visit> waitingVisits = visitRepository.getByArgsOrdered(new String[]{"w"});
                    boolean shouldWarn = waitingVisits != null && waitingVisits.size() > 0;
                    showCheckinTimeDialog(shouldWarn);
                }
            });

            // Create and show the dialog
            AlertDialog renewDetailsDialog= builder.create();
            renewDetailsDialog.show();

        } else {
            if (isWaiting || !waitTimeFeatureEnabled) {
                checkIn(waitSeconds);
                return;
            } else {
                // The waiting-visit lookup is the same as in the confirm path and decides whether
                // a second wait is allowed.
                List<Visit> waitingVisits = visitRepository.getByArgsOrdered(new String[]{"w"});
                boolean hasWaitingVisits = waitingVisits != null && waitingVisits.size() > 0;
                showCheckinTimeDialog(hasWaitingVisits);
            }
        }
    }

    /**
     * Opens QuizActivity for the form with request code 2626. The type maps "f" to checkout, "s"
     * to checkin and "c" to cancel; any other value gives "arrival".
     */
    private void openQuiz(long quizId, String type) {

        Bundle params = new Bundle();
        params.putLong("quizID", quizId);
        params.putLong("quizAppUserId", appUserId);
        params.putLong("quizCompanyId", userSession.getCompanyForeignId());
        String quizType;
        if (type.equalsIgnoreCase("f")) {
            quizType = "checkout";
        } else if (type.equalsIgnoreCase("s")) {
            quizType = "checkin";
        } else if (type.equalsIgnoreCase("c")) {
            quizType = "cancel";
        } else {
            quizType = "arrival";
        }

        Intent intent = new Intent(context, QuizActivity.class);
        params.putString("quizType", quizType);
        intent.putExtras(params);
        mainActivity.startActivityForResult(intent, 2626);
    }

    /**
     * Tells the user that only one visit can wait at a time. OK just closes the dialog.
     */
    private void showOnlyOneCheckInDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.customAlertDialogStyle);
        builder.setTitle(getString(R.string.dialog_only_one_check_in_wait_title));
        builder.setMessage(getString(R.string.dialog_only_one_check_in_wait_desc));
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


        builder.show();
    }


    // Results of the customer sync started in loadCustomer
    private Handler messageHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 49 reruns loadCustomer with showError true, so the sync is tried once at
            // most. Message 51 shows the connect error. Any other code is ignored, and the
            // callback returns false in every case.
            switch (msg.what) {
                case 49:
                    loadCustomer(true);
                    break;
                case 51:
                    showConnectError();
                    break;
            }
            return false;
        }
    });

    /**
     * Replaces any current toast with the message that location sharing has started again.
     */
    private void showLocationRestartedToast() {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, context.getString(R.string.location_is_stopped_started_again), Toast.LENGTH_SHORT);
        toast.show();
    }

}
