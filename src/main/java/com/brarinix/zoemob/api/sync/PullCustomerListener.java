package com.brarinix.zoemob.api.sync;

import android.text.TextUtils;

import com.android.volley.Response;
import com.brarinix.zoemob.api.sync.request.SyncPayload;
import com.brarinix.zoemob.api.util.Logger;

/**
 * Interacts with the reception of all customers data
 */
final class PullCustomerListener implements Response.Listener<SyncPayload> {
  final CustomerSyncTask syncTask;

  /**
   * Listens result from customers and triggers threads to save them
   * @param customerSyncTask CustomerSyncTask
   */
  PullCustomerListener(CustomerSyncTask customerSyncTask) {
    this.syncTask = customerSyncTask;
  }

  @Override
  public void onResponse(SyncPayload payload) {
    // A missing context, payload or body each report failure with needPull set.
    if (null == syncTask.context) {
      syncTask.finishSync(false, true);
      return;
    }

    if (null == payload) {
      syncTask.finishSync(false, true);
      return;
    }

    String response = payload.getBody();

    // No response, force resync
    if (TextUtils.isEmpty(response)) {
      syncTask.finishSync(false, true);
      return;
    }

    Logger.log("RobinCustomersResponse", ""+response);

    // Call thread to parse main content responses
    Thread thread = new Thread(new CustomerPullRunnable(this, response, payload));
    // Run the thread
    thread.start();
  }
}
