/*
 * Runs the check-out screen for a visit that has already been checked in, and records the
 * check-out. loadVisitIds first stores the visit ids in static fields. Then onResume and
 * onHiddenChanged call refreshVisit, which loads currentVisit and fills the customer header, visit
 * details, tags, result spinner, ETA text and photo list from it. Choosing a result in the spinner
 * calls refreshQuizzes, which lists that result's forms and sets the quizzesComplete and
 * anyQuizCompleted flags. The checkout button checks these flags and the chosen result, writes the
 * check-out fields into currentVisit, commits it, updates form, photo and tag records, starts a
 * background sync and closes the screen. Quiz, note, camera and photo-removal screens report back
 * through onActivityResult, keyed by request code.
 */
package com.renriro.ui.fragments.visit.checkout;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.PhotoAdapter;
import com.renriro.app.BaseFragment;
import com.renriro.general.AlarmScheduler;
import com.renriro.general.CompanyConfig2;
import com.renriro.general.DeviceStatisticLogger;
import com.renriro.general.DiskUtil;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.renriro.general.distance.DistanceMatrix;
import com.renriro.ui.activities.AddNoteActivity;
import com.renriro.ui.activities.CustomerActivity;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.activities.QuizActivity;
import com.renriro.ui.activities.camera.CameraActivity;
import com.renriro.ui.fragments.IncompleteRegisterFragment;
import com.renriro.ui.utils.DigitalChronometer;
import com.renriro.ui.widgets.OptionsSpinner;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.account2.AccountStoreFactory;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.Form;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.db.Tag;
import com.brarinix.zoemob.api.db.Task2;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.db.VisitPhotoPath;
import com.brarinix.zoemob.api.db.VisitResult2;
import com.brarinix.zoemob.api.db.VisitTypeEntity;
import com.brarinix.zoemob.api.permission.PermissionUtils;
import com.brarinix.zoemob.api.engine.PhaseHolder;
import com.brarinix.zoemob.api.files.FileStore;
import com.brarinix.zoemob.api.files.FileStoreFactory;
import com.brarinix.zoemob.api.formdao.FormDao;
import com.brarinix.zoemob.api.formdao.FormDaoFactory;
import com.brarinix.zoemob.api.items.ItemStore;
import com.brarinix.zoemob.api.items.ItemStoreFactory;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.readings.ReadingStore;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.brarinix.zoemob.api.visitphoto.RecordStore;
import com.brarinix.zoemob.api.visitphoto.RecordStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.task.TaskStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.brarinix.zoemob.api.visit.VisitStore;
import com.brarinix.zoemob.api.visit.VisitStoreFactory;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import mabbas007.tagsedittext.TagsEditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosted by MainActivity. onCreateView casts the host to that class, so it must not be
 * shown in any other activity. All visit-specific state lives in instance fields that refreshVisit
 * resets, except the three static visit ids.
 */
public class CheckoutFragment extends BaseFragment {

    /**
     * Company configuration taken from the application object. It is queried by numeric key: one
     * key decides whether the tags card is shown, another whether the spinner offers a free-text
     * result.
     */
    private CompanyConfig2 featureFlags;
    /**
     * Gives the Reading2 for the device id held in settings. That reading is attached to the visit
     * at check-out and, as JSON, to each photo taken.
     */
    private ReadingStore deviceInfoService;
    /**
     * String-keyed settings. This class reads "makeFirstVisit", "deviceId" and
     * "newInstallShowNotifications", and deletes "makeFirstVisit" at check-out.
     */
    private SettingsStore preferences;
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    /**
     * Host activity cast to MainActivity. Every navigation call here goes through it: popFragment,
     * showFragment and startActivityForResult.
     */
    MainActivity activity;
    private Long companyId;
    private OptionsSpinner resultSpinner;
    /**
     * Last value chosen in the spinner. setupResultSpinner selects it again when the spinner
     * already exists, so a refresh keeps the choice.
     */
    private Long selectedResultId = null;

    /**
     * One shared toast. Each message cancels the previous one first, so repeated taps do not pile
     * up toasts.
     */
    Toast toast;
    /**
     * Looks up VisitResult2 records by id, or lists them per visit type and account, to fill the
     * spinner and check the chosen value.
     */
    private ItemStore resultService;
    /**
     * Loads the visit in refreshVisit, commits it at check-out and runs syncAll on the background
     * thread.
     */
    PlannedVisitStore visitService;
    /**
     * Reads and writes the tags of a visit and the company's list of tag suggestions.
     */
    VisitStore tagService;
    /**
     * Holds the forms of a visit. Used to list them for a visit type and result, to update their
     * status at check-out and to delete them when the result changes.
     */
    private FormDao visitStatusService;
    /**
     * Its status updates and deletions key on status strings only, not on the visit.
     */
    private FileStore quizStatusService;

    private Long appUserId;
    /**
     * Filled from the app user's getCustomerId and passed as a string extra to CameraActivity.
     */
    private Long deviceId;

    private DeviceStatisticLogger tracker;
    private FirebaseAnalytics analytics;

    private TextView customerNameText;
    private TextView checkedOutText, calcEtaText;
    private TextView checkoutBtnText, addNoteText, otherInfoText;
    private TextView attachCountText, attachTitleText;
    private RecyclerView attachRecycler;
    private PhotoAdapter attachAdapter;
    /**
     * Elapsed-visit clock. It is started in onCreateView and offset to the real check-in time in
     * populateVisitDetails.
     */
    private DigitalChronometer chronometer;
    TagsEditText tagsEditText;

    private TextView visitTypeText, visitTitleText, visitDateText, quizzesDescText;

    private ImageView customerIcon, visitDateIcon, visitTitleIcon, visitTypeIcon, visitResultsIcon, tagsIcon, otherInfoIcon, attachImagesIcon, visitQuizzesIcon, calcEtaIcon;
    private ImageView addNoteIcon;

    private LinearLayout calcEtaButton, checkoutButtonLayout, quizzesLayout, checkinContentLayout, customerVisitInfoLayout, visitTitleLayout, infoButton, taskTypeLayout;
    private RelativeLayout addNoteLayout;

    Context context;
    private View rootView;
    private LayoutInflater layoutInflater;


    private FragmentManager fragmentManager;
    /**
     * True while the "makeFirstVisit" setting exists. Check-out deletes that setting, so later
     * instances start with false.
     */
    private boolean firstVisit = false;
    /**
     * False when a required form (start time 1) still has sync state 0. While false, the checkout
     * button shows an error instead of checking out. refreshQuizzes and the spinner listener reset
     * it to true.
     */
    private boolean quizzesComplete = true;
    /**
     * True when any listed form has a non-zero sync state. Changing the result then deletes the
     * visit's forms, so answers given for the old result are not kept.
     */
    private boolean anyQuizCompleted = false;
    /**
     * Makes refreshVisit restore the saved result only once per instance. Later refreshes then do
     * not override what the user picked.
     */
    private boolean resultPreselected = false;


    /**
     * Lets anonymous listeners pass the fragment itself to PermissionUtils and PhotoAdapter, where
     * this would mean the listener.
     */
    private CheckoutFragment self;
    /**
     * Closed by dismissProgress when it is showing.
     */
    private ProgressDialog progressDialog;

