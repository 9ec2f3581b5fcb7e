/*
 * Every ListItem compares equal to anything, so sorting keeps existing order.
 */
package com.brarinix.zoemob.api.db;

import java.io.Serializable;

public class ListItem extends ListItemDTO implements Serializable, Comparable<Object> {

  @Override
  public int compareTo(Object o) {
    return 0;
  }

}
