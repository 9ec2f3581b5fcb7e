package com.renriro.ui.fragments.customer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renriro.app.BaseFragment;
import com.renriro.general.GeneralHelper;
import com.renriro.ui.dialogs.GpsAppDialog;
import com.renriro.ui.fragments.visit.checkin.CheckinMainFragment;
import com.renriro.ui.fragments.visit.checkout.CheckoutMainFragment;
import com.brarinix.zoemob.api.contact.ContactStoreFactory;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.Contact2;
import com.brarinix.zoemob.api.db.ContactMethod;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.util.List;

/**
 * The customer tab: name, address, a map with the customer's position and directions through
 * GpsAppDialog, the note of the planned visit, the contacts (tap an e-mail to write, a phone to
 * dial, anything else to copy) and the extra fields of the "customer" screen. Hosted by
 * CustomerMainFragment, CheckinMainFragment and CheckoutMainFragment, which hand it the customer;
 * shown on its own it looks the customer up from its arguments.
 */
public class CustomerFragment extends BaseFragment {

    private static final String TAG = "CustomerFragment";

    private Context context;
    private View rootView;
    private CustomerInfo customer;
    private Double customerLat;
    private Double customerLon;
    private GoogleMap map;

    public CustomerFragment() {
    }

    /**
     * Takes customerId (server id, or row id when isFromAdapter), isFromAdapter, isPlannedVisit
     * and plannedVisitId from the caller's bundle. They become this fragment's arguments, so they
     * survive a recreation; the caller's bundle is left as it is.
     */
    public final void readArguments(Bundle args) {
        Bundle own = new Bundle();
        own.putLong("customerId", args.getLong("customerId", -1L));
        own.putBoolean("isFromAdapter", args.getBoolean("isFromAdapter", false));
        own.putBoolean("isPlannedVisit", args.getBoolean("isPlannedVisit", false));
        own.putLong("plannedVisitId", args.getLong("plannedVisitId", -1L));
        setArguments(own);
    }

    @Override
    protected final Bundle buildState() {
        return null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        rootView = inflater.inflate(R.layout.customer_fragment, container, false);
        rootView.findViewById(R.id.btnCustomerDirections).setOnClickListener(directionsClickListener);
        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Read again each time, so a customer the parent reloaded after a sync shows up.
        showCustomer();
    }

    private CustomerInfo loadCustomer() {
        Fragment parent = getParentFragment();
        if (parent instanceof CustomerMainFragment) {
            return ((CustomerMainFragment) parent).getCustomer();
        } else if (parent instanceof CheckinMainFragment) {
            return ((CheckinMainFragment) parent).getCustomer();
        } else if (parent instanceof CheckoutMainFragment) {
            return ((CheckoutMainFragment) parent).getCustomer();
        }
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        long customerId = args.getLong("customerId", -1L);
        CustomerStore store = CustomerStoreFactory.create(context);
        return args.getBoolean("isFromAdapter", false) ? store.getById(customerId) : store.getByForeignId(customerId);
    }

    private void showCustomer() {
        customer = loadCustomer();
        if (customer == null) {
            Logger.log(TAG, "No customer to show");
            return;
        }

        ((TextView) rootView.findViewById(R.id.tvCustomerName)).setText(customer.getName());
        ((TextView) rootView.findViewById(R.id.tvCustomerAddress)).setText(customer.formatAddress(context));

        customerLat = parseCoordinate(customer.getLocationLatitude());
        customerLon = parseCoordinate(customer.getLocationLongitude());
        boolean located = customerLat != null && customerLon != null;
        rootView.findViewById(R.id.btnCustomerDirections).setVisibility(located ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.flCustomerMap).setVisibility(located ? View.VISIBLE : View.GONE);
        if (located) {
            showMap();
        }

        showVisitNote();
        showContacts();
        showExtraFields();
    }

