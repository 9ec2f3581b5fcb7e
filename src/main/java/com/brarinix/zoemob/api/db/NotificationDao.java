/*
 * Binds BaseDao to the notifications table and sets notifyUri to the DeviceCommunicationsContract
 * content URI; it adds no methods.
 */
package com.brarinix.zoemob.api.db;

import android.content.Context;

import com.brarinix.zoemob.api.data.providers.DeviceCommunicationsContract;

@SuppressWarnings("unused")
public final class NotificationDao extends BaseDao {

  /**
   * Main constructor.
   */
  public NotificationDao(final Context iContext) {
    super(iContext);

    tableName = "notifications";
    notifyUri = new DeviceCommunicationsContract(appContext).getContentUri();
  }
}
