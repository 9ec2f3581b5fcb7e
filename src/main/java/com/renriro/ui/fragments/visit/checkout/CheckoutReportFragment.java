/*
 * Shows a report for one visit. loadArguments stores up to three ids in static fields. On each
 * onStart, and each time the fragment is shown again, loadVisit picks the Visit from the store and
 * passes it to bindCustomer and bindVisit. bindVisit fills the header, times, wait, type, result,
 * comment and duration, then calls the photo, tag, form and menu loaders. Each loader reads the
 * shared visit field and shows or hides its own card. onCreateView must run first, because every
 * loader writes into views and stores it looks up there, and the overflow menu's one action prints
 * a snapshot of the report.
 */
package com.renriro.ui.fragments.visit.checkout;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.print.PrintHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.PhotoAdapter;
import com.renriro.adapters.PopupMenuAdapter;
import com.renriro.app.BaseFragment;
import com.renriro.general.DeviceStatisticLogger;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.renriro.general.distance.DistanceMatrix;
import com.renriro.ui.activities.CustomerActivity;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.activities.QuizActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.Form;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.db.Tag;
import com.brarinix.zoemob.api.db.VisitPhotoPath;
import com.brarinix.zoemob.api.db.VisitResult2;
import com.brarinix.zoemob.api.db.VisitTypeEntity;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.formdao.FormDao;
import com.brarinix.zoemob.api.formdao.FormDaoFactory;
import com.brarinix.zoemob.api.items.ItemStore;
import com.brarinix.zoemob.api.items.ItemStoreFactory;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.visitphoto.RecordStore;
import com.brarinix.zoemob.api.visitphoto.RecordStoreFactory;
import com.brarinix.zoemob.api.account2.AccountStore;
import com.brarinix.zoemob.api.account2.AccountStoreFactory;
import com.brarinix.zoemob.api.readings.ReadingStore;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.visit.VisitStore;
import com.brarinix.zoemob.api.visit.VisitStoreFactory;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CheckoutReportFragment extends BaseFragment {
    /**
     * The three ids are static. They are shared by every instance and keep their values across a
     * recreated fragment until loadArguments overwrites them. A value of -1 marks an id that was
     * not given.
     */
    private static long plannedVisitId = -1;
    private static long visitId = -1;
    private static long accomplishedId = -1;

    private View rootView;
    Context context;
    Visit visit;
    private LayoutInflater layoutInflater;
    private ProgressDialog progressDialog;
    private Toast toast;

    /**
     * Passed to each PhotoAdapter built by the three photo loaders.
     */
    private CheckoutReportFragment self;
    /**
     * Locale-aware formats taken from the device settings in onCreateView. bindVisit uses them to
     * fill the date and time markers in the start and end lines.
     */
    private DateFormat dateFormat, timeFormat;

    private DeviceStatisticLogger tracker;
    private FirebaseAnalytics analytics;

    MainActivity mainActivity;

    private ImageView visitDateWaitedIcon, startVisitDateIcon, endVisitDateIcon, attachedImagesArriveIcon,
            attachedImagesCheckinIcon, attachedImagesCheckoutIcon, visitCommentIcon, visitTypeIcon, visitFormsIcon, visitTagsIcon, visitResultIcon,
            customerIcon, visitTitleIcon, visitAddressIcon, btnInfoIcon, btnCalcEtaIcon, moreOptionsIcon, visitHeaderIcon;
    private TextView visitDateWaitedText, startVisitDateText, endVisitDateText, attachedImagesArriveText, attachedImagesCheckinText,
            attachedImagesCheckoutText, visitCommentText, visitTypeText, visitResultText, visitTagsText, customerNameText, customerAddressText,
            visitTitleText, visitTimeText, btnCalcEtaText;
    private RecyclerView attachedImagesArriveList, attachedImagesCheckinList, attachedImagesCheckoutList;
    private CardView formsCard, attachedImagesArriveCard, attachedImagesCheckinCard, attachedImagesCheckoutCard, visitCommentCard;

    private LinearLayout visitDateWaitedLayout, infoButtonLayout, formsContentLayout, customerVisitInfoLayout, pdfContentLayout, visitTitleLayout, visitTagsLayout;
    private ScrollView contentScrollView;

    private LinearLayout moreOptionsButton;
    /**
     * A new popup is created on every overflow click. itemClickListener dismisses the most recent
     * one, so a menu item can only be picked after the popup has been created.
     */
    ListPopupWindow popupWindow;

    /**
     * Each store is created in onCreateView from its factory with the activity context. The
     * loaders below assume these fields are already set.
     */
    private AccountStore visitTypeRepository;
    private RecordStore photoRepository;
    private PlannedVisitStore visitRepository;
    private ReadingStore customerRepository;
    private ItemStore addressRepository;
    private FormDao visitDao;

    /**
     * Both sessions come from MainActivity in onCreateView. The form click handler uses them for
     * the quiz extras, and the info button uses the company session for the account id.
     */
    private PanelAccess appUserSession;
    Company2 companySession;

    /**
     * Handles a pick in the overflow menu. The action code comes from the MenuItem2 stored as the
     * tag of the row's tvDesc view, and only code 3, the export entry that updateMoreOptions adds,
     * does anything.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            popupWindow.dismiss();
            int action = ((PopupMenuAdapter.MenuItem2) view.findViewById(R.id.tvDesc).getTag()).getAction();

            if (action == 3) {
                // Scale mode 1 is PrintHelper's fit mode, so the whole bitmap is shrunk onto the
                // page rather than cropped to fill it.
                PrintHelper printHelper = new PrintHelper(context);
                printHelper.setScaleMode(1);

                // The report is captured with white backgrounds and without the overflow and info
                // buttons. captureView draws synchronously inside this same call, so the changes
                // appear in the bitmap and are undone before the handler returns.
                contentScrollView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                pdfContentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                moreOptionsButton.setVisibility(View.INVISIBLE);

                infoButtonLayout.setVisibility(View.INVISIBLE);

                Bitmap bitmap = captureView(pdfContentLayout);

                // Restores the on-screen card background and shows both buttons again once the
                // bitmap is taken.
                contentScrollView.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_cards));
                pdfContentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_cards));
                moreOptionsButton.setVisibility(View.VISIBLE);

                infoButtonLayout.setVisibility(View.VISIBLE);

                // The print job is titled with the export_visit string, and the system print
                // dialog takes over from here.
                printHelper.printBitmap(getString(R.string.export_visit), bitmap);
            }
        }
    };

    /**
     * Inflates the layout, caches the activity, date formats and stores, finds every view, paints
     * the fixed icons and wires the info and overflow buttons. No visit data is read here; onStart
     * triggers loadVisit after this has run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.check_out_report_fragment, container, false);
        context = getActivity();
        // The host must be a MainActivity, or this cast throws ClassCastException. The user and
        // company sessions read just below depend on it.
        mainActivity = (MainActivity) getActivity();
        self = this;
        layoutInflater = inflater;
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        visitRepository = PlannedVisitStoreFactory.create(context);
        customerRepository = ReadingStoreFactory.create(context);
        addressRepository = ItemStoreFactory.create(context);
        visitTypeRepository = AccountStoreFactory.create(context);
        photoRepository = RecordStoreFactory.create(context);
        visitDao = FormDaoFactory.create(context);

        appUserSession = mainActivity.getCurrentAppUser();
        companySession = mainActivity.getCurrentCompany();

        // Turns off this fragment's options menu and asks the activity to rebuild its menu so the
        // change takes effect at once.
        setHasOptionsMenu(false);
        mainActivity.invalidateOptionsMenu();

        visitTimeText = (TextView) rootView.findViewById(R.id.tvVisitTimeCheckout);

        customerNameText = (TextView) rootView.findViewById(R.id.tvCustomerName);
        customerAddressText = (TextView) rootView.findViewById(R.id.tvCustomerAddress);

        visitTypeText = (TextView) rootView.findViewById(R.id.tvVisitType);
        visitResultText = (TextView) rootView.findViewById(R.id.tvVisitResult);
        visitTagsText = (TextView) rootView.findViewById(R.id.tvVisitTags);
        visitTitleText = (TextView) rootView.findViewById(R.id.tvVisitTitle);
        visitDateWaitedText = (TextView) rootView.findViewById(R.id.tvVisitDateWaited);

        startVisitDateText = (TextView) rootView.findViewById(R.id.tvStartVisitDate);
        endVisitDateText = (TextView) rootView.findViewById(R.id.tvEndVisitDate);

        btnCalcEtaText = (TextView) rootView.findViewById(R.id.tvBtnCalcEta);

        attachedImagesArriveText = (TextView) rootView.findViewById(R.id.tvAttachedImagesArrive);

        attachedImagesCheckinText = (TextView) rootView.findViewById(R.id.tvAttachedImagesCheckin);
        attachedImagesCheckoutText = (TextView) rootView.findViewById(R.id.tvAttachedImagesCheckout);
        visitCommentText = (TextView) rootView.findViewById(R.id.tvVisitComment);

        visitTypeIcon = (ImageView) rootView.findViewById(R.id.ivVisitType);
        visitResultIcon = (ImageView) rootView.findViewById(R.id.ivVisitResult);
        visitTagsIcon = (ImageView) rootView.findViewById(R.id.ivVisitTags);
        visitFormsIcon = (ImageView) rootView.findViewById(R.id.ivVisitForms);
        customerIcon = (ImageView) rootView.findViewById(R.id.ivCustomerIcon);
        visitTitleIcon = (ImageView) rootView.findViewById(R.id.ivVisitTitle);
        visitAddressIcon = (ImageView) rootView.findViewById(R.id.ivVisitCustomerAddress);
        visitDateWaitedIcon = (ImageView) rootView.findViewById(R.id.ivVisitDateWaited);
        startVisitDateIcon = (ImageView) rootView.findViewById(R.id.ivStartVisitDate);
        endVisitDateIcon = (ImageView) rootView.findViewById(R.id.ivEndVisitDate);

        btnInfoIcon = (ImageView) rootView.findViewById(R.id.ivBtnInfo);
        btnCalcEtaIcon = (ImageView) rootView.findViewById(R.id.ivBtnCalcEta);
        attachedImagesArriveIcon = (ImageView) rootView.findViewById(R.id.ivAttachedImagesArrive);
        attachedImagesCheckinIcon = (ImageView) rootView.findViewById(R.id.ivAttachedImagesCheckin);
        attachedImagesCheckoutIcon = (ImageView) rootView.findViewById(R.id.ivAttachedImagesCheckout);
        visitCommentIcon = (ImageView) rootView.findViewById(R.id.ivVisitComment);

        visitTagsLayout = (LinearLayout) rootView.findViewById(R.id.llVisitTags);
        formsCard = (CardView) rootView.findViewById(R.id.cvForms);
        formsContentLayout = (LinearLayout) rootView.findViewById(R.id.llFormsContent);
        visitTitleLayout = (LinearLayout) rootView.findViewById(R.id.llVisitTitle);
        visitDateWaitedLayout = (LinearLayout) rootView.findViewById(R.id.llVisitDateWaited);
        infoButtonLayout = (LinearLayout) rootView.findViewById(R.id.btnInfo);
        customerVisitInfoLayout = (LinearLayout) rootView.findViewById(R.id.llCustomerVisitInfo);
        pdfContentLayout = (LinearLayout) rootView.findViewById(R.id.llPdfContent);
        contentScrollView = (ScrollView) rootView.findViewById(R.id.svContent);

        attachedImagesArriveCard = (CardView) rootView.findViewById(R.id.cvAttachedImagesArrive);
        attachedImagesCheckinCard = (CardView) rootView.findViewById(R.id.cvAttachedImagesCheckin);
        attachedImagesCheckoutCard = (CardView) rootView.findViewById(R.id.cvAttachedImagesCheckout);
        visitCommentCard = (CardView) rootView.findViewById(R.id.cvVisitCommentContent);

        attachedImagesArriveList = (RecyclerView) rootView.findViewById(R.id.rvAttachedImagesArrive);
        attachedImagesCheckinList = (RecyclerView) rootView.findViewById(R.id.rvAttachedImagesCheckin);
        attachedImagesCheckoutList = (RecyclerView) rootView.findViewById(R.id.rvAttachedImagesCheckout);

        moreOptionsIcon = (ImageView) rootView.findViewById(R.id.ivbtnMoreOptions);
        moreOptionsButton = (LinearLayout) rootView.findViewById(R.id.btnMoreOptions);
        visitHeaderIcon = (ImageView) rootView.findViewById(R.id.ivVisitHeaderIcon);

        attachedImagesArriveIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_photo_camera)
                .colorRes(R.color.checkinout_icon)
                .sizeDp(35)
                .paddingDp(2));
        attachedImagesCheckinIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_photo_camera)
                .colorRes(R.color.checkinout_icon)
                .sizeDp(35)
                .paddingDp(2));
        attachedImagesCheckoutIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_photo_camera)
                .colorRes(R.color.checkinout_icon)
                .sizeDp(35)
                .paddingDp(2));

        btnCalcEtaIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_flag)
                .colorRes(R.color.icon_card_secondary)
                .sizeDp(25)
                .paddingDp(3));

        customerIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(FontAwesome.Icon.faw_briefcase)
                .colorRes(R.color.checkinout_icon)
                .sizeDp(24)
                .paddingDp(2));

        visitTitleIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_bookmark)
                .colorRes(R.color.icon_card_secondary)
                .sizeDp(35)
                .paddingDp(3));

        visitAddressIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_room)
                .colorRes(R.color.icon_card_secondary)
                .sizeDp(35)
                .paddingDp(3));

        visitDateWaitedIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(FontAwesome.Icon.faw_clock)
                .colorRes(R.color.icon_card_secondary)
                .sizeDp(35)
                .paddingDp(3));

        startVisitDateIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(FontAwesome.Icon.faw_arrow_down)
                .colorRes(R.color.icon_card_secondary)
                .sizeDp(35)
                .paddingDp(3));

        endVisitDateIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(FontAwesome.Icon.faw_arrow_up)
                .colorRes(R.color.icon_card_secondary)
                .sizeDp(35)
                .paddingDp(3));

        visitTagsIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_local_offer)
                .colorRes(R.color.icon_card_secondary)
                .sizeDp(35)
                .paddingDp(3));

        visitTypeIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(FontAwesome.Icon.faw_pen_square)
                .colorRes(R.color.checkinout_icon)
                .sizeDp(35)
                .paddingDp(3));

        visitCommentIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_comment)
                .colorRes(R.color.checkinout_icon)
                .sizeDp(35)
                .paddingDp(3));

        visitFormsIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_format_list_numbered)
                .colorRes(R.color.checkinout_icon)
                .sizeDp(35)
                .paddingDp(3));

        moreOptionsIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_more_horiz)
                .colorRes(R.color.btn_color_cancel_normal)
                .sizeDp(25)
                .paddingDp(3));

        // The result icon uses a drawable resource tinted with checkinout_icon instead of an
        // Iconics glyph like the other icons.
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.check_square_solid_36dp);
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.checkinout_icon));
        visitResultIcon.setImageDrawable(drawable);

        // On tablets the info button is hidden and gets no click listener. On other devices it
        // opens CustomerActivity for the customer id that bindCustomer stores in its tag.
        if (ZmApplication.isTablet(context)) {
            infoButtonLayout.setVisibility(View.GONE);
        } else {
            btnInfoIcon.setImageDrawable(new IconicsDrawable(context)
                    .icon(FontAwesome.Icon.faw_briefcase)
                    .colorRes(R.color.btn_color_cancel_normal)
                    .sizeDp(25)
                    .paddingDp(3));

            infoButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the customer id set by bindCustomer. It is null when the visit
                    // has no customer record.
                    Long customerId = (Long) v.getTag();
                    Intent intent = new Intent(context, CustomerActivity.class);
                    intent.putExtra("customerId", customerId);
                    intent.putExtra("accountId", companySession.getAccountId());
                    mainActivity.startActivity(intent);

                }
            });
        }

        moreOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is shown until loadVisit has found a visit, and nothing while the
                // activity reference is missing.
                if (visit == null || mainActivity == null) {
                    return;
                }

                // The tag is the action-code-to-id map set by updateMoreOptions, and
                // PopupMenuAdapter builds the menu rows from it.
                HashMap<Integer, Long> tag = (HashMap) v.getTag();
                PopupMenuAdapter adapter = new PopupMenuAdapter(mainActivity, tag);
                popupWindow = new ListPopupWindow(mainActivity);
                popupWindow.setAdapter(adapter);
                popupWindow.setAnchorView(v);
                // A fixed width of 100 is set first. It is then replaced by the widest measured
                // row, so the popup fits its longest item.
                popupWindow.setWidth(100);
                popupWindow.setContentWidth(GeneralHelper.measureAdapterMaxWidth(mainActivity, adapter));
                popupWindow.setModal(true);
                popupWindow.setOnItemClickListener(itemClickListener);
                popupWindow.show();
            }
        });

        // Each opening of the screen is logged once to the app's own statistics logger and once to
        // Firebase Analytics.
        analytics = FirebaseAnalytics.getInstance(context);
        tracker = new DeviceStatisticLogger(context);
        tracker.logEvent(
                "checkoutReportActivity",
                "Opened",
                ""
        );

        analytics.logEvent("checkoutReportScreen_actSelf__A__open", null);
        return rootView;
    }

    /**
     * Returns no saved state. The visit is found again from the static ids the next time it loads.
     */
    @Override
    protected Bundle buildState() {
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // context is also set in onCreateView. Setting it here gives it a value as soon as the
        // fragment is attached.
        this.context = context;
    }

    /**
     * Static, so it can be called before the fragment exists. Any key missing from args falls back
     * to -1, and a null bundle leaves all three earlier ids unchanged.
     */
    public static void loadArguments(Bundle args) {
        if (args == null) {
            return;
        }
        plannedVisitId = args.getLong("plannedVisitForeignId", -1);
        accomplishedId = args.getLong("accomplishedId", -1);
        visitId = args.getLong("id", -1);
    }

    /**
     * Reloads when the fragment becomes visible after being hidden, so a fragment switched with
     * hide and show still shows current data.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadVisit();
        }
    }

    /**
     * Loads the visit on every start, so returning to the screen rebinds all views from the store.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadVisit();
    }

    /**
     * With no visit the button is hidden, so the popup can never be built without data. Otherwise
     * the tag maps action code 3 to the planned visit foreign id.
     */
    private void updateMoreOptions() {
        if (visit == null) {
            moreOptionsButton.setVisibility(View.GONE);
            return;
        }

        HashMap<Integer, Long> tag = new HashMap<>();
        // 3 is the export action handled by itemClickListener
        tag.put(3, visit.getPlannedVisitForeignId());
        moreOptionsButton.setVisibility(View.VISIBLE);
        moreOptionsButton.setTag(tag);
    }

    /**
     * Draws the view in its current state into a new ARGB_8888 bitmap sized from its last measure.
     * The view must already be measured, because a zero width or height makes createBitmap throw.
     * The bitmap costs four bytes per pixel, so a 1080 by 5000 report takes about 21.6 MB. The
     * layout call reuses the current bounds before drawing.
     */
    public static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Fails at once only when all three ids are negative. An id equal to 0 passes this check but
     * matches no branch below. In that case visit keeps its value from an earlier load, or stays
     * null and the error shows.
     */
    private void loadVisit() {
        if (plannedVisitId < 0 && accomplishedId < 0 && visitId < 0) {
            showConnectionError();
            return;
        }

        // The ids are checked in this order, and each later positive id overwrites the visit found
        // by an earlier one, so the planned visit id wins. Example: visitId 5 and plannedVisitId 9
        // leave the result of getCurrent(9).
        if (visitId > 0) {
            visit = visitRepository.getById(visitId);
        }

        if (accomplishedId > 0) {
            visit = visitRepository.getNext(accomplishedId);
        }

        if (plannedVisitId > 0) {
            visit = visitRepository.getCurrent(plannedVisitId);
        }

        if (visit != null) {
            // The customer is looked up by the visit's customer foreign id. A null result sends
            // bindCustomer to its fallback that uses the check-in reading.
            CustomerInfo customerInfo = CustomerStoreFactory.create(context).getByForeignId(visit.getCustomerForeignId());

            bindCustomer(visit, customerInfo);
            bindVisit(visit);
        } else {
            // A missing visit is reported with the server connection error toast, and the views
            // keep whatever they showed before.
            showConnectionError();
        }
    }

    /**
     * Fills every visit field and then runs the loaders. A field with no source value is hidden,
     * or for start, end, duration, type and result, keeps its previous text.
     */
    private void bindVisit(Visit visit) {
        if (visit == null) {
            return;
        }

        String customVisitTitle = visit.getVisitTitle();

        if (!TextUtils.isEmpty(customVisitTitle)) {
            visitTitleLayout.setVisibility(View.VISIBLE);
            visitTitleText.setText(customVisitTitle);
        } else {
            visitTitleLayout.setVisibility(View.GONE);
        }

        // updateEta reads the visit field, not this parameter. loadVisit passes that same field,
        // so both refer to the same visit.
        updateEta();

        visitHeaderIcon.setImageDrawable(
                new IconicsDrawable(context)
                        .icon(GoogleMaterial.Icon.gmd_check)
                        .colorRes(R.color.white)
                        .sizeDp(30)
                        .paddingDp(7)
        );

        // Check-in and check-out times are seconds, as the secondsToMillis calls below show. A
        // value of 0 or less means that step has no time, and its line is not filled.
        int startVisitTime = visit.getCheckinTime();
        int endVisitTime = visit.getCheckoutTime();

        if (startVisitTime > 0) {
            // Both lines share one template whose |date_started| and |time_started| markers are
            // replaced. Html.fromHtml then renders any markup held in the string resources.
            String startStr = getString(R.string.started_at) + " " + getString(R.string.visit_started_without_desc);
            Date startVisitDateTime = new Date();
            startVisitDateTime.setTime(CommonUtils.secondsToMillis(startVisitTime));

            startStr = startStr.replace("|date_started|", dateFormat.format(startVisitDateTime));
            startStr = startStr.replace("|time_started|", timeFormat.format(startVisitDateTime));

            startVisitDateText.setText(Html.fromHtml(startStr));
        }

        if (endVisitTime > 0) {
            String endStr = getString(R.string.finished_at) + " " + getString(R.string.visit_started_without_desc);
            Date endVisitDateTime = new Date();
            endVisitDateTime.setTime(CommonUtils.secondsToMillis(endVisitTime));

            endStr = endStr.replace("|date_started|", dateFormat.format(endVisitDateTime));
            endStr = endStr.replace("|time_started|", timeFormat.format(endVisitDateTime));

            endVisitDateText.setText(Html.fromHtml(endStr));
        }

        int waitedTime = 0;

        // The wait is the gap in seconds from getWaitTime to check-in. Example: wait 1000 and
        // check-in 4900 give 3900 s, or 65 minutes, shown as 1h5m. A gap of 2700 s gives 45
        // minuto(s). Gaps of 60 s or less, including exactly 60, go to the seconds branch.
        if (visit.getWaitTime() > 0 && visit.getCheckinTime() > 0) {
            visitDateWaitedLayout.setVisibility(View.VISIBLE);
            waitedTime = visit.getCheckinTime() - visit.getWaitTime();

            String waitedStr = getString(R.string.waited_time);

            if (waitedTime > 60) {
                int hours = 0;
                int minutes = waitedTime / 60;

                // Splits whole minutes into hours and leftover minutes, and drops seconds below a
                // full minute. So 3959 s also gives 1h5m.
                if (minutes >= 60) {
                    hours = minutes / 60;
                }

                if (minutes >= 60) {
                    minutes -= hours * 60;
                }

                waitedStr = getString(R.string.waited_time);
                waitedStr = hours > 0 ? waitedStr + " " + hours + "h" + minutes + "m" : waitedStr + " " + minutes + " minuto(s)";
            } else {
                waitedStr = waitedStr + " " + waitedTime + " segundo(s)";
            }

            visitDateWaitedText.setText(waitedStr);
        } else {
            visitDateWaitedLayout.setVisibility(View.GONE);
        }

        String customVisitType = visit.getCustomVisitType();
        long visitTypeId = visit.getVisitTypeId();

        // When both a custom type and a stored type exist, the stored type's result description
        // replaces the custom text. The store is queried with visitTypeId even when only a custom
        // type is set. If neither is set, the view keeps its previous text.
        if (!TextUtils.isEmpty(customVisitType) || visitTypeId > 0) {
            if (!TextUtils.isEmpty(customVisitType)) {
                visitTypeText.setText(customVisitType);
            }

            VisitTypeEntity visitTypeEntity = visitTypeRepository.get(visitTypeId);

            if (visitTypeEntity != null) {
                visitTypeText.setText(visitTypeEntity.getResultDesc());
            }
        }

        String customVisitResult = visit.getCustomVisitResult();
        VisitResult2 visitResult2 = visit.getVisitResult();

        // Same rule as the type: the VisitResult2 description replaces a custom result when both
        // exist, and with neither the previous text stays.
        if (!TextUtils.isEmpty(customVisitResult) || visitResult2 != null) {
            if (!TextUtils.isEmpty(customVisitResult)) {
                visitResultText.setText(customVisitResult);
            }

            if (visitResult2 != null) {
                visitResultText.setText(visitResult2.getDesc());
            }
        }

        // The comment card shows the check-out note and is hidden when the note is empty.
        String checkOutNote = visit.getCheckoutNote();
        if (!TextUtils.isEmpty(checkOutNote)) {
            visitCommentCard.setVisibility(View.VISIBLE);
            visitCommentText.setText(checkOutNote);
        } else {
            visitCommentCard.setVisibility(View.GONE);
        }

        // Duration runs from check-in to check-out and is shown only when both times are set.
        // Example: 1000 and 4725 give 3725 s, formatted as 01:02:05. Hours are not wrapped at 24.
        if (endVisitTime > 0 && startVisitTime > 0) {
            int totalSeconds = endVisitTime - startVisitTime;

            int hours = totalSeconds / 3600;
            int minutes = (totalSeconds % 3600) / 60;
            int seconds = totalSeconds % 60;

            String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);

            visitTimeText.setText(time);
        }

        // Each loader checks visit itself and hides its own card when there is none, so the order
        // of these calls does not change the result.
        loadArrivedPhotos();
        loadCheckinPhotos();
        loadCheckoutPhotos();

        loadTags();
        loadForms();
        updateMoreOptions();

        // Clears rows from any earlier load before the reminder and check-in note rows are added.
        customerVisitInfoLayout.removeAllViews();

        // The reminder row is labelled with the note string. The check-in row below uses
        // getCustomVisitDesc with the checkin_info label.
        String reminder = visit.getReminder();
        if (!TextUtils.isEmpty(reminder)) {
            Drawable reminderIcon = new IconicsDrawable(context)
                    .icon(GoogleMaterial.Icon.gmd_notifications)
                    .colorRes(R.color.checkinout_icon)
                    .sizeDp(35)
                    .paddingDp(3);

            customerVisitInfoLayout.setVisibility(View.VISIBLE);
            addInfoRow(reminderIcon, context.getString(R.string.note), reminder);
        }

        String checkinNote = visit.getCustomVisitDesc();
        if (!TextUtils.isEmpty(checkinNote)) {
            Drawable checkinInfoIcon = new IconicsDrawable(context)
                    .icon(GoogleMaterial.Icon.gmd_info)
                    .colorRes(R.color.checkinout_icon)
                    .sizeDp(35)
                    .paddingDp(3);

            customerVisitInfoLayout.setVisibility(View.VISIBLE);
            addInfoRow(checkinInfoIcon, context.getString(R.string.checkin_info), checkinNote);
        }
    }

    /**
     * Appends one icon, label and value card to customerVisitInfoLayout and makes that layout
     * visible. It returns silently before onCreateView or after the context is gone.
     */
    private void addInfoRow(Drawable drawable, String label, String desc) {
        if (context == null) {
            return;
        }

        if (customerVisitInfoLayout == null) {
            return;
        }

        customerVisitInfoLayout.setVisibility(View.VISIBLE);
        // The row is inflated with the parent so it gets matching layout params but is not
        // attached yet. It is added at the end with 15 dp of bottom padding.
        CardView row = (CardView) layoutInflater.inflate(R.layout.planned_visit_info_cardview_row, customerVisitInfoLayout, false);
        ((CardView) row).setPadding(0, 0, 0, GeneralHelper.dpToPx(15, context));

        ImageView iv_icon = (ImageView) row.findViewById(R.id.ivInfoLabel);
        TextView tv_label = (TextView) row.findViewById(R.id.tvInfoLabel);
        TextView tv_desc = (TextView) row.findViewById(R.id.tvInfoValue);

        iv_icon.setImageDrawable(drawable);
        tv_label.setText(label);
        tv_desc.setText(desc);

        customerVisitInfoLayout.addView(row);
    }

    /**
     * Reads the stored route estimate, keyed by the visit row id as a string. The transit figure
     * is check-in time minus the estimate's status time. Example: check-in 5000 and status time
     * 3200 give 1800, which goes to formatDuration and replaces |time| in the time_transit_eta
     * string.
     */
    private void updateEta() {
        DistanceMatrix travel = GeneralHelper.loadPlannedVisitEta(context, visit.getRowId() + "");

        if (travel == null) {
            btnCalcEtaText.setText(getString(R.string.time_transit_not_calculated));
        } else {
            int totalSeconds = visit.getCheckinTime() - travel.getStatusTime();
            String timeTransitFormated = GeneralHelper.formatDuration(totalSeconds, false);

            String etaStr = getString(R.string.time_transit_eta)
                    .replace("|time|", timeTransitFormated);

            btnCalcEtaText.setText(etaStr);
        }
    }

    private void loadForms() {
        if (visit == null) {
            formsCard.setVisibility(View.GONE);
            return;
        }

        // items1 and items2 come from two queries filtered by visit row and type, and items3 also
        // filters by the result foreign id. A list whose query is skipped stays empty.
        List<Form> items1 = new ArrayList<>();
        List<Form> items2 = new ArrayList<>();
        List<Form> items3 = new ArrayList<>();

        // Type-based forms are fetched only for a non-negative visit type id.
        // Result-based forms are fetched only when the result has a non-negative foreign id.
        if (visit.getVisitTypeId() >= 0) {
            items1 = visitDao.listFilteredDesc(true, true, visit.getRowId(), visit.getVisitTypeId());
            items2 = visitDao.listFiltered(true, true, visit.getRowId(), visit.getVisitTypeId());
        }

        VisitResult2 visitResult2 = visit.getVisitResult();
        if (visitResult2 != null && visitResult2.getVisitResultForeignId() >= 0) {
            items3 = visitDao.listFilteredPaged(true, true, visit.getRowId(), visit.getVisitTypeId(), visitResult2.getVisitResultForeignId());
        }

        // The card is hidden only when all three lists are null or empty.
        if (isListEmpty(items1) && isListEmpty(items2) && isListEmpty(items3)) {
            formsCard.setVisibility(View.GONE);
            return;
        }


        // Rows from an earlier load are removed before the new ones are added, so repeated loads
        // do not duplicate rows.
        formsContentLayout.removeAllViews();
        formsCard.setVisibility(View.VISIBLE);

        // Rows appear in list order: items1, then items2, then items3. A form returned by more
        // than one query appears once per list.
        addQuizRows(items1);
        addQuizRows(items2);
        addQuizRows(items3);
    }

    private static boolean isListEmpty(List<Form> list) {
        return list == null || list.size() <= 0;
    }

    /**
     * Adds one clickable row per form until a form's type does not fit the visit status. The rest
     * of that list is then skipped, but the next list still gets its own pass.
     */
    private void addQuizRows(List<Form> items) {
        if (items == null || items.size() <= 0) {
            return;
        }

        // getPStatus must not be null when a typed form is present, because equalsIgnoreCase is
        // called on it.
        String visitStatus = visit.getPStatus();

        for (Form quiz : items) {
            View row = layoutInflater.inflate(R.layout.quiz_inner_row, formsContentLayout, false);
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            row.setClickable(true);

            // The string from getCustomerName serves as the form type. It is matched by substring
            // in the order checkOut, checkIn, arrival, cancel, and a type matching none keeps the
            // arrived background.
            String type = quiz.getCustomerName();
            int resId = R.drawable.btn_quiz_arrived_selector;

            // A form that does not fit the visit status ends the listing
            if (type.contains("checkOut")) {
                // Check-out forms stop the list while the status is s, soff or w. Check-in forms
                // stop it only on w, and cancel forms stop it unless the status is c. Example:
                // status w with the list [arrival, checkIn, checkOut] shows only the arrival row.
                if (visitStatus.equalsIgnoreCase("s") || visitStatus.equalsIgnoreCase("soff") || visitStatus.equalsIgnoreCase("w")) {
                    break;
                }

                resId = R.drawable.btn_quiz_finished_selector;
            } else if (type.contains("checkIn")) {
                if (visitStatus.equalsIgnoreCase("w")) {
                    break;
                }

                resId = R.drawable.btn_quiz_started_selector;
            } else if (type.contains("arrival")) {
                ;
            } else if (type.contains("cancel")) {
                if (!visitStatus.equalsIgnoreCase("c")) {
                    break;
                }

                resId = R.drawable.btn_quiz_canceled_selector;
            }

            // setBackground exists from API 16 onward, and older devices use the deprecated
            // setBackgroundDrawable instead.
            if (Build.VERSION.SDK_INT >= 16) {
                row.setBackground(ContextCompat.getDrawable(context, resId));
            } else {
                row.setBackgroundDrawable(ContextCompat.getDrawable(context, resId));
            }

            TextView titleView = (TextView) row.findViewById(R.id.tvQuizTitle);
            TextView descView = (TextView) row.findViewById(R.id.tvQuizDesc);

            View divider = row.findViewById(R.id.vDivider);

            // The divider is hidden when either the title or the detail is empty, so it only
            // appears between two visible texts.
            if (TextUtils.isEmpty(quiz.getTitle())) {
                titleView.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            } else {
                String title = "";

                // A start time of 1 adds a leading asterisk to the title, so Survey is shown as *
                // Survey.
                if (quiz.getStartTime() == 1) {
                    title += "* ";
                }

                title += quiz.getTitle();
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }

            if (TextUtils.isEmpty(quiz.getDetail())) {
                descView.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            } else {
                descView.setVisibility(View.VISIBLE);
                descView.setText(quiz.getDetail());
            }

            // The form is stored on the row, and the click handler reads it back from the clicked
            // view.
            row.setTag(quiz);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Form quiz = (Form) view.getTag();
                    if (quiz == null) {
                        return;
                    }

                    // The quiz is opened standalone with the form row id, the current app user id
                    // and the company foreign id.
                    Bundle args = new Bundle();
                    args.putLong("quizID", quiz.getRowId());
                    args.putLong("quizAppUserId", appUserSession.getAppUserId());
                    args.putLong("quizCompanyId", companySession.getCompanyForeignId());

                    String activity;
                    String type = quiz.getCustomerName();

                    // The click handler maps the types "checkOut", "checkIn" and "cancel",
                    // matched as in the row builder, to the quiz activity name. Any other type
                    // opens as arrival.
                    if (type.contains("checkOut")) {
                        activity = "checkout";
                    } else if (type.contains("checkIn")) {
                        activity = "checkin";
                    } else if (type.contains("cancel")) {
                        activity = "cancel";
                    } else {
                        activity = "arrival";
                    }

                    Intent quizIntent = new Intent(context, QuizActivity.class);
                    args.putBoolean("isStandalone", true);
                    args.putString("quizType", activity);
                    quizIntent.putExtras(args);

                    // Started from MainActivity with request code 2626, so the result is delivered
                    // to the activity's onActivityResult, not to this fragment.
                    mainActivity.startActivityForResult(quizIntent, 2626);
                }
            });

            formsContentLayout.addView(row);
        }
    }

    /**
     * Lists the visit's tags as one sentence, and hides the tag row when there are none.
     */
    private void loadTags() {
        if (visit == null) {
            visitTagsLayout.setVisibility(View.GONE);
            return;
        }

        // A VisitStore is created on each call rather than kept in a field like the other stores.
        VisitStore visitsDb = VisitStoreFactory.create(context);
        List<Tag> items = visitsDb.getPlannedVisitTasks(visit.getRowId());

        if (items != null && items.size() > 0) {
            visitTagsText.setText("");
            String tags = "";
            int count = 0;
            int lastIndex = items.size() - 1;

            // Each tag is followed by a comma and space, and the last one by a full stop. Example:
            // [a, b, c] gives a, b, c. and a single tag x gives x.
            for (Tag item : items) {
                tags += item.getTag();

                if (count >= lastIndex) {
                    tags += ".";
                } else {
                    tags += ", ";
                }

                count++;
            }

            if (!TextUtils.isEmpty(tags)) {
                visitTagsLayout.setVisibility(View.VISIBLE);
                visitTagsText.setText(tags);
            }
        } else {
            visitTagsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the photos filtered by the visit row id and the arrived label in a horizontal list, or
     * hides the card when there are none.
     */
    private void loadArrivedPhotos() {
        if (visit == null) {
            attachedImagesArriveCard.setVisibility(View.GONE);
            return;
        }

        List<VisitPhotoPath> items = photoRepository.getByCompanyFiltered(visit.getRowId(), "arrived");
        if (items != null && items.size() > 0) {
            attachedImagesArriveCard.setVisibility(View.VISIBLE);
            attachedImagesArriveText.setText(getString(R.string.service_photos) + " (" + getString(R.string.arrived) + ")");

            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            // Orientation 0 is LinearLayoutManager's horizontal mode, so photos scroll sideways.
            layoutManager.setOrientation(0);
            attachedImagesArriveList.setLayoutManager(layoutManager);

            // The adapter gets the whole list and its size as the item count.
            PhotoAdapter adapter = new PhotoAdapter(mainActivity, self, items, items.size(), true);
            attachedImagesArriveList.setAdapter(adapter);
        } else {
            attachedImagesArriveCard.setVisibility(View.GONE);
        }
    }

    /**
     * Same as the arrived loader, but for photos filtered by checkin.
     */
    private void loadCheckinPhotos() {
        if (visit == null) {
            attachedImagesCheckinCard.setVisibility(View.GONE);
            return;
        }

        List<VisitPhotoPath> items = photoRepository.getByCompanyFiltered(visit.getRowId(), "checkin");
        if (items != null && items.size() > 0) {
            attachedImagesCheckinCard.setVisibility(View.VISIBLE);
            attachedImagesCheckinText.setText(getString(R.string.service_photos) + " (" + getString(R.string.checked_in) + ")");

            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(0);
            attachedImagesCheckinList.setLayoutManager(layoutManager);

            PhotoAdapter adapter = new PhotoAdapter(mainActivity, self, items, items.size(), true);
            attachedImagesCheckinList.setAdapter(adapter);
        } else {
            attachedImagesCheckinCard.setVisibility(View.GONE);
        }
    }

    /**
     * Same as the arrived loader, but for photos filtered by checkout.
     */
    private void loadCheckoutPhotos() {
        if (visit == null) {
            attachedImagesCheckoutCard.setVisibility(View.GONE);
            return;
        }

        List<VisitPhotoPath> items = photoRepository.getByCompanyFiltered(visit.getRowId(), "checkout");
        if (items != null && items.size() > 0) {
            attachedImagesCheckoutCard.setVisibility(View.VISIBLE);
            attachedImagesCheckoutText.setText(getString(R.string.service_photos) + " (" + getString(R.string.checked_out) + ")");

            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(0);
            attachedImagesCheckoutList.setLayoutManager(layoutManager);

            PhotoAdapter adapter = new PhotoAdapter(mainActivity, self, items, items.size(), true);
            attachedImagesCheckoutList.setAdapter(adapter);
        } else {
            attachedImagesCheckoutCard.setVisibility(View.GONE);
        }
    }


    /**
     * With a customer record, shows its name, code and formatted address. Without one, falls back
     * to the visit's custom customer name and the check-in reading's address.
     */
    private void bindCustomer(Visit visit, CustomerInfo customer) {
        if (customer == null) {
            Reading2 reading = visit.getReadingCheckin();
            String notFoundAddress = getString(R.string.profile_addr_notfound);

            // If there is no check-in reading, the address text is left as it was.
            if (reading != null) {
                String visitAddress = reading.getAddress();
                // An empty address, or the not-found placeholder itself, triggers reverse
                // geocoding from the reading's location when one exists.
                if (TextUtils.isEmpty(visitAddress) || visitAddress.equalsIgnoreCase(notFoundAddress)) {
                    Location location = reading.getLocation();
                    if (location != null) {
                        // Geocoding runs on a new background thread, and the result is posted back
                        // through runOnUiThread because views may only be changed on the main
                        // thread.
                        new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        final String address = GeneralHelper.getAddressFromLocation(context, location, true);
                                        mainActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                customerAddressText.setText(address);
                                            }
                                        });
                                    }
                                }
                        ).start();
                    } else {
                        customerAddressText.setText(notFoundAddress);
                    }
                } else {
                    customerAddressText.setText(visitAddress);
                }
            }

            // Clearing the tag makes the info button pass a null customer id.
            infoButtonLayout.setTag(null);
            customerNameText.setText(visit.getCustomCustomer());
            return;
        }

        String title = customer.getName();
        String code = customer.getForeignCode();

        // A customer code is put in front of the name. Example: code A12 and name Shop give A12 -
        // Shop.
        if (!TextUtils.isEmpty(code)) {
            title = code + " - " + title;
        }

        // This tag is the customer id read by the info button. It is set here when a customer
        // record exists and cleared above when none does.
        infoButtonLayout.setTag(customer.getId());
        customerNameText.setText(title);
        customerAddressText.setText(customer.formatAddress(context));
    }

    /**
     * Cancels any toast still showing before making a new one, so repeated failures replace the
     * message instead of queueing more toasts.
     */
    private void showConnectionError() {
        dismissProgress(false);

        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, R.string.error_connect_to_server, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Dismisses the progress dialog only when one exists and is showing.
     */
    private void dismissProgress(boolean enableMenu) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
