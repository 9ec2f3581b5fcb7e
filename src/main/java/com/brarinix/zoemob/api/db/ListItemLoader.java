/*
 * Holds the items of one list record. load fetches them from the ListItemTable by this record's
 * row id, and getItems returns null until a load succeeds.
 */
package com.brarinix.zoemob.api.db;

import android.content.Context;

import com.brarinix.zoemob.api.util.Logger;

import java.util.List;

public final class ListItemLoader extends ListItemRecord {

  private List<ListItem> items = null;

  /**
   * If the DAO can't be obtained, the failure is logged and any earlier items are kept.
   */
  public final void load(Context context) {
    final ListItemTable dao = getDao(context);

    if (dao == null) {
      return;
    }
    items = dao.findItemsByListId(getRowId());
  }

  public final List<ListItem> getItems() {
    return items;
  }

  /** Number of items loaded for this list; 0 before a load. */
  public final int getCount() {
    return items == null ? 0 : items.size();
  }

  private ListItemTable getDao(Context context) {
    ListItemTable dao = null;
    try {
      dao = DaoFactory.getListItemTable(context);
    } catch (final Exception ex) {
      Logger.error(this.getClass().getName(), "Could not get DAO from factory");
    }
    return dao;
  }
}
