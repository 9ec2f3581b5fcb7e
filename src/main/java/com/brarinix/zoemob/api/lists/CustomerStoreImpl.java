package com.brarinix.zoemob.api.lists;

import android.content.Context;
import android.os.Handler;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.ListItemLoader;
import com.brarinix.zoemob.api.db.ListTable;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.sync.ListSync;
import com.brarinix.zoemob.api.util.Logger;

/**
 * Lists kept in ListTable and fetched through ListSync.
 */
final class CustomerStoreImpl implements CustomerStore {

    private final Context context;

    CustomerStoreImpl(final Context context) {
        this.context = context;
    }

    @Override
    public long saveCustomer(final ListItemLoader list) {
        final ListTable table = openTable();
        return table == null ? -1 : table.saveList(list);
    }

    @Override
    public ListItemLoader getCustomer(final Long listId) {
        final ListTable table = openTable();
        return table == null || listId == null ? null : table.findListByForeignId(listId);
    }

    @Override
    public void syncCustomer(final Long listId, final Handler handler) {
        new ListSync(context).fetchList(listId, handler);
    }

    private ListTable openTable() {
        try {
            final ListTable table = DaoFactory.getListTable(context);
            table.open();
            return table;
        } catch (final ZmFactoryAccessDeniedException e) {
            Logger.error(getClass().getName(), "Could not get DAO from factory");
            return null;
        }
    }
}
