package com.brarinix.zoemob.api.lists;

import android.os.Handler;

import com.brarinix.zoemob.api.db.ListItemLoader;

/**
 * The company's option lists that forms choose from. Lists are known by their server id.
 */
public interface CustomerStore {

    /**
     * Saves the list; one already stored under the same server id is updated.
     */
    long saveCustomer(ListItemLoader list);

    /**
     * @return the list with that server id, or null
     */
    ListItemLoader getCustomer(Long listId);

    /**
     * Fetches the list and its items from the server; the outcome arrives on the handler.
     */
    void syncCustomer(Long listId, Handler handler);
}
