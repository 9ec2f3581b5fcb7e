/*
 * Drives a screen where the user starts a visit by hand: picking or typing a customer, choosing a
 * visit type in an OptionsSpinner, optionally adding a note and up to five photos, and either
 * checking in now or saving a waiting visit with a delay. The check-in button runs its checks in
 * the click listener, then the optional delay prompt, then confirmCheckin, which saves the Visit,
 * ties pending photos to it, posts PhaseHolder(6) and waits up to 20 seconds. onEvent then
 * receives a PhaseHolder 3 or 4 and either closes the screen or runs the visit type's forms one at
 * a time through QuizActivity, with onActivityResult stepping through the list. Location freshness
 * is checked when the screen shows and through a callback slot in ZmApplication, and a
 * reverse-geocoded address is kept in a CustomCustomer for customers typed by hand.
 */
package com.renriro.ui.fragments.visit.checkin.manual;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.CustomerAdapter;
import com.renriro.adapters.PhotoAdapter;
import com.renriro.app.BaseFragment;
import com.renriro.app.login.LoginPathHolder;
import com.renriro.notifications.DeviceMessageAction;
import com.renriro.general.CompanyConfig2;
import com.renriro.general.DeviceStatisticLogger;
import com.renriro.general.DiskUtil;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.renriro.ui.activities.CustomersSelectActivity;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.activities.QuizActivity;
import com.renriro.ui.activities.camera.CameraActivity;
import com.renriro.ui.widgets.OptionsSpinner;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.account2.AccountStore;
import com.brarinix.zoemob.api.account2.AccountStoreFactory;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.dataAcquirer.LocationEngine;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.Form;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.db.VisitPhotoPath;
import com.brarinix.zoemob.api.db.VisitTypeEntity;
import com.brarinix.zoemob.api.permission.PermissionUtils;
import com.brarinix.zoemob.api.engine.PhaseHolder;
import com.brarinix.zoemob.api.files.FileStore;
import com.brarinix.zoemob.api.files.FileStoreFactory;
import com.brarinix.zoemob.api.formdao.FormDao;
import com.brarinix.zoemob.api.formdao.FormDaoFactory;
import com.brarinix.zoemob.api.readings.ReadingStore;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.brarinix.zoemob.api.visitphoto.RecordStore;
import com.brarinix.zoemob.api.visitphoto.RecordStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state lives in fields shared by click listeners, lifecycle callbacks, the EventBus handler
 * and activity results, so the order in which these run matters; resetForm is the common point
 * that clears the customer and visit type choice.
 */
public class ManualCheckinFragment extends BaseFragment {

    /**
     * Static, so a chosen customer outlives this instance and is shared with any other instance;
     * set by the autocomplete, selectCustomer and the picker result, and cleared by resetForm and
     * the deselect button. When null, the check-in falls back to the typed customer name.
     */
    static CustomerInfo selectedCustomer;
    Toast toast;
    Company2 company;
    PanelAccess appUser;
    private LayoutInflater layoutInflater;
    Visit visit;
    private FormDao dataManager;
    private ProgressDialog gpsProgressDialog;
    private ProgressDialog waitDialog;
    private Dialog gpsDialog;
    EditText customerCodeInput;
    ProgressDialog confirmProgressDialog;
    CountDownTimer confirmTimer;
    private FirebaseAnalytics analytics;
    private DeviceStatisticLogger eventLogger;
    OptionsSpinner optionsSpinner;
    private TextView customerInfoText;
    private TextView visitTypeText;
    private TextView attachCountText;
    private TextView attachTitleText;
    EditText customerInfoInput;
    AutoCompleteTextView customerNameInput;
    private LinearLayout checkinButton;
    private CardView customerInfoCard;
    private RecyclerView attachedImagesList;
    private PhotoAdapter attachedImagesAdapter;
    Context context;
    MainActivity mainActivity;
    private ManualCheckinFragment self;
    private ZmApplication app;
    private CompanyConfig2 featureFlags;
    SettingsStore deviceStore;
    ReadingStore locationStore;
    PlannedVisitStore visitRepository;
    private LocationEngine dataAcquirer;
    private AccountStore visitTypeRepository;
    private FileStore statusRepository;
    CustomCustomer customCustomer;
    private View rootView;
    private ImageView chooseCustomerButton;
    private ImageView deselectCustomerButton;
    private ImageView visitHeaderIcon;
    private ImageView customerIcon;
    private ImageView visitTypeIcon;
    private ImageView customerInfoIcon;
    private ImageView attachImagesIcon;

    /**
     * Set when the screen should close but the activity is not started; onResume then pops the
     * fragment. onCreateView clears it.
     */
    boolean needsRefresh = false;

    /**
     * Delay chosen in the wait prompt, in seconds (0, 900, 1800, 3600 or 7200); the prompt's
     * cancel and dismiss listeners put it back to 0.
     */
    int delaySeconds = 0;
    /**
     * Copy of the delay passed to the last confirmCheckin; onEvent uses it to choose between the
     * arrived and started messages.
     */
    private int checkinDelaySeconds = 0;
    /**
     * Set once a fresh reading is found and geocoding starts, so later checkLocation calls do
     * nothing until registerLocationCallback clears it.
     */
    private boolean locating = false;
    private VisitTypeEntity selectedVisitType = null;
    /**
     * Forms still to fill in; the head of the list is the one open in QuizActivity and is removed
     * when it returns.
     */
    private List<Form> quizzes = new ArrayList<>();
    /**
     * Only confirmCheckin writes this, and only to true, when a visit starts with no delay; it
     * decides the photo ids, the quiz type and which form lists onEvent loads.
     */
    boolean isCheckin = false;
    /**
     * Holds the handler of the latest 45 second GPS timeout.
     */
    private Handler handler = null;
    /**
     * True when the setting makeFirstVisit exists; the check-in then skips the delay prompt and
     * starts at once with no delay.
     */
    private boolean firstVisit = false;
    /**
     * Mirrors config flag 14; when on, the customer code has its own input instead of being put in
     * front of the name.
     */
    private boolean customerCodeEnabled = false;

    /**
     * Keeps company and appUser in step with the activity's current choice; when both the company
     * id and the app user id are unchanged, the fields are left as they are.
     */
    private MainActivity.CompanyChangeListener checkinListener = new MainActivity.CompanyChangeListener() {

        @Override
        public void onCompanyChanged(Company2 c, PanelAccess au) {
            if (company.getId() == c.getId() && appUser.getAppUserId() == au.getAppUserId()) {
                return;
            }

            company = c;
            appUser = au;
        }
    };

    /**
     * Handed to ZmApplication as the static location callback by registerLocationCallback; running
     * it re-checks the stored reading.
     */
    public Runnable locationRunnable = new Runnable() {
        @Override
        public void run() {
            checkLocation();
        }
    };

