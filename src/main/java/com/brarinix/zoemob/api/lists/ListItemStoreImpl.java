package com.brarinix.zoemob.api.lists;

import android.content.Context;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.ListItem;
import com.brarinix.zoemob.api.db.ListItemTable;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.util.Logger;

/**
 * List items kept in ListItemTable.
 */
final class ListItemStoreImpl implements ListItemStore {

    private final Context context;

    ListItemStoreImpl(final Context context) {
        this.context = context;
    }

    @Override
    public long addItem(final ListItem item) {
        final ListItemTable table = openTable();
        return table == null ? -1 : table.insertItem(item);
    }

    @Override
    public int countByList(final long listId) {
        final ListItemTable table = openTable();
        return table == null ? 0 : table.deleteWhere("_listId = " + listId, null);
    }

    private ListItemTable openTable() {
        try {
            final ListItemTable table = DaoFactory.getListItemTable(context);
            table.open();
            return table;
        } catch (final ZmFactoryAccessDeniedException e) {
            Logger.error(getClass().getName(), "Could not get DAO from factory");
            return null;
        }
    }
}
