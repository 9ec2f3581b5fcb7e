/*
 * Pushes local customers in status "n" to the server and pulls customers back, either page by page
 * for an app user or one customer at a time, saving them with their contacts and contact methods.
 * Requests go out through SyncBase's sendRequest and sendModelRequest. The listener classes hand
 * each reply to a worker thread, which calls back into saveCustomer, markCustomersSynced,
 * clearAccountData and finishSync through the package-visible stores and gson. Pulled rows are
 * saved with status "u" and switched to "a" once the pull completes, or when a pull request fails.
 * replyHandler and the CustomerSyncAccountId preference carry state from a pull request to its
 * reply, so each pull sets them before sending.
 */
package com.brarinix.zoemob.api.sync;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brarinix.zoemob.api.contact.ContactStore;
import com.brarinix.zoemob.api.contact.ContactStoreFactory;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.Contact2;
import com.brarinix.zoemob.api.db.ContactMethod;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.engine.PhaseHolder;
import com.brarinix.zoemob.api.engine.SyncDispatcher;
import com.brarinix.zoemob.api.sync.deserializers.CustomerDeserializer;
import com.brarinix.zoemob.api.sync.request.SyncPayload;
import com.brarinix.zoemob.api.sync.responseObjects.contacts.Contact;
import com.brarinix.zoemob.api.sync.responseObjects.contacts.Method;
import com.brarinix.zoemob.api.sync.responseObjects.customers.Customer;
import com.brarinix.zoemob.api.sync.responseObjects.customers.CustomerStage;
import com.brarinix.zoemob.api.sync.responseObjects.customers.CustomerType;
import com.brarinix.zoemob.api.notifications.ItemStore;
import com.brarinix.zoemob.api.notifications.ItemStoreFactory;
import com.brarinix.zoemob.api.appusers.AppUserStore;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs customers between the device and the server
 */
public final class CustomerSyncTask extends SyncBase {
  /**
   * Package-visible so the listener runnables in this package can save through these stores and
   * parse replies with gson.
   */
  CustomerStore customerDao;
  ContactStore contactDao;
  ItemStore analyticsTracker;
  Gson gson;