    /**
     * Opens the customer picker. The account id goes through a static field of
     * CustomersSelectActivity and the app user id as an extra; request code 2 is what
     * onActivityResult matches to copy the picked customer back.
     */
    private android.view.View.OnClickListener customerSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CustomersSelectActivity.appUserId = company.getAccountId();
            Intent intent = new Intent(context, CustomersSelectActivity.class);
            Bundle b = new Bundle();
            b.putLong("zfAppUserId", appUser.getAppUserId());
            intent.putExtras(b);
            mainActivity.startActivityForResult(intent, 2);
        }
    };
    /**
     * Clears both copies of the selected customer, the static one here and the one on
     * CustomersSelectActivity, so neither onActivityResult nor refreshCustomerDisplay can bring it
     * back, then empties the input and shows the keyboard.
     */
    private android.view.View.OnClickListener deselectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedCustomer = null;
            CustomersSelectActivity.selectedCustomer = null;
            clearCustomerSelection(true);
            if (chooseCustomerButton != null) {
                chooseCustomerButton.setVisibility(View.VISIBLE);
            }
            if (deselectCustomerButton != null) {
                deselectCustomerButton.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Runs its checks in a fixed order and stops at the first that fails: paused location sharing,
     * a planned or opened visit for the customer today, no customer at all, then an empty note
     * when config flag 7 is on. Only after all pass is the delay prompt shown, or the visit
     * started at once for a first visit.
     */
    private android.view.View.OnClickListener checkinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            GeneralHelper.hideKeyboardFromActivity(mainActivity);

            if (mainActivity.isLocationSharingPaused()) {

                showLocationStoppedDialog();

                return;
            }

            // A non-negative row id means the selected customer already has a visit dated today,
            // so the user is told about it instead of creating a new one.
            long plannedVisitRowId = findPlannedVisitRowId();

            if (plannedVisitRowId >= 0) {

                showPlannedVisitsDialog(plannedVisitRowId);

                return;
            }

            // A customer counts as given either when one was picked or when a name was typed; a
            // typed name later becomes a custom customer in confirmCheckin.
            if (selectedCustomer == null) {
                if (TextUtils.isEmpty(customerNameInput.getText().toString())) {

                    showCustomerRequiredToast();
                    return;
                }
            }

            if (featureFlags.isEnabled(7, false)) {
                if (TextUtils.isEmpty(customerInfoInput.getText().toString())) {

                    showCustomerVisitRequiredToast();

                    return;
                }
            }

            // Visits in the waiting status; when one exists the prompt refuses a second delayed
            // check-in, though an immediate one is still allowed.
            List<Visit> existingWaitedVisits = visitRepository.getByArgsOrdered(new String[]{"w"});

            boolean hasVisitWaiting = existingWaitedVisits != null && existingWaitedVisits.size() > 0;

            if (!firstVisit) {
                showCheckinWaitDialog(hasVisitWaiting);
            } else {
                confirmCheckin(0);
            }
        }
    };

    /**
     * Builds the view on each call, reads the company configuration, stores and current company,
     * and wires the listeners; which inputs appear depends on numbered config flags.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view left from an earlier call is detached from its old parent before a new one is
        // inflated in its place.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // If inflation fails, only an error is logged.
        try {
            rootView = inflater.inflate(com.zlifecare.R.layout.manual_check_in_fragment, container, false);
        } catch (InflateException e) {
            Logger.error(getClass().getSimpleName(), "Error to inflating xml fragment");
        }

        layoutInflater = inflater;
        context = getActivity();

        // The application object supplies the company configuration whose numbered flags decide
        // which inputs are shown below.
        app = (ZmApplication) context.getApplicationContext();
        featureFlags = app.getCompanyConfig();

        mainActivity = (MainActivity) getActivity();
        self = this;
        deviceStore = SettingsFactory.create(context);
        locationStore = ReadingStoreFactory.create(context);
        visitRepository = PlannedVisitStoreFactory.create(context);
        dataAcquirer = LocationEngine.getInstance(app);
        visitTypeRepository = AccountStoreFactory.create(context);
        dataManager = FormDaoFactory.create(context);
        statusRepository = FileStoreFactory.create(context);

        needsRefresh = false;

        if (deviceStore.getValue("makeFirstVisit") != null) {
            firstVisit = true;
        }

        this.setHasOptionsMenu(false);
        mainActivity.invalidateOptionsMenu();

        // Company and user are read from the activity here; the listener registered next keeps
        // them current afterwards.
        appUser = mainActivity.getCurrentAppUser();
        company = mainActivity.getCurrentCompany();

        mainActivity.registerCompanyListener(this.getClass().getSimpleName(), checkinListener);

        analytics = FirebaseAnalytics.getInstance(getContext());
        eventLogger = new DeviceStatisticLogger(getContext());
        eventLogger.logEvent("checkinManualFragment", "Opened", "");
        analytics.logEvent("checkinManScreen_actSelf__A__open", null);

        checkinButton = rootView.findViewById(com.zlifecare.R.id.llCheckinButton);
        customerNameInput = (AutoCompleteTextView) rootView.findViewById(com.zlifecare.R.id.etCustomerName);
        customerInfoText = (TextView) rootView.findViewById(com.zlifecare.R.id.tvCustomerInfo);
        customerInfoInput = (EditText) rootView.findViewById(com.zlifecare.R.id.etCustomerInfo);
        customerCodeInput = (EditText) rootView.findViewById(com.zlifecare.R.id.etCustomerCode);
        chooseCustomerButton = (ImageView) rootView.findViewById(com.zlifecare.R.id.ivChooseCustomer);
        deselectCustomerButton = (ImageView) rootView.findViewById(com.zlifecare.R.id.ivDeselectCustomer);
        visitHeaderIcon = (ImageView) rootView.findViewById(com.zlifecare.R.id.ivVisitHeaderIcon);
        customerIcon = (ImageView) rootView.findViewById(com.zlifecare.R.id.ivCustomer);
        visitTypeIcon = (ImageView) rootView.findViewById(com.zlifecare.R.id.ivVisitTypes);
        customerInfoIcon = (ImageView) rootView.findViewById(com.zlifecare.R.id.ivCustomerInfo);
        attachImagesIcon = (ImageView) rootView.findViewById(com.zlifecare.R.id.ivTotalAttachImages);
        visitTypeText = rootView.findViewById(com.zlifecare.R.id.tvVisitType);
        customerInfoCard = rootView.findViewById(com.zlifecare.R.id.cvCustomerInfo);

        // Each icon is drawn from an icon font at a fixed size and padding in dp, with its own
        // color.
        visitHeaderIcon.setImageDrawable(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_clock)
                .colorRes(com.zlifecare.R.color.white).sizeDp(30).paddingDp(7));

        customerInfoIcon.setImageDrawable(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_note_add)
                .colorRes(com.zlifecare.R.color.checkinout_icon).sizeDp(24).paddingDp(2));

        customerIcon.setImageDrawable(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_briefcase)
                .colorRes(com.zlifecare.R.color.checkinout_icon).sizeDp(24).paddingDp(2));

        attachImagesIcon.setImageDrawable(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_photo_camera)
                .colorRes(com.zlifecare.R.color.checkinout_icon).sizeDp(35).paddingDp(3));

        chooseCustomerButton.setImageDrawable(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_search)
                .color(ContextCompat.getColor(context, com.zlifecare.R.color.white))
                .sizeDp(30).paddingDp(5));
        visitTypeIcon.setImageDrawable(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_pen_square)
                .colorRes(com.zlifecare.R.color.checkinout_icon).sizeDp(35).paddingDp(3));
        chooseCustomerButton.setOnClickListener(customerSelectListener);

        deselectCustomerButton.setImageDrawable(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_clear)
                .color(ContextCompat.getColor(context, com.zlifecare.R.color.white))
                .sizeDp(30).paddingDp(7));
        deselectCustomerButton.setOnClickListener(deselectListener);

        checkinButton.setOnClickListener(checkinClickListener);
        attachCountText = (TextView) rootView.findViewById(com.zlifecare.R.id.tvTotalAttachImages);
        attachTitleText = (TextView) rootView.findViewById(com.zlifecare.R.id.tvTotalAttachImagesTitle);

        // Photos scroll horizontally; the adapter starts empty with a limit of 5 and is rebuilt
        // with stored photos by loadAttachedImages.
        LinearLayoutManager photoLinearLayoutManager = new LinearLayoutManager(context);
        photoLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        attachedImagesList = (RecyclerView) rootView.findViewById(com.zlifecare.R.id.rvAttachedImages);
        attachedImagesList.setLayoutManager(photoLinearLayoutManager);
        attachedImagesList.setVisibility(View.VISIBLE);
        attachCountText.setVisibility(View.VISIBLE);
        attachTitleText.setVisibility(View.VISIBLE);
        // The caption shows the photo limit, the same 5 that is passed to PhotoAdapter.
        attachCountText.setText(String.format(context.getString(com.zlifecare.R.string.image_attach_max_files), 5));
        attachTitleText.setText(getString(com.zlifecare.R.string.image_attach));

        List<VisitPhotoPath> visitPhotoPath = new ArrayList<VisitPhotoPath>();

        attachedImagesAdapter = new PhotoAdapter(mainActivity, self, visitPhotoPath, 5, false);
        attachedImagesList.setAdapter(attachedImagesAdapter);

        // Config flag 6 shows the notes card; flag 7, checked at check-in, makes its text
        // required.
        if(featureFlags.isEnabled(6, false) ){
            customerInfoCard.setVisibility(View.VISIBLE);

        }else{
            customerInfoCard.setVisibility(View.GONE);
        }

        if(featureFlags.isEnabled(14, false)){
            customerCodeEnabled = true;
            customerCodeInput.setVisibility(View.VISIBLE);

        }else{
            customerCodeEnabled = false;
            customerCodeInput.setVisibility(View.GONE);
        }

        // Visit types need company, set above, and rootView, whose spinner container they fill.
        loadVisitTypes();

        // With flag 2 off the name field is read-only and a tap opens the picker; with it on, the
        // user types and the autocomplete lists the account's customers, and picking one sets
        // selectedCustomer and refreshes the display.
        if ((customerNameInput != null) && (appUser != null)) {
            if (!featureFlags.isEnabled(2, false)) {
                customerNameInput.setFocusable(false);
                customerNameInput.setOnClickListener(customerSelectListener);
                customerNameInput.setHint(getString(com.zlifecare.R.string.select_client));

            } else {
                customerNameInput.setHint(getString(com.zlifecare.R.string.enter_client_name));

                CustomerStore customerStore = CustomerStoreFactory.create(context);
                List<CustomerInfo> customers = customerStore.listByAccount(appUser.getAccountId(), true);
                CustomerAdapter adapter = new CustomerAdapter(context, customers, customerCodeEnabled);
                customerNameInput.setAdapter(adapter);

                customerNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        CustomerInfo c = (CustomerInfo) parent.getItemAtPosition(position);
                        if (c != null) {
                            selectedCustomer = c;
                            refreshCustomerDisplay();
                        }
                    }
                });

            }
        }

        // Registering also clears locating, so the first checkLocation after creation does its
        // work.
        registerLocationCallback();

        return rootView;
    }

    /**
     * Builds the visit type spinner only when the account has at least one type; otherwise
     * optionsSpinner stays null and confirmCheckin rejects every check-in with the reason toast.
     * Values are the type ids and labels their descriptions, in the same order, and flag 4 adds a
     * free-text custom option.
     */
    private void loadVisitTypes() {

        if(company == null){
            return;
        }

        List<VisitTypeEntity> visitTypes = visitTypeRepository.getByAccount(company.getAccountId());

        if (visitTypes != null && visitTypes.size() > 0) {

            FrameLayout layout = rootView.findViewById(com.zlifecare.R.id.flOptionsSpinner);

            List<Long> values = new ArrayList<Long>();
            List<String> displays = new ArrayList<String>();
            for (VisitTypeEntity v : visitTypes) {
                values.add(Long.valueOf(v.getId()));
                displays.add(v.getResultDesc());
            }

            boolean otherOptionEnabled = featureFlags.isEnabled(4, false);

            OptionsSpinner.OptionsBuilder optionsBuilder = new OptionsSpinner.OptionsBuilder(context, layout)
                    .setOptions(displays)
                    .setValues(values)
                    .setCustomHint(getString(com.zlifecare.R.string.describe_visit_type))
                    .setDefaultOption(getString(com.zlifecare.R.string.visit_reason_error))
                    .enableNotify(true)
                    .setTextColor(ContextCompat.getColor(context, com.zlifecare.R.color.secondary_text))
                    .setTextSize(16);
            if (otherOptionEnabled) {
                optionsBuilder.setCustomOption(getString(com.zlifecare.R.string.other));
            }
            optionsBuilder.setShowAsText(false);

            optionsBuilder.setListener(new OptionsSpinner.ValueListener() {

                @Override
                public void onValueSelected(Long visitTypeId) {
                    // the custom option (-3) needs no extra handling
                    if (visitTypeId == -3L) {
                    }
                }
            });

            optionsSpinner = optionsBuilder.build();
        }
    }

    /**
     * Accepts only a non-null customer with a non-negative id; it stores the choice but does not
     * update the views, which refreshCustomerDisplay does.
     */
    public void selectCustomer(CustomerInfo customer) {

        if ((customer != null) && (customer.getId() >= 0)) {

            selectedCustomer = customer;
        }
    }

    /**
     * Sets context and mainActivity before onCreateView runs, and again whenever the fragment is
     * attached to an activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        this.mainActivity = (MainActivity) getActivity();
    }

    /**
     * Register location callback
     */
    private void registerLocationCallback() {

        // Clearing locating lets the next checkLocation start a new lookup.
        locating = false;

        // The callback is a single static slot in ZmApplication, so registering replaces whatever
        // was there before.
        ZmApplication.setLocationCallback(locationRunnable);
    }

    /**
     * Remove location callback
     */
    final void unregisterLocationCallback() {

        // Skipped when onCreateView never set app; otherwise the static slot is cleared.
        if (app == null) {
            return;
        }

        ZmApplication.setLocationCallback(null);

    }

    /**
     * Showing the screen refreshes location, customer display, callback and photos; hiding it
     * clears the form and drops the callback so no location work runs while hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {

            checkLocation();

            refreshCustomerDisplay();

            registerLocationCallback();

            loadAttachedImages();

        } else {

            resetForm();

            unregisterLocationCallback();

        }
    }

    /**
     * Each query of this flag also clears the form, then answers as the base class does.
     */
    @Override
    public boolean isRetainingState() {
        resetForm();

        return super.isRetainingState();
    }

    /**
     * Puts the customer and note fields back to empty and clears both static customer copies and
     * the chosen visit type; attached photos and the spinner's own choice are left as they are.
     */
    private void resetForm() {

        if (chooseCustomerButton != null) {
            chooseCustomerButton.setVisibility(View.VISIBLE);
        }

        if (deselectCustomerButton != null) {
            deselectCustomerButton.setVisibility(View.GONE);
        }

        clearCustomerSelection(false);

        if (customerInfoInput != null) {
            customerInfoInput.setText("");
        }

        CustomersSelectActivity.selectedCustomer = null;

        selectedCustomer = null;
        selectedVisitType = null;
    }

    /**
     * A close recorded in needsRefresh while the activity was stopped is carried out first; the
     * rest repeats the setup done when the screen is shown again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (needsRefresh) {
            unregisterLocationCallback();
            mainActivity.popFragment();
        }
        refreshCustomerDisplay();
        registerLocationCallback();
        loadAttachedImages();
        checkLocation();

    }

    /**
     * Shows photos taken on this screen but not yet tied to a visit, found by company -1 and type
     * w, or hides the whole photo area when attachments are off. The adapter is replaced on each
     * call rather than updated.
     */
    private void loadAttachedImages() {

        if (ZmApplication.isAttachmentDisabled(context)) {
            attachedImagesList.setVisibility(View.GONE);
            attachCountText.setVisibility(View.GONE);
            attachTitleText.setVisibility(View.GONE);
            return;
        }

        RecordStore registry = RecordStoreFactory.create(context);
        List<VisitPhotoPath> visitPhotoPathList = registry.getByCompanyAndType(-1L, "w");
        attachedImagesList.setVisibility(View.VISIBLE);
        attachCountText.setVisibility(View.VISIBLE);
        attachTitleText.setVisibility(View.VISIBLE);
        attachTitleText.setText(getString(com.zlifecare.R.string.image_attach));

        attachedImagesAdapter = new PhotoAdapter(mainActivity, self, visitPhotoPathList, 5, false);
        attachedImagesList.setAdapter(attachedImagesAdapter);

    }


    public void openCamera() {

        // Both camera and storage permission are needed; when either is missing the request is
        // made and this call ends, so the user taps again after granting.
        if (!PermissionUtils.hasAllPermissions(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            PermissionUtils.requestPermissions(self, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
            Toast.makeText(context, getString(com.zlifecare.R.string.need_permissions), Toast.LENGTH_LONG).show();
            return;
        }

        // Free space and a usable image folder under the company id are both checked before the
        // camera opens.
        if (!DiskUtil.hasSpace(getContext())) {
            Toast.makeText(getContext(), getString(com.zlifecare.R.string.device_no_space_msg), Toast.LENGTH_LONG).show();
            return;
        }

        String fileImagePath = DiskUtil.getImageDir(null, company.getId() + "", context);
        if (TextUtils.isEmpty(fileImagePath)) {
            Toast.makeText(getContext(), getString(com.zlifecare.R.string.device_no_space_msg), Toast.LENGTH_LONG).show();
            return;
        }

        Intent intentCamera = new Intent(context, CameraActivity.class);
        Bundle args = new Bundle();
        intentCamera.putExtra("filePath", fileImagePath);
        intentCamera.putExtra("deviceId", appUser.getCustomerId() + "");

        intentCamera.putExtras(args);

        // The result comes back under request code 10056, where onActivityResult stores the file
        // as a pending photo.
        mainActivity.startActivityForResult(intentCamera, 10056);

    }

    /**
     * Leaves EventBus on stop, so PhaseHolder events are no longer delivered here once the screen
     * stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Makes the name field editable again and, when the code input is visible, unlocks and empties
     * it; showKeyboard is true for the deselect button and false for resetForm.
     */
    private void clearCustomerSelection(boolean showKeyboard) {
        if (customerNameInput == null) {
            return;
        }

        customerNameInput.setText("");
        customerNameInput.setFocusable(true);
        customerNameInput.setFocusableInTouchMode(true);

        if (chooseCustomerButton != null) {
            chooseCustomerButton.setVisibility(View.VISIBLE);
        }

        if (deselectCustomerButton != null) {
            deselectCustomerButton.setVisibility(View.GONE);
        }

        if (customerCodeInput.getVisibility() == View.VISIBLE) {
            customerCodeInput.setEnabled(true);
            customerCodeInput.setText("");
        }


        if (showKeyboard) {
            customerNameInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(customerNameInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * A reading counts as fresh when it has a location created within the last 10 minutes; for
     * example at 1,000,000 seconds a reading created at 999,400 or later is fresh. A stale or
     * missing reading asks for a new fix and shows the wait dialog; a fresh one hides it and
     * geocodes the address on a background thread.
     */
    private void checkLocation() {

        if (locating) {
            return;
        }

        // Without a stored device id there is no reading to look up, so nothing happens.
        String deviceId = deviceStore.getValue("deviceId");
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }

        final Reading2 reading = ReadingStoreFactory.create(context).getReading(deviceId);

        long readingCreated = -1;

        if (reading != null && reading.getLocation() != null) {
            readingCreated = reading.getCTime();
        }

        boolean hasLocation = reading != null && reading.getLocation() != null &&
                readingCreated >= CommonUtils.longMillisToSeconds(System.currentTimeMillis()) - 10 * 60;

        if (!hasLocation) {

            requestLocationUpdate();

        } else {

            showGpsProgress(false);

            // Set before the thread starts so repeated callbacks during geocoding do not start
            // more lookups.
            locating = true;

            //Get address from GPS location
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Location loc = reading.getLocation();
                    LatLng latlng = new LatLng(loc.getLatitude(), loc.getLongitude());
                    Address a = GeneralHelper.getAddressFromLatLng(context, latlng);
                    if (a != null) {
                        // The custom customer is replaced only when an address is found; it is
                        // built off the main thread and read later by confirmCheckin.
                        customCustomer = new CustomCustomer();
                        customCustomer.setCustomerName(customerNameInput.getText().toString());
                        customCustomer.setLocation(loc);
                        customCustomer.setCompleteAddress(a.getAddressLine(0));
                        customCustomer.setAddress(a.getAddressLine(0));
                        customCustomer.setAddressNumber(a.getFeatureName());
                        customCustomer.setState(a.getAdminArea());
                        customCustomer.setCity(a.getSubAdminArea());
                        customCustomer.setCountry(a.getCountryName());
                        customCustomer.setCountryCode(a.getCountryCode());
                        customCustomer.setZipCode(a.getPostalCode());
                    }
                }
            }).start();

        }
    }

    /**
     * Asks the location engine for a fix, then shows the wait dialog with its timeout.
     */
    private void requestLocationUpdate() {
        dataAcquirer.requestLocation();

        showGpsProgress(true);
    }

    /**
     * Hiding just dismisses the dialog. Showing does nothing while either the progress or the GPS
     * problem dialog is up, so one timeout runs at a time; the dialog is built once and cannot be
     * cancelled by the user.
     */
    private void showGpsProgress(boolean show) {

        if (!show) {
            if (gpsProgressDialog != null && gpsProgressDialog.isShowing()) {
                gpsProgressDialog.dismiss();
            }
            return;
        }

        if (gpsProgressDialog != null && gpsProgressDialog.isShowing()) {
            return;
        }

        if ((gpsDialog != null) && (gpsDialog.isShowing())) {
            return;
        }

        if (gpsProgressDialog == null) {
            gpsProgressDialog = new ProgressDialog(context, com.zlifecare.R.style.customAlertDialogStyle);
            gpsProgressDialog.setMessage(getString(com.zlifecare.R.string.waiting_gps_location));
            gpsProgressDialog.setIndeterminate(true);
            gpsProgressDialog.setCanceledOnTouchOutside(false);
            gpsProgressDialog.setCancelable(false);
        }

        gpsProgressDialog.show();

        // After 45 seconds the problem dialog is offered; it does nothing if the progress dialog
        // was dismissed in the meantime.
        handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                showGpsProblemDialog();
            }
        }, 45 * 1000);
    }

    /**
     * Shows the selected customer in the read-only name field and swaps the search button for the
     * clear button. With a code input, a non-empty foreign code goes there; without one it is put
     * in front of the name, so code C12 and name Shop show as C12 - Shop.
     */
    final void refreshCustomerDisplay() {
        if (selectedCustomer == null) {
            return;
        }

        if (customerNameInput == null) {
            customerNameInput = (AutoCompleteTextView) rootView.findViewById(com.zlifecare.R.id.etCustomerName);
        }

        String customerDisplayStr = selectedCustomer.getName();
        // The code input is locked whenever a customer is selected, even when the customer has no
        // code.
        customerCodeInput.setEnabled(false);

        if (customerCodeEnabled) {
            String custId = selectedCustomer.getForeignCode();
            if (!TextUtils.isEmpty(custId)) {
                customerCodeInput.setText(custId + "");
            }
        } else {
            String customerCodeStr = selectedCustomer.getForeignCode();
            if (!TextUtils.isEmpty(customerCodeStr)) {
                customerDisplayStr = customerCodeStr + " - " + customerDisplayStr;
            }
        }

        customerNameInput.setText(customerDisplayStr);
        customerNameInput.setFocusable(false);
        customerNameInput.setFocusableInTouchMode(false);

        if (chooseCustomerButton != null) {
            chooseCustomerButton.setVisibility(View.GONE);
        }

        if (deselectCustomerButton != null) {
            deselectCustomerButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels any earlier toast so messages do not queue; true asks for a visit type, false
     * reports a custom option with no text.
     */
    private void showReasonToast(boolean showReasonTitle) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context,
                showReasonTitle ? com.zlifecare.R.string.describe_visit_type : com.zlifecare.R.string.visit_reason_error,
                Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Handles only phases 3 and 4, on the main thread; as a sticky subscriber it also gets the
     * last such event posted before it registered. Either phase stops the 20 second timer and
     * unlocks the screen. Phase 3 closes at once with the arrived or started message; phase 4
     * loads the forms for the chosen visit type and runs them, or closes when there are none.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(PhaseHolder phase) {

        if (phase == null) {
            return;
        }

        if (phase.getPhase() != 3 && phase.getPhase() != 4) {
            return;
        }

        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mainActivity.setDrawerLocked(false);

        dismissProgress();

        if (phase.getPhase() == 3) {

            if (toast != null) {
                toast.cancel();
            }

            // A delay above 0 means a waiting visit was saved, so the arrived message is shown
            // instead of the started one.
            int messageResId = checkinDelaySeconds > 0 ? com.zlifecare.R.string.visit_arrived_msg : com.zlifecare.R.string.visit_started_msg;

            toast = Toast.makeText(context, context.getString(messageResId), Toast.LENGTH_SHORT);
            toast.show();

            mainActivity.popFragment();

            resetForm();

            return;
        }

        // Only a type id of 1 or more is looked up; otherwise selectedVisitType keeps its current
        // value.
        Long selectedVisitTypeId = optionsSpinner.getSelectedValue();
        if (selectedVisitTypeId != null && selectedVisitTypeId >= 1) {
            selectedVisitType = visitTypeRepository.get(selectedVisitTypeId);
        }

        FormDao forms = FormDaoFactory.create(context);
        if (selectedVisitType != null) {
            // For a check-in both form lists are appended to quizzes; otherwise the
            // listBetweenDesc list alone replaces it.
            if (isCheckin) {
                List<Form> beforeVisitForms = forms.listBetweenDesc(visit.getRowId(), selectedVisitType.getId());
                List<Form> duringVisitForms = forms.listBetween(visit.getRowId(), selectedVisitType.getId());
                quizzes.addAll(beforeVisitForms);
                quizzes.addAll(duringVisitForms);
            } else {
                quizzes = forms.listBetweenDesc(visit.getRowId(), selectedVisitType.getId());
            }
        }

        if (quizzes != null && quizzes.size() > 0) {

            startQuizOrFinish();
            return;
        }

        showVisitStartedToast();

        resetForm();

        // If the activity is not started, popping is deferred. onResume() pops the fragment when it runs
        // again and needsRefresh is set.
        if (mainActivity.isStarted) {
            mainActivity.popFragment();
        } else {
            needsRefresh = true;
        }

    }

    private void showVisitStartedToast() {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, context.getString(com.zlifecare.R.string.visit_started_msg), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Called after phase 4 and after each form returns. With forms left it opens the first in
     * QuizActivity under request code 2626, typed checkin or arrival. With none left it closes the
     * screen, or defers the close through needsRefresh, and moves the visit's forms from status w
     * to a and the file store from w to n.
     */
    private void startQuizOrFinish() {

        if (quizzes == null || quizzes.size() == 0) {
            dismissWaitDialog();
            showVisitStartedToast();
            resetForm();

            mainActivity.setDrawerLocked(false);
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            if (mainActivity.isStarted) {
                mainActivity.popFragment();
            } else {
                needsRefresh = true;
            }

            dataManager.updateStatus(visit.getRowId(), "w", "a");
            statusRepository.updateStatus("w", "n");

            return;
        }

        //Dismiss the wait dialog
        dismissWaitDialog();

        Form quiz = quizzes.get(0);

        Bundle bundle = new Bundle();
        bundle.putLong("quizID", quiz.getRowId());
        bundle.putLong("quizAppUserId", appUser.getAppUserId());
        bundle.putLong("quizCompanyId", company.getId());

        if (isCheckin) {
            bundle.putString("quizType", "checkin");
        } else {
            bundle.putString("quizType", "arrival");
        }

        Intent intent = new Intent(context, QuizActivity.class);
        intent.putExtras(bundle);
        mainActivity.startActivityForResult(intent, 2626);
    }

    /**
     * Dispatches on the request codes this fragment starts: 2 for the customer picker, 2626 for a
     * form and 10056 for the camera, while 4331 removes a photo. Anything else goes to the base
     * class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // Only the static field is copied; the views follow when onResume calls
                // refreshCustomerDisplay.
                selectedCustomer = CustomersSelectActivity.selectedCustomer;
            }

            return;
        }

        if (requestCode == 2626) {
            // The answered form, the head of the list, is removed and the next step runs after a
            // pause, 2500 ms when more forms wait and 1500 ms when finishing, with a wait dialog
            // shown meanwhile.
            int delayTime = 1500;
            if (quizzes != null) {
                Form quiz = quizzes.get(0);
                if (quiz != null) {
                    quizzes.remove(quiz);
                }
                if (quizzes.size() > 0) {
                    delayTime = 2500;
                    showWaitDialog(getString(com.zlifecare.R.string.wait_one_more_quiz));
                } else {
                    showWaitDialog(getString(com.zlifecare.R.string.wait_finishing_quiz));
                }
            } else {
                showWaitDialog(getString(com.zlifecare.R.string.wait_finishing_quiz));
            }

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    startQuizOrFinish();
                }
            }, delayTime);
            return;
        }
        if (requestCode == 10056) {

            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            String fullFilePath = data.getStringExtra("fullFilePath");

            // The photo is stored as pending (name w, no parent) so loadAttachedImages lists it
            // and confirmCheckin later ties it to the new visit.
            VisitPhotoPath visitPhotoPath = new VisitPhotoPath();
            visitPhotoPath.setName("w");
            visitPhotoPath.setCaption(VisitPhotoPath.imageExtension);
            visitPhotoPath.setMimeType("-");
            visitPhotoPath.setFilePath(fullFilePath);

            if (isCheckin) {
                visitPhotoPath.setPhotoId("checkin");
            } else {
                visitPhotoPath.setPhotoId("arrived");
            }

            String deviceId = deviceStore.getValue("deviceId");
            Reading2 reading = locationStore.getReading(deviceId);
            // The reading's JSON, with a timestamp in seconds added, is saved as text in the
            // photo's remote URL field.
            JSONObject locationJson = reading != null ? reading.getReadings() : null;

            try {
                if (locationJson != null) {
                    locationJson.put("timestamp", CommonUtils.longMillisToSeconds(System.currentTimeMillis()));
                }
            } catch (JSONException e) {
                Logger.exception(e);
            }

            if (locationJson != null) {
                visitPhotoPath.setRemoteUrl(locationJson.toString());
            }

            RecordStore recordStore = RecordStoreFactory.create(context);

            recordStore.insert(visitPhotoPath);

            return;
        }

        if (requestCode == 4331) {

            // Result 0 changes nothing; result 1 carries the objectId of a photo to delete.
            if (resultCode == 0) {
                return;
            }

            if (resultCode == 1) {

                Long fileId = data.getLongExtra("objectId", -1);

                if (fileId != null && fileId >= 0) {
                    RecordStore recordStore = RecordStoreFactory.create(context);
                    recordStore.deleteById(fileId);

                    // After a delete the list is reloaded from the visit's photos when a visit
                    // exists, otherwise from the pending ones, and pushed into the current
                    // adapter.
                    List<VisitPhotoPath> vList = visit != null ? recordStore.getByOwner(visit.getRowId()) : recordStore.getByCompanyAndType(-1L, "w");

                    if (attachedImagesAdapter != null){
                        attachedImagesAdapter.setPhotos(vList);
                        attachedImagesAdapter.notifyDataSetChanged();
                    }
                }

                return;
            }

            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Undoes what confirmCheckin set up while waiting: unlocks the drawer, cancels the timer so
     * its onFinish cannot run, and fills the bar to 100 before closing the dialog.
     */
    final void dismissProgress() {
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mainActivity.setDrawerLocked(false);

        if (confirmTimer != null) {
            confirmTimer.cancel();
            confirmTimer = null;
        }

        if (confirmProgressDialog != null && confirmProgressDialog.isShowing()) {
            confirmProgressDialog.setProgress(100);
            confirmProgressDialog.dismiss();
        }
    }

    /**
     * The one wait dialog is reused; its message is replaced on every call, and a call while it is
     * showing dismisses and shows it again with the new text.
     */
    private void showWaitDialog(String message) {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }

        if (waitDialog == null) {
            waitDialog = new ProgressDialog(context, com.zlifecare.R.style.customAlertDialogStyle);
            waitDialog.setIndeterminate(true);
            waitDialog.setCancelable(false);
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.setMessage(message);
        }

        waitDialog.setMessage(message);
        waitDialog.show();
    }

    private void dismissWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    /**
     * The positive button restarts syncing through the activity and confirms with a toast; the
     * user then taps check-in again.
     */
    private void showLocationStoppedDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, com.zlifecare.R.style.customAlertDialogStyle);

        builder.setTitle(context.getString(com.zlifecare.R.string.location_is_stopped_checkin_dialog_title));

        builder.setMessage(context.getString(com.zlifecare.R.string.location_is_stopped_checkin));

        builder.setPositiveButton(context.getString(com.zlifecare.R.string.location_is_stopped_checkin_positive_btn),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        mainActivity.resetSync();

                        showLocationStartedToast();

                    }
                });

        builder.setNegativeButton(context.getString(com.zlifecare.R.string.dialog_check_btn_cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });

        builder.show();
    }

    /**
     * Looks only at the first visit in status p, s, soff or a for the customer. It counts as today
     * when its start in ms and now fall in the same whole day counted from the epoch; with oneDay
     * 86,400,000, a start at 172,800,000 ms and now at 200,000,000 ms both give day 2, so its row
     * id is returned. Otherwise the result is -1.
     */
    private long findPlannedVisitRowId() {

        if (selectedCustomer == null) {
            return -1;
        }

        long plannedVisitRowId = -1;

        String[] statuses = new String[]{"p", "s", "soff", "a"};

        List<Visit> plannedVisits = visitRepository.getByCompanyWhere(selectedCustomer.getId(), statuses);

        Visit plannedVisit = null;

        if (plannedVisits != null && plannedVisits.size() > 0) {
            plannedVisit = plannedVisits.get(0);
        }

        if (plannedVisit != null) {

            long plannedVisitDate = plannedVisit.getStartTime(true) * 1000L;

            // oneDay is measured as the gap a calendar adds for one day from now, rather than a
            // fixed constant.
            Calendar today = Calendar.getInstance();

            long startDay = today.getTimeInMillis();

            today.add(Calendar.DAY_OF_YEAR, 1);

            long endDay = today.getTimeInMillis();

            long oneDay = endDay - startDay;

            long dayNow = Calendar.getInstance().getTimeInMillis();

            boolean plannedVisitTodayHasOccurred =
                    (plannedVisitDate / oneDay - dayNow / oneDay == 0);

            if (plannedVisitTodayHasOccurred) {
                plannedVisitRowId = plannedVisit.getRowId();
            }
        }

        return plannedVisitRowId;
    }

    /**
     * Status p gets the planned message and any other status from the search the opened one. The
     * dialog only informs; no visit is created.
     */
    private void showPlannedVisitsDialog(long plannedVisitRowId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, com.zlifecare.R.style.customAlertDialogStyle);

        Visit plannedVisit = visitRepository.getById(plannedVisitRowId);

        if (plannedVisit.getPStatus().equalsIgnoreCase("p")) {//Planned

            builder.setTitle(context.getString(com.zlifecare.R.string.has_planned_visits_customer_title));

            builder.setMessage(context.getString(com.zlifecare.R.string.has_planned_visits_customer));

        } else {//opened

            builder.setTitle(context.getString(com.zlifecare.R.string.has_opened_visits_customer_title));

            builder.setMessage(context.getString(com.zlifecare.R.string.has_opened_visits_customer));

        }

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns quietly when no context is set, since a toast needs one.
     */
    private void showCustomerRequiredToast() {
        if (context == null) {
            return;
        }

        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context,
                com.zlifecare.R.string.check_customer_info,
                Toast.LENGTH_SHORT);
        toast.show();
    }

    private void showCustomerVisitRequiredToast() {
        if (context == null) {
            return;
        }

        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context,
                com.zlifecare.R.string.check_customer_info_visit,
                Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Lets the user start now or wait 15, 30, 60 or 120 minutes; alreadyWaitedVisit blocks a
     * second delayed visit while one is already waiting.
     */
    private void showCheckinWaitDialog(final boolean alreadyWaitedVisit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, com.zlifecare.R.style.customAlertDialogStyle);
        builder.setTitle(getString(com.zlifecare.R.string.dialog_check_in_wait_title));

        View dialogView = layoutInflater.inflate(com.zlifecare.R.layout.dialog_checkin_prompt, null, false);

        builder.setView(dialogView);

        RadioGroup group = (RadioGroup) dialogView.findViewById(com.zlifecare.R.id.rgTime);
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof AppCompatRadioButton) {
                AppCompatRadioButton rb = (AppCompatRadioButton) v;
                // Unchecked buttons use the primary color and checked ones the darker one.
                ColorStateList csl = new ColorStateList(new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                        new int[]{
                                ContextCompat.getColor(context, com.zlifecare.R.color.primary),
                                ContextCompat.getColor(context, com.zlifecare.R.color.colorPrimaryDark)
                        }
                );
                rb.setSupportButtonTintList(csl);
            }
        }

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case com.zlifecare.R.id.rb0:
                        delaySeconds = 0;
                        break;
                    case com.zlifecare.R.id.rb15:
                        delaySeconds = 900;
                        break;
                    case com.zlifecare.R.id.rb30:
                        delaySeconds = 1800;
                        break;
                    case com.zlifecare.R.id.rb60:
                        delaySeconds = 3600;
                        break;
                    case com.zlifecare.R.id.rb120:
                        delaySeconds = 7200;
                        break;
                }
            }
        });

        builder.setPositiveButton(getString(com.zlifecare.R.string.dialog_check_in_wait_continue), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {


                // A delay with a visit already waiting shows the refusal dialog instead; with no
                // delay the check-in goes ahead even then.
                if (delaySeconds > 0 && alreadyWaitedVisit) {
                    showOnlyOneCheckinDialog();
                } else {
                    dialog.dismiss();
                    confirmCheckin(delaySeconds);
                }
            }
        });

        // Cancel and dismiss both put the delay back to 0, so a later prompt does not start from
        // the last choice. The dismiss listener on the builder needs API 17.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                delaySeconds = 0;
            }
        });

        if (Build.VERSION.SDK_INT >= 17)
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    delaySeconds = 0;
                }
            });

        builder.create().show();

    }

    /**
     * Checks the visit type, shows a 20 second progress dialog, builds and saves the Visit, ties
     * pending photos to it and starts a background sync. If no PhaseHolder 3 or 4 stops the timer
     * in time, its onFinish closes the screen with a message. A missing reading or company ends
     * the call after the dialog opens, before anything is saved.
     */
    private void confirmCheckin(int delayTimeInSecs) {

        boolean hasErrors = false;

        if (optionsSpinner == null) {
            showReasonToast(true);
            return;
        }

        Long selectedVisitTypeId = optionsSpinner.getSelectedValue();
        String selectedCustomName = optionsSpinner.getCustomText();

        // Valid means either a type id above 0, or the custom option with non-empty text.
        if ((selectedVisitTypeId == null || selectedVisitTypeId <= 0) && !optionsSpinner.isCustomSelected()) {
            showReasonToast(true);
            hasErrors = true;
        } else if (optionsSpinner.isCustomSelected() && TextUtils.isEmpty(selectedCustomName)) {
            showReasonToast(false);
            hasErrors = true;
        }

        if (hasErrors) {
            return;
        }

        if (confirmProgressDialog == null) {
            confirmProgressDialog = new ProgressDialog(context, com.zlifecare.R.style.customAlertDialogStyle);
            confirmProgressDialog.setCanceledOnTouchOutside(false);
            confirmProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            confirmProgressDialog.setMax(100); // Progress Dialog Max Value
            confirmProgressDialog.setCancelable(false);
            confirmProgressDialog.setMessage(getString(com.zlifecare.R.string.wait_confirmation_visit_started));
        }

        // Progress rises 5 per second: with 15,000 ms left, current is 15 and progress is 100 - 75
        // = 25.
        confirmTimer = new CountDownTimer(20000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int current = (int) millisUntilFinished / 1000;
                int progress = 100 - (current * 100 / 20);
                confirmProgressDialog.setProgress(progress);
            }

            @Override
            public void onFinish() {
                // On timeout the subscription is dropped so a late PhaseHolder is no longer
                // delivered here.
                EventBus.getDefault().unregister(ManualCheckinFragment.this);
                dismissProgress();

                Toast.makeText(context, getString(isCheckin ? com.zlifecare.R.string.visit_started_msg : com.zlifecare.R.string.visit_arrived_msg), Toast.LENGTH_LONG).show();

                if (mainActivity.isStarted) {
                    mainActivity.popFragment();
                } else {
                    needsRefresh = true;
                }
            }
        }.start();

        mainActivity.setDrawerLocked(true);
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        confirmProgressDialog.show();

        visit = new Visit();
        checkinDelaySeconds = delayTimeInSecs;

        Company2 company = mainActivity.getCurrentCompany();

        String devId = deviceStore.getValue("deviceId");

        Reading2 reading = locationStore.getReading(devId);

        if (reading == null || company == null) {
            dismissProgress();
            return;
        }

        // Subscribing only after the checks means an early return leaves no subscription; onStop
        // or the timer ends it.
        EventBus.getDefault().register(this);

        Long visitTypeId = optionsSpinner.getSelectedValue();
        String customName = optionsSpinner.getCustomText();

        // A picked customer is referenced by its foreign id; otherwise the typed name is sent,
        // along with the geocoded payload when checkLocation built one and the code input's text
        // as its foreignId.
        if (selectedCustomer != null) {
            visit.setCustomerForeignId(selectedCustomer.getForeignId());
        } else {

            String customerName = customerNameInput.getText().toString();
            String customerCode = customerCodeInput.getText().toString();

            visit.setCustomCustomer(customerName);

            if (customCustomer != null) {
                customCustomer.setCustomerName(customerName);
                if (!TextUtils.isEmpty(customerCode)) {
                    customCustomer.setForeignId(customerCode);
                }
                visit.setCustomer(customCustomer.getCustomerPayload());
            }
        }

        // The custom option is sent as type id -1 together with its text.
        if (optionsSpinner.isCustomSelected()) {
            visit.setVisitTypeId(-1);
            visit.setCustomVisitType(customName);
        } else {
            visit.setCustomVisitType(null);
            visit.setVisitTypeId(visitTypeId);
        }

        if (customerInfoInput.getText() != null && !TextUtils.isEmpty(customerInfoInput.getText().toString())) {
            visit.setCustomVisitDesc(customerInfoInput.getText().toString());
        }

        // Times are whole seconds since the epoch.
        int arrival = CommonUtils.longMillisToSeconds(System.currentTimeMillis());

        visit.setPlannedVisitForeignId(-1);
        visit.setAccomplishedId(-1);

        // A delay saves a waiting visit (status w) with the arrival reading and wait fields; no
        // delay starts the visit now (status s) with the check-in reading and sets isCheckin.
        if (delayTimeInSecs > 0) {
            visit.setPStatus("w");
            visit.setWaitTime(arrival);
            visit.setReadingArrival(reading);
            visit.setWaitLastNotif(arrival); // Set initial value.
            visit.setIsWaiting(delayTimeInSecs);
        } else {

            isCheckin = true;

            visit.setPStatus("s");
            visit.setCheckinTime(arrival);
            visit.setReadingCheckin(reading);
        }

        visit.setStartTime(arrival);

        visit.setSyncStatus("n");
        visit.setCompanyForeignId(company.getCompanyForeignId());

        //Mark current tutorials as true
        GeneralHelper.markDashboardOnboard(context, this.company.getId(), appUser.getAppUserId(), "dashboardOnboard1");
        GeneralHelper.markDashboardOnboard(context, this.company.getId(), appUser.getAppUserId(), "dashboardOnboard2");
        deviceStore.putValue("onbFirstVisit", "true");

        EventBus.getDefault().post(new LoginPathHolder());

        // The row id returned by the insert is copied to the visit so forms and photos can refer
        // to it; a waiting visit also gets a notification.
        long visitId = visitRepository.insertCommit(visit, true);
        visit.setRowId(visitId);
        if (delayTimeInSecs > 0) {
            DeviceMessageAction.showWaitNotification(context, visit);
        }

        // Phase 6 is posted after saving; onEvent waits for phase 3 or 4.
        EventBus.getDefault().post(new PhaseHolder(6));

        RecordStore recordStore = RecordStoreFactory.create(context);
        List<VisitPhotoPath> visitPhotoPathList = recordStore.getByCompanyAndType(-1L, "w");

        // Each pending photo (name w) gets the visit as parent, a checkin or arrived id and name
        // n, and is written with insert.
        if (visitPhotoPathList != null && visitPhotoPathList.size() > 0) {
            for (VisitPhotoPath photo : visitPhotoPathList) {
                if (photo.getName().equalsIgnoreCase("w")) {

                    if (isCheckin) {
                        photo.setPhotoId("checkin");
                    } else {
                        photo.setPhotoId("arrived");
                    }

                    photo.setParentId(visitId);
                    photo.setName("n");

                    recordStore.insert(photo);
                }
            }
        }

        // The sync runs off the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                visitRepository.syncAll();
            }
        }).start();
    }

    /**
     * Runs from the 45 second timeout. If the progress dialog is no longer showing, nothing
     * happens. The dialog is built once, cannot be cancelled, and its only button drops the
     * location callback and closes the screen.
     */
    private void showGpsProblemDialog() {

        if (gpsProgressDialog != null && gpsProgressDialog.isShowing()) {
            gpsProgressDialog.dismiss();
        } else {
            return;
        }

        if (gpsDialog == null) {

            Spanned msg;
            // API 24 added the flags argument of fromHtml; older versions use the single-argument
            // form.
            if (Build.VERSION.SDK_INT >= 24) {
                msg = Html.fromHtml(getString(com.zlifecare.R.string.restart_device_gps_msg), 0);
            } else {
                msg = Html.fromHtml(getString(com.zlifecare.R.string.restart_device_gps_msg));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context, com.zlifecare.R.style.customAlertDialogStyleGps);
            builder.setTitle(getString(com.zlifecare.R.string.gps_problems));
            builder.setMessage(msg);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(com.zlifecare.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    unregisterLocationCallback();
                    mainActivity.popFragment();
                    dialog.dismiss();
                }
            });

            gpsDialog = builder.create();
            gpsDialog.setCanceledOnTouchOutside(false);
        }

        gpsDialog.show();
    }

    private void showOnlyOneCheckinDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, com.zlifecare.R.style.customAlertDialogStyle);
        builder.setTitle(getString(com.zlifecare.R.string.dialog_only_one_check_in_wait_title));
        builder.setMessage(getString(com.zlifecare.R.string.dialog_only_one_check_in_wait_desc));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showLocationStartedToast() {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, context.getString(com.zlifecare.R.string.location_is_stopped_started_again), Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected Bundle buildState() {
        return null;
    }

    /**
     * Holds a hand-typed customer as a JSON string of the form {customer:{...}}; each setter
     * writes one field into the inner object and skips empty input, so a later value for the same
     * key replaces the earlier one.
     */
    class CustomCustomer {

        private String payload;

        public void setCustomerName(String customerName) {
            if (TextUtils.isEmpty(customerName)) {
                return;
            }
            putPayloadField("name", customerName);
        }

        public void setCompleteAddress(String completeAddress) {
            if (TextUtils.isEmpty(completeAddress)) {
                return;
            }
            putPayloadField("complete", completeAddress);
        }

        /**
         * Keeps only the text before the first comma, so "Main St, 12, Town" stores "Main St". A
         * part containing unnamed after its first character is stored as empty.
         */
        public void setAddress(String address) {

            if (TextUtils.isEmpty(address)) {
                return;
            }

            String THOROUGHFARE = "";
            try {
                String[] splitViaComma = address.split(",");
                THOROUGHFARE = splitViaComma[0];
                if (!TextUtils.isEmpty(THOROUGHFARE) && THOROUGHFARE.indexOf("unnamed") > 0){
                    THOROUGHFARE = "";
                }
            } catch (Exception e) {
                Logger.error(getClass().getSimpleName(), "");
            }

            putPayloadField("address", THOROUGHFARE);
        }

        public void setForeignId(String foreignId) {
            if (TextUtils.isEmpty(foreignId)) {
                return;
            }
            putPayloadField("foreignId", foreignId);
        }

        public void setAddressNumber(String number) {
            if (TextUtils.isEmpty(number)) {
                return;
            }
            putPayloadField("addrNumber", number);
        }

        public void setCity(String city) {
            if (TextUtils.isEmpty(city)) {
                return;
            }
            putPayloadField("addrCity", city);
        }

        public void setState(String state) {
            if (TextUtils.isEmpty(state)) {
                return;
            }
            putPayloadField("addrState", state);
        }

        public void setCountry(String country) {
            if (TextUtils.isEmpty(country)) {
                return;
            }
            putPayloadField("addrCountry", country);
        }

        public void setCountryCode(String countryCode) {
            if (TextUtils.isEmpty(countryCode)) {
                return;
            }
            putPayloadField("addrCountryCode", countryCode);
        }

        public void setZipCode(String zipCode) {
            if (TextUtils.isEmpty(zipCode)) {
                return;
            }
            putPayloadField("addrZipcode", zipCode);
        }

        /**
         * Latitude and longitude are stored as strings, not numbers.
         */
        public void setLocation(Location location) {
            if (location == null) {
                return;
            }
            try {
                putPayloadField("lat", location.getLatitude() + "");
                putPayloadField("lon", location.getLongitude() + "");
            } catch (Exception e) {
                Logger.error(getClass().getSimpleName(), "Error to get Latitude and Longitude from location.");
            }
        }


        /**
         *
         * @return the "customer" object of the payload, or an empty one
         */
        public JSONObject getCustomerPayload() {
            // Returns the inner customer object, or an empty one when nothing was set or the
            // string cannot be parsed.
            JSONObject customerPayload = new JSONObject();
            try {
                JSONObject source = new JSONObject(payload);
                if (source.has("customer")) {
                    customerPayload = source.getJSONObject("customer");
                }
            } catch (Exception e) {
                Logger.error(getClass().getSimpleName(), "Error to get custom customer payload.");
            }
            return customerPayload;
        }

        /**
         * Parses the whole string on each call, adds the field and writes the string back. If it
         * cannot be parsed, as on the first call while payload is still null, it starts from an
         * empty object, so earlier fields survive only when parsing succeeds.
         */
        private void putPayloadField(String field, String value) {
            JSONObject sourceJson = null;
            try {
                sourceJson = new JSONObject(payload);
            } catch (JSONException | NullPointerException e) {
                Logger.error(this.getClass().getName(), "setCustomerPayload() - error to load payload info!");
            }

            if (sourceJson == null) {
                sourceJson = new JSONObject();
            }

            try {

                JSONObject customer = null;
                if (sourceJson.has("customer")) {
                    customer = sourceJson.getJSONObject("customer");
                } else {
                    customer = new JSONObject();
                }

                customer.put(field, value);

                sourceJson.put("customer", customer);

                payload = sourceJson.toString();
            } catch (JSONException e) {
                Logger.error(this.getClass().getName(), "setCustomerPayload() - error to load payload info! - error add info on customer - key: " + field + " - value: " + value);
            }
        }

    }

}
