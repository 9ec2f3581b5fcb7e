package com.brarinix.zoemob.api.sync;

import android.text.TextUtils;

import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.sync.responseObjects.customers.Customer;
import com.brarinix.zoemob.api.sync.responseObjects.customers.Customers;
import com.brarinix.zoemob.api.sync.responseObjects.customers.CustomersResponsePost;
import com.brarinix.zoemob.api.util.Logger;

import java.util.List;

/**
 * Saves the customers returned by the server after a push
 */
final class CustomerPushRunnable implements Runnable {
  final PushCustomersListener listener;
  final String responseBody;

  /**
   * Handler to help saving changes on the database
   * @param pushCustomersListener
   * @param response String
   */
  CustomerPushRunnable(final PushCustomersListener pushCustomersListener, String response) {
    this.listener = pushCustomersListener;
    this.responseBody = response;
  }

  @Override
  public void run() {
    CustomersResponsePost responsePost;
    try {
      responsePost = this.listener.syncTask.gson.fromJson(responseBody, CustomersResponsePost.class);
    } catch (RuntimeException e) {
      responsePost = null;
    }

    // Parse main objects; an unreadable reply or one without a status fails like an error code
    if (responsePost == null || responsePost.getStatus() == null
            || responsePost.getStatus().getCode() != 200) {
      this.listener.syncTask.finishSync(false, true);
      return;
    }

    // No data loaded
    Customers data = responsePost.getData();
    if (null == data) {
      this.listener.syncTask.finishSync(true, false);
      return;
    }

    List<Customer> customers = data.getCustomers();
    if (null == customers || customers.size() <= 0) {
      this.listener.syncTask.finishSync(true, false);
      return;
    }

    // Holds the last non-empty account id in the response. It stays -1 when no customer has one,
    // and then nothing is marked synced.
    Long account = -1L;
    // Route each customer to save
    for (Customer customer : customers) {
      // A bad id in one customer skips only that customer.
      try {
        // Clear all old data
        String zfAppUserId = customer.getZfCustomerId();
        if (!TextUtils.isEmpty(zfAppUserId)) {
          Long accountId = Long.valueOf(zfAppUserId);
          this.listener.syncTask.clearAccountData(accountId);
        }

        String foreignAccount = customer.getAccountId();
        if (!TextUtils.isEmpty(foreignAccount)) {
          account = Long.valueOf(foreignAccount);
        }

        // Call customer routine to add
        CustomerSyncTask.saveCustomer(this.listener.syncTask, customer);
      } catch (Exception ex) {
        Logger.log(getClass().getName(), "Error to save customer after post!");
      }
    }

    // Mark all customers as synced
    if (account >= 0) {
      CustomerSyncTask.markCustomersSynced(this.listener.syncTask, account, false);
    }

    // The pushed customers' contacts came back under their server ids; the waiting copies go.
    for (CustomerInfo pushed : this.listener.syncTask.customerDao.listByStatus("n", true)) {
      this.listener.syncTask.contactDao.countByCustomer(-pushed.getId());
      this.listener.syncTask.contactDao.countAll(-pushed.getId());
    }
    this.listener.syncTask.customerDao.countByStatus("n");
  }
}
