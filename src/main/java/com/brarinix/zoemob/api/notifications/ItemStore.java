package com.brarinix.zoemob.api.notifications;

import com.brarinix.zoemob.api.db.Notification2;

import java.util.List;

/**
 * The notification history: messages the device received, shown per place ("where") and company.
 */
public interface ItemStore {

    /**
     * @return the notifications of that place and company, newest first
     */
    List<Notification2> getItems(String where, long companyId);

    int countUnviewed(String where, long companyId);

    void markViewed(String where, long companyId);

    /**
     * Records the time at which the notifications of that event type and foreign id were handled.
     */
    int countMatching(String eventType, String foreignId, int syncTime);
}