    /**
     * The three static ids are written only by loadVisitIds and are shared by every instance of
     * this class. They persist after the fragment is gone. -1 means "not given". refreshVisit lets
     * plannedVisitForeignId win over accomplishedVisitId, and accomplishedVisitId win over
     * visitId.
     */
    private static long plannedVisitForeignId = -1;
    private static long accomplishedVisitId = -1;
    private static long visitId = -1;

    /**
     * Company that was current when the view was created. It provides the account id for results
     * and the foreign id for quizzes, tags and image folders.
     */
    Company2 account;
    /**
     * Visit being checked out. It is null until refreshVisit finds one, and set back to null when
     * the fragment is hidden.
     */
    Visit currentVisit = null;

    private Drawable warningIcon;
    private ImageView visitHeaderIcon, infoButtonIcon;
    private CardView tagsCard, attachedImagesCard;


    /**
     * The custom customer name and address are sent to AddNoteActivity. showCustomer sets them to
     * null when a real customer is found.
     */
    String customName = null;
    String customAddress = null;
    Long customerForeignId;
    /**
     * True when the loaded visit's status is "f" or "foff". It switches the photo list to
     * read-only and makes refreshVisit load the saved check-out note.
     */
    boolean alreadyCheckedOut = false;
    /**
     * Check-out note. It comes back from AddNoteActivity (request 50), or is read from the visit
     * when it is already checked out, and is written into the visit at check-out.
     */
    String note;


