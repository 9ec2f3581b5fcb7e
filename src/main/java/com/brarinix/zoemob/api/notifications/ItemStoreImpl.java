package com.brarinix.zoemob.api.notifications;

import android.content.Context;
import android.database.DatabaseUtils;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.Notification2;
import com.brarinix.zoemob.api.db.NotificationTable;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Notifications kept in NotificationTable. Without a DAO, reads give nothing and writes do
 * nothing.
 */
final class ItemStoreImpl implements ItemStore {

    private final Context context;

    ItemStoreImpl(final Context context) {
        this.context = context;
    }

    @Override
    public List<Notification2> getItems(final String where, final long companyId) {
        final NotificationTable table = openTable();
        return table == null ? new ArrayList<Notification2>() : table.findNotifications(where, companyId);
    }

    @Override
    public int countUnviewed(final String where, final long companyId) {
        final NotificationTable table = openTable();
        return table == null ? 0 : table.countWhere("_where = " + DatabaseUtils.sqlEscapeString(String.valueOf(where))
                + " AND _companyForeignId = " + companyId + " AND _viewed = 0");
    }

    @Override
    public void markViewed(final String where, final long companyId) {
        final NotificationTable table = openTable();
        if (table != null) {
            table.markViewed(where, companyId);
        }
    }

    @Override
    public int countMatching(final String eventType, final String foreignId, final int syncTime) {
        final NotificationTable table = openTable();
        return table == null ? 0 : table.updateSyncTime(eventType, foreignId, syncTime);
    }

    private NotificationTable openTable() {
        try {
            final NotificationTable table = DaoFactory.getNotificationTable(context);
            table.open();
            return table;
        } catch (final ZmFactoryAccessDeniedException e) {
            Logger.error(getClass().getName(), "Could not get DAO from factory");
            return null;
        }
    }
}
