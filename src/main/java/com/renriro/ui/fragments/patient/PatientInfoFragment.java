/*
 * Shows one patient inside a parent fragment, either a PatientMainFragment or a
 * CheckoutMainFragment, which supplies the customer, the planned visit and the company. On resume,
 * or when shown again, loadPatient takes the customer from the parent and fills in the name, the
 * address, a lite-mode map marker, extra fields parsed from JSON and the contact rows.
 * setupCheckinButton then reads the visit and offers check-in, and loadVisitStatus asks the server
 * for a refresh whose reply reloads the patient from cache. Check-in marks the visit as started,
 * saves and syncs it, schedules task reminder alarms and pops the fragment, but first waits for
 * GPS if the last location reading is stale. The marker data passes from loadPatient to
 * updateMapMarker through the root view's tag.
 */
package com.renriro.ui.fragments.patient;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.renriro.app.BaseFragment;
import com.renriro.general.DiskUtil;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.renriro.general.ZmTaskReceiver;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.dialogs.GpsAppDialog;
import com.renriro.ui.fragments.visit.checkout.CheckoutMainFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.squareup.picasso.Picasso;
import com.brarinix.zoemob.api.contact.ContactStoreFactory;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.dataAcquirer.LocationEngine;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.Contact2;
import com.brarinix.zoemob.api.db.ContactMethod;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.db.Task2;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.readings.ReadingStore;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.task.TaskStoreFactory;
import com.brarinix.zoemob.api.transfer.s3.S3Clients;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every cast of parentFragment expects one of two parent types: anything that is not a
 * PatientMainFragment is cast to CheckoutMainFragment in loadPatient, setupCheckinButton and
 * downloadPhoto.
 */
public class PatientInfoFragment extends BaseFragment {
    /**
     * Set from getActivity() in onCreateView. The listeners, dialogs and store factories all use
     * it, so they need onCreateView to have run first.
     */
    Context context;

    /**
     * The host activity, cast once. It is used only to pop this fragment after a check-in or after
     * the GPS timeout alert.
     */
    MainActivity mainActivity;

    /**
     * The system layout inflater from onCreateView, used for contact rows, contact method rows and
     * visit info rows.
     */
    private LayoutInflater inflater;

    /**
     * Containers looked up in the inflated layout. loadPatient, renderExtraFields, renderContacts
     * and showVisitNote rebuild their children on each reload.
     */
    private LinearLayout contactsLayout;
    private LinearLayout teamLayout;
    private View teamDivider;
    private LinearLayout customerTeamLayout;
    private LinearLayout checkinButtonWrapper;
    private LinearLayout extraFieldsLayout;
    private TextView nameView;
    private TextView addressView;
    private ImageView photoView;
    private View visitInfoDivider;
    private LinearLayout visitInfoLayout;

    //Drawables
    private Drawable birthdayIcon;
    /**
     * Shared by every contact method row. Email types get the email icon, phone-like types get the
     * phone icon, and any other type gets the copy icon.
     */
    private Drawable contactEmailIcon;
    private Drawable contactPhoneIcon;
    private Drawable contactCopyIcon;
    /**
     * Shown in photoView until showPhoto loads a cached or downloaded photo over it.
     */
    private Drawable placeholderIcon;

    /**
     * Null until the map fragment calls back. updateMapMarker does nothing while it is null, which
     * is why onMapReady calls it again.
     */
    private GoogleMap map;

    /**
     * The enclosing fragment, read in onCreateView and used as the source of the customer, visit
     * and company.
     */
    private BaseFragment parentFragment;
    /**
     * The last customer returned by the parent. While it is null, loadVisitStatus sends no
     * request.
     */
    private CustomerInfo customer;

    // Data Acquirer
    private LocationEngine dataAcquirer;

    /**
     * The planned visit read from the parent by setupCheckinButton. Both check-in paths change and
     * save this same object.
     */
    Visit visit;

    //View
    private View rootView;

    //Device location details
    private ZmApplication app;

    //Repositories
    SettingsStore settings;
    /**
     * Reading store. Both check-in paths look up the latest reading for the device id kept in
     * settings.
     */
    ReadingStore deviceLocationRepository;
    /**
     * Saves the checked-in visit with insertCommit and then pushes changes with syncAll.
     */
    PlannedVisitStore visitService;
    /**
     * Used only by loadVisitStatus to request a server copy of the customer.
     */
    private CustomerStore customerRepository;

