package com.brarinix.zoemob.api.lists;

import com.brarinix.zoemob.api.db.ListItem;

/**
 * The items of the option lists.
 */
public interface ListItemStore {

    long addItem(ListItem item);

    /**
     * Deletes the items of the list with that row id and returns how many went.
     */
    int countByList(long listId);
}
