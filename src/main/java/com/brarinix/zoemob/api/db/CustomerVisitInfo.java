/*
 * Extends a visit record with four text attributes that are read lazily from its JSON payload, and
 * turns its customer payload into a CustomerInfo. Each getter returns its public field when that
 * field is non-null. Otherwise it calls readJsonValue, stores the result in the field and returns
 * it, so each attribute's payload parse runs once. toCustomer needs a Gson instance and a
 * non-empty customer payload.
 */
package com.brarinix.zoemob.api.db;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.brarinix.zoemob.api.sync.responseObjects.customers.Customer;
import com.brarinix.zoemob.api.util.Logger;

import org.json.JSONObject;

public final class CustomerVisitInfo extends AccomplishedVisit2 {

  /**
   * These fields cache the getters' results: null means not read yet, and assigning one directly
   * makes its getter skip the payload.
   */
  public String customVisitType = null;
  public String customVisitResult = null;
  public String zfVisitTypeId = null;
  public String zfVisitResultId = null;

  public CustomerVisitInfo() {
  }

  public final String getZfVisitTypeId() {
    if (zfVisitTypeId != null) {
      return zfVisitTypeId;
    }

    // readJsonValue returns an empty string rather than null for a missing key, so a missing key
    // is cached as empty and never looked up again.
    zfVisitTypeId = readJsonValue("zfVisitTypeId");

    return zfVisitTypeId;
  }

  public final String getZfVisitResultId() {
    if (zfVisitResultId != null) {
      return zfVisitResultId;
    }

    zfVisitResultId = readJsonValue("zfVisitResultId");

    return zfVisitResultId;
  }

  public final String getCustomVisitType() {
    if (customVisitType != null) {
      return customVisitType;
    }

    customVisitType = readJsonValue("customVisitType");

    return customVisitType;
  }

  public final String getCustomVisitResult() {
    if (customVisitResult != null) {
      return customVisitResult;
    }

    customVisitResult = readJsonValue("customVisitResult");

    return customVisitResult;
  }

  /**
   * Returns null when mGson is null or the customer payload is empty. The customer type's text
   * goes to the external key and the stage to the external id, each only when present.
   */
  public final CustomerInfo toCustomer(final Gson mGson) {
    if (mGson == null) {
      return null;
    }

    if (TextUtils.isEmpty(getCustomerPayload())) {
      return null;
    }

    final Customer downloadedCustomer = mGson.fromJson(getCustomerPayload(), Customer.class);
    final CustomerInfo customer = new CustomerInfo();

    if (downloadedCustomer.getZfCustomerType() != null) {
      customer.setExternalKey(downloadedCustomer.getZfCustomerType().getType());
    }

    if (downloadedCustomer.getZfCustomerStage() != null) {
      customer.setExternalId(downloadedCustomer.getZfCustomerStage().getStage());
    }

    customer.setName(downloadedCustomer.getName());
    customer.setAccountId(Long.valueOf(downloadedCustomer.getAccountId()));
    customer.setForeignCode(downloadedCustomer.getForeignId());
    customer.setForeignId(Long.valueOf(downloadedCustomer.getZfCustomerId()));
    customer.setAddress(downloadedCustomer.getAddress());
    customer.setAddressArea(downloadedCustomer.getAddrArea());
    customer.setAddressCity(downloadedCustomer.getAddrCity());
    customer.setAddressComp(downloadedCustomer.getAddrComp());
    customer.setAddressCountry(downloadedCustomer.getAddrCountry());
    customer.setAddressCountryCode(downloadedCustomer.getAddrCountryCode());
    customer.setAddressNumber(downloadedCustomer.getAddrNumber());
    customer.setAddressState(downloadedCustomer.getAddrState());
    customer.setAddressState(downloadedCustomer.getAddrState());
    customer.setAddressZipCode(downloadedCustomer.getAddrZipcode());
    customer.setStatus(downloadedCustomer.getStatus());
    customer.setLocationLatitude(downloadedCustomer.getLat());
    customer.setLocationLongitude(downloadedCustomer.getLon());

    return customer;
  }

  /**
   * Parses the whole payload on each call and returns the value as text, e.g. {"zfVisitTypeId":
   * 12} gives "12" and a JSON null gives "null". An empty payload, a missing key or a logged parse
   * error gives an empty string.
   */
  private String readJsonValue(final String key) {

    final String payload = getPayload();
    String result = "";

    if (!TextUtils.isEmpty(payload)) {
      try {

        JSONObject jsonObj = new JSONObject(payload);

        if (jsonObj.has(key)) {
          result = String.valueOf(jsonObj.get(key));
        }

      } catch (Exception e) {

        Logger.error(this.getClass().getSimpleName(), "Error to gey value from key: " + key);
      }
    }

    return result;
  }
}
