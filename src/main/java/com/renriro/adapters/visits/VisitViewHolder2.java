/*
 * Binds one visit card in a RecyclerView list and turns taps on its parts into navigation. Taps
 * open check-in, check-out, cancel-report or patient fragments through MainActivity, or start the
 * visit service, scheduling and customer activities. Each click handler reads the Visit from the
 * tag of the tapped view or of its parent. It then picks a target from the visit's row id, its
 * status letter and the app's patient mode. When a finished visit's record is not in the company
 * store, openVisit shows a loading state, starts a sync on a background thread and registers the
 * holder on the default EventBus. The PhaseHolder and CountHolder handlers then continue that
 * chain on the main thread, steered by the syncPending and loadPending flags and the static
 * lastAccomplishedId, and unregister the holder when it ends.
 */
package com.renriro.adapters.visits;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.PopupMenuAdapter;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.renriro.ui.activities.CustomerActivity;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.activities.ScheduleVisit;
import com.renriro.ui.activities.VisitServiceActivity;
import com.renriro.ui.fragments.IncompleteRegisterFragment;
import com.renriro.ui.fragments.patient.PatientMainFragment;
import com.renriro.ui.fragments.visit.cancel.CancelFragment;
import com.renriro.ui.fragments.visit.cancel.CancelReportFragment;
import com.renriro.ui.fragments.visit.checkin.CheckinFragment;
import com.renriro.ui.fragments.visit.checkout.CheckoutFragment;
import com.renriro.ui.fragments.visit.checkout.CheckoutMainFragment;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.company.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.CustomerVisitInfo;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.engine.CountHolder;
import com.brarinix.zoemob.api.engine.PhaseHolder;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.zlifecare.R;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds view references filled once in the constructor. The Visit shown is not a field; it is read
 * from view tags on each tap, so the handlers act on whatever visit the tags carry at that moment.
 */
public final class VisitViewHolder2 extends RecyclerView.ViewHolder {

    private MainActivity activity;
    public View card;
    public TextView orderText;
    public TextView customerNameText;
    public TextView addressText;
    public TextView visitDateText;
    public TextView titleText;
    public TextView dateText;
    public TextView outDateText;
    public TextView detailsText;
    public LinearLayout finishedButton;
    public LinearLayout checkInButton;
    public LinearLayout checkWaitButton;
    public LinearLayout checkOutButton;
    public LinearLayout expiredButton;
    public LinearLayout canceledButton;
    public FrameLayout detailsButton;
    public FrameLayout continueButton;
    public LinearLayout actionButtons;
    /**
     * Replaced by a new window on each more-options tap; onItemClickListener dismisses whichever
     * window was created last.
     */
    private ListPopupWindow popupWindow;
    public TextView scheduledByText;
    public LinearLayout scheduledByLayout;
    public LinearLayout categoriesLayout;
    public LinearLayout extraFieldsLayout;
    public LinearLayout dateLayout;
    public LinearLayout outDateLayout;
    public TextView categoryText;
    public LinearLayout moreOptionsButton;
    /**
     * Ids passed on as extras: accountId to the customer screen, and appUserId and companyId (the
     * latter as a string) to the visit service screen.
     */
    private Long accountId;
    private Long companyId;
    private Long appUserId;
    /**
     * Set when a full syncAll was started from here. The PhaseHolder handler goes on to the range
     * sync only while this is true, and clears it.
     */
    private boolean syncPending = false;
    /**
     * Set when a range sync starts. The CountHolder handler acts only while this is true and
     * clears it in each of its branches.
     */
    private boolean loadPending = false;
    /**
     * Static, so it is shared by every holder. It keeps the accomplished id from the most recent
     * openVisit call on any card, or null when that visit had none. The CountHolder handler reads
     * it after the range sync.
     */
    private static Long lastAccomplishedId;
    /**
     * Kept so a new message can cancel the one still on screen, instead of queuing behind it on
     * repeated taps.
     */
    private Toast toast;

