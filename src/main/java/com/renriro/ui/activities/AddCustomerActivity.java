package com.renriro.ui.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import com.renriro.adapters.items.ContactFormItem;
import com.renriro.adapters.items.ContactItem;
import com.renriro.app.ZmActivity;
import com.renriro.general.GeneralHelper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.contact.ContactStore;
import com.brarinix.zoemob.api.contact.ContactStoreFactory;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.Contact2;
import com.brarinix.zoemob.api.db.ContactMethod;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.zlifecare.R;

/**
 * Map screen for placing a new customer. The device's last stored location becomes a marker, and
 * the address fields are filled by reverse geocoding the camera target while the contact panel is
 * slid away.
 */
public class AddCustomerActivity extends ZmActivity implements OnMapReadyCallback {

    private Context context = null;
    private Activity activity = null;
    private FrameLayout contactInfoLayout = null;
    private FloatingActionButton fab = null;
    private Drawable arrowDownIcon = null;
    private Drawable arrowUpIcon = null;

    /**
     * True while the contact panel is slid off by slideDistance and the map takes the screen; the
     * camera listeners only act in this state. It flips only in onAnimationEnd, so during the 200
     * ms slide every listener still sees the old value.
     */
    private boolean expanded = false;

    //animation variables
    private int slideDistance = 0;

    //general
    private GoogleMap map = null;
    private Marker marker = null;

    //contact info view
    private EditText customerNameInput = null;
    private EditText addressInput = null;
    private EditText numberInput = null;
    private EditText zipInput = null;
    private EditText cityInput = null;
    private EditText stateInput = null;
    private EditText neighborhoodInput = null;
    private TextView addContactText = null;
    private TextView positionText = null;
    private TextView addressText = null;
    private ImageView markerDragImage = null;
    private SettingsStore keyValueStore = null;
    private ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
    private static final int SAVE_ITEM = 1;
    private int geocodeRequest = 0;