  // Attributes
  private AppUserStore userDao;
  /**
   * Push replies go to PushCustomersListener, which parses them on a new thread through
   * CustomerPushRunnable.
   */
  private Response.Listener<String> stringListener = new PushCustomersListener(this);
  /**
   * A failed push only sends message 51 to SyncDispatcher; replyHandler is neither notified nor
   * cleared here.
   */
  private Response.ErrorListener stringErrorListener =
          new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
              SyncDispatcher.sendMessage(51);
            }
          };
  /**
   * Pull replies, wrapped in the SyncPayload given to sendModelRequest, go to
   * PullCustomerListener.
   */
  private Response.Listener<SyncPayload> syncListener = new PullCustomerListener(this);
  private Response.ErrorListener syncErrorListener =
          new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
              // This is the account id saved by pullCustomer or pullCustomerPage. If it is missing
              // or not a number, Long.valueOf throws, the reset is skipped and only the error
              // message below is sent.
              String accountId = prefs.getString("CustomerSyncAccountId");
              try {
                Long account = Long.valueOf(accountId);
                // removeUnsyncedCustomers calls finishSync(false, false) itself, so message 51
                // goes out before the timeout or error message below.
                removeUnsyncedCustomers(CustomerSyncTask.this, account);

                // Resetting to "-1" keeps a later error without a new pull from acting on this
                // account again.
                prefs.putString("CustomerSyncAccountId", "-1");
              } catch (Exception ex) {
                Logger.log(getClass().getSimpleName(), "Error to load accountId sync from customerSync()");
              }

              // A Volley timeout is reported as 52; any other request error is reported as 51.
              if (volleyError instanceof TimeoutError) {
                // Sync timeout
                SyncDispatcher.sendMessage(52);
              } else {
                SyncDispatcher.sendMessage(51);
              }
            }
          };
  /**
   * Holds the handler of the caller that started the current pull. finishSync sends it a single
   * result message and then clears it.
   */
  private Handler replyHandler;

  /**
   * Creates a new customer sync task
   *
   * @param context
   */
  public CustomerSyncTask(Context context) {
    super(context);

    this.lastSyncTimeKey = "customersLastSyncTime";
    // defaultId is sent as the pageSize of every page request.
    this.defaultId = "100";

    customerDao = CustomerStoreFactory.create(this.context);
    userDao = AppUserStoreFactory.create(this.context);
    analyticsTracker = ItemStoreFactory.create(this.context);
    contactDao = ContactStoreFactory.create(this.context);

    GsonBuilder gsonBuilder = new GsonBuilder();
    // Customer objects in replies are read with CustomerDeserializer; the runnables use this same
    // instance through their listener's syncTask.
    gsonBuilder.registerTypeAdapter(Customer.class, new CustomerDeserializer());
    gson = gsonBuilder.create();
  }

  /**
   * Generates the JSON with all new updated customers to send to the server
   *
   * @return Json with all new updated customers
   */
  private JSONArray buildCustomerPayload() {
    JSONArray customerJson = new JSONArray();

    // Load local customers changed to be sent to the server
    List<CustomerInfo> customers = customerDao.listByStatus("n", true);
    // Caches the PanelAccess per account, so customers that share an account cost one userDao
    // lookup.
    Map<Long, PanelAccess> panelMap = new HashMap<>();
    for (CustomerInfo customer : customers) {
      try {
        PanelAccess access = panelMap.get(customer.getAccountId());
        if (null == access) {
          access = userDao.getByAccount(customer.getAccountId());
          panelMap.put(customer.getAccountId(), access);
        }

        JSONObject customerObj = new JSONObject();
        customerObj.put("zfAppUserId", access.getAppUserId());
        customerObj.put("foreignId", customer.getForeignCode());
        customerObj.put("name", customer.getName());
        customerObj.put("lat", customer.getLocationLatitude());
        customerObj.put("lon", customer.getLocationLongitude());
        customerObj.put("address", customer.getAddress());
        customerObj.put("addrState", customer.getAddressState());
        customerObj.put("addrNumber", customer.getAddressNumber());
        customerObj.put("addrCity", customer.getAddressCity());
        customerObj.put("addrArea", customer.getAddressArea());
        customerObj.put("addrZipcode", customer.getAddressZipCode());
        customerObj.put("addrCountry", customer.getAddressCountry());
        customerObj.put("addrCountryCode", customer.getAddressCountryCode());
        // Contacts added with the customer wait under its negated row id (AddCustomerActivity).
        JSONArray contactsJson = new JSONArray();
        // Contacts added with a new customer wait under its negated local row id; for example,
        // customer row 12 keeps its pending contacts under -12, the same key CustomerPushRunnable
        // uses after the push.
        for (Contact2 contact : contactDao.listByCustomer(-customer.getId())) {
          contact.setContactForeignId(-contact.getId());
          JSONArray methodsJson = new JSONArray();
          // Each method becomes a {type, value} object inside the contact's "methods" array.
          for (ContactMethod method : contact.loadContactMethods(context)) {
            methodsJson.put(new JSONObject().put("type", method.getType()).put("value", method.getValue()));
          }
          contactsJson.put(new JSONObject().put("name", contact.getName()).put("jobTitle", contact.getJobTitle()).put("methods", methodsJson));
        }
        customerObj.put("contacts", contactsJson);
        customerJson.put(customerObj);
      } catch (Exception ex) {
        Logger.log(getClass().getName(), "Error to load data to send!");
        Logger.logException(ex);
      }
    }

    return customerJson;
  }

  /**
   * Push customers to the server
   */
  public void pushCustomers() {
    // With no stored URL, the built-in endpoint is used and written to prefs so later calls read
    // it from there; pullCustomer and pullCustomerPage do the same.
    String url = prefs.getString("zfCustomerPagURL");
    if (TextUtils.isEmpty(url)) {
      url = "https://apis.zoemob.com/attendants/zfCustomersPag.php";
      prefs.putString("zfCustomerPagURL",
              "https://apis.zoemob.com/attendants/zfCustomersPag.php");
    }

    // An empty array means no customer in status "n" or every entry failed. No request is sent
    // then, and finishSync is not called.
    JSONArray customerJson = buildCustomerPayload();

    // No customers to send
    if (customerJson.length() <= 0) return;

    Map<String, String> params = new HashMap<>();
    try {
      JSONObject json = new JSONObject();
      json.put("customers", customerJson);
      params.put("data", json.toString());
    } catch (JSONException e) {
      Logger.log(getClass().getName(), "Error to load data customers!");
    }

    // Add request command
    params.put("cmd", "POST");

    // The body carries a "data" JSON object holding the "customers" array, plus cmd=POST.
    sendRequest(url, params, stringListener, stringErrorListener);
  }

  /**
   * Sync a specific customer by its zf customer id
   *
   * @param accountId          Long
   * @param foreignCustomerId  Long
   * @param callingTaskHandler Handler
   */
  public void pullCustomer(final long accountId, final long foreignCustomerId, Handler callingTaskHandler) {
    String url = prefs.getString("zfCustomerPagURL");
    if (TextUtils.isEmpty(url)) {
      url = "https://apis.zoemob.com/attendants/zfCustomersPag.php";
      prefs.putString("zfCustomerPagURL",
              "https://apis.zoemob.com/attendants/zfCustomersPag.php");
    }

    // Saved so that syncErrorListener can switch this account's "u" customers to "a" if the
    // request fails.
    prefs.putString("CustomerSyncAccountId", String.valueOf(accountId));

    Map<String, String> params = new HashMap<>();
    try {
      JSONObject json = new JSONObject();
      json.put("zfCustomerId", foreignCustomerId);
      params.put("data", json.toString());
    } catch (JSONException e) {
      Logger.log(getClass().getName(), "Error to put foreignCustomerId on data!");
    }

    // params holds only "data" here, so it is empty only when building the JSON threw; the sync
    // then fails without a request being sent.
    if (params.size() <= 0) {
      finishSync(false, false);
      return;
    }

    // Add request command
    this.replyHandler = callingTaskHandler;
    params.put("cmd", "GET");

    SyncPayload payload = new SyncPayload();
    // lastSeen carries the customer id and endTime the account id. CustomerPullRunnable treats a
    // non-negative lastSeen as a single-customer reply and uses endTime to mark customers synced.
    payload.setLastSeen(foreignCustomerId);
    payload.setEndTime(accountId);
    payload.setCallbackHandler(callingTaskHandler);

    sendModelRequest(url, payload, params, syncListener, syncErrorListener);
  }

  /**
   * Pull more data, if available
   *
   * @param accountId        Long
   * @param lastCustomerId   Long
   * @param callingHandler   Handler
   * @param currentPage      int
   */
  public void pullCustomerPage(final long accountId, final long lastCustomerId, Handler callingHandler, int currentPage) {
    String url = prefs.getString("zfCustomerPagURL");

    // Set before the request so that finishSync, called from the reply thread, can notify this
    // caller.
    this.replyHandler = callingHandler;

    if (TextUtils.isEmpty(url)) {
      url = "https://apis.zoemob.com/attendants/zfCustomersPag.php";
      prefs.putString("zfCustomerPagURL",
              "https://apis.zoemob.com/attendants/zfCustomersPag.php");
    }

    // Save account id so the error listener can reset its customers
    prefs.putString("CustomerSyncAccountId", String.valueOf(accountId));

    Map<String, String> params = new HashMap<>();
    try {
      JSONObject json = new JSONObject();
      // The same id is kept in the payload's startTime, so CustomerPullRunnable can request the
      // next page for it.
      json.put("zfAppUserId", lastCustomerId);
      params.put("data", json.toString());
    } catch (JSONException e) {
      Logger.log(
              getClass().getName(),
              "Error to get all customers from app user Id: " + lastCustomerId);
    }

    // Pages are requested one past the page the caller passes in: -1 sends "0", 0 sends "1", 2
    // sends "3".
    params.put("currentPage", currentPage < 0 ? "0" : "" + (currentPage + 1));
    params.put("pageSize", defaultId);

    // Add request command
    params.put("cmd", "GET");

    SyncPayload payload = new SyncPayload();
    payload.setStartTime(lastCustomerId);
    payload.setEndTime(accountId);
    payload.setCallbackHandler(callingHandler);

    sendModelRequest(url, payload, params, syncListener, syncErrorListener);
  }

  /**
   * Post operation complete
   *
   * @param successful  boolean
   * @param needPull    boolean
   */
  final void finishSync(boolean successful, boolean needPull) {
    // The PhaseHolder starts at 9 and is set to 8 only on success; it is posted on the EventBus in
    // every case.
    PhaseHolder holder = new PhaseHolder(9);
    if (successful) {
      // Success sends 49 when no further pull is needed and 50 otherwise; failure sends 51. Each
      // code goes to SyncDispatcher and, once, to replyHandler, which is then cleared so a later
      // finishSync does not reach the same caller.
      if (!needPull) {
        SyncDispatcher.sendMessage(49);
        if (null != replyHandler) {
          replyHandler.sendEmptyMessage(49);
          replyHandler = null;
        }
      } else {
        SyncDispatcher.sendMessage(50);
        if (null != replyHandler) {
          replyHandler.sendEmptyMessage(50);
          replyHandler = null;
        }
      }
      holder.setPhase(8);
    } else {
      SyncDispatcher.sendMessage(51);
      if (null != replyHandler) {
        replyHandler.sendEmptyMessage(51);
        replyHandler = null;
      }
    }
    // sync complete, send event with stage
    EventBus.getDefault().post(holder);
  }

  /**
   * Clears the stored data for a specific id
   *
   * @param appUserId
   */
  final void clearAccountData(long appUserId) {
    // Negative ids are ignored; otherwise the same id goes to both contact calls and to the
    // customer store's foreign-id call.
    if (appUserId < 0) return;

    contactDao.countAll(appUserId);
    contactDao.countByCustomer(appUserId);
    customerDao.countByForeignId(appUserId);
  }

  /**
   * Mark all pulled customers of the account as synced
   *
   * @param syncTask
   * @param accountId
   * @param callNext
   */
  static void markCustomersSynced(final CustomerSyncTask syncTask, long accountId, boolean callNext) {
    // Clear the data of customers already synced
    if (callNext) {
      // This runs only after the last page of a page pull. Every row still in status "a" for the
      // account goes to clearAccountData by its foreign id before this pull's "u" rows are
      // switched, because switching first would clear the rows just pulled.
      List<CustomerInfo> removeCustomers = syncTask.customerDao.listByAccountAndStatus(accountId, "a", false);
      if (null != removeCustomers && removeCustomers.size() > 0) {
        for (CustomerInfo customer : removeCustomers) {
          syncTask.clearAccountData(customer.getForeignId());
        }
      }
    }

    // Mark all synced customers
    List<CustomerInfo> customers = syncTask.customerDao.listByAccountAndStatus(accountId, "u", false);
    // Both the empty and the non-empty case end in finishSync(true, false), so callers get exactly
    // one result.
    if (null == customers || customers.size() <= 0) {
      syncTask.finishSync(true, false);
      return;
    }

    for (CustomerInfo customer : customers) {
      customer.setStatus("a");
      syncTask.customerDao.add(customer);
    }

    syncTask.finishSync(true, false);
  }

  /**
   * Save a customer from a json generated
   *
   * @param syncTask
   * @param customer
   */
  static void saveCustomer(CustomerSyncTask syncTask, Customer customer) {
    try {
      CustomerInfo remoteCustomer = new CustomerInfo();
      // Every pulled customer is stored as "u" until markCustomersSynced or
      // removeUnsyncedCustomers switches it to "a".
      remoteCustomer.setStatus("u");

      // Parse main fields
      String name = customer.getName();
      // A missing or blank name skips the customer and its contacts without logging; for example,
      // "  " trims to length 0.
      if (TextUtils.isEmpty(name)) return;
      name = name.trim();
      if (name.length() <= 0) return;
      remoteCustomer.setName(name);

      String zfAppUserId = customer.getZfCustomerId();
      if (!TextUtils.isEmpty(zfAppUserId)) {
        // Long.valueOf throws on a non-numeric id, and the catch below then logs it and this
        // customer is not saved. The id goes to both contact calls before this customer's contacts
        // are added.
        long foreignId = Long.valueOf(zfAppUserId);
        remoteCustomer.setForeignId(foreignId);
        syncTask.contactDao.countByCustomer(foreignId);
        syncTask.contactDao.countAll(foreignId);
      }

      String foreignId = customer.getForeignId();
      if (!TextUtils.isEmpty(foreignId)) {
        remoteCustomer.setForeignCode(foreignId.trim());
      }

      CustomerStage stage = customer.getZfCustomerStage();
      if (null != stage) {
        String theStage = stage.getStage();
        if (!TextUtils.isEmpty(theStage)) {
          remoteCustomer.setExternalId(theStage);
        }
      }
      CustomerType type = customer.getZfCustomerType();
      if (null != type) {
        String theType = type.getType();
        if (!TextUtils.isEmpty(theType)) {
          remoteCustomer.setExternalKey(theType);
        }
      }

      if (!TextUtils.isEmpty(customer.getAccountId()))
        remoteCustomer.setAccountId(Long.valueOf(customer.getAccountId()));
      if (!TextUtils.isEmpty(customer.getLat())) remoteCustomer.setLocationLatitude(customer.getLat());
      if (!TextUtils.isEmpty(customer.getWeight()))
        remoteCustomer.setWeight(Integer.valueOf(customer.getWeight()));
      if (!TextUtils.isEmpty(customer.getLon())) remoteCustomer.setLocationLongitude(customer.getLon());
      if (!TextUtils.isEmpty(customer.getAddress())) remoteCustomer.setAddress(customer.getAddress());
      if (!TextUtils.isEmpty(customer.getAddrNumber()))
        remoteCustomer.setAddressNumber(customer.getAddrNumber());
      if (!TextUtils.isEmpty(customer.getAddrComp())) remoteCustomer.setAddressComp(customer.getAddrComp());
      if (!TextUtils.isEmpty(customer.getAddrState())) remoteCustomer.setAddressState(customer.getAddrState());
      if (!TextUtils.isEmpty(customer.getAddrArea())) remoteCustomer.setAddressArea(customer.getAddrArea());
      if (!TextUtils.isEmpty(customer.getAddrCountryCode()))
        remoteCustomer.setAddressCountryCode(customer.getAddrCountryCode());
      if (!TextUtils.isEmpty(customer.getAddrCountry()))
        remoteCustomer.setAddressCountry(customer.getAddrCountry());
      if (!TextUtils.isEmpty(customer.getAddrCity())) remoteCustomer.setAddressCity(customer.getAddrCity());
      if (!TextUtils.isEmpty(customer.getAddrZipcode()))
        remoteCustomer.setAddressZipCode(customer.getAddrZipcode());
      if (!TextUtils.isEmpty(customer.getPortfolio())) remoteCustomer.setPortfolio(customer.getPortfolio());
      if (!TextUtils.isEmpty(customer.getExtraFields()))
        remoteCustomer.setExtraFields(customer.getExtraFields());
      if (!TextUtils.isEmpty(customer.getCategories()))
        remoteCustomer.setCategories(customer.getCategories());

      // Get list of contacts and send to save on db
      List<Contact> contacts = customer.getContacts();
      if (null != contacts && contacts.size() > 0) {
        for (Contact c : contacts) {
          Contact2 contact = new Contact2();
          // Empty fields are left unset rather than written as empty strings; contact ids go
          // through Long.valueOf like the customer ids.
          if (!TextUtils.isEmpty(c.getZfCustomerId())) {
            contact.setCustomerForeignId(Long.valueOf(c.getZfCustomerId()));
          }
          if (!TextUtils.isEmpty(c.getZfCustomerContactId())) {
            contact.setContactForeignId(Long.valueOf(c.getZfCustomerContactId()));
          }
          if (!TextUtils.isEmpty(c.getName()))
            contact.setName(c.getName());
          if (!TextUtils.isEmpty(c.getJobTitle()))
            contact.setJobTitle(c.getJobTitle());
          if (!TextUtils.isEmpty(c.getBirthday()))
            contact.setBirthday(c.getBirthday());

          // Methods are saved only when add returns a non-negative id. A method with empty type
          // and value is still kept as a blank entry.
          long contactId = syncTask.contactDao.add(contact);
          if (contactId >= 0) {
            List<Method> methods = c.getMethods();
            if (null != methods && methods.size() > 0) {
              List<ContactMethod> contactMethods = new ArrayList<>();
              for (Method method : methods) {
                ContactMethod contactMethod = new ContactMethod();
                if (!TextUtils.isEmpty(method.getType()))
                  contactMethod.setType(method.getType());
                if (!TextUtils.isEmpty(method.getValue()))
                  contactMethod.setValue(method.getValue());

                contactMethods.add(contactMethod);
              }

              if (contactMethods.size() > 0) {
                contact.saveContactMethods(syncTask.context, contactMethods);
              }
            }
          }
        }
      }

      syncTask.customerDao.save(remoteCustomer, false);
      // The tracker call receives the foreign id as text and the current time converted from
      // milliseconds to seconds.
      syncTask.analyticsTracker.countMatching("cmdSyncZfCustomer",
              remoteCustomer.getForeignId() + "", CommonUtils
                      .longMillisToSeconds(System.currentTimeMillis()));
    } catch (Exception ex) {
      // Any exception, including a NumberFormatException from an id, the account or the weight,
      // ends the work for this customer only; the caller's loop goes on.
      Logger.log(syncTask.getClass().getName(), "Error to load customer!");
      Logger.logException(ex);
    }
  }

  /**
   * Resets the customers pending sync and reports the failure
   *
   * @param syncTask
   * @param accountId
   */
  private static void removeUnsyncedCustomers(final CustomerSyncTask syncTask, long accountId) {
    // Called from syncErrorListener: the account's "u" rows from the failed pull are set to "a",
    // the same switch markCustomersSynced makes, and the sync is then reported as failed.
    List<CustomerInfo> customers = syncTask.customerDao.listByAccountAndStatus(accountId, "u", false);

    if (null != customers && customers.size() > 0) {
      for (CustomerInfo customer : customers) {
        customer.setStatus("a");
        syncTask.customerDao.add(customer);
      }
    }

    syncTask.finishSync(false, false);
  }
}