    /**
     * The layout must contain every id looked up below. findViewById returns null for a missing
     * id, and the setOnClickListener calls would then throw.
     */
    public VisitViewHolder2(final MainActivity activity, final View item, Long accountId, Long companyId, Long appUserId) {
        super(item);
        this.activity = activity;

        this.card = item;

        this.accountId = accountId;
        this.companyId = companyId;
        this.appUserId = appUserId;

        this.orderText = item.findViewById(R.id.tvVisitCustomerOrder);
        this.customerNameText = item.findViewById(R.id.tvVisitCustomerName);
        this.addressText = item.findViewById(R.id.tvVisitCustomerAddress);
        this.visitDateText = item.findViewById(R.id.tvVisitDate);
        this.titleText = item.findViewById(R.id.tvVisitTitle);
        this.dateText = item.findViewById(R.id.tvDate);
        this.outDateText = item.findViewById(R.id.tvOutDate);
        this.detailsText = item.findViewById(R.id.tvSeeDetails);
        this.finishedButton = item.findViewById(R.id.btnVisitFinished);
        this.checkInButton = item.findViewById(R.id.btnCheckIn);
        this.checkWaitButton = item.findViewById(R.id.btnCheckWait);
        this.checkOutButton = item.findViewById(R.id.btnCheckOut);
        this.expiredButton = item.findViewById(R.id.btnExpired);
        this.canceledButton = item.findViewById(R.id.btnVisitCanceled);
        this.detailsButton = item.findViewById(R.id.btnSeeDetails);
        this.continueButton = item.findViewById(R.id.btnContinue);
        this.actionButtons = item.findViewById(R.id.llActionButtons);
        this.scheduledByText = item.findViewById(R.id.tvScheduledBy);
        this.scheduledByLayout = item.findViewById(R.id.llScheduledBy);
        this.categoriesLayout = item.findViewById(R.id.llCategories);
        this.extraFieldsLayout = item.findViewById(R.id.llExtraFields);
        this.dateLayout = item.findViewById(R.id.llDate);
        this.outDateLayout  = item.findViewById(R.id.llOutDate);
        this.categoryText = item.findViewById(R.id.tvCategory);
        this.moreOptionsButton = item.findViewById(R.id.btnMoreOptions);
        // The listener fields are declared below the constructor, but field initializers run
        // before the constructor body, so they are already set here. The card and the canceled
        // badge share a handler that reads the Visit from the tapped view itself. The other
        // buttons' handlers read it from the button's parent.
        this.card.setOnClickListener(this.onVisitClickListener);
        this.finishedButton.setOnClickListener(this.onActionClickListener);
        this.checkInButton.setOnClickListener(this.onCheckClickListener);
        this.checkWaitButton.setOnClickListener(this.onCheckClickListener);
        this.continueButton.setOnClickListener(this.onActionClickListener);
        this.checkOutButton.setOnClickListener(this.onActionClickListener);
        this.canceledButton.setOnClickListener(this.onVisitClickListener);
        this.detailsButton.setOnClickListener(this.onDetailsClickListener);

        ImageView icon = item.findViewById(R.id.ivScheduledBy);
        // Each Iconics icon is drawn from a font glyph at 35dp with 3dp padding in the secondary
        // card color.
        icon.setImageDrawable(new IconicsDrawable(activity).icon(GoogleMaterial.Icon.gmd_person).colorRes(R.color.icon_card_secondary).sizeDp(35).paddingDp(3));

        icon = item.findViewById(R.id.ivCategory);
        icon.setImageDrawable(new IconicsDrawable(activity).icon(FontAwesome.Icon.faw_tags).colorRes(R.color.icon_card_secondary).sizeDp(35).paddingDp(3));

        icon = item.findViewById(R.id.ivVisitDate);
        icon.setImageDrawable(new IconicsDrawable(activity).icon(GoogleMaterial.Icon.gmd_today).colorRes(R.color.icon_card_secondary).sizeDp(35).paddingDp(3));

        icon = item.findViewById(R.id.ivIconDate);
        icon.setImageDrawable(new IconicsDrawable(activity).icon(FontAwesome.Icon.faw_arrow_down).colorRes(R.color.icon_card_secondary).sizeDp(35).paddingDp(3));

        icon = item.findViewById(R.id.ivIconOutDate);
        icon.setImageDrawable(new IconicsDrawable(activity).icon(FontAwesome.Icon.faw_arrow_up).colorRes(R.color.icon_card_secondary).sizeDp(35).paddingDp(3));

        icon = item.findViewById(R.id.ivVisitCustomerAddress);
        icon.setImageDrawable(new IconicsDrawable(activity).icon(GoogleMaterial.Icon.gmd_room).colorRes(R.color.icon_card_secondary).sizeDp(35).paddingDp(3));

        // These drawables are built once. The clock one is set on the check-in, check-out and
        // check-wait icons alike.
        IconicsDrawable icon1 = new IconicsDrawable(activity).icon(FontAwesome.Icon.faw_clock).colorRes(R.color.white).sizeDp(25).paddingDp(3);
        IconicsDrawable icon2 = new IconicsDrawable(activity).icon(GoogleMaterial.Icon.gmd_clear).colorRes(R.color.white).sizeDp(25).paddingDp(4);
        IconicsDrawable icon3 = new IconicsDrawable(activity).icon(GoogleMaterial.Icon.gmd_done).colorRes(R.color.white).sizeDp(25).paddingDp(3);

        icon = item.findViewById(R.id.ivBtnCheckin);
        icon.setImageDrawable(icon1);

        icon = item.findViewById(R.id.ivBtnCheckout);
        icon.setImageDrawable(icon1);

        icon = item.findViewById(R.id.ivBtnCheckwait);
        icon.setImageDrawable(icon1);

        icon = item.findViewById(R.id.ivVisitCanceled);
        icon.setImageDrawable(icon2);

        icon = item.findViewById(R.id.ivVisitFinished);
        icon.setImageDrawable(icon3);

        icon = item.findViewById(R.id.ivbtnMoreOptions);
        icon.setImageDrawable(new IconicsDrawable(activity).icon(GoogleMaterial.Icon.gmd_more_horiz).colorRes(R.color.btn_color_secondary_icon).sizeDp(25).paddingDp(3));

        // Shows a popup menu whose entries come from the button's own tag, a map handed to
        // PopupMenuAdapter.
        this.moreOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The Visit sits on the button's grandparent, which must be a LinearLayout or the
                // cast throws. Here it only decides whether the menu opens.
                Visit visit = (Visit) ((LinearLayout) v.getParent().getParent()).getTag();

                if (visit != null) {

                    if (activity != null) {

                        HashMap items = (HashMap) v.getTag();
                        PopupMenuAdapter adapter1 = new PopupMenuAdapter(activity, items);

                        popupWindow = new ListPopupWindow(activity);
                        popupWindow.setAdapter( adapter1 );
                        popupWindow.setAnchorView( v );
                        // setContentWidth below replaces this width with the widest measured row,
                        // so the popup fits its longest entry.
                        popupWindow.setWidth(100);
                        popupWindow.setContentWidth( GeneralHelper.measureAdapterMaxWidth(activity, adapter1) );
                        // Modal, so the popup takes focus and a tap outside it closes it.
                        popupWindow.setModal(true);
                        popupWindow.setOnItemClickListener(onItemClickListener);

                        popupWindow.show();
                    }
                }
            }
        });

    }

    /**
     * Opens the service screen for a visit that has an accomplished record, syncing first when
     * needed. There are three outcomes. If the record is in the company store,
     * VisitServiceActivity starts at once under request code 1092. If the id is valid but the
     * store lacks it, only the date range is resynced. If the visit has no id at zero or above, a
     * full sync runs first.
     */
    private void openVisit(final Visit visit) {

        // Company registration is still incomplete
        if (this.activity.getCurrentCompany().getStatus().equalsIgnoreCase("e")) {
            this.activity.showFragment(new IncompleteRegisterFragment());
        } else {

            Long accomplishedId = visit.getAccomplishedId();

            // Minus one and any lower value count as no record, the same as null.
            if (accomplishedId != null && accomplishedId > -1) {

                final CustomerVisitInfo cvi = CompanyStoreFactory.create(this.activity).getById(visit.getAccomplishedId());

                // Stored whether or not the record was found, so the CountHolder handler can look
                // up the same id again after the sync.
                lastAccomplishedId = visit.getAccomplishedId();

                if (cvi != null) {

                    final Intent intent = new Intent(activity, VisitServiceActivity.class);

                    intent.putExtra("appUserId", this.appUserId);
                    intent.putExtra("companyId", String.valueOf(this.companyId));
                    // The extra is the record's own accomplished visit id, not the planned visit's
                    // row id.
                    intent.putExtra("accomplishedVisitId", cvi.getAccomplishedVisitId());
                    intent.putExtra("popFragmentIncomplete", false);

                    activity.startActivityForResult(intent, 1092);

                } else {
                    fetchVisits(true);
                }


            } else {
                // Cleared so the chain does not reuse an id left by an earlier visit. Trace for
                // this case: syncAll runs, a PhaseHolder phase 3 or 4 calls fetchVisits(true), and
                // the first CountHolder event then finds no id, hides the loading state and calls
                // openScreen(10003L).
                lastAccomplishedId = null;
                fetchVisits(false);
            }
        }

    }

    /**
     * Runs the store sync on a new thread, keeping that work off the main thread. The loading
     * indicator stays on until a branch of the CountHolder handler turns it off. A fetchNow of
     * false runs a full planned-visit sync; true runs a ten-day range sync on the company store.
     */
    private void fetchVisits(final boolean fetchNow) {

        this.activity.showLoading(true);

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (!fetchNow) {

                    // Registered from the worker thread before the sync starts. The handlers still
                    // run on the main thread because of ThreadMode.MAIN, so they may touch the UI.
                    EventBus.getDefault().register(selfRef);

                    // Set before syncAll() starts, so the PhaseHolder handler only reloads when
                    // this sync was started here.
                    syncPending = true;

                    PlannedVisitStoreFactory.create(activity).syncAll();

                } else {

                    // Set before syncRange() starts; the CountHolder handler ignores events while
                    // this is false.
                    loadPending = true;

                    // Reload visits from ten days before to ten days after now
                    int initDate = CommonUtils.currentSeconds() - (10 * 24 * 60 * 60);
                    int endDate = CommonUtils.currentSeconds() + (10 * 24 * 60 * 60);

                    // Registered after loadPending is set, so a CountHolder event that arrives
                    // right away is acted on.
                    EventBus.getDefault().register(selfRef);

                    CompanyStoreFactory.create(activity).syncRange(initDate, endDate);

                }

            }
        }).start();

    }

    /**
     * Handles taps on the whole card and on the canceled badge; both views carry the Visit in
     * their own tag. Row ids -15 and -10 only show a message, and any other visit is routed by its
     * status letter.
     */
    private View.OnClickListener onVisitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Visit visit = (Visit)view.getTag();
            if (visit != null && activity != null) {

                // Row id -15 marks an expired visit, -10 one not yet available
                if (visit.getRowId() == -15) {

                    if (toast != null) {
                        toast.cancel();
                    }

                    toast = Toast.makeText(activity, activity.getString(R.string.expired), Toast.LENGTH_SHORT);
                    toast.show();

                } else if (visit.getRowId() == -10) {

                    if (toast != null) {
                        toast.cancel();
                    }

                    toast = Toast.makeText(activity, activity.getString(R.string.visit_available_planned_day), Toast.LENGTH_SHORT);
                    toast.show();

                } else {

                    // Status routing ignores case. p or w goes to check-in, c to the cancel
                    // report, f or foff to openVisit, and any other letter to check-out.
                    String status = visit.getPStatus();

                    // plannedVisitId and id both carry the row id here.
                    Bundle args = new Bundle();
                    args.putLong("plannedVisitId", visit.getRowId());
                    args.putLong("accomplishedId", visit.getAccomplishedId());
                    args.putLong("id", visit.getRowId());

                    if (status.equalsIgnoreCase("p") || status.equalsIgnoreCase("w")) {

                        // Patient mode swaps the check-in screen for PatientMainFragment with the
                        // same arguments.
                        if (ZmApplication.isPatientMode(activity)) {
                            PatientMainFragment patientMainFrag = new PatientMainFragment();
                            // The arguments go through a static method of the fragment class, not
                            // setArguments on the new instance.
                            PatientMainFragment.readArguments(args);
                            activity.showFragment(patientMainFrag);
                        } else {
                            CheckinFragment checkinFrag = new CheckinFragment();
                            CheckinFragment.readArguments(args);
                            activity.showFragment(checkinFrag);
                        }

                    } else if (status.equalsIgnoreCase("c")) {

                        CancelReportFragment cancelFrag = new CancelReportFragment();
                        CancelReportFragment.loadArguments(args);

                        activity.showFragment(cancelFrag);

                    } else {
                        boolean isFinished = (visit.getPStatus().equalsIgnoreCase("f") || visit.getPStatus().equalsIgnoreCase("foff"));

                        if (isFinished) {
                            openVisit(visit);
                        } else {

                            if (ZmApplication.isPatientMode(activity)) {
                                CheckoutMainFragment checkoutMainFragment = new CheckoutMainFragment();
                                checkoutMainFragment.readArguments(args);
                                activity.showFragment(checkoutMainFragment);
                            } else {
                                CheckoutFragment checkoutFrag = new CheckoutFragment();
                                CheckoutFragment.loadVisitIds(args);
                                activity.showFragment(checkoutFrag);
                            }

                        }

                    }

                }

            }

        }

    };

    /**
     * Opens the visit through openVisit whatever its status. Unlike the card handler, it does not
     * filter row ids -15 and -10. The Visit is read from the button's parent, which must be a
     * LinearLayout.
     */
    private View.OnClickListener onDetailsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            LinearLayout parent = (LinearLayout)view.getParent();

            Visit visit = (Visit)parent.getTag();
            if (visit != null && activity != null) {
                openVisit(visit);
            }

        }

    };

    /**
     * Shared by the check-in and check-wait buttons. Both go straight to check-in, or
     * PatientMainFragment in patient mode, with only the row id as plannedVisitId and without
     * looking at the status.
     */
    private View.OnClickListener onCheckClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            LinearLayout parent = (LinearLayout)view.getParent();

            Visit visit = (Visit)parent.getTag();
            if (visit != null && activity != null) {
                Bundle args = new Bundle();
                args.putLong("plannedVisitId", visit.getRowId());

                if (ZmApplication.isPatientMode(activity)) {
                    PatientMainFragment patientMainFrag = new PatientMainFragment();
                    PatientMainFragment.readArguments(args);
                    activity.showFragment(patientMainFrag);
                } else {
                    CheckinFragment checkinFrag = new CheckinFragment();
                    CheckinFragment.readArguments(args);
                    activity.showFragment(checkinFrag);
                }

            }

        }

    };

    /**
     * Shared by the finished, continue and check-out buttons. Finished visits (f or foff) go to
     * openVisit; any other status opens the check-out screen, which is CheckoutMainFragment in
     * patient mode.
     */
    private View.OnClickListener onActionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            LinearLayout parent = (LinearLayout)view.getParent();

            Visit visit = (Visit)parent.getTag();

            if (visit != null && activity != null) {

                // Unlike the card handler, the planned visit key here is the foreign id, stored
                // under plannedVisitForeignId.
                Bundle args = new Bundle();
                args.putLong("plannedVisitForeignId", visit.getPlannedVisitForeignId());
                args.putLong("accomplishedId", visit.getAccomplishedId());
                args.putLong("id", visit.getRowId());

                boolean isFinished = (visit.getPStatus().equalsIgnoreCase("f") || visit.getPStatus().equalsIgnoreCase("foff"));

                if (isFinished) {
                    openVisit(visit);
                } else {

                    if (ZmApplication.isPatientMode(activity)) {
                        CheckoutMainFragment checkoutMainFragment = new CheckoutMainFragment();
                        checkoutMainFragment.readArguments(args);
                        activity.showFragment(checkoutMainFragment);
                    } else {
                        CheckoutFragment checkoutFragment = new CheckoutFragment();
                        CheckoutFragment.loadVisitIds(args);
                        activity.showFragment(checkoutFragment);
                    }

                }

            }

        }

    };

    /**
     * Each menu row's tvDesc view carries a MenuItem2. Its action code picks the target and its
     * value is the id that target needs. 2 opens CancelFragment with the value as visitId. 1
     * starts ScheduleVisit for a result under request code 1090, with the value as visitId. 0
     * starts CustomerActivity with the value as customerId. Any other code only closes the popup.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Dismissed first, so the popup is gone whichever screen follows.
            popupWindow.dismiss();

            View tv = view.findViewById(R.id.tvDesc);
            PopupMenuAdapter.MenuItem2 item = (PopupMenuAdapter.MenuItem2)tv.getTag();

            Bundle args = new Bundle();

            if (item.getAction() == 2) {

                CancelFragment cancelFragment = new CancelFragment();
                args.putLong("visitId", item.getValue());
                CancelFragment.readVisitId(args);
                activity.showFragment(cancelFragment);

            } else if (item.getAction() == 1) {

                Intent intent = new Intent(activity, ScheduleVisit.class);
                // The app user id comes from the activity's current user, not from the appUserId
                // field passed to the constructor.
                args.putLong("appUserId", activity.getCurrentAppUser().getAppUserId());
                args.putLong("visitId", item.getValue());

                intent.putExtras(args);
                activity.startActivityForResult(intent, 1090);

            } else if (item.getAction() == 0) {

                Intent intent = new Intent(activity, CustomerActivity.class);
                intent.putExtra("customerId", item.getValue());
                intent.putExtra("accountId", accountId);

                activity.startActivity(intent);

            }

        }
    };

    /**
     * Inside the anonymous Runnable, this means the Runnable, so registration uses this field to
     * refer to the holder. Field initializers run before the constructor body, so it is set before
     * any tap.
     */
    private VisitViewHolder2 selfRef = this;

    /**
     * Ends the wait for a full sync. Phases 3 and 4 unregister the holder and, if this holder
     * started syncAll, begin the range sync. Any other phase leaves the holder registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PhaseHolder data) {
        if (data.getPhase() == 3 || data.getPhase() == 4) {

            // Unregistering before fetchVisits(true) matters: that call registers the holder
            // again, and EventBus rejects registering a subscriber that is already registered.
            EventBus.getDefault().unregister(selfRef);

            if (syncPending) {

                syncPending = false;

                fetchVisits(true);
            }

        }
    }

    /**
     * Ends the wait for a range sync. While loadPending is set, the first CountHolder event
     * unregisters the holder, hides the loading state and clears the flag. It then starts
     * VisitServiceActivity under request code 1092 if the stored accomplished id now resolves in
     * the store, and otherwise calls openScreen(10003L).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CountHolder data) {

        if (loadPending) {

            // This uses the id stored by the last openVisit call, since the event itself
            // carries no visit.
            if (lastAccomplishedId != null && lastAccomplishedId >= 0) {

                final CustomerVisitInfo cvi = CompanyStoreFactory.create(this.activity).getById(lastAccomplishedId);

                if (cvi != null) {

                    EventBus.getDefault().unregister(selfRef);

                    activity.showLoading(false);

                    loadPending = false;

                    Intent intent = new Intent(activity, VisitServiceActivity.class);

                    intent.putExtra("appUserId", this.appUserId);
                    intent.putExtra("companyId", String.valueOf(this.companyId));
                    intent.putExtra("accomplishedVisitId", lastAccomplishedId);

                    activity.startActivityForResult(intent, 1092);

                } else {

                    EventBus.getDefault().unregister(selfRef);

                    activity.showLoading(false);

                    loadPending = false;

                    activity.openScreen(10003L);

                }

            } else {

                EventBus.getDefault().unregister(selfRef);

                activity.showLoading(false);

                loadPending = false;

                activity.openScreen(10003L);

            }

        }
    }

}