    private View.OnClickListener addContactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivityForResult(new Intent(context, AddContactListActivity.class), 1);
        }
    };

    //toggle the contact info panel
    private View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When not expanded, slide the panel down by slideDistance from its resting place;
            // otherwise bring it back to 0. Both directions share animatorListener, which reads
            // expanded to tell them apart.
            if (!expanded) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(contactInfoLayout, "translationY", 0, slideDistance);
                anim.setDuration(200);
                anim.addListener(animatorListener);
                anim.start();
            } else {
                ObjectAnimator anim = ObjectAnimator.ofFloat(contactInfoLayout, "translationY", slideDistance, 0);
                anim.setDuration(200);
                anim.addListener(animatorListener);
                anim.start();
            }
        }
    };

    //animation listener
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

            // Map changes for opening happen at the start, so the map is usable while the panel
            // slides away; changes for closing wait for the end.
            if (!expanded) {

                //map bottom padding
                if (map != null)
                    map.setPadding(0, 0, 0, GeneralHelper.dpToPx(40, context));

                fab.setImageDrawable(arrowUpIcon);
                moveCameraToMarker();
                if (marker != null)
                    marker.setVisible(false);

                if (markerDragImage != null)
                    markerDragImage.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onAnimationEnd(Animator animation) {

            // Back to the 408 dp padding used in onMapReady, so the camera target sits above the
            // returned panel.
            if (expanded) {

                //map bottom padding
                if (map != null)
                    map.setPadding(0, 0, 0, GeneralHelper.dpToPx(408, context));

                fab.setImageDrawable(arrowDownIcon);
                moveCameraToMarker();
                if (markerDragImage != null)
                    markerDragImage.setVisibility(View.GONE);

                if (marker != null)
                    marker.setVisible(true);
            }

            expanded = !expanded;
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;
        activity = this;

        keyValueStore = SettingsFactory.create(context);

        //inflating the view
        setContentView(R.layout.add_customer_activity);

        //set action bar title
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.add_customer));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        //FAB
        slideDistance = (GeneralHelper.getScreenSize(context)[1] - GeneralHelper.dpToPx(270, context));
        // slideDistance above is index 1 of getScreenSize minus 270 dp. With 1920 there and 270 dp
        // converting to 810 px, the panel slides 1110 px.
        fab = findViewById(R.id.fab);
        arrowDownIcon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_arrow_downward).color(ContextCompat.getColor(context, R.color.white)).sizeDp(25);
        arrowUpIcon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_arrow_upward).color(ContextCompat.getColor(context, R.color.white)).sizeDp(25);
        contactInfoLayout = findViewById(R.id.flContactInfo);
        // Starts with the down arrow because the panel starts in place and the first tap slides it
        // down.
        fab.setImageDrawable(arrowDownIcon);
        fab.setOnClickListener(toggleClickListener);

        //input
        customerNameInput = findViewById(R.id.etCustomerName);
        addressInput = findViewById(R.id.etCustomerAddress);
        numberInput = findViewById(R.id.etCustomerNumber);
        zipInput = findViewById(R.id.etCustomerZip);
        cityInput = findViewById(R.id.etCustomerCity);
        stateInput = findViewById(R.id.etCustomerState);
        neighborhoodInput = findViewById(R.id.etCustomerNeighborhood);
        addContactText = findViewById(R.id.tvAddContact);
        markerDragImage = findViewById(R.id.ivMarkerDrag);

        GeneralHelper.tintBackground(customerNameInput, ContextCompat.getColor(context, R.color.primary));
        GeneralHelper.tintBackground(addressInput, ContextCompat.getColor(context, R.color.primary));
        GeneralHelper.tintBackground(numberInput, ContextCompat.getColor(context, R.color.primary));
        GeneralHelper.tintBackground(zipInput, ContextCompat.getColor(context, R.color.primary));
        GeneralHelper.tintBackground(cityInput, ContextCompat.getColor(context, R.color.primary));
        GeneralHelper.tintBackground(stateInput, ContextCompat.getColor(context, R.color.primary));
        GeneralHelper.tintBackground(neighborhoodInput, ContextCompat.getColor(context, R.color.primary));

        positionText = findViewById(R.id.tvPos);
        addressText = findViewById(R.id.tvAddress);

        addContactText.setOnClickListener(addContactClickListener);
    }

    /**
     * Runs after every getMapAsync from onResume. The 408 dp bottom padding keeps the camera
     * target above the contact panel, which starts in place.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        //getting the map
        map = googleMap;

        //map bottom padding
        map.setPadding(0, 0, 0, GeneralHelper.dpToPx(408, context));

        //settting camera listeners
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            // While dragging, only the coordinates update and the address shows a waiting text;
            // the geocoder runs once the camera stops.
            @Override
            public void onCameraMove() {
                if (expanded) {

                    //get coordinates
                    LatLng target = map.getCameraPosition().target;

                    //set position text
                    showCoordinates(target);

                    //fill address fields
                    fillAddressFields(null);
                }
            }
        });

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            // The marker follows the camera target, so the chosen spot is whatever the camera
            // points at when movement stops.
            @Override
            public void onCameraIdle() {
                if (expanded) {

                    //get coordinates
                    LatLng target = map.getCameraPosition().target;

                    //moving the marker
                    if (marker != null)
                        marker.setPosition(target);

                    //set position text
                    showCoordinates(target);

                    //fill address fields
                    fillAddressFields(target);
                }
            }
        });

        //locating the device
        locateDeviceRunnable.run();


    }

    /**
     * Needs the map, a non-empty "deviceId" setting, a stored reading for it and a location in
     * that reading. If any is missing, the map gets no marker and the fields stay blank. Each full
     * run adds a new marker and points marker at it.
     */
    public Runnable locateDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            if (map != null) {

                //getting deviceId
                String deviceId = keyValueStore.getValue("deviceId");

                if (!TextUtils.isEmpty(deviceId)) {

                    //trying to access the database
                    Reading2 reading = ReadingStoreFactory.create(context).getReading(deviceId);

                    if (reading != null) {

                        map.clear();

                        //getting the location
                        Location loc = reading.getLocation();

                        if (loc != null) {

                            //getting coordinates
                            Double latitude = loc.getLatitude();
                            Double longitude = loc.getLongitude();

                            //adding the marker
                            if (latitude != null || longitude != null) {

                                LatLng latlng = new LatLng(latitude, longitude);

                                //adding the marker
                                final BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_company);
                                final MarkerOptions options = new MarkerOptions().icon(icon).position(latlng).visible(true).anchor(0.5f, 0.65f);
                                marker = map.addMarker(options);

                                //set position text
                                showCoordinates(latlng);

                                //fill address fields
                                fillAddressFields(latlng);

                                //moving camera to the marker
                                moveCameraToMarker();

                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * A null position only shows the waiting text. Otherwise the geocoder call runs on a new
     * thread and the result is applied on the UI thread. Each call gets its own thread, and only
     * the result of the most recent lookup is applied.
     */
    private void fillAddressFields(LatLng position) {

        if (addressText == null)
            return;

        if (position == null) {
            addressText.setText("Obtendo informações sobre a localização, aguarde...");
            return;
        }

        final int request = ++geocodeRequest;

        //getting the address
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                //getting the address
                final Address address = GeneralHelper.getAddressFromLatLng(context, position);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (request != geocodeRequest)
                            return;
                        if (address != null) {

                            //Format address and set it
                            String fullAddress = GeneralHelper.formatAddress(address);
                            // In the fields below, "" + value turns a null component into "null",
                            // which orDashIfEmpty replaces with " - ".
                            addressText.setText(fullAddress);

                            //filling all the edittexts
                            if (addressInput != null)
                                addressInput.setText(orDashIfEmpty("" + address.getThoroughfare()));

                            if (numberInput != null)
                                numberInput.setText(orDashIfEmpty("" + address.getSubThoroughfare()));

                            if (zipInput != null)
                                zipInput.setText(orDashIfEmpty("" + address.getPostalCode()));

                            if (cityInput != null)
                                cityInput.setText(orDashIfEmpty("" + (address.getLocality() != null ? address.getLocality() : address.getSubAdminArea())));

                            if (neighborhoodInput != null)
                                neighborhoodInput.setText(orDashIfEmpty("" + address.getSubLocality()));

                            if (stateInput != null)
                                stateInput.setText(orDashIfEmpty("" + GeneralHelper.getStateAbbreviation(address)));

                        } else {
                            // On failure the input fields keep the values from the previous
                            // lookup; only the summary text changes.
                            addressText.setText("Impossível obter o endereço.");
                        }
                    }
                });
            }
        });
        th.start();

    }

    /**
     * Returns " - " for null, empty or the text "null" in any case, so a real value spelled "Null"
     * is also replaced. Anything else comes back unchanged.
     */
    public static String orDashIfEmpty(String v) {
        if (TextUtils.isEmpty(v) || v.equalsIgnoreCase("null"))
            return " - ";
        return v;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, SAVE_ITEM, Menu.NONE, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case SAVE_ITEM:
                saveCustomer();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null)
            contacts = data.getParcelableArrayListExtra("contacts");
    }

    // PRIVATE FUNCTIONS
    // --------------------------------------------------------------------------------------------

    /**
     * Keeps the customer with status "n" under the account the customer picker lists, at the
     * marker (or the camera target), and starts the push that sends it.
     */
    private void saveCustomer() {

        final CustomerInfo customerInfo = new CustomerInfo();
        customerInfo.setName(customerNameInput.getText().toString().trim());
        customerInfo.setStatus("n");
        customerInfo.setForeignId(-1L);
        customerInfo.setAccountId(CustomersSelectActivity.appUserId);
        customerInfo.setWeight(0);
        customerInfo.setAddress(addressInput.getText().toString());
        customerInfo.setAddressNumber(numberInput.getText().toString());
        customerInfo.setAddressZipCode(zipInput.getText().toString());
        customerInfo.setAddressCity(cityInput.getText().toString());
        customerInfo.setAddressState(stateInput.getText().toString());
        customerInfo.setAddressArea(neighborhoodInput.getText().toString());

        LatLng position = marker != null ? marker.getPosition() : (map != null ? map.getCameraPosition().target : null);
        if (position != null) {
            customerInfo.setLocationLatitude("" + position.latitude);
            customerInfo.setLocationLongitude("" + position.longitude);
        }

        final CustomerStore customerStore = CustomerStoreFactory.create(context);
        long rowId = customerStore.add(customerInfo);
        // Until the push, its contacts wait under the negated row ids of the customer and of each
        // contact, which no server id takes.
        ContactStore contactStore = ContactStoreFactory.create(context);
        for (ContactItem item : contacts) {
            Contact2 contact = new Contact2();
            contact.setCustomerForeignId(-rowId);
            contact.setName(item.getName());
            contact.setJobTitle(item.getLabel());
            contact.setContactForeignId(-contactStore.add(contact));
            List<ContactMethod> methods = new ArrayList<ContactMethod>();
            for (ContactFormItem form : item.getForms()) {
                ContactMethod method = new ContactMethod();
                method.setType(form.getKey());
                method.setValue(form.getValue());
                methods.add(method);
            }
            contact.saveContactMethods(context, methods);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                customerStore.syncAll();
            }
        }).start();

        setResult(RESULT_OK);
        finish();
    }

    private void showCoordinates(LatLng latlng) {

        if (positionText == null)
            return;

        if (latlng == null)
            return;

        // The float casts keep about seven significant digits; e.g. -23.550519612 shows as
        // -23.55052.
        positionText.setText("" + (float) latlng.latitude + ", " + (float) latlng.longitude);

    }

    private void moveCameraToMarker() {
        // marker is only assigned in locateDeviceRunnable after the map null check, so map is set
        // whenever this check passes. Zoom 15 is applied each time, replacing any zoom the user
        // chose.
        if (marker == null)
            return;

        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15f);
        map.animateCamera(update);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // getMapAsync only runs until the map is ready, so returning to the activity keeps the
        // chosen position and the edited fields.
        if (map == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
