/*
 * Runs on its own thread, started by PullCustomerListener, to parse one customer pull reply with
 * the task's Gson and store what it holds. A failed parse or a non-200 status reports failure
 * through finishSync. An empty customer list clears the requested customer's local data, when one
 * was asked for, and reports success. Otherwise every customer goes through
 * CustomerSyncTask.saveCustomer. After that, a single-customer pull marks the account synced,
 * while a page pull either finishes on the last page or asks the task for the next page.
 */
package com.brarinix.zoemob.api.sync;

import com.brarinix.zoemob.api.sync.request.SyncPayload;
import com.brarinix.zoemob.api.sync.responseObjects.Pagination;
import com.brarinix.zoemob.api.sync.responseObjects.customers.Customer;
import com.brarinix.zoemob.api.sync.responseObjects.customers.CustomersResponse;

import java.util.List;

/**
 * Save data from pulled customers
 */
final class CustomerPullRunnable implements Runnable {
  /**
   * Set once in the constructor; the runnable reaches the shared CustomerSyncTask, its stores and
   * its gson through listener.syncTask.
   */
  final PullCustomerListener listener;
  final String responseBody;
  final SyncPayload payload;

  /**
   * Runnable to deserialize
   * @param pullCustomerListener
   * @param response String
   * @param InPayload SyncPayload
   */
  CustomerPullRunnable(final PullCustomerListener pullCustomerListener,
                       String response, SyncPayload InPayload) {
    this.listener = pullCustomerListener;
    this.responseBody = response;
    this.payload = InPayload;
  }

  @Override
  public void run() {
    CustomersResponse customersResponse;
    try {
      // Gson signals malformed JSON with RuntimeExceptions, so catching them turns a broken body
      // into the null case handled below.
      customersResponse = this.listener.syncTask.gson.fromJson(responseBody, CustomersResponse.class);
    } catch (RuntimeException e) {
      customersResponse = null;
    }

    // Parse main objects; an unreadable reply or one without a status fails like an error code
    if (customersResponse == null || customersResponse.getStatus() == null
            || customersResponse.getStatus().getCode() != 200) {
      this.listener.syncTask.finishSync(false, true);
      return;
    }

    List<Customer> customers = customersResponse.getData();
    if (null == customers || customers.size() <= 0) {
      // pullCustomer stores the requested customer id in lastSeen, so a non-negative value marks a
      // single-customer pull; that customer's data is cleared when the reply holds none.
      if (payload.getLastSeen() >= 0) {
        this.listener.syncTask.clearAccountData(payload.getLastSeen());
      }

      this.listener.syncTask.finishSync(true, false);
      return;
    }

    for (Customer customer : customers) {
      // Save each customer
      CustomerSyncTask.saveCustomer(this.listener.syncTask, customer);
    }

    // Mark all the customers for this account as synced now
    if (payload.getLastSeen() >= 0) {
      // endTime holds the account id in both pull modes, so it names the account to mark.
      CustomerSyncTask.markCustomersSynced(listener.syncTask, payload.getEndTime(), false);
      return;
    }

    Pagination pag = customersResponse.getPagination();
    if (null != pag) {
      // Example: currentPage 5 with lastPage 5 ends here with callNext true; currentPage 2 with
      // lastPage 5 goes on to request page 3.
      if (pag.getCurrentPage() >= pag.getLastPage()) {
        CustomerSyncTask.markCustomersSynced(listener.syncTask, payload.getEndTime(), true);
        return;
      } else {
        if (pag.getTotalRecords() <= 0) {
          listener.syncTask.finishSync(true, true);
          return;
        }

        listener.syncTask.pullCustomerPage(payload.getEndTime(),
                payload.getStartTime(), payload.getCallbackHandler(),
                pag.getCurrentPage());
      }
    }
  }
}