    private void showMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.flCustomerMap);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions().liteMode(true));
            getChildFragmentManager().beginTransaction().replace(R.id.flCustomerMap, mapFragment).commit();
        }
        if (map == null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    placeMarker();
                }
            });
        } else {
            placeMarker();
        }
    }

    private void placeMarker() {
        if (map == null || customerLat == null || customerLon == null) {
            return;
        }
        LatLng position = new LatLng(customerLat, customerLon);
        map.clear();
        map.addMarker(new MarkerOptions().position(position).title(customer.getName()));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
    }

    /**
     * The reminder of the planned visit this screen was opened for, if it has one.
     */
    private void showVisitNote() {
        TextView noteView = rootView.findViewById(R.id.tvCustomerVisitNote);
        Bundle args = getArguments();
        Visit visit = null;
        if (args != null && args.getBoolean("isPlannedVisit", false) && args.getLong("plannedVisitId", -1L) >= 0) {
            visit = PlannedVisitStoreFactory.create(context).getById(args.getLong("plannedVisitId", -1L));
        }
        String note = visit != null ? visit.getReminder() : null;
        noteView.setVisibility(TextUtils.isEmpty(note) ? View.GONE : View.VISIBLE);
        noteView.setText(note == null ? "" : getString(R.string.customer_visit_note, note));
    }

    private void showContacts() {
        LinearLayout contactsLayout = rootView.findViewById(R.id.llCustomerContacts);
        contactsLayout.removeAllViews();
        List<Contact2> contacts = ContactStoreFactory.create(context).listByCustomer(customer.getForeignId());
        rootView.findViewById(R.id.tvCustomerContactsTitle).setVisibility(contacts.isEmpty() ? View.GONE : View.VISIBLE);
        for (Contact2 contact : contacts) {
            String title = GeneralHelper.valueOrDash(contact.getName());
            if (!TextUtils.isEmpty(contact.getJobTitle())) {
                title += " - " + contact.getJobTitle();
            }
            TextView nameView = addText(contactsLayout, title, true);
            if (!TextUtils.isEmpty(contact.getBirthday())) {
                addText(contactsLayout, getString(R.string.customer_contact_birthday, contact.getBirthday()), false);
            }
            for (ContactMethod method : contact.loadContactMethods(context)) {
                TextView methodView = addText(contactsLayout, method.getType() + ": " + method.getValue(), false);
                methodView.setTag(method);
                methodView.setOnClickListener(contactMethodClickListener);
            }
            nameView.setPadding(0, GeneralHelper.dpToPx(8, context), 0, 0);
        }
    }

    /**
     * Every group of the "customer" screen, then each field as "label: values".
     */
    private void showExtraFields() {
        LinearLayout fieldsLayout = rootView.findViewById(R.id.llCustomerExtraFields);
        fieldsLayout.removeAllViews();
        List<CustomerInfo.ScreenLabel> groups = customer.getExtraFields(context, "customer");
        if (groups == null) {
            return;
        }
        for (CustomerInfo.ScreenLabel group : groups) {
            TextView groupView = addText(fieldsLayout, group.getTitle(), true);
            groupView.setPadding(0, GeneralHelper.dpToPx(8, context), 0, 0);
            for (CustomerInfo.Label label : group.getLabels()) {
                StringBuilder values = new StringBuilder();
                for (CustomerInfo.ExtraField field : label.getFields()) {
                    // Image fields hold a file address, not text to show.
                    if ("image".equalsIgnoreCase(field.getType())) {
                        continue;
                    }
                    values.append(values.length() > 0 ? ", " : "").append(field.getValue());
                }
                if (values.length() > 0) {
                    addText(fieldsLayout, label.getTitle() + ": " + values, false);
                }
            }
        }
    }

    private TextView addText(LinearLayout parent, String text, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        parent.addView(view);
        return view;
    }

    private static Double parseCoordinate(String value) {
        try {
            return TextUtils.isEmpty(value) ? null : Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private final View.OnClickListener directionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (customer == null || customerLat == null || customerLon == null) {
                return;
            }
            Bundle params = new Bundle();
            params.putString("customerName", customer.getName());
            params.putDouble("customerLat", customerLat);
            params.putDouble("customerLon", customerLon);
            GpsAppDialog dialog = new GpsAppDialog();
            dialog.setArguments(params);
            dialog.show(getChildFragmentManager(), GpsAppDialog.class.getSimpleName());
        }
    };

    private final View.OnClickListener contactMethodClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContactMethod method = (ContactMethod) v.getTag();
            String type = method.getType() == null ? "" : method.getType().toLowerCase();
            String value = method.getValue();
            if (TextUtils.isEmpty(value)) {
                return;
            }
            if (type.contains("mail")) {
                GeneralHelper.sendEmail(context, new String[]{value});
            } else if (type.contains("phone") || type.contains("fone") || type.contains("cel")
                    || type.contains("mobile") || type.contains("móvel") || type.contains("fixo")) {
                GeneralHelper.dialPhone(context, value);
            } else {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("ContactValue", value));
                Toast.makeText(context, getString(R.string.customer_contact_copied, value), Toast.LENGTH_SHORT).show();
            }
        }
    };
}
