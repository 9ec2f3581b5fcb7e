package com.brarinix.zoemob.api.sync;

import android.text.TextUtils;

import com.android.volley.Response;

/**
 * Handles the response of a customers push
 */
final class PushCustomersListener implements Response.Listener<String> {
  final CustomerSyncTask syncTask;

  /**
   * Creates a listener to save data sent to the server
   * @param customerSyncTask
   */
  PushCustomersListener(CustomerSyncTask customerSyncTask) {
    this.syncTask = customerSyncTask;
  }

  @Override
  public void onResponse(String response) {
    // With no context, nothing can be saved. This case and an empty body both report failure with
    // needPull set.
    if (null == syncTask.context) {
      syncTask.finishSync(false, true);
      return;
    }

    // No response, force resync
    if (TextUtils.isEmpty(response)) {
      syncTask.finishSync(false, true);
      return;
    }

    // Parsing and database writes run on a new thread, off the thread Volley delivers on.
    Thread thread = new Thread(new CustomerPushRunnable(this, response));
    // Run the thread
    thread.start();
  }
}