    /**
     * Builds the view tree once and wires all listeners. Visit data is not loaded here;
     * refreshVisit does that from onResume. Stores, formats and user ids are read from the host on
     * each call, so the host must already have a current company and app user.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated tree is kept in a field and reused if the view is created again. The
        // lookups and listener wiring below still run every time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.new_check_out_fragment, container, false);
        }

        layoutInflater = inflater;
        context = getActivity();
        preferences = SettingsFactory.create(context);
        featureFlags = ((ZmApplication)context.getApplicationContext()).getCompanyConfig();

        self = this;

        // Date and time formats follow the device locale. They build the "started at" line in
        // populateVisitDetails.
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        activity = (MainActivity) getActivity();

        visitService = PlannedVisitStoreFactory.create(context);
        deviceInfoService = ReadingStoreFactory.create(context);
        resultService = ItemStoreFactory.create(context);

        layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);

        visitStatusService = FormDaoFactory.create(context);
        quizStatusService = FileStoreFactory.create(context);
        tagService = VisitStoreFactory.create(context);

        // Only the presence of the setting matters, not its value.
        if (preferences.getValue("makeFirstVisit") != null) {
            firstVisit = true;
        }

        account = activity.getCurrentCompany();

        companyId = activity.getCurrentCompany().getAccountId();
        appUserId = activity.getCurrentAppUser().getAppUserId();
        deviceId = activity.getCurrentAppUser().getCustomerId();

        // No menu items of its own. invalidateOptionsMenu makes the host rebuild its menu without
        // this fragment's items.
        setHasOptionsMenu(false);
        activity.invalidateOptionsMenu();

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(getContext());

        //create intance tracker logger
        tracker = new DeviceStatisticLogger(getContext());

        tracker.logEvent("checkoutFragment", "Opened", "");
        analytics.logEvent("checkoutScreen_actSelf__A__open", null);

        customerNameText = (TextView) rootView.findViewById(R.id.tvCustomerName);
        checkedOutText = (TextView) rootView.findViewById(R.id.tvCheckedOut);
        checkoutBtnText = (TextView) rootView.findViewById(R.id.tvCheckoutBtnText);
        addNoteText = (TextView) rootView.findViewById(R.id.tvAddNote);
        otherInfoText = (TextView) rootView.findViewById(R.id.tvOtherInfo);
        visitTypeText = (TextView) rootView.findViewById(R.id.tvVisitType);
        visitTitleText = (TextView) rootView.findViewById(R.id.tvVisitTitle);
        visitDateText = (TextView) rootView.findViewById(R.id.tvVisitDate);
        calcEtaText = (TextView) rootView.findViewById(R.id.tvBtnCalcEta);
        quizzesDescText = (TextView) rootView.findViewById(R.id.tvDescQuizzes);

        visitHeaderIcon = (ImageView) rootView.findViewById(R.id.ivVisitHeaderIcon);
        customerIcon = (ImageView) rootView.findViewById(R.id.ivCustomerIcon);
        visitDateIcon = (ImageView) rootView.findViewById(R.id.ivVisitDate);
        visitTitleIcon = (ImageView) rootView.findViewById(R.id.ivVisitTitle);
        visitTypeIcon = (ImageView) rootView.findViewById(R.id.ivVisitType);
        visitResultsIcon = (ImageView) rootView.findViewById(R.id.ivVisitResults);
        tagsIcon = (ImageView) rootView.findViewById(R.id.ivTags);
        otherInfoIcon = (ImageView) rootView.findViewById(R.id.ivOtherInfo);
        attachImagesIcon = (ImageView) rootView.findViewById(R.id.ivTotalAttachImages);
        visitQuizzesIcon = (ImageView) rootView.findViewById(R.id.ivVisitQuizzes);
        calcEtaIcon = (ImageView) rootView.findViewById(R.id.ivBtnCalcEta);

        quizzesLayout = (LinearLayout) rootView.findViewById(R.id.llQuizzes);
        checkinContentLayout = (LinearLayout) rootView.findViewById(R.id.llCheckinContent);
        customerVisitInfoLayout = (LinearLayout) rootView.findViewById(R.id.llCustomerVisitInfo);
        visitTitleLayout = (LinearLayout) rootView.findViewById(R.id.llVisitTitle);
        tagsEditText = (TagsEditText) rootView.findViewById(R.id.tetTags);
        infoButton = (LinearLayout) rootView.findViewById(R.id.btnInfo);
        infoButtonIcon = (ImageView) rootView.findViewById(R.id.ivBtnInfo);
        taskTypeLayout = (LinearLayout) rootView.findViewById(R.id.llTaskType);

        tagsCard = (CardView) rootView.findViewById(R.id.cvTags);
        attachedImagesCard = (CardView) rootView.findViewById(R.id.cvAttachedImages);

        calcEtaButton = (LinearLayout) rootView.findViewById(R.id.btnCalcEta);

        // Reused in refreshQuizzes as the marker on every required form row.
        warningIcon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_priority_high).colorRes(R.color.checkinout_icon).paddingDp(3).sizeDp(15);

        calcEtaIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_flag)
                .colorRes(R.color.icon_card_secondary)
                .sizeDp(25)
                .paddingDp(3));

        customerIcon.setImageDrawable(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_briefcase).colorRes(R.color.checkinout_icon).sizeDp(24).paddingDp(2));

        visitTitleIcon.setImageDrawable(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_bookmark).colorRes(R.color.icon_card_secondary).sizeDp(35).paddingDp(3));

        visitDateIcon.setImageDrawable(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_arrow_down).colorRes(R.color.icon_card_secondary).sizeDp(35).paddingDp(3));

        visitTypeIcon.setImageDrawable(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_pen_square).colorRes(R.color.icon_card_secondary).sizeDp(35).paddingDp(3));


        tagsIcon.setImageDrawable(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_local_offer).colorRes(R.color.checkinout_icon).sizeDp(24).paddingDp(2));

        otherInfoIcon.setImageDrawable(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_note_add).colorRes(R.color.checkinout_icon).sizeDp(24).paddingDp(2));

        attachImagesIcon.setImageDrawable(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_photo_camera).colorRes(R.color.checkinout_icon).sizeDp(35).paddingDp(3));

        visitQuizzesIcon.setImageDrawable(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_format_list_numbered).colorRes(R.color.checkinout_icon).sizeDp(35).paddingDp(3));
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.check_square_solid_36dp);
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.checkinout_icon));


        visitResultsIcon.setImageDrawable(drawable);

        //patient mode
        if (ZmApplication.isPatientMode(context)) {
            attachedImagesCard.setVisibility(View.GONE);
            infoButton.setVisibility(View.GONE);

        } else {

            infoButtonIcon.setImageDrawable(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_briefcase).colorRes(R.color.btn_color_cancel_normal).sizeDp(25).paddingDp(3));
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // showCustomer stores the customer's foreign id as the view tag. Until then
                    // the tag is null and a null id is sent.
                    Long customerId = (Long) view.getTag();
                    Intent intent = new Intent(context, CustomerActivity.class);
                    intent.putExtra("customerId", customerId);
                    intent.putExtra("accountId", account.getAccountId());
                    activity.startActivity(intent);
                }
            });
        }

        // The flag check that follows sets the card to GONE or VISIBLE either way, so it overrides
        // this line whenever it runs.
        if(firstVisit){
            tagsCard.setVisibility(View.GONE);
        }

        //verify enable disable card at checkout and checkin
        if (!featureFlags.isEnabled(13, false)) {
            tagsCard.setVisibility(View.GONE);


        } else {

            tagsCard.setVisibility(View.VISIBLE);

            //events to load tags
            tagsEditText.setTagsListener(new TagsEditText.TagsEditListener() {
                @Override
                public final void onTagsChanged(Collection<String> tags) {
                    // Tag edits before a visit is loaded are ignored. Otherwise every change is
                    // saved at once under the visit's row id.
                    if (currentVisit == null) return;
                    tagService.saveVisitTasks(currentVisit.getRowId(), currentVisit.getCompanyForeignId(), tags);

                }

                @Override
                public final void onEditingFinished() {

                    // Lists with fewer than two tags cannot hold a duplicate. For ["a","b","a"]
                    // the HashSet keeps 2 entries. Since 3 > 2, the deduplicated tags are written
                    // back, in HashSet order rather than the typed order, and a toast explains
                    // why.
                    List<String> originalList = tagsEditText.getTags();
                    if (originalList == null || originalList.size() < 2) return;
                    List<String> noDuplicateList = new ArrayList<>(new HashSet<String>(originalList));
                    if (originalList.size() > noDuplicateList.size()) {


                        String[] tags = noDuplicateList.toArray(new String[0]);
                        tagsEditText.setTags(tags);

                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(context, getString(R.string.tag_already_added), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });
        }

        visitHeaderIcon.setImageDrawable(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_clock).colorRes(R.color.white).sizeDp(30).paddingDp(7));

        // Started here so the clock runs at once. populateVisitDetails later stops it and adds the
        // seconds since check-in.
        chronometer = (DigitalChronometer) rootView.findViewById(R.id.chrVisitTime);
        chronometer.start();

        checkoutButtonLayout = (LinearLayout) rootView.findViewById(R.id.llCheckoutButton);
        checkoutButtonLayout.setOnClickListener(checkoutClickListener);

        addNoteLayout = (RelativeLayout) rootView.findViewById(R.id.rlAddNote);
        fragmentManager = getChildFragmentManager();
        if (addNoteLayout != null) {
            addNoteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, AddNoteActivity.class);
                    intent.putExtra("customCustomerName", customName);
                    intent.putExtra("customCustomerAddress", customAddress);
                    intent.putExtra("customerForeignId", customerForeignId);
                    intent.putExtra("alreadyCheckout", alreadyCheckedOut);
                    intent.putExtra("note", note);
                    // Request code 50 is the one onActivityResult uses to read back the "note"
                    // extra.
                    activity.startActivityForResult(intent, 50);
                }
            });

        }

        // Starts as an empty box. onResume switches it to a checked box once a note exists.
        addNoteIcon = (ImageView) rootView.findViewById(R.id.ivAddNote);
        if (addNoteIcon != null) {
            IconicsDrawable addNoteCheckedIcon = new IconicsDrawable(context)
                    .icon(GoogleMaterial.Icon.gmd_check_box_outline_blank)
                    .color(ContextCompat.getColor(context, R.color.white))
                    .sizeDp(20);

            addNoteIcon.setImageDrawable(addNoteCheckedIcon);
        }

        return rootView;
    }

    /**
     * Opens a form listed by refreshQuizzes; the Form comes from the row's tag. Only forms with
     * sync state 0 open; any other state shows the "already concluded" toast. If the form names
     * permissions that are not all granted, they are requested and the tap ends, so the user must
     * tap again after granting. A failure while checking permissions is only logged, and the form
     * still opens.
     */
    private View.OnClickListener quizClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Form form = (Form) view.getTag();
            if (form.getSyncState() == 0) {
                try {
                    String[] permissions = form.getPermissions();
                    if (permissions != null
                            && permissions.length > 0
                            && !PermissionUtils.hasAllPermissions(context, permissions)) {
                        PermissionUtils.requestPermissions(self, permissions);
                        return;
                    }
                } catch (Exception e) {
                    Logger.log(this.getClass().getSimpleName(), "Error to check has permission to answer the form!");
                }

                long quizId = form.getRowId();
                // With type fixed to "f", the mapping below gives name "checkout", which is sent
                // as quizType.
                String type = "f";


                Bundle bundle = new Bundle();
                bundle.putLong("quizID", quizId);
                bundle.putLong("quizAppUserId", appUserId);
                bundle.putLong("quizCompanyId", account.getCompanyForeignId());

                String name = "arrival";

                // map the one-letter visit status to the quiz type
                if (type.equalsIgnoreCase("f")) {
                    name = "checkout";
                } else if (type.equalsIgnoreCase("s")) {
                    name = "checkin";
                } else if (type.equalsIgnoreCase("c")) {
                    name = "cancel";
                }

                Intent intent = new Intent(context, QuizActivity.class);
                bundle.putString("quizType", name);
                intent.putExtras(bundle);
                // Request code 2626 makes onActivityResult call refreshQuizzes, so the answered
                // form's box updates.
                activity.startActivityForResult(intent, 2626);
            } else {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(context, R.string.quiz_already_concluded, Toast.LENGTH_SHORT);
                toast.show();
            }

        }
    };

    /**
     * Checks run in this order: paused location sharing, incomplete required forms, a valid
     * result, then company status. Only when all pass is the visit written. Each failed check
     * returns without changing the visit.
     */
    private View.OnClickListener checkoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            GeneralHelper.hideKeyboardFromActivity(activity);

            // While location sharing is paused, no check-out happens. The positive button only
            // restarts sync, and the user has to press checkout again.
            if (activity.isLocationSharingPaused()) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.customAlertDialogStyle);
                dialog.setTitle(context.getString(R.string.location_is_stopped_checkin_dialog_title));
                dialog.setMessage(context.getString(R.string.location_is_stopped_checkin));
                dialog.setPositiveButton(context.getString(R.string.location_is_stopped_checkin_positive_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        activity.resetSync();
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(context, context.getString(R.string.location_is_stopped_started_again), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
                dialog.setNegativeButton(context.getString(R.string.dialog_check_btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                dialog.show();
            } else {
                if (quizzesComplete == false) {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(context, R.string.visit_forms_error, Toast.LENGTH_LONG);
                    toast.show();
                    // Unlocks orientation and the navigation drawer so the user can leave the
                    // screen and fill in the required forms.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    activity.setDrawerLocked(false);
                } else {

                    // The spinner stays null when the account has no visit results, because
                    // setupResultSpinner only builds it when results exist. Check-out is then
                    // refused.
                    if (resultSpinner == null) {
                        showResultError();
                        return;
                    }
                    Long selectedOption = resultSpinner.getSelectedValue();
                    String customOption = resultSpinner.getCustomText();
                    // A result is needed: either a positive value or the custom option. For
                    // example, value 0 or -1 without the custom option shows the error.
                    if ((selectedOption == null || selectedOption <= 0) && !resultSpinner.isCustomSelected()) {
                        showResultError();
                    } else {
                        VisitResult2 visitResult2 = null;
                        // A value of zero or more must match a stored result. With the custom
                        // option and a negative value, visitResult2 stays null.
                        if (selectedOption != null && selectedOption >= 0) {
                            visitResult2 = resultService.getById(selectedOption);
                            if (visitResult2 == null) {
                                showResultError();
                                return;
                            }
                        }

                        if (resultSpinner.isCustomSelected() == true && TextUtils.isEmpty(customOption)) {
                            showResultError();
                            return;
                        }

                        // A company whose status equals "e", case ignored, is sent to
                        // IncompleteRegisterFragment, and the visit is left unchanged.
                        if (activity.getCurrentCompany().getStatus().equalsIgnoreCase("e")) {
                            activity.showFragment(new IncompleteRegisterFragment());
                            return;
                        }

                        String deviceIdString = preferences.getValue("deviceId");
                        Reading2 reading = deviceInfoService.getReading(deviceIdString);


                        // Time in whole seconds, the unit used for check-out time, end time and
                        // the check-in time read elsewhere.
                        int time = CommonUtils.longMillisToSeconds(Long.valueOf(System.currentTimeMillis()));
                        // "foff" when the visit has no accomplished id (-1 or lower), "f"
                        // otherwise. refreshVisit treats both values as already checked out.
                        if (currentVisit.getAccomplishedId() <= -1) {
                            currentVisit.setPStatus("foff");
                        } else {
                            currentVisit.setPStatus("f");
                        }
                        currentVisit.setCheckoutNote(note);

                        currentVisit.setSyncStatus("e");
                        currentVisit.setCheckoutTime(time);
                        // An end time that is already positive is kept. Only a missing one (0 or
                        // less) becomes the check-out time.
                        if (currentVisit.getEndTime(true) <= 0) {
                            currentVisit.setEndTime(time);
                        }
                        currentVisit.setReadingCheckout(reading);

                        // Exactly one of the two result fields is set; the other is cleared.
                        if (resultSpinner.isCustomSelected()) {
                            currentVisit.setVisitResult((VisitResult2) null);
                            currentVisit.setCustomVisitResult(customOption);
                        } else {
                            currentVisit.setCustomVisitResult((String) null);
                            currentVisit.setVisitResult(visitResult2);
                        }

                        //clear saved values for plannedVisitType
                        GeneralHelper.clearPlannedVisitTypeId(context, currentVisit.getRowId() + "");

                        //Insert the checkout part
                        long visitRowId = visitService.insertCommit(currentVisit, true);
                        // Posts a PhaseHolder(6) on the default EventBus after the commit, for any
                        // subscriber that follows the visit phase.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new PhaseHolder(6));

                        //Verify if is first time done visit to schedule notification if the user may create a visit
                        String showNotification = preferences.getValue("newInstallShowNotifications");
                        if (!TextUtils.isEmpty(showNotification) && showNotification.equalsIgnoreCase("true")) {
                            // Seconds are turned back into milliseconds before adding ten minutes.
                            // For example, time 1,700,000,000 s gives an alarm at
                            // 1,700,000,000,000 + 600,000 ms.
                            long timer = CommonUtils.secondsToMillis(time);
                            Date date = new Date();
                            date.setTime(timer + 600000); //plus 10 min

                            AlarmScheduler.scheduleAlarm(activity, date, 3);
                        }

                        //update the quiz status after some quiz was answered with a saved status
                        visitStatusService.updateStatus(currentVisit.getRowId(), "w", "a");
                        // This update passes only the two status strings and no visit id.
                        quizStatusService.updateStatus("w", "n");

                        //save tags
                        if(tagsEditText != null) {
                            // Tags are saved under the row id returned by insertCommit.
                            List<String> selectedTags = tagsEditText.getTags();
                            tagService.saveVisitTasks(visitRowId, currentVisit.getCompanyForeignId(), selectedTags);
                        }
                        //update Visit record photos
                        List<VisitPhotoPath> visitPhotoPaths = new ArrayList<>();
                        RecordStore recordService = RecordStoreFactory.create(context);
                        // Photos are only looked up when the visit has a row id of 0 or more. Each
                        // photo whose name equals "w" is renamed "n" and written back, the same
                        // change made to form statuses.
                        if (currentVisit.getRowId() >= 0) {
                            visitPhotoPaths = recordService.getByCompany(visitRowId);
                        }

                        if (visitPhotoPaths != null && visitPhotoPaths.size() > 0) {
                            for (VisitPhotoPath visitPhotoPath : visitPhotoPaths) {
                                if (visitPhotoPath.getName().equalsIgnoreCase("w")) {
                                    visitPhotoPath.setName("n");
                                    recordService.insert(visitPhotoPath);
                                }
                            }
                        }

                        analytics = FirebaseAnalytics.getInstance(getContext());

                        tracker = new DeviceStatisticLogger(getContext());
                        tracker.logEvent("checkoutFragment", "DoCheckout", "");

                        analytics.logEvent("checkoutScreen_btnCheckout__A__clk", null);

                        visitStatusService.countByVisitAndStatus(currentVisit.getRowId(), "n");


                        // Removing the flag makes later instances start with firstVisit false, so
                        // the tags card follows only the feature flag.
                        preferences.delete("makeFirstVisit");
                        cancelQueuedNotifications();
                        // Uses the company's foreign id and the current app user to record the
                        // onboarding step.
                        GeneralHelper.markDashboardOnboard(context, Long.valueOf(account.getCompanyForeignId()), appUserId, "dashboardOnboard3"); //mark dasboard onboard completed advancing to step 3

                        // syncAll runs on a plain background thread so the UI thread is free to
                        // close the screen. The thread is not tied to the fragment's lifecycle.
                        Thread syncThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                visitService.syncAll();
                            }
                        });
                        syncThread.start();

                        Toast.makeText(context, getString(R.string.visit_finished_msg), Toast.LENGTH_LONG).show();
                        // Closes the screen after the commit and sync start. The toast above uses
                        // the context captured before the pop.
                        activity.popFragment();

                    }
                }
            }
        }
    };

    /**
     * Stores the context before onCreateView runs, so early helpers such as addInfoRow and
     * cancelVisitNotifications find it set.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Starts CameraActivity for a check-out photo. Camera and storage permissions must both be
     * granted; if not, they are requested, a toast is shown and the call ends, so it must be
     * called again. A disk with no space, or an empty image folder path for the company, stops
     * with the no-space toast. Request code 10056 makes onActivityResult store the returned path
     * as a photo record.
     */
    public final void takePicture(){
        if(!PermissionUtils.hasAllPermissions(context, new String[]{Manifest.permission.CAMERA,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE})) {

            PermissionUtils.requestPermissions(self, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
            Toast.makeText(context, getString(R.string.need_permissions), Toast.LENGTH_LONG).show();
        } else {
            if (!DiskUtil.hasSpace(getContext())) {
                Toast.makeText(getContext(), getString(R.string.device_no_space_msg), Toast.LENGTH_LONG).show();
                return;
            }

            String fullFilePath = DiskUtil.getImageDir(null, String.valueOf(account.getCompanyForeignId()), context);

            if (TextUtils.isEmpty(fullFilePath)) {
                Toast.makeText(getContext(), getString(R.string.device_no_space_msg), Toast.LENGTH_LONG).show();
                return;
            }

            //Start the Camera Activity to get the generated photo path
            Intent intent = new Intent(context, CameraActivity.class);
            Bundle bundle = new Bundle();

            intent.putExtra("filePath", fullFilePath);
            intent.putExtra("deviceId", String.valueOf(deviceId));
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, 10056);
        }

    }

    /**
     * Showing the fragment again reloads the visit and clears its notifications. Hiding it drops
     * the visit so no stale data is used while hidden.
     */
    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) { // Its active
            refreshVisit();
            cancelVisitNotifications();
        } else {
            alreadyCheckedOut = false;
            currentVisit = null;
        }
    }

    /**
     * The note icon reflects whether a note exists, for example after AddNoteActivity returned
     * one. The note is copied into the current visit object. refreshVisit then replaces that
     * object, and the note reaches the stored visit because the checkout listener writes it again
     * from the field.
     */
    @Override
    public final void onResume() {
        super.onResume();

        if (TextUtils.isEmpty(note)) {
            IconicsDrawable addNoteCheckedIcon = new IconicsDrawable(context)
                    .icon(GoogleMaterial.Icon.gmd_check_box_outline_blank)
                    .color(ContextCompat.getColor(context, R.color.white))
                    .sizeDp(20);

            addNoteIcon.setImageDrawable(addNoteCheckedIcon);
        } else {
            IconicsDrawable addNoteCheckedIcon = new IconicsDrawable(context)
                    .icon(GoogleMaterial.Icon.gmd_check_box)
                    .color(ContextCompat.getColor(context, R.color.white))
                    .sizeDp(20);

            addNoteIcon.setImageDrawable(addNoteCheckedIcon);
        }

        if (currentVisit != null) {
            currentVisit.setCheckoutNote(note);
        }

        cancelVisitNotifications();
        refreshVisit();
    }

    /**
     * Must run before the fragment is shown. It sets the static ids that refreshVisit reads.
     * Missing keys become -1, and a null bundle keeps the previous values. For example, a bundle
     * with only "id" = 42 gives visitId 42 and -1 for the other two.
     */
    public static void loadVisitIds(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        plannedVisitForeignId = bundle.getLong("plannedVisitForeignId", -1L);
        accomplishedVisitId = bundle.getLong("accomplishedId", -1L);
        visitId = bundle.getLong("id", -1L);
    }

    private void showResultError() {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, R.string.visit_result_error, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Rebuilds the form list for the visit's type and the chosen result, and sets the two form
     * flags. Spinner values from -1 to 0 mean nothing is chosen, and the hint stays. -2 or below
     * shows "no forms". A positive value must match a stored result. For two forms, A with start
     * time 1 and sync state 0 and B with start time 0 and sync state 1, the result is
     * quizzesComplete false and anyQuizCompleted true.
     */
    private void refreshQuizzes() {
        quizzesComplete = true;
        anyQuizCompleted = false;
        quizzesLayout.removeAllViews();

        quizzesDescText.setVisibility(View.VISIBLE);
        quizzesDescText.setText(getString(R.string.need_select_result_show_forms));

        // Flags and rows are reset before these early returns, so leaving early never blocks
        // check-out.
        if (currentVisit == null) return;
        Long visitTypeId = currentVisit.getVisitTypeId();
        if (visitTypeId == null) {
            return;
        }

        Long selectedOption = resultSpinner.getSelectedValue();
        if (selectedOption <= 0 && selectedOption >= -1) {
            return;
        }

        if (selectedOption <= -2) {
            quizzesDescText.setText(getString(R.string.no_forms_for_this_result));
            return;
        }

        VisitResult2 visitResult = resultService.getById(selectedOption);
        if (visitResult == null) {
            return;
        }

        // save the visit result at this planned visit to keep selected on next load
        Logger.log("MorganCheckoutQuizzes", "saved: " + selectedOption);
        // Saved under the visit's row id so refreshVisit can choose the same result on the next
        // load. Check-out clears it.
        GeneralHelper.savePlannedVisitTypeId(context, currentVisit.getRowId() + "", selectedOption);

        // get the forms for this visit type and result
        List<Form> forms = visitStatusService.listRange(currentVisit.getRowId(), visitTypeId, selectedOption);
        if (forms != null && forms.size() > 0) {
            for (Form form : forms) {
                RelativeLayout quizLayout = (RelativeLayout) layoutInflater.inflate(R.layout.quiz_form_visit_type, quizzesLayout, false);

                //Show the alert icon only for the quiz required
                ImageView quizRequiredIcon = (ImageView) quizLayout.findViewById(R.id.ivQuizRequired);

                // Start time 1 marks a required form. It gets the warning icon, and it blocks
                // check-out while its sync state is 0.
                if (form.getStartTime() == 1) {
                    quizRequiredIcon.setVisibility(View.VISIBLE);
                    quizRequiredIcon.setImageDrawable(warningIcon);

                } else {
                    quizRequiredIcon.setVisibility(View.GONE);
                }

                TextView quizText = (TextView) quizLayout.findViewById(R.id.tvQuiz);
                quizText.setText(form.getTitle() + "");
                quizzesLayout.addView(quizLayout);

                IconicsDrawable checkedIcon;

                if (form.getSyncState() == 0) {
                    if (form.getStartTime() == 1) {
                        quizzesComplete = false;
                    }
                    checkedIcon = new IconicsDrawable(context)
                            .icon(GoogleMaterial.Icon.gmd_check_box_outline_blank)
                            .color(ContextCompat.getColor(context, R.color.white))
                            .sizeDp(20);
                } else {
                    anyQuizCompleted = true;
                    checkedIcon = new IconicsDrawable(context)
                            .icon(GoogleMaterial.Icon.gmd_check_box)
                            .color(ContextCompat.getColor(context, R.color.white))
                            .sizeDp(20);
                }

                ImageView quizIcon = (ImageView) quizLayout.findViewById(R.id.ivQuiz);
                quizIcon.setImageDrawable(checkedIcon);

                // The row keeps its Form as tag so quizClickListener knows which form to open.
                quizLayout.setTag(form);

                quizLayout.setOnClickListener(quizClickListener);
            }

            // The hint is hidden only when at least one form row was added.
            quizzesDescText.setVisibility(View.GONE);

        } else {
            quizzesDescText.setText(getString(R.string.no_forms_for_this_result));
        }
    }

    /**
     * Builds the result spinner once. Later calls only select selectedResultId again. Results come
     * first from the visit's type within the account. If that gives none, or the visit has a
     * negative type, all results of the account are used. With no results at all, no spinner is
     * built and resultSpinner stays null.
     */
    private void setupResultSpinner() {
        if (resultSpinner != null) {
            if (selectedResultId != null) {
                resultSpinner.selectValue(selectedResultId);
            }
            return;
        }

        if (account == null) {
            return;
        }

        List<VisitResult2> results = null;
        // A visit type id below zero, or no visit, gives -1 and selects the account-wide list.
        long typeId = currentVisit != null ? currentVisit.getVisitTypeId() : -1;

        if (typeId >= 0) {
            results = resultService.listRange(currentVisit.getVisitTypeId(), account.getAccountId());
            if (results == null || results.size() <= 0) {
                results = resultService.listByAccount(account.getAccountId());
            }
        } else {
            results = resultService.listByAccount(account.getAccountId());
        }

        if (results != null && results.size() > 0) {

            FrameLayout optionsSpinnerLayout = (FrameLayout) rootView.findViewById(R.id.flOptionsSpinner);

            List<Long> listValues = new ArrayList<>();
            List<String> listOptions = new ArrayList<>();

            // Option values are the results' foreign ids, and the labels are their descriptions,
            // in list order.
            for (VisitResult2 item : results) {
                listValues.add(item.getVisitResultForeignId());
                listOptions.add(item.getDesc());
            }

            // Enable custom results only if the feature flag is enabled
            boolean enableCustomResults = featureFlags.isEnabled(1, false);

            OptionsSpinner.OptionsBuilder optionsBuilder = new OptionsSpinner.OptionsBuilder(context, optionsSpinnerLayout)
                    .setOptions(listOptions)
                    .setValues(listValues)
                    .setCustomHint(getString(R.string.describe_visit_result))
                    .setDefaultOption(getString(R.string.select_result))
                    .enableNotify(true)
                    .setTextColor(ContextCompat.getColor(context, R.color.secondary_text))
                    .setTextSize(16);

            if (enableCustomResults) {
                optionsBuilder.setCustomOption(getString(R.string.other));
            }

            optionsBuilder.setListener(new OptionsSpinner.ValueListener() {
                @Override
                public final void onValueSelected(Long value) {

                    // Any selection first clears the required-form block; refreshQuizzes sets it
                    // again if needed. A value of -3 returns right after that, without touching
                    // forms or the saved choice.
                    quizzesComplete = true;
                    if (value.longValue() == -3L) {
                        return;
                    }

                    // If forms were already answered for the old result, the visit's forms and
                    // every file-store entry with status "w" are deleted before the new forms
                    // load.
                    if (anyQuizCompleted) {
                        if (currentVisit != null) {
                            visitStatusService.delete(currentVisit.getRowId());
                        }
                        quizStatusService.deleteByStatus("w");
                    }

                    selectedResultId = value;
                    refreshQuizzes();
                }
            });

            resultSpinner = optionsBuilder.build();
        }
    }
    /**
     * Binds the attachment views and sets a first adapter. This must happen before
     * loadAttachments, which uses these views. For a visit not yet checked out, the list starts
     * empty with a limit of 5. For a checked-out visit, it shows the photos filtered by "checkout"
     * with the read-only flag set, and the limit equals their count.
     */
    private void setupAttachments(RecordStore recordStore){

        attachCountText = (TextView) rootView.findViewById(R.id.tvTotalAttachImages);
        attachTitleText = (TextView) rootView.findViewById(R.id.tvTotalAttachImagesTitle);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);

        attachRecycler = (RecyclerView) rootView.findViewById(R.id.rvAttachedImages);
        attachRecycler.setLayoutManager(layoutManager);

        attachRecycler.setVisibility(View.VISIBLE);
        attachCountText.setVisibility(View.VISIBLE);
        attachTitleText.setVisibility(View.VISIBLE);

        // The number 5 fills the "max files" text and is the adapter limit; loadAttachments uses
        // the same value.
        if(!alreadyCheckedOut) {
            attachCountText.setText(String.format(context.getString(R.string.image_attach_max_files), 5));
            attachTitleText.setText(getString(R.string.image_attach));
            List<VisitPhotoPath> visitPhotoPathList = new ArrayList<>();
            attachAdapter = new PhotoAdapter(activity, self, visitPhotoPathList, 5, false);
            attachRecycler.setAdapter(attachAdapter);
        } else {
            List<VisitPhotoPath> visitPhotoPathList = recordStore.getByCompanyFiltered(currentVisit.getRowId(), "checkout");
            attachTitleText.setText(R.string.visit_not_finished);
            attachCountText.setVisibility(View.GONE);
            attachAdapter = new PhotoAdapter(activity, self, visitPhotoPathList, visitPhotoPathList.size(), true);
            attachRecycler.setAdapter(attachAdapter);
        }
    }
    /**
     * Replaces the adapter with the visit's photos of type "w", keeping the limit of 5. With no
     * visit, the list is empty.
     */
    private void loadAttachments(){

        RecordStore recordStore = RecordStoreFactory.create(context);

        List<VisitPhotoPath> visitPhotoPaths = new ArrayList<>();

        if (currentVisit != null) {
            visitPhotoPaths = recordStore.getByCompanyAndType(currentVisit.getRowId(), "w");
        }

        attachRecycler.setVisibility(View.VISIBLE);
        attachCountText.setVisibility(View.VISIBLE);
        attachTitleText.setVisibility(View.VISIBLE);
        attachTitleText.setText(getString(R.string.image_attach));
        attachAdapter = new PhotoAdapter(activity, self, visitPhotoPaths, 5, false);
        attachRecycler.setAdapter(attachAdapter);
    }
    /**
     * Reloads currentVisit from the static ids and refreshes every part of the screen. If all
     * three ids are negative, it shows an error and pops the screen. Lookups run only for ids
     * above zero, and each later lookup replaces the earlier one. With visitId 7 and
     * plannedVisitForeignId 12, getCurrent(12) wins. With all three ids 0, the first check passes
     * but no lookup runs, so the null branch pops the screen.
     */
    private void refreshVisit() {
        if (plannedVisitForeignId < 0 && accomplishedVisitId < 0  && visitId < 0) {
            showLoadError();
            activity.popFragment();
            return;
        }

        // State from a previously loaded visit is cleared first, so a failed lookup cannot leave
        // it in place.
        alreadyCheckedOut = false;
        currentVisit = null;

        if (visitId > 0) {
            currentVisit = visitService.getById(visitId);
        }

        if (accomplishedVisitId > 0) {
            currentVisit = visitService.getNext(accomplishedVisitId);
        }

        if (plannedVisitForeignId > 0) {
            currentVisit = visitService.getCurrent(plannedVisitForeignId);
        }

        if (currentVisit != null) {
            alreadyCheckedOut = currentVisit.getPStatus().equalsIgnoreCase("f") ||
                                  currentVisit.getPStatus().equalsIgnoreCase("foff");

            // A note already saved on a checked-out visit is loaded. Otherwise the note field
            // keeps what this screen collected.
            if (alreadyCheckedOut) {
                note = currentVisit.getCheckoutNote();
            }

            CustomerInfo customer = CustomerStoreFactory.create(context).getByForeignId(currentVisit.getCustomerForeignId());
            showCustomer(customer);
            populateVisitDetails();
            loadTags();
            setupResultSpinner();
            updateCalcEtaButton();

            // Runs only once per instance. It uses the result saved for this visit row, or the
            // visit's type id when the saved value is negative. Nothing is selected when that is
            // also negative or there is no spinner.
            if (!resultPreselected) {
                Long restoredId = GeneralHelper.getPlannedVisitTypeId(context, currentVisit.getRowId() + "");
                if (restoredId < 0) {
                    restoredId = currentVisit.getVisitTypeId();
                }
                if (restoredId >= 0 && resultSpinner != null) {
                    resultPreselected = true;
                    resultSpinner.setSelectedValue(restoredId);
                    resultSpinner.selectValue(restoredId);
                }
            }

            RecordStore recordStore =   RecordStoreFactory.create(context);

            // setupAttachments must run first because it looks up and assigns the attachment views
            // that loadAttachments then uses. loadAttachments then sets a new adapter over the one
            // set up there, unless the visit is already checked out.
            setupAttachments(recordStore);
            if (!alreadyCheckedOut) {
                loadAttachments();
            }

        } else {
            activity.popFragment();
            showLoadError();

        }
    }
    /**
     * Shows the ETA line from the distance data saved for this visit. No saved data gives the "not
     * calculated" text, and a non-empty status hides the button. Otherwise the difference between
     * the check-in time and the saved status time is formatted into the "|time|" placeholder; for
     * example, 5000 and 4400 give 600. Any exception hides the button.
     */
    private void updateCalcEtaButton(){
        try {
            DistanceMatrix distanceMatrix = GeneralHelper.loadPlannedVisitEta(context, currentVisit.getRowId()+"");

            if (distanceMatrix == null) {
                calcEtaText.setText(getString(R.string.time_transit_not_calculated));
            } else if (!TextUtils.isEmpty(distanceMatrix.getStatus())) {
                calcEtaButton.setVisibility(View.GONE);
            } else {
                int minutesRemaining = currentVisit.getCheckinTime() - distanceMatrix.getStatusTime();
                String etaText = getString(R.string.time_transit_eta).replace("|time|", GeneralHelper.formatDuration(minutesRemaining, false));
                calcEtaText.setText(etaText);

            }

        }catch (Exception e){
            Logger.log(this.getClass().getName(), "Error to enableCalcButton()");
            calcEtaButton.setVisibility(View.GONE);
        }
    }
    /**
     * Fills the tag field only when the visit already has saved tags. The company's tag list is
     * used as suggestions, and the saved tags are then placed in the field. Failures while filling
     * are logged and leave the field as it was.
     */
    private void loadTags() {

        if (currentVisit == null) return;

        List<Tag> savedTags = tagService.getPlannedVisitTasks(currentVisit.getRowId());

        if (savedTags != null && savedTags.size() > 0) {

            //add items to adapter
            List<Tag> items = tagService.getVisitTasks(currentVisit.getCompanyForeignId());
            List<String> strings = new ArrayList<>();

            if (items != null && items.size() > 0) {
                for (Tag t : items) {
                    strings.add(t.getTag());
                }
            }

            try {
                if (strings.size() > 0) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, strings);
                    tagsEditText.setAdapter(adapter);
                }

                List<String> strings2 = new ArrayList<>();
                for (Tag t : savedTags) {
                    strings2.add(t.getTag());
                }

                String[] tags = strings2.toArray(new String[strings2.size()]);
                tagsEditText.setTags(tags);

            } catch (Exception e) {
                Logger.log(this.getClass().getName(), "Error to get tags from this visit!");
            }
        }
    }
    /**
     * Shows one info card in the visit info area. The area is cleared before each card is added,
     * so after several calls only the last card remains. It does nothing when the context or the
     * container is missing.
     */
    private void addInfoRow(Drawable drawable, String title, String description) {

        if (context == null) {
            return;
        }

        if (customerVisitInfoLayout == null ) {
            return;
        }

        CardView infoCardView;

        customerVisitInfoLayout.setVisibility(View.VISIBLE);
        customerVisitInfoLayout.removeAllViews();

        infoCardView = (CardView) layoutInflater.inflate(R.layout.planned_visit_info_cardview_row, customerVisitInfoLayout, false);

        // Bottom padding of 15 dp, converted to pixels for this device.
        infoCardView.setPadding(0, 0, 0, GeneralHelper.dpToPx(15, context));

        ImageView iconView = (ImageView) infoCardView.findViewById(R.id.ivInfoLabel);
        TextView labelView = (TextView) infoCardView.findViewById(R.id.tvInfoLabel);
        TextView valueView = (TextView) infoCardView.findViewById(R.id.tvInfoValue);

        iconView.setImageDrawable(drawable);
        labelView.setText(title);
        valueView.setText(description);

        customerVisitInfoLayout.addView(infoCardView);
    }
    /**
     * Closes the progress dialog if it exists and is showing. Otherwise it does nothing.
     */
    private void dismissProgress(boolean force) {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    private void showLoadError() {
        dismissProgress(false);
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, R.string.error_load_visit, Toast.LENGTH_SHORT);
        toast.show();
    }
    /**
     * Cancels the notifications whose ids are the visit ids cast to int. It returns early when
     * neither id is positive.
     */
    private void cancelVisitNotifications() {
        if (context == null) {
            return;
        }

        if (plannedVisitForeignId <= 0 && accomplishedVisitId <= 0) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        notificationManager.cancel((int) plannedVisitForeignId);
        notificationManager.cancel((int) accomplishedVisitId);
    }
    /**
     * With no stored customer, shows the visit's custom customer name and leaves the custom fields
     * and info button unchanged. With a customer, it stores its foreign id for the note screen and
     * info button. The text is "code - name"; for example, code "C12" and name "Bakery" give "C12
     * - Bakery". Patient mode hides the check-in content and skips the info button.
     */
    private void showCustomer(CustomerInfo customer) {

        if (customer == null) { // Custom Customer
            customerNameText.setText(currentVisit.getCustomCustomer());
            return;
        }

        customName = null;
        customAddress = null;
        customerForeignId = customer.getForeignId();
        String companyName = customer.getName();

        String customerName = customer.getForeignCode();

        String customerText = companyName;

        // With a customer code the text reads "Code - Name", otherwise just the name.
        if (!TextUtils.isEmpty(customerName)) {
            customerText = customerName + " - " + companyName;
        }

        customerNameText.setText(customerText);

        /*patient mode*/
        if (ZmApplication.isPatientMode(context)) {
            checkinContentLayout.setVisibility(View.GONE);
            return;
        }

        infoButton.setTag(customer.getForeignId());
        infoButton.setVisibility(View.VISIBLE);

        checkinContentLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Fills the detail rows from currentVisit. The type line comes from the stored type entity, or
     * the custom type when the type id is missing or negative. It also fills the title, the
     * "started at" line, the note labels, the checkout button and the elapsed clock. The reminder
     * and the custom description are each added as an info card.
     */
    private void populateVisitDetails() {
        if (currentVisit == null) return;

        Long visitTypeId = currentVisit.getVisitTypeId();

        if (visitTypeId != null && visitTypeId >= 0) {
            VisitTypeEntity visitType = AccountStoreFactory.create(context).get(visitTypeId);

            if (visitType != null) {
                taskTypeLayout.setVisibility(View.VISIBLE);
                visitTypeText.setText(visitType.getResultDesc());
            }
        } else {
            String otherType = currentVisit.getCustomVisitType();
            if (!TextUtils.isEmpty(otherType)) {
                taskTypeLayout.setVisibility(View.VISIBLE);
                visitTypeText.setText(otherType);

            }
        }

        String visitTitle = currentVisit.getVisitTitle();
        if (!TextUtils.isEmpty(visitTitle)) {
            visitTitleLayout.setVisibility(View.VISIBLE);
            visitTitleText.setText(visitTitle);

        } else {
            visitTitleLayout.setVisibility(View.GONE);
        }

        boolean isPatientMode = ZmApplication.isPatientMode(context);
        Date startTimeDate = new Date();
        startTimeDate.setTime(CommonUtils.secondsToMillis(currentVisit.getCheckinTime()));

        String subTitle = getString(R.string.started_at) + " " + getString(R.string.visit_started_without_desc);
        // The "|date_started|" and "|time_started|" placeholders are replaced with the check-in
        // moment in the locale formats. The text is then read as HTML.
        String subTitleWithDate = subTitle.replace("|date_started|", dateFormat.format(startTimeDate));
        String finalSubTitleWithTime = subTitleWithDate.replace("|time_started|", timeFormat.format(startTimeDate));
        visitDateText.setText(Html.fromHtml(finalSubTitleWithTime));

        otherInfoText.setText(context.getString(R.string.add_info));
        addNoteLayout.setVisibility(View.VISIBLE);
        addNoteIcon.setVisibility(View.VISIBLE);

        if(!isPatientMode){
            addNoteText.setText(context.getString(R.string.comment));
        } else {
            addNoteText.setText(context.getString(R.string.patient_evolution));
        }

        // Reset the result selection when the visit has no planned visit
        if (currentVisit.getPlannedVisitForeignId() < 0 && resultSpinner != null) {
            resultSpinner.reset();
        }

        if(checkoutBtnText != null){
            checkoutBtnText.setText(getString(R.string.make_checkout));
        }
        if(checkedOutText != null){
            checkedOutText.setVisibility(View.GONE);
        }
        if(chronometer != null) {
            chronometer.setVisibility(View.VISIBLE);
        }
        if(checkoutButtonLayout != null){

            // Below API 21 the older setBackgroundDrawable call is used; from 21 on,
            // setBackground.
            if (Build.VERSION.SDK_INT < 21) {
                checkoutButtonLayout.setBackgroundDrawable(ContextCompat
                        .getDrawable(context, R.drawable.btn_planned_visit_checkout_selector));
            } else {
                checkoutButtonLayout.setBackground(ContextCompat
                        .getDrawable(context, R.drawable.btn_planned_visit_checkout_selector));
            }

            checkoutButtonLayout.setClickable(true);
            checkoutButtonLayout.setOnClickListener(checkoutClickListener);
        }

        if (chronometer != null) {
            // The elapsed clock is shifted by the seconds since check-in. For example, check-in at
            // 1000 s and now 1600 s add 600 s before the clock restarts.
            final int seconds = currentVisit.getCheckinTime();
            final int extraSeconds = CommonUtils.longMillisToSeconds(Long.valueOf(System.currentTimeMillis())) - seconds;

            chronometer.stop();
            chronometer.addOffsetSeconds(extraSeconds);
            chronometer.start();
        }


        String reminder = currentVisit.getReminder();
        if (!TextUtils.isEmpty(reminder)) {
            IconicsDrawable notesDrawable = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_notifications).colorRes(R.color.checkinout_icon).sizeDp(35).paddingDp(3);
            customerVisitInfoLayout.setVisibility(View.VISIBLE);
            addInfoRow(notesDrawable, context.getString(R.string.note), reminder);
        }

        String visitDesc = currentVisit.getCustomVisitDesc();

        if (!TextUtils.isEmpty(visitDesc)) {
            IconicsDrawable notesDrawable = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_info).colorRes(R.color.checkinout_icon).sizeDp(35).paddingDp(3);
            customerVisitInfoLayout.setVisibility(View.VISIBLE);
            addInfoRow(notesDrawable, context.getString(R.string.checkin_info), visitDesc);
        }
    }
    /**
     * Cancels one notification per task of the visit, using each task's row id cast to int as the
     * notification id. It needs currentVisit set, and is called only during check-out.
     */
    private void cancelQueuedNotifications() {

        List<Task2> tasks = TaskStoreFactory.create(context).getTasksForVisit(currentVisit.getRowId());
        if (tasks != null && tasks.size() > 0) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            for (Task2 task : tasks) {
                notificationManager.cancel((int) task.getRowId());
            }
        }
    }

    @Override
    public final boolean isRetainingState() {
        return super.isRetainingState();
    }

    /**
     * Handles the results of the screens this fragment starts. 2626 (quiz, OK) rebuilds the form
     * list. 50 (note, OK) stores the returned note. 10056 (camera, OK) saves a new photo record.
     * 4331 with result 1 deletes the photo with the returned id and reloads the list. Other codes
     * and results are ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2626 && resultCode == Activity.RESULT_OK) {

            refreshQuizzes();

        } else if (requestCode == 50 && resultCode == Activity.RESULT_OK) {
            if (data == null) return;
            Bundle extras = data.getExtras();
            if (extras == null) return;
            note = extras.getString("note");

        } else if (requestCode == 10056) {

            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            String fullFilePath = data.getStringExtra("fullFilePath");

            VisitPhotoPath visitPhotoPath = new VisitPhotoPath();

            // New photos get name "w", like the records loadAttachments lists and check-out
            // renames to "n". The "checkout" photo id is the filter setupAttachments uses once the
            // visit is finished.
            visitPhotoPath.setName("w");
            visitPhotoPath.setCaption(VisitPhotoPath.imageExtension);
            visitPhotoPath.setPhotoId("checkout");
            visitPhotoPath.setThumbnailUrl("-");
            visitPhotoPath.setLabel("-");

            visitPhotoPath.setFilePath(fullFilePath);


            if (currentVisit != null) {
                visitPhotoPath.setParentId(currentVisit.getRowId());
            }


            String deviceId = preferences.getValue("deviceId");

            Reading2 reading = deviceInfoService.getReading(deviceId);
            // The device reading, with the current time in seconds added as "timestamp", is stored
            // as text in the remote url field. Without a reading, that field is null.
            JSONObject dataJsonObject = reading != null ? reading.getReadings() : null;

            if(dataJsonObject != null) {
                try {
                    dataJsonObject.put("timestamp", CommonUtils.longMillisToSeconds(Long.valueOf(System.currentTimeMillis())));
                } catch (JSONException e) {
                    Logger.logException(e);
                }
            }


            String finalString = dataJsonObject != null ? dataJsonObject.toString() : null;
            visitPhotoPath.setRemoteUrl(finalString);

            RecordStore recordService = RecordStoreFactory.create(context);
            recordService.insert(visitPhotoPath);

        } else if (requestCode == 4331 && resultCode != Activity.RESULT_CANCELED) { /* reload the attached images after one was removed */
            if (resultCode == 1) {
                Long objectId = data.getLongExtra("objectId", -1);
                if (objectId != null && objectId >= 0) {
                    RecordStore recordStore = RecordStoreFactory.create(context);
                    recordStore.deleteById(objectId);
                    // The list reloads every record the visit owns after the delete. The adapter
                    // is updated only if it exists.
                    List<VisitPhotoPath> recordList = recordStore.getByOwner(currentVisit.getRowId());
                    if(attachAdapter != null) {
                        attachAdapter.setPhotos(recordList);
                        attachAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * Returns null, so this fragment provides no saved-state bundle.
     */
    @Override
    protected final Bundle buildState() {
        Bundle data = null;

        return data;
    }
}
