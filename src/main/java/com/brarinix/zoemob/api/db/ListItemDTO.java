/*
 * Serializable holder for one list item: its own id, the owning list's id, two further ids, a
 * float value and four text fields. Each field has a plain getter and setter.
 */
package com.brarinix.zoemob.api.db;

import java.io.Serializable;

public class ListItemDTO implements Serializable {

  /**
   * The id fields start at -1 and value at 0 until set; the text fields start null.
   */
  private long id = -1;
  private long listId = -1;
  private long foreignId = -1;
  private long otherId = -1;
  private float value = 0.0f;
  private String status = null;
  private String code = null;
  private String title = null;
  private String desc = null;

  public ListItemDTO() {

  }

  public final long getId() {
    return id;
  }

  public final void setId(long id) {
    this.id = id;
  }

  public final long getListId() {
    return listId;
  }

  public final void setListId(long listId) {
    this.listId = listId;
  }

  public final long getOtherId() {
    return otherId;
  }

  public final void setOtherId(long otherId) {
    this.otherId = otherId;
  }

  public final long getForeignId() {
    return foreignId;
  }

  public final void setForeignId(long foreignId) {
    this.foreignId = foreignId;
  }

  public final String getStatus() {
    return status;
  }

  public final void setStatus(String status) {
    this.status = status;
  }

  public final String getCode() {
    return code;
  }

  public final void setCode(String code) {
    this.code = code;
  }

  public final String getTitle() {
    return title;
  }

  public final void setTitle(String title) {
    this.title = title;
  }

  public final String getDesc() {
    return desc;
  }

  public final void setDesc(String desc) {
    this.desc = desc;
  }

  public final float getValue() {
    return value;
  }

  public final void setValue(float value) {
    this.value = value;
  }

  /**
   * Lists every field except otherId and quotes the text fields, so a null status prints as
   * status='null'.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("ListItemDTO{");
    sb.append("id=").append(id);
    sb.append(", listId=").append(listId);
    sb.append(", foreignId=").append(foreignId);
    sb.append(", value=").append(value);
    sb.append(", status='").append(status).append('\'');
    sb.append(", code='").append(code).append('\'');
    sb.append(", title='").append(title).append('\'');
    sb.append(", desc='").append(desc).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
