/*
 * Final notification type that adds nothing to NotificationBase's fields and accessors.
 */
package com.brarinix.zoemob.api.db;

public final class Notification2 extends NotificationBase {

}
