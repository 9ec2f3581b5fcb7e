/*
 * Builds and saves a placeholder customer for the current company and then syncs all customers.
 * The customer is placed at the device's stored reading if there is one, otherwise at the
 * coordinates listed for the locale's country, and otherwise at the "US" entry. A reverse-geocoded
 * address fills the address fields when one is found. The "createCustomerTest" preference is set
 * to "false" only after add and syncAll return.
 */
package com.renriro.ui.activities;

import android.location.Address;

import com.renriro.general.GeneralHelper;
import com.google.android.gms.maps.model.LatLng;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.util.CountryCoordinates;
import com.zlifecare.R;

import java.util.Locale;

final class CreateTestCustomerRunnable implements Runnable {

    final MainActivity activity;

    CreateTestCustomerRunnable(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {

        // The reading is looked up by the "deviceId" preference, so a missing or unknown id gives
        // a null reading and the country fallback is used.
        String deviceId = activity.prefs.getValue("deviceId");
        Reading2 location = activity.accountManager.getReading(deviceId);

        LatLng position = null;

        CustomerInfo customerInfo = new CustomerInfo();
        customerInfo.setForeignCode("001");
        customerInfo.setName(activity.getString(R.string.my_test_customer));
        customerInfo.setStatus("n");
        customerInfo.setForeignId(-1L);
        customerInfo.setAccountId(activity.getCurrentCompany().getAccountId());
        customerInfo.setWeight(0);

        // Example: a reading at -23.5, -46.6 gives those coordinates, and the locale country is
        // not consulted.
        if (location != null) {
            position = new LatLng(location.getLocation().getLatitude(), location.getLocation().getLongitude());
        } else {

            Locale currentLocale = GeneralHelper.getLocale(activity.context);
            String currentCountryCode = currentLocale.getCountry();
            // The key is the locale's country code, such as "BR"; an empty or unlisted code misses
            // the map and falls through to the "US" entry.
            position = CountryCoordinates.coordinatesByCountry.get(currentCountryCode);
            if (position == null) {
                position = CountryCoordinates.coordinatesByCountry.get("US");
            }
        }

        // The coordinates are stored as text by string concatenation, so 12.5 becomes "12.5".
        customerInfo.setLocationLatitude("" + position.latitude);
        customerInfo.setLocationLongitude("" + position.longitude);

        // When geocoding returns null, every address field is left unset, and the customer is
        // still saved with coordinates only.
        Address address = GeneralHelper.getAddressFromLatLng(activity.context, new LatLng(position.latitude, position.longitude));
        if (address != null) {
            customerInfo.setAddress(GeneralHelper.valueOrDash(address.getThoroughfare()));
            customerInfo.setAddressState(GeneralHelper.valueOrDash(GeneralHelper.getStateAbbreviation(address)));
            customerInfo.setAddressNumber(GeneralHelper.valueOrDash(address.getSubThoroughfare()));
            // Locality is preferred, and the sub-admin area fills the city when locality is null;
            // valueOrDash then handles a value that is still missing.
            customerInfo.setAddressCity(GeneralHelper.valueOrDash(address.getLocality() != null ? address.getLocality() : address.getSubAdminArea()));
            customerInfo.setAddressArea(GeneralHelper.valueOrDash(address.getSubLocality()));
            customerInfo.setAddressZipCode(GeneralHelper.valueOrDash(address.getPostalCode()));
            customerInfo.setAddressCountry(GeneralHelper.valueOrDash(address.getCountryName()));
            customerInfo.setAddressCountryCode(GeneralHelper.valueOrDash(address.getCountryCode()));
        }

        CustomerStore customerStore = CustomerStoreFactory.create(activity.context);
        customerStore.add(customerInfo);

        // The flag is written after the sync call returns, so an exception in add or syncAll
        // leaves the flag unchanged.
        customerStore.syncAll();
        activity.prefs.putValue("createCustomerTest", "false");
    }
}
