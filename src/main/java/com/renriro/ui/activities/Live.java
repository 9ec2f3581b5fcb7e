/*
 * Shows a map with one marker for each app user of an account that has a stored reading with a
 * position, and fits the camera around all of them. Drawing needs both the map from getMapAsync
 * and the container's first layout pass, so refreshMarkers is called from both callbacks and draws
 * only once both are done. EventBus events and later layout passes redraw the markers. Tapping a
 * marker raises it and opens AppUserDialog, whose chosen path starts a token login; loginPending
 * lets onResume log out and hide the loading overlay when the user returns. The floating button
 * finishes with a result that asks for the add-contributor screen.
 */
package com.renriro.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.renriro.app.ZmActivity;
import com.renriro.general.GeneralHelper;
import com.renriro.ui.dialogs.AppUserDialog;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.account.ZmTokenLogin;
import com.brarinix.zoemob.api.appusers.AppUserStore;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.company2.CompanyStore;
import com.brarinix.zoemob.api.company2.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.engine.CodeHolder;
import com.brarinix.zoemob.api.engine.PriorityHolder;
import com.brarinix.zoemob.api.readings.ReadingStore;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.zlifecare.R;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Live extends ZmActivity implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Both activity and context hold this instance, so the anonymous listeners below can reach it
     * without Live.this.
     */
    private ZmActivity activity;
    private Context context;
    private ReadingStore locationManager;
    private AppUserStore appUserManager;
    private CompanyStore accountManager;

    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabAddContributor;

    private FrameLayout mapContainer;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;

    /**
     * Rebuilt from empty on every refresh, because googleMap.clear() removes the markers that the
     * old keys point to. onMarkerClick and the camera bounds both read this map.
     */
    private HashMap<Marker, PanelAccess> markerToAppUser = new HashMap<>();
    private Company2 account;
    /**
     * This stays null when the intent has no "accountId" extra, and it is passed as is to
     * listByAccount.
     */
    private Long accountId;
    private Long mainAppUserId;
    private PanelAccess selectedAppUser;
    /**
     * -1 means no user is selected. A marker whose user has this id is drawn with z-index 1, so it
     * sits above the others.
     */
    private long selectedAppUserId = -1;
    private FragmentManager fragmentManager;
    private FrameLayout loadingView;
    /**
     * tokenLogin and loginPending are set together when a path is chosen. onResume logs out and
     * clears the flag once the user comes back.
     */
    ZmTokenLogin tokenLogin;
    boolean loginPending;
    /**
     * This is set by the first layout pass. refreshMarkers does nothing while it is false.
     */
    boolean layoutReady = false;

    /**
     * Read from the intent and forwarded unchanged to every AppUserDialog.
     */
    private Boolean hasPanelAccess = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = this;
        this.context = this;

        locationManager = ReadingStoreFactory.create(context);
        appUserManager = AppUserStoreFactory.create(context);
        accountManager = CompanyStoreFactory.create(context);
        fragmentManager = getSupportFragmentManager();

        Intent myIntent = getIntent(); // gets the previously created intent
        // Each extra is optional and is read before the layout is inflated; a missing extra leaves
        // the field at its default.
        if (myIntent != null) {

            if (myIntent.hasExtra("accountId")) {
                // Because hasExtra is checked first, -1 is returned only if the extra is stored
                // under a type other than long.
                accountId = myIntent.getLongExtra("accountId", -1L);
                account = accountManager.getByForeignId(accountId);
            }

            if (myIntent.hasExtra("hasPanelAccess")) {
                hasPanelAccess = myIntent.getBooleanExtra("hasPanelAccess", false);
            }

            if (myIntent.hasExtra("mainAppUser")) {
                mainAppUserId = myIntent.getLongExtra("mainAppUser", -1);
                selectedAppUser = appUserManager.getById(mainAppUserId);
                // The selection is taken from the loaded user's own id, so refreshMarkers raises
                // that user's marker on the first draw.
                selectedAppUserId = selectedAppUser.getAppUserId();
            }
        }

        setContentView(R.layout.activity_live);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setNavigationIcon(new IconicsDrawable(activity).icon(GoogleMaterial.Icon.gmd_clear).sizeDp(30).paddingDp(7).colorRes(R.color.white));
        setSupportActionBar(myToolbar);
        // The up arrow reports android.R.id.home, which onOptionsItemSelected handles by calling
        // finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.live));

        fabMenu = findViewById(R.id.fabMenu);
        fabMenu.setClosedOnTouchOutside(true);

        fabAddContributor = findViewById(R.id.fabAddContributor);
        fabAddContributor.setOnClickListener(addContributorClickListener);

        Drawable icon = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_person)
                .color(ContextCompat.getColor(context, R.color.white))
                .sizeDp(20);

        fabAddContributor.setImageDrawable(icon);

        mapContainer = findViewById(R.id.flMap);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mfMap);
        // onMapReady can arrive before or after the first layout pass, and whichever arrives
        // second triggers the first draw.
        mapFragment.getMapAsync((OnMapReadyCallback) this);

        // The first layout pass sets layoutReady and draws, and later passes redraw. Fitting bounds
        // with newLatLngBounds(bounds, padding) needs a map that already has a size, so no draw
        // happens before the container is laid out. The listener is never removed, so every later
        // layout pass rebuilds all markers.
        mapContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!layoutReady) {
                    layoutReady = true;
                    refreshMarkers();
                    return;
                }
                refreshMarkers();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true still shows the action bar, whose only action is the
        // home arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (null == item) {
            return true;
        }

        int id = item.getItemId();
        if (id == android.R.id.home) {
            // finish() does not return early, so the item is still passed to super.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop, which is where unregister is
        // called.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setOnMarkerClickListener(this);

        // This draws nothing yet if the layout pass has not happened.
        refreshMarkers();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        PanelAccess appUser = markerToAppUser.get(marker);
        // A marker missing from the map opens no dialog, but the z-index loop below still runs for
        // it.
        if (appUser != null) {

            // The marker's user becomes the selection, so the next refresh keeps this marker
            // raised.
            selectedAppUserId = appUser.getAppUserId();

            AppUserDialog dialog = new AppUserDialog();
            dialog.setListener(pathSelectedCallback);

            Bundle arguments = new Bundle();
            arguments.putLong("appUserId", appUser.getAppUserId());
            arguments.putBoolean("hasPanelAccess", hasPanelAccess);
            dialog.setArguments(arguments);

            dialog.show(fragmentManager, AppUserDialog.class.getSimpleName());
        }

        // Highlights the tapped marker and resets the others
        for (Marker item : markerToAppUser.keySet()) {
            if (marker.equals(item)) {
                item.setZIndex(1F);
            } else {
                item.setZIndex(0F);
            }
        }

        // Returning false lets the map also run its default marker-click behaviour.
        return false;
    }

    /**
     * Replaces every marker with fresh ones built from the stored readings and moves the camera to
     * fit them. It returns early until both the map and the layout are ready.
     */
    void refreshMarkers() {
        if (googleMap == null) {
            return;
        }

        if (!layoutReady) {
            return;
        }

        if (markerToAppUser.size() > 0) {
            markerToAppUser.clear();
        }

        googleMap.clear();
        List<PanelAccess> users = appUserManager.listByAccount(accountId);
        for (PanelAccess user : users) {
            // Readings are looked up by the customer id as text, so customerId 42 reads the
            // reading stored under "42". Users with no reading, or with a reading that has no
            // location, get no marker.
            Reading2 reading = locationManager.getReading("" + user.getCustomerId());
            if (reading != null) {

                android.location.Location pos = reading.getLocation();
                if (pos != null) {

                    Bitmap markerIcon = GeneralHelper.createTimeMarkerBitmap(context, user, reading);
                    BitmapDescriptor bitmapIcon = BitmapDescriptorFactory.fromBitmap(markerIcon);
                    // The anchor (0.5, 0.95) puts the bitmap's horizontal centre and a point near
                    // its bottom on the user's position.
                    MarkerOptions markerOptions = new MarkerOptions()
                            .icon(bitmapIcon)
                            .position(new LatLng(pos.getLatitude(), pos.getLongitude()))
                            .anchor(0.5f, 0.95f);

                    // A difference of zero means this user is the selected one.
                    if (selectedAppUserId - user.getAppUserId() == 0) {
                        markerOptions.zIndex(1F);
                    } else {
                        markerOptions.zIndex(0F);
                    }

                    Marker marker = googleMap.addMarker(markerOptions);
                    markerToAppUser.put(marker, user);
                }
            }
        }

        // Bounds cannot be built without any included point
        if (markerToAppUser.isEmpty()) {
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markerToAppUser.keySet()) {
            builder.include(marker.getPosition());
        }

        int[] screenSize = GeneralHelper.getScreenSize(context);
        // The padding is 15% of the second value from getScreenSize, so 2000 gives (int) 300.0 =
        // 300 pixels. newLatLngBounds leaves that many pixels free on each side.
        int padding = (int) (screenSize[1] * 0.15);

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
        googleMap.moveCamera(cameraUpdate);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // startTracking on the first BACK down event marks the key as tracked, which onKeyUp
        // requires before it acts.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {

            // When fabMenu.isOpened() is true, the press goes to fabMenu.close(true). Returning without super
            // keeps the activity open for this press.
            if (fabMenu.isOpened()) {
                fabMenu.close(true);
                return false;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Asks the caller to open the add-contributor screen by returning RESULT_OK with
     * "goToAddContributor" set to true. It also clears the shared
     * CustomersSelectActivity.selectedCustomer before finishing.
     */
    private View.OnClickListener addContributorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The menu closes without animation because the activity finishes right after.
            fabMenu.close(false);

            Intent returnIntent = new Intent();
            returnIntent.putExtra("goToAddContributor", true);
            setResult(Activity.RESULT_OK, returnIntent);

            CustomersSelectActivity.selectedCustomer = null;
            Live.this.finish();
        }
    };

    private AppUserDialog.Listener pathSelectedCallback = new AppUserDialog.Listener() {
        @Override
        public void onPathSelected(ZmTokenLogin.Path path, long customerId) {

            // This only runs when selectedAppUser came from the intent. A marker tap changes
            // selectedAppUserId but not selectedAppUser, so the login uses the represented user of
            // the intent's user.
            if (selectedAppUser != null) {

                Long userId = selectedAppUser.getRepresentedUserId();

                // For example, customerId 42 gives the URL fragment "/42".
                String urlFragment = "/" + customerId;

                tokenLogin = new ZmTokenLogin.Builder(context)
                        .setPath(path)
                        .setUrl(urlFragment)
                        .setBrowserType(ZmTokenLogin.BrowserType.CUSTOM_TABS)
                        .setUserId(userId)
                        .setListener(loginListener).build();
                // The flag is set before the request so that onResume, called when the browser tab
                // returns, knows a login was started.
                loginPending = true;
                tokenLogin.requestToken();
            }
        }
    };

    private ZmTokenLogin.Listener loginListener = new ZmTokenLogin.Listener() {
        @Override
        public void onNavigate(ZmTokenLogin.Path path) {
            // The overlay stays visible until onResume or onError hides it.
            showLoading(true);
        }

        @Override
        public void onError(int errorCode) {

            showLoading(false);

            String errorMsg;
            // Code 2 uses the browser_error_installed message, code 1 the server-connection
            // message, and every other code the generic sync message.
            if (errorCode == 2) {
                errorMsg = getString(R.string.browser_error_installed);
            } else if (errorCode == 1) {
                errorMsg = getString(R.string.error_connect_to_server_try_again);
            } else {
                errorMsg = getString(R.string.error_generic_sync);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.customAlertDialogStyle);

            // Only code 2 also gets a title.
            if (errorCode == 2) {
                builder.setTitle(getString(R.string.important_exc));
            }

            builder.setMessage(errorMsg);
            builder.setPositiveButton(getString(R.string.dialog_check_btn_confirm), new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            // Touches outside the dialog are ignored, so the dialog closes through the confirm
            // button.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A login was started and the user is back in the activity, so the overlay is hidden, the
        // token session is ended and the flag is cleared. Later resumes then skip this block.
        if (tokenLogin != null && loginPending) {
            showLoading(false);
            tokenLogin.logout();
            loginPending = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int rsltcode, Intent data) {
        super.onActivityResult(requestCode, rsltcode, data);
    }

    /**
     * The overlay view is looked up on first use and cached. VISIBLE and GONE switch it between
     * shown and removed from layout.
     */
    public void showLoading(boolean showLoading) {

        if (loadingView == null) {
            loadingView = findViewById(R.id.flLoading);
        }

        if (showLoading) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }


    // -------------------------------------------------------------------------
    // ---------------------------------- EVENTS -------------------------------
    // -------------------------------------------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PriorityHolder e) {

        // Null events and events with a negative timestamp are ignored.
        if (e == null) {
            return;
        }

        if (e.timestamp < 0) {
            return;
        }

        // A redraw happens only for priority 1 when the event's timestamp equals the loaded
        // account's id; with no account loaded, the event is ignored.
        if (e.getPriority() == 1 && account != null &&
                account.getId() - e.timestamp == 0) {

            refreshMarkers();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CodeHolder e) {
        if (e == null) {
            return;
        }

        // Only index 1 triggers a redraw; every other index is ignored.
        if (e.getIndex() == 1) {
            refreshMarkers();
        }
    }
}