    /**
     * Shown only for a visit whose status is p; its click opens the check-in confirmation.
     */
    private LinearLayout checkinButton;
    // Reloads the patient when the customer store reports a result
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg == null) return;
            // Only message code 49 triggers a reload, and any other code is ignored. The reload
            // passes true for fromCache, while onResume and onHiddenChanged pass false.
            switch (msg.what){
                case 49:
                    loadPatient(true);
            }
        }
    };
    /**
     * Reset to false at the start of each renderExtraFields pass and set to true once a download
     * has started. At most one download therefore starts per pass, even when several image fields
     * exist; a photo found on disk leaves the flag false.
     */
    private boolean photoDownloading = false;
    /**
     * Created on the first GPS wait and reused afterwards. The 45-second timer checks whether it
     * is still showing to decide whether to report a GPS problem.
     */
    private ProgressDialog progressDialog;
    /**
     * Null until loadPatient has loaded a customer. The directions click unboxes both values, so
     * it does nothing until a customer is loaded.
     */
    private Double customerLat;
    private Double customerLon;

    /**
     * Keeps the last copy confirmation so that a new copy cancels it before showing another,
     * instead of queuing toasts.
     */
    private Toast toast;

    /**
     * Copies the value in the view's tag to the clipboard under the label ContactValue.
     * renderContacts sets the tag to the contact method value. A null or empty tag does nothing.
     */
    private View.OnClickListener contactCopyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String value = (String) v.getTag();
            if (!TextUtils.isEmpty(value)) {
                //Get the application context
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                //Creates a new text clip to put on the clipboard
                android.content.ClipData clip = android.content.ClipData.newPlainText("ContactValue", value);

                //Set the clipboard's primary clip.
                clipboard.setPrimaryClip(clip);

                if (toast != null) {
                    toast.cancel();
                }

                // The confirmation string is a format that receives the copied value, so the toast
                // repeats what was copied.
                toast = Toast.makeText(context, String.format(context.getString(R.string.clipboard_copy_successful), value), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    };

    /**
     * Does the same copy as the click listener, but is attached to the value text instead of the
     * action icon. It returns false, so the long click is not reported as consumed.
     */
    private View.OnLongClickListener contactCopyLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            String value = (String) v.getTag();
            if (!TextUtils.isEmpty(value)) {
                //Get the application context
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                //Creates a new text clip to put on the clipboard
                android.content.ClipData clip = android.content.ClipData.newPlainText("ContactValue", value);

                //Set the clipboard's primary clip.
                clipboard.setPrimaryClip(clip);

                if (toast != null) {
                    toast.cancel();
                }

                toast = Toast.makeText(context, String.format(context.getString(R.string.clipboard_copy_successful), value), Toast.LENGTH_SHORT);
                toast.show();
            }
            return false;
        }
    };

    /**
     * Dials the tag value, which is the raw contact method text, through GeneralHelper.dialPhone.
     */
    private View.OnClickListener phoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String number = (String) v.getTag();
            GeneralHelper.dialPhone(context, number);
        }
    };

    /**
     * Opens an email to the single address held in the tag. An empty tag returns before
     * GeneralHelper.sendEmail is called.
     */
    private View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String email = (String) v.getTag();
            if (TextUtils.isEmpty(email)) {
                return;
            }
            GeneralHelper.sendEmail(context, new String[]{email});
        }
    };

    /**
     * Action icon that opens the directions dialog; its icon and listener are set in onCreateView.
     */
    private ImageView directionsView;

    /**
     * Opens GpsAppDialog in the child fragment manager, passing the customer's name and
     * coordinates as arguments.
     */
    private View.OnClickListener directionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            FragmentManager fragmentManager = getChildFragmentManager();

            if (customerLat == null || customerLon == null) {
                return;
            }

            android.os.Bundle params = new android.os.Bundle();
            params.putString("customerName", customerName);
            params.putDouble("customerLat", customerLat);
            params.putDouble("customerLon", customerLon);

            GpsAppDialog gpsAppDialog = new GpsAppDialog();
            gpsAppDialog.setArguments(params);
            gpsAppDialog.show(fragmentManager, GpsAppDialog.class.getSimpleName());
        }
    };

    /**
     * Set by loadPatient together with the coordinates and passed to GpsAppDialog as customerName.
     */
    private String customerName;


    /**
     * Empty public constructor, as the framework needs one to recreate the fragment.
     */
    public PatientInfoFragment() {
    }

    // Creates the fragment view
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // If a view from an earlier onCreateView is still attached, it is detached from its parent
        // before a new view is inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) (rootView.getParent());
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // If inflation throws InflateException, the error is only logged and rootView keeps its
        // previous value; the lookups below then use that value.
        try {
            rootView = inflater.inflate(R.layout.patient_info_fragment, container, false);
        } catch (InflateException e) {
            Logger.log(getClass().getName(), "Error inflating view!");
        }

        // The activity becomes the context for stores, icons, dialogs and toasts.
        context = getActivity();
        this.mainActivity = (MainActivity) getActivity();

        // Store instances are created again on every view creation from the activity context.
        settings = SettingsFactory.create(context);
        deviceLocationRepository = ReadingStoreFactory.create(context);
        visitService = PlannedVisitStoreFactory.create(context);
        customerRepository = CustomerStoreFactory.create(this.context);

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Device location details
        this.app = (ZmApplication) getContext().getApplicationContext();
        // Location engine obtained for the application. showGpsWait uses it to force location
        // updates while waiting for a fresh reading.
        this.dataAcquirer = LocationEngine.getInstance(this.app);

        // Read here, so the parent is fixed for the life of this view.
        parentFragment = (BaseFragment) getParentFragment();

        // The birthday icon uses the primary text colour. The email, phone and copy icons are
        // white at 40dp and sit on the action images.
        birthdayIcon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_cake).color(ContextCompat.getColor(context, R.color.primary_text)).sizeDp(40);
        contactEmailIcon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_email).color(ContextCompat.getColor(context, R.color.white)).sizeDp(40);
        contactPhoneIcon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_local_phone).color(ContextCompat.getColor(context, R.color.white)).sizeDp(40);
        contactCopyIcon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_content_copy).color(ContextCompat.getColor(context, R.color.white)).sizeDp(40);
        // A 120dp user icon with 25dp padding, in the primary colour, used as the photo
        // placeholder.
        placeholderIcon = new IconicsDrawable(context)
                .icon(FontAwesome.Icon.faw_user)
                .colorRes(R.color.primary)
                .sizeDp(120).paddingDp(25);

        contactsLayout = rootView.findViewById(R.id.llCustomerContacts);
        teamLayout = rootView.findViewById(R.id.llPatientTeam);
        customerTeamLayout = rootView.findViewById(R.id.llCustomerTeam);
        checkinButtonWrapper = rootView.findViewById(R.id.llCheckinButtonWrapper);
        extraFieldsLayout = rootView.findViewById(R.id.llPatientExtraField);
        nameView = rootView.findViewById(R.id.tvName);
        addressView = rootView.findViewById(R.id.tvPatientAddress);
        photoView = rootView.findViewById(R.id.ivPatientPhoto);
        teamDivider = rootView.findViewById(R.id.vPatientTeam);
        visitInfoLayout = rootView.findViewById(R.id.llCustomerVisitInfo);
        visitInfoDivider = rootView.findViewById(R.id.vDividerCustomerVisitInfo);

        // The placeholder is set before any data loads, so a customer without a photo field keeps
        // it.
        photoView.setImageDrawable(placeholderIcon);

        // checkin button
        checkinButton = rootView.findViewById(R.id.llCheckinButton);

        directionsView = rootView.findViewById(R.id.ivGpsDirections);

        // A 30dp white directions icon; its click needs the loaded coordinates.
        IconicsDrawable directionIcon = new IconicsDrawable(this.context).icon(GoogleMaterial.Icon.gmd_directions)
                .color(ContextCompat.getColor(context, R.color.white)).sizeDp(30);
        directionsView.setImageDrawable(directionIcon);
        directionsView.setOnClickListener(directionsClickListener);

        // add google map
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // This runs after onCreateView has returned the view, so the R.id.flMapView
                // container is in the returned view tree when the child transaction commits. Lite
                // mode draws a static map image with the marker and camera from updateMapMarker.
                GoogleMapOptions options = new GoogleMapOptions();
                options.liteMode(true);
                options.mapType(GoogleMap.MAP_TYPE_NORMAL);

                FragmentManager fragmentManager = getChildFragmentManager();
                SupportMapFragment mapFragment = SupportMapFragment.newInstance(options);
                // getMapAsync is registered before the fragment is added, and the callback stores
                // the map once it is ready.
                mapFragment.getMapAsync(mapReadyCallback);

                fragmentManager.beginTransaction().add(R.id.flMapView, mapFragment).commit();
            }
        });

        return rootView;
    }

    /**
     * Keeps the ready map and turns off the map toolbar. It then draws the marker if loadPatient
     * has already put marker data in the root view tag.
     */
    public OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public final void onMapReady(GoogleMap googleMap) {
            map = googleMap;
            map.getUiSettings().setMapToolbarEnabled(false);
            updateMapMarker();
        }
    };

    /**
     * Asks the customer store for a fresh copy of the customer. The result comes back through
     * mHandler, which reloads the patient from cache. Customers without a positive server id are
     * skipped.
     */
    private void loadVisitStatus() {
        if(customer == null) return;

        if(customer.getForeignId() <= 0) return;

        customerRepository.syncByForeignId(customer.getAccountId(), customer.getForeignId(), mHandler);
    }

    //Called in response to a hide() or show() operation on this fragment while its activity is displayed.
    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment runs the same reload sequence as onResume(): patient, check-in button,
        // then visit status.
        if (!hidden) {
            loadPatient(false);
            setupCheckinButton();
            loadVisitStatus();
        } else {
            // Hiding removes every marker from the map. Showing again redraws it, because
            // loadPatient calls updateMapMarker.
            if (map != null) {
                map.clear();
            }
        }
    }

    /**
     * The patient loads before setupCheckinButton, whose showVisitNote reads the visit.
     * loadVisitStatus runs last, so the refreshed customer arrives after the first render.
     */
    @Override
    public final void onResume() {
        super.onResume();
        loadPatient(false);
        setupCheckinButton();
        loadVisitStatus();
    }

    /**
     * Reads the visit from the parent and decides whether check-in is offered. With no visit the
     * button is hidden. A visit whose status is not p (any case) hides the whole wrapper and
     * returns before showVisitNote. Only a p visit shows the button, wires the confirmation dialog
     * and shows the visit note.
     */
    private void setupCheckinButton() {
        if (parentFragment instanceof PatientMainFragment) {
            visit = ((PatientMainFragment) parentFragment).getPlan();
        } else {
            visit = ((CheckoutMainFragment) parentFragment).findPlannedVisit();
        }
        if (visit == null) {
            checkinButton.setVisibility(View.GONE);
            return;
        }

        if (!visit.getPStatus().equalsIgnoreCase("p")) {
            checkinButtonWrapper.setVisibility(View.GONE);
            return;
        }

        checkinButton.setVisibility(View.VISIBLE);

        // Tapping opens a confirmation AlertDialog, and only its OK button continues the check-in.
        checkinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder mBuilder = new AlertDialog.Builder(context, R.style.customAlertDialogStyle);
                mBuilder.setTitle(getString(R.string.dialog_check_in_title));
                mBuilder.setMessage(getString(R.string.dialog_check_in_msg));

                mBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The device id from settings selects the latest stored location reading
                        // for this device.
                        String deviceId = settings.getValue("deviceId");
                        Reading2 deviceLocation = deviceLocationRepository.getReading(deviceId);
                        // Timestamps are in seconds, so a reading more than 600 seconds old counts
                        // as stale. For example, a reading at 1000 with now at 1700 gives 1000 <
                        // 1100, so check-in waits for GPS. When no reading exists, the check-in
                        // goes ahead with a null reading.
                        if (deviceLocation != null && deviceLocation.getTimestamp() < CommonUtils.longMillisToSeconds(System.currentTimeMillis()) - 600) {
                            // Waiting registers gpsTimeoutRunnable with the application and
                            // returns. The check-in is then carried out by that runnable, not
                            // here.
                            showGpsWait(true);

                            return;
                        }

                        // Dismisses any GPS wait dialog still showing from an earlier attempt.
                        showGpsWait(false);

                        // The visit moves from status p to s, with the check-in time in seconds
                        // and the reading attached.
                        int now = CommonUtils.longMillisToSeconds(System.currentTimeMillis());
                        visit.setPStatus("s");
                        visit.setCheckinTime(now);
                        visit.setReadingCheckin(deviceLocation);

                        // Set sync status to Edit
                        visit.setSyncStatus("e");

                        // Update visit in DB
                        long rowId = visitService.insertCommit(visit, true);
                        // insertCommit returns a row id. Only a positive id replaces the visit's
                        // row id; otherwise the existing id is kept for the task lookup.
                        if (rowId > 0) {
                            visit.setRowId(rowId);
                        }

                        // Tasks are looked up by the visit's row id after the save, so a newly
                        // assigned id is used.
                        List<Task2> tasks = TaskStoreFactory.create(context).getTasksForVisit(visit.getRowId());
                        if (tasks != null && tasks.size() > 0) {
                            int now2 = CommonUtils.longMillisToSeconds(System.currentTimeMillis());
                            // Schedule the task notification alarms
                            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            for (Task2 task : tasks) {
                                if (task != null) {
                                    int taskTime = task.getTaskTime();
                                    int notifyTime = task.getNotifyTime();
                                    if (notifyTime > 0) {
                                        // The alarm fires notifyTime seconds before taskTime. For
                                        // example, taskTime 10000 and notifyTime 900 give 9100,
                                        // which is scheduled only if 9100 is later than now. Tasks
                                        // with notifyTime of zero or less, or whose reminder time
                                        // has passed, get no alarm.
                                        int makeTaskTime = taskTime - notifyTime;
                                        if (makeTaskTime > now2) {
                                            Intent intent = new Intent(ZmTaskReceiver.alarmTriggerAction);
                                            intent.setClass(context, ZmTaskReceiver.class);
                                            // ZmTaskReceiver receives the task's row id as the
                                            // taskId extra.
                                            intent.putExtra("taskId", task.getRowId());
                                            // The task row id, cast to int, is the request code,
                                            // so each task gets its own PendingIntent.
                                            // FLAG_ONE_SHOT lets it fire once, and FLAG_IMMUTABLE
                                            // keeps its extras fixed.
                                            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, (int) task.getRowId(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                                            // From API 23 the compat call uses
                                            // setExactAndAllowWhileIdle, so the alarm can fire in
                                            // Doze; older versions use setExact. Seconds are
                                            // converted to milliseconds for RTC_WAKEUP wall-clock
                                            // time.
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, CommonUtils.secondsToMillis(makeTaskTime), pendingIntent2);
                                            } else {
                                                am.setExact(AlarmManager.RTC_WAKEUP, CommonUtils.secondsToMillis(makeTaskTime), pendingIntent2);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // syncAll pushes the edited visit, a long toast confirms the start, and
                        // the fragment is popped from the activity.
                        visitService.syncAll();
                        Toast.makeText(context, getString(R.string.visit_started_msg), Toast.LENGTH_LONG).show();

                        mainActivity.popFragment();
                    }
                });
                mBuilder.create().show();
            }
        });

        // show visit note
        showVisitNote();
    }


    /**
     * No state is built for this fragment; it rebuilds everything from the parent on resume.
     */
    @Override
    protected final android.os.Bundle buildState() {
        return null;
    }

    /**
     * Takes the customer from the parent, passing fromCache through, and renders it again. Contact
     * rows are cleared before the null check, so a null customer leaves an empty contact list,
     * while the name, address, coordinates, map tag and extra fields keep their previous values.
     */
    private void loadPatient(boolean fromCache) {
        if (parentFragment instanceof PatientMainFragment) {
            customer = ((PatientMainFragment) parentFragment).loadPatient(fromCache);
        } else {
            customer = ((CheckoutMainFragment) parentFragment).loadCustomer(fromCache);
        }

        if (contactsLayout != null) {
            contactsLayout.removeAllViews();
        }
        if (customer == null) {
            return;
        }

        customerName = customer.getName();
        // Latitude and longitude are boxed here, and these non-null values are what enable the
        // directions click.
        customerLat = Double.valueOf(customer.getLocationLatitude());
        customerLon = Double.valueOf(customer.getLocationLongitude());
        nameView.setText(customer.getName());
        addressView.setText(customer.formatAddress(context));

        // The customer's weight colour becomes the marker icon value. The marker data is stored as
        // the root view tag so that updateMapMarker can draw it whenever the map becomes ready.
        PatientMarkerInfo info = new PatientMarkerInfo(customer.getWeightColor(),
                new LatLng(Double.valueOf(customer.getLocationLatitude()), Double.valueOf(customer.getLocationLongitude())));
        rootView.setTag(info);
        updateMapMarker();

        // Extra fields render before contacts, and both use the same customer instance.
        renderExtraFields(customer);
        // Contacts
        renderContacts(customer);
    }

    /**
     * Parses the customer's extra-fields JSON into three levels (panel title, label subtitle, text
     * rows), then rebuilds extraFieldsLayout in sequence order. An empty string returns before
     * anything is cleared. Any JSONException from a missing key or a wrong type ends the pass, and
     * since the layout is cleared only after parsing, a failed parse keeps the previous rendering.
     */
    private void renderExtraFields(CustomerInfo customer) {

        if (extraFieldsLayout == null || customer == null) {
            return;
        }

        photoDownloading = false;

        String extraJson = customer.getExtraFields();
        if (TextUtils.isEmpty(extraJson)) {
            return;
        }

        try {

            List<PatientTitle> titles = new ArrayList<>();

            // The JSON is an array of field groups, each with tags, sequence, status, fields and
            // an optional valueType. Tags hold a lifecare-Android array whose entries carry
            // screen, label, panelTitle and sequence. Groups without that tag list are skipped.
            JSONArray nParent = new JSONArray(extraJson);
            int length = nParent.length();

            for (int i = 0; i < length; i++) {

                JSONObject parent = nParent.getJSONObject(i);

                JSONObject tags = null;

                if (parent.has("tags")) {
                    tags = parent.getJSONObject("tags");
                }

                if (tags == null || !tags.has("lifecare-Android")) {
                    continue;
                }

                JSONArray lifecareAndroid = tags.getJSONArray("lifecare-Android");
                int lifecareAndroidLength = lifecareAndroid.length();

                for (int li = 0; li < lifecareAndroidLength; li++) {
                    JSONObject lifecare = lifecareAndroid.getJSONObject(li);

                    // Entries without a screen key are skipped.
                    if (!lifecare.has("screen")) {
                        continue;
                    }

                    // Once screen is present, the label, panelTitle and both sequences are
                    // required, and a missing one throws JSONException. The group sequence orders
                    // panels, and the tag entry sequence orders labels within a panel.
                    String screen = lifecare.getString("screen");
                    String pLabel = lifecare.getString("label");
                    String pSequence = parent.getString("sequence");

                    String panelTitle = lifecare.getString("panelTitle");
                    String fSequence = lifecare.getString("sequence");

                    // Fields and status come from the enclosing group, so they are read again for
                    // every tag entry of that group.
                    JSONArray fields = parent.getJSONArray("fields");

                    String status = parent.getString("status");

                    // Adicionar apenas se não estiver inativo
                    if (status.equalsIgnoreCase("i")) {
                        continue;
                    }

                    // A group with no fields adds no panel or label, even when its tag entry is
                    // valid.
                    if(fields == null || fields.length() <= 0)
                        continue;

                    // Only entries for the customer screen with a non-empty panel title produce
                    // rows. equalsIgnoreCase accepts Customer or CUSTOMER.
                    if (screen.equalsIgnoreCase("customer") && !TextUtils.isEmpty(screen) && !TextUtils.isEmpty(panelTitle)) {
                        int fieldsLength = fields.length();

                        for (int fi = 0; fi < fieldsLength; fi++) {

                            JSONObject currentField = fields.getJSONObject(fi);

                            //Current Patient Info
                            PatientInfo patientInfo = new PatientInfo();

                            // valueType is read from the group, so in an image group every field
                            // is treated as a photo URL and adds no text. After the first download
                            // starts, the downloadPhoto flag stops any more downloads in this
                            // pass.
                            String valueType = parent.optString("valueType");
                            if (valueType != null && valueType.equalsIgnoreCase("image")) {
                                String photoUrl = currentField.getString("value");
                                downloadPhoto(photoUrl);
                                continue;
                            } else {
                                // Titles and subtitles match by name, ignoring case, and the first
                                // sequence seen for a name is kept. Integer.valueOf needs numeric
                                // sequence strings.
                                PatientTitle currentTitle = findOrCreateTitle(titles, panelTitle, Integer.valueOf(pSequence));
                                PatientSubTitle currentSubtitle = currentTitle.findOrCreateSubTitle(pLabel, Integer.valueOf(fSequence));

                                String text;

                                // A list item field shows its code and title, so code A1 with
                                // title Fever shows as A1 - Fever. A plain value is shown as it
                                // is, and an empty value as a dash.
                                if (currentField.has("listItem")) {
                                    JSONObject listItem = currentField.getJSONObject("listItem");
                                    String code = listItem.getString("code");
                                    String title = listItem.getString("title");

                                    text = code + " - " + title;
                                } else {
                                    text = currentField.getString("value");

                                    //Show - when is empty
                                    if (TextUtils.isEmpty(text)) {
                                        text = "-";
                                    }
                                }

                                patientInfo.setText(text);
                                currentSubtitle.addInfo(patientInfo);
                            }
                        }
                    }
                }
            }

            // Remove all elements from extraFields
            extraFieldsLayout.removeAllViews();
            // Pixel sizes come from dp: a 1dp divider line, 5dp subtitle top padding, 2dp value
            // top padding and 15dp side padding. The 15dp value is also used above and below each
            // divider.
            int heightLine = GeneralHelper.dpToPx(1, context);
            int verticalMargin = GeneralHelper.dpToPx(5, context);
            int topMargin = GeneralHelper.dpToPx(2, context);
            int horizontalMargin = GeneralHelper.dpToPx(15, context);

            // Sort the titles and add them to the view
            Collections.sort(titles, new PatientTitleComparator());

            // Each panel renders as a thin border-coloured line, then a bold uppercase title in
            // the primary colour.
            for (PatientTitle current : titles) {

                View view = new View(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightLine);
                layoutParams.setMargins(0, horizontalMargin, 0, horizontalMargin);
                view.setLayoutParams(layoutParams);
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.border_patient_color));
                extraFieldsLayout.addView(view);

                TextView tvTitle = new TextView(context);
                tvTitle.setText(current.getTitle());
                tvTitle.setPadding(horizontalMargin, 0, horizontalMargin, 0);
                tvTitle.setTextColor(ContextCompat.getColor(context, R.color.primary));
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                tvTitle.setAllCaps(true);
                tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
                extraFieldsLayout.addView(tvTitle);

                List<PatientSubTitle> subTitles = current.getSubTitles();
                // Subtitles are sorted in place inside the title's own list.
                Collections.sort(subTitles, new PatientSubTitleComparator());

                for (PatientSubTitle currentSubTitle : subTitles) {
                    TextView tvSubTitle = new TextView(context);
                    tvSubTitle.setText(currentSubTitle.getSubtitle());
                    tvSubTitle.setPadding(horizontalMargin, verticalMargin, horizontalMargin, 0);
                    tvSubTitle.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
                    tvSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    tvSubTitle.setTypeface(Typeface.DEFAULT_BOLD);
                    extraFieldsLayout.addView(tvSubTitle);

                    List<PatientInfo> patientInfos = currentSubTitle.getInfos();

                    // Value rows keep the order in which their fields appeared in the JSON.
                    for (PatientInfo currentPatientInfo : patientInfos) {
                        TextView patientInfoTextView = new TextView(context);
                        patientInfoTextView.setText(currentPatientInfo.getText());
                        patientInfoTextView.setPadding(horizontalMargin, topMargin, horizontalMargin, 0);
                        patientInfoTextView.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
                        patientInfoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        extraFieldsLayout.addView(patientInfoTextView);
                    }

                    // White dashed text at 3dp serves as spacing after each label's rows.
                    TextView divider = new TextView(context);
                    divider.setText("----------");
                    divider.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 3);
                    divider.setTextColor(ContextCompat.getColor(context, R.color.white));
                    extraFieldsLayout.addView(divider);
                }
            }

        } catch (JSONException e) {
            // The exception is logged, and the layout keeps whatever it showed before this pass.
            Logger.log(getClass().getSimpleName(), "Error to load PatientExtraFields");
            Logger.logException(e);
        }
    }

    /**
     * An empty or missing reminder hides both the visit info container and its divider. A
     * non-empty reminder replaces the rows with one row.
     */
    private void showVisitNote() {
        // With no visit, the visit info views keep their current visibility.
        if (this.visit == null) {
            return;
        }

        String note = this.visit.getReminder();
        if (TextUtils.isEmpty(note)) {
            this.visitInfoLayout.setVisibility(View.GONE);
            this.visitInfoDivider.setVisibility(View.GONE);
            return;
        }
        // Rows are removed before the new one is added, so repeated resumes keep a single note
        // row.
        this.visitInfoLayout.removeAllViews();
        addVisitInfoRow(this.context.getString(R.string.note), note);
    }

    /**
     * Inflates one label/value row into visitInfoLayout and makes the container and its divider
     * visible. Without a context or a container it adds nothing.
     */
    private void addVisitInfoRow(String label, String value) {
        if (this.context == null) {
            return;
        }

        if (this.visitInfoLayout == null) {
            return;
        }

        // Show Divider and Visit Info Container
        this.visitInfoLayout.setVisibility(View.VISIBLE);
        this.visitInfoDivider.setVisibility(View.VISIBLE);

        // Row
        LinearLayout visitInfoRow = (LinearLayout) this.inflater.inflate(R.layout.customer_planned_visit_info_row, this.visitInfoLayout, false);
        TextView tvInfoLabel = visitInfoRow.findViewById(R.id.tvInfoLabel);
        TextView tvInfoValue = visitInfoRow.findViewById(R.id.tvInfoValue);
        tvInfoLabel.setText(label);
        tvInfoValue.setText(value);
        this.visitInfoLayout.addView(visitInfoRow);
    }

    /**
     * Shows the customer photo from local storage, downloading it from S3 first if it is missing.
     * Files are stored under images/patients in a directory keyed by the company id as text. It
     * returns early if a download has already started in this pass, if there is no photo view, or
     * if the URL is empty. Any exception is logged and swallowed.
     */
    private void downloadPhoto(String url) {
        try {
            if (photoDownloading) {
                return;
            }

            if (photoView == null) {
                return;
            }

            if (TextUtils.isEmpty(url)) {
                return;
            }

            // Get image name
            String photoName = url.substring(url.lastIndexOf("/"));
            String photoPath = "images/patients/" + photoName + ".jpg";

            TransferUtility transferUtility = S3Clients.getTransferUtility(context);

            DiskUtil dUtil = new DiskUtil();
            Company2 company;
            String tenId = "";

            // The company comes from the parent; its id chooses the storage directory.
            if (parentFragment instanceof PatientMainFragment) {
                company = ((PatientMainFragment) parentFragment).getCustomer();
            } else {
                company = ((CheckoutMainFragment) parentFragment).getCurrentCustomer();
            }

            // If reading the company id fails, the failure is logged and the lookup goes on with
            // the initial tenId.
            try {
                tenId = String.valueOf(company.getId());
            } catch (Exception e) {
                Logger.log(getClass().getSimpleName(), "Error to load company Id!");
            }
            //Getting image if exists
            if (dUtil.fileExists(context, tenId, photoPath)) {

                File photoFile = dUtil.getFile(context, tenId, photoPath);

                showPhoto(photoFile);
            } else {

                // Without free space, nothing is downloaded and the placeholder stays.
                if (!dUtil.hasSpace(context)) {
                    return;
                }

                final File photoFile = dUtil.getOrCreateFile(context, tenId, photoPath);
                if (photoFile == null) {
                    return;
                }

                // download image
                transferUtility.download("zworkforce", url, photoFile, new TransferListener() {
                    @Override
                    public final void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    }

                    @Override
                    public final void onStateChanged(int id, TransferState state) {
                        // Only COMPLETED shows the photo. Progress and errors are ignored, so a
                        // failed download leaves the placeholder in place until the next
                        // renderExtraFields pass resets the flag.
                        if (state == TransferState.COMPLETED) {
                            //Add photo
                            showPhoto(photoFile);
                        }
                    }

                    @Override
                    public final void onError(int id, Exception ex) {
                    }
                });

                // Set as soon as the transfer is requested, before it completes.
                photoDownloading = true;
            }
        } catch (Exception e) {
            Logger.log(getClass().getSimpleName(), "Error to download photo from customer!");
        }
    }

    /**
     * Picasso scales the file to 100 by 100 pixels, centre-cropped, into photoView over the
     * placeholder. A null view or file does nothing.
     */
    private void showPhoto(File photoFile) {
        if (photoView == null) {
            return;
        }

        if (photoFile == null) {
            return;
        }

        try {
            Picasso.get().load(photoFile).resize(100, 100).centerCrop().into(photoView);
        } catch (Exception e) {
            Logger.log(getClass().getSimpleName(), "Error to load photo from customer!");
        }
    }

    /**
     * Scans all titles, ignoring case, and keeps the last match. Without a match, a new title with
     * the given sequence is appended. An existing title keeps its original sequence.
     */
    private PatientTitle findOrCreateTitle(List<PatientTitle> titles, String panelTitle, int sequence) {
        //Find title
        PatientTitle current = null;
        for (PatientTitle title : titles) {
            if (title.getTitle().equalsIgnoreCase(panelTitle)) {
                current = title;
            }
        }

        if (current == null) {
            current = new PatientTitle(panelTitle);
            current.setSequence(sequence);
            titles.add(current);
        }

        return current;
    }

    /**
     * Orders titles by ascending sequence, and equal sequences compare as 0. Collections.sort is
     * stable, so titles with equal sequences keep the order in which they were first met in the
     * JSON.
     */
    class PatientTitleComparator implements Comparator {
        PatientTitleComparator() {
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            PatientTitle data1 = (PatientTitle) lhs;
            PatientTitle data2 = (PatientTitle) rhs;

            // Every comparison writes two log lines, one of them the right-hand title's toString
            // with all its subtitles.
            Logger.log("PatientTitleComparator", "PatientTitleComparator - Entrou aqui");
            Logger.log("PatientTitleComparator", data2.toString());

            // Ascending order by sequence
            if(data1.getSequence() < data2.getSequence()) {
                return -1;
            } else if (data1.getSequence() > data2.getSequence()) {
                return 1;
            } else {
                if(data1.getSequence() < data2.getSequence()) {
                    return 0;
                }
            }
            return 0;
        }
    }

    /**
     * Orders a panel's subtitles by ascending sequence. Ties compare as 0, so, as with titles,
     * they keep their JSON order under the stable sort.
     */
    class PatientSubTitleComparator implements Comparator {
        PatientSubTitleComparator() {
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            PatientSubTitle data1 = (PatientSubTitle) lhs;
            PatientSubTitle data2 = (PatientSubTitle) rhs;

            Logger.log("PatientSubTitleComparator", "PatientSubTitleComparator - Entrou aqui");
            Logger.log("PatientSubTitleComparator", data2.toString());

            // Ascending order by sequence
            if(data1.getSequence() < data2.getSequence()) {
                return -1;
            } else if (data1.getSequence() > data2.getSequence()) {
                return 1;
            } else {
                if(data1.getSequence() < data2.getSequence()) {
                    return 0;
                }
            }
            return 0;
        }
    }

    /**
     * Adds one row per contact, looked up by the customer's foreign id, to contactsLayout.
     * loadPatient clears the layout first, so calling this on its own would add duplicate rows.
     */
    private void renderContacts(CustomerInfo customer) {
        List<Contact2> contacts = ContactStoreFactory.create(context).listByCustomer(customer.getForeignId());
        if (contacts != null && contacts.size() > 0) {
            for (Contact2 contact : contacts) {
                LinearLayout contactRow = (LinearLayout) this.inflater.inflate(R.layout.customer_row, contactsLayout, false);
                TextView tvContactName = contactRow.findViewById(R.id.tvContactName);
                TextView tvContactFunction = contactRow.findViewById(R.id.tvContactFunction);

                LinearLayout birthDay = contactRow.findViewById(R.id.llBirthday);
                ImageView ivBirthday = contactRow.findViewById(R.id.ivBirthday);
                TextView tvBirthday = contactRow.findViewById(R.id.tvBirthday);

                String value = contact.getBirthday();
                // The birthday section is made visible only for a non-empty birthday; otherwise it
                // keeps the layout's default visibility.
                if (!TextUtils.isEmpty(value)) {
                    birthDay.setVisibility(View.VISIBLE);
                    ivBirthday.setImageDrawable(birthdayIcon);
                    tvBirthday.setText(value);
                }

                tvContactName.setText(contact.getName());
                tvContactFunction.setText(contact.getJobTitle());

                LinearLayout llContactMethodsWrapper = contactRow.findViewById(R.id.llContactMethodsWrapper);
                // Each contact's methods are loaded from the context and become one row each under
                // the contact.
                List<ContactMethod> contactMethods = contact.loadContactMethods(context);
                for (ContactMethod method : contactMethods) {
                    RelativeLayout methodRow = (RelativeLayout) inflater.inflate(R.layout.customer_method_row, llContactMethodsWrapper, false);
                    methodRow.setPadding(0, GeneralHelper.dpToPx(3, context), 0, GeneralHelper.dpToPx(3, context));
                    TextView methodTextView = methodRow.findViewById(R.id.tvContactMethodValue);
                    ImageView methodImage = methodRow.findViewById(R.id.ivContactMethodMethodAction);

                    methodTextView.setText(method.getValue());
                    // The value is stored as the tag on both the icon and the text, so the icon's
                    // click listener and the text's long-click copy both read it back.
                    methodImage.setTag(method.getValue());
                    methodTextView.setTag(method.getValue());
                    methodTextView.setOnLongClickListener(this.contactCopyLongClickListener);

                    String type = method.getType();
                    // Matching is a case-sensitive substring test, and the email test runs first,
                    // so a type of work-email gets the email icon. Short keys such as cel and fone
                    // also match longer words, such as cellphone or telefone. Any other type gets
                    // the copy icon and copies its value on click.
                    if (type.contains("email") || type.contains("mail") || type.contains("e-mail")) {
                        methodImage.setImageDrawable(contactEmailIcon);
                        methodImage.setOnClickListener(this.emailClickListener);
                    } else if (type.contains("phone") || type.contains("telefone") || type.contains("mobile") || type.contains("fixo")
                            || type.contains("celular") || type.contains("fone") || type.contains("cel") || type.contains("aparelho")
                            || type.contains("work") || type.contains("trabalho") || type.contains("móvel")) {
                        methodImage.setImageDrawable(contactPhoneIcon);
                        methodImage.setOnClickListener(this.phoneClickListener);
                    } else {
                        // Others
                        methodImage.setImageDrawable(contactCopyIcon);
                        methodImage.setOnClickListener(this.contactCopyClickListener);
                    }

                    llContactMethodsWrapper.addView(methodRow);
                }

                // The contact row is added only after all of its method rows are in place.
                contactsLayout.addView(contactRow);
            }
        }
    }

    /**
     * Draws the customer marker from the root view tag and moves the camera to it. It does nothing
     * until the map is ready and loadPatient has set the tag, and since both of those places call
     * it, whichever finishes last draws the marker. Markers are not removed here; onHiddenChanged
     * clears them when the fragment is hidden.
     */
    public final void updateMapMarker() {

        if (this.map == null) {
            return;
        }

        if (this.rootView == null) {
            return;
        }

        PatientMarkerInfo info = (PatientMarkerInfo) this.rootView.getTag();
        if (info == null) {
            return;
        }

        // GeneralHelper builds the icon from the weight colour value, with a null second argument.
        // Anchoring at 0.5, 0.5 centres the icon on the position instead of placing its bottom
        // edge there.
        MarkerOptions markerOptions = new MarkerOptions().icon(GeneralHelper.createPlannedVisitMarker(context, null, Integer.valueOf(info.iconRes))).anchor(0.5f, 0.5f).position(info.position);

        this.map.addMarker(markerOptions);

        // Zoom 17 is a street-level view centred on the customer.
        CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(info.position, 17);
        this.map.moveCamera(camera);
    }

    /**
     * Carries the marker data through the root view tag from loadPatient to updateMapMarker;
     * iconRes holds the customer's weight colour.
     */
    class PatientMarkerInfo {

        private int iconRes;
        private LatLng position;

        public PatientMarkerInfo(int iconRes, LatLng position) {
            this.iconRes = iconRes;
            this.position = position;
        }
    }

    /**
     * With false, dismisses the wait dialog if it is showing. With true, registers
     * gpsTimeoutRunnable with the application, forces location updates, shows a non-cancellable
     * progress dialog and starts a 45-second timer. If the dialog is still up when the timer
     * fires, it is replaced by a GPS problem alert.
     */
    private void showGpsWait(boolean show) {
        if (!show) {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            return;
        }
        // Register the check-in runnable with the application
        ZmApplication.setLocationRunnable(this.gpsTimeoutRunnable);

        // force updates
        this.dataAcquirer.startForceLocationUpdates();

        // The dialog can't be cancelled by back or by an outside touch, so only a check-in or the
        // timer removes it.
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(context, R.style.customAlertDialogStyle);
            this.progressDialog.setMessage(getString(R.string.waiting_gps_location));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setCancelable(false);
        }
        this.progressDialog.show();

        // 45000 ms is 45 seconds. The check uses isShowing, so a check-in that dismissed the
        // dialog before then prevents the alert. Each call with true starts another timer.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();

                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(context, R.style.customAlertDialogStyleGps);
                    mBuilder.setTitle(getString(R.string.gps_problems));
                    mBuilder.setMessage(getString(R.string.restart_device_gps_msg));
                    mBuilder.setCancelable(false);
                    mBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Accepting the GPS problem alert leaves this screen without checking
                            // in.
                            mainActivity.popFragment();
                            dialog.dismiss();
                        }
                    });

                    Dialog d = mBuilder.create();
                    d.setCanceledOnTouchOutside(false);
                    d.show();
                }
            }
        }, 45000L);
    }

    /**
     * Carries out the check-in after showGpsWait has registered it. It repeats the staleness test
     * from the confirmation dialog: a reading still more than 600 seconds old calls
     * showGpsWait(true) again and returns before the registration is cleared, which registers the
     * runnable again and starts another 45-second timer. A fresh reading gets the same save, alarm
     * scheduling, sync and pop as the dialog path.
     */
    public Runnable gpsTimeoutRunnable = new Runnable() {
        public void run() {
            String deviceId = settings.getValue("deviceId");
            Reading2 deviceLocation = deviceLocationRepository.getReading(deviceId);
            if (deviceLocation != null && deviceLocation.getTimestamp() < CommonUtils.longMillisToSeconds(System.currentTimeMillis()) - 600) {
                showGpsWait(true);
                return;
            } else {
                showGpsWait(false);

                int now = CommonUtils.longMillisToSeconds(System.currentTimeMillis());
                visit.setPStatus("s");
                visit.setCheckinTime(now);
                visit.setReadingCheckin(deviceLocation);

                // Set sync status to Edit
                visit.setSyncStatus("e");

                // Update visit in DB
                long rowId = visitService.insertCommit(visit, true);
                if (rowId > 0) {
                    visit.setRowId(rowId);
                }

                // As in the dialog path, the alarms use the row id the visit holds after the save.
                List<Task2> tasks = TaskStoreFactory.create(context).getTasksForVisit(visit.getRowId());
                if (tasks != null && tasks.size() > 0) {
                    int now2 = CommonUtils.longMillisToSeconds(System.currentTimeMillis());
                    // Schedule the task notification alarms
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    for (Task2 task : tasks) {
                        if (task != null) {
                            int taskTime = task.getTaskTime();
                            int notifyTime = task.getNotifyTime();
                            if (notifyTime > 0) {
                                int makeTaskTime = taskTime - notifyTime;
                                if (makeTaskTime > now2) {
                                    Intent intent = new Intent(ZmTaskReceiver.alarmTriggerAction);
                                    intent.setClass(context, ZmTaskReceiver.class);
                                    intent.putExtra("taskId", task.getRowId());
                                    PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, (int) task.getRowId(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, CommonUtils.secondsToMillis(makeTaskTime), pendingIntent2);
                                    } else {
                                        am.setExact(AlarmManager.RTC_WAKEUP, CommonUtils.secondsToMillis(makeTaskTime), pendingIntent2);
                                    }
                                }
                            }
                        }
                    }
                }

                // The visit is synced, confirmed by a toast and the fragment is popped, all before
                // the registration is cleared.
                visitService.syncAll();
                Toast.makeText(context, getString(R.string.visit_started_msg), Toast.LENGTH_LONG).show();

                mainActivity.popFragment();
            }
            // The registration is cleared after the check-in runs.
            ZmApplication.setLocationRunnable(null);
        }
    };

    /**
     * One panel of extra fields: its title text, the sequence that PatientTitleComparator orders
     * by, and its labelled subtitles, kept in insertion order until sorted during rendering.
     */
    class PatientTitle {

        private String title;
        private List<PatientSubTitle> subTitle;
        private int sequence = 0;

        public PatientTitle(String title) {
            this.subTitle = new ArrayList<>();
            this.title = title;
        }

        public final String getTitle() {
            return title;
        }

        // Find or Create Subtitle
        public final PatientSubTitle findOrCreateSubTitle(String label, int fSequence) {
            // Find Custom subtitle
            PatientSubTitle result = null;
            // Like findOrCreateTitle, this matches ignoring case, keeps the last match and keeps
            // the first sequence given for a label.
            for (PatientSubTitle st : this.subTitle) {
                if (st.getSubtitle().equalsIgnoreCase(label)) {
                    result = st;
                }
            }

            // Create subtitle if not exists
            if (result == null) {
                result = new PatientSubTitle(label);
                result.setSequence(fSequence);
                this.subTitle.add(result);
            }

            return result;
        }

        /**
         * Returns the live list, which renderExtraFields sorts in place.
         */
        public final List<PatientSubTitle> getSubTitles() {
            return subTitle;
        }

        public final int getSequence() {
            return sequence;
        }

        public final void setSequence(int sequence) {
            this.sequence = sequence;
        }

        @Override
        public String toString() {
            return "PatientTitle{" +
                    "title='" + title + '\'' +
                    ", subTitle=" + subTitle +
                    ", sequence=" + sequence +
                    '}';
        }
    }

    /**
     * One label inside a panel and its value rows in JSON order; its sequence orders labels within
     * the panel.
     */
    class PatientSubTitle {

        private String subtitle;
        private List<PatientInfo> patientInfo;
        private int sequence = 0;

        public PatientSubTitle(String subtitle) {
            this.patientInfo = new ArrayList<>();
            this.subtitle = subtitle;
        }

        public final String getSubtitle() {
            return subtitle;
        }

        public final void addInfo(PatientInfo info) {
            this.patientInfo.add(info);
        }

        public final List<PatientInfo> getInfos() {
            return this.patientInfo;
        }

        public final int getSequence() {
            return sequence;
        }

        public final void setSequence(int sequence) {
            this.sequence = sequence;
        }

        @Override
        public String toString() {
            return "PatientSubTitle{" +
                    "subtitle='" + subtitle + '\'' +
                    ", patientInfo=" + patientInfo +
                    ", sequence=" + sequence +
                    '}';
        }
    }

    /**
     * One displayed value line; its text is null until renderExtraFields sets it.
     */
    class PatientInfo {

        private String text;

        PatientInfo() {
        }

        public final String getText() {
            return this.text;
        }

        public final void setText(String text) {
            this.text = text;
        }
    }
}
