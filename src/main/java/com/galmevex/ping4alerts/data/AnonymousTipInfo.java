/*
 * Stores, as an ORMLite row in anonymous_tip_info, whether anonymous tips are allowed for an alert
 * along with an email address. Only email and allow carry @Expose for Gson, and the row links back
 * to its alert.
 */
package com.galmevex.ping4alerts.data;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "anonymous_tip_info")
public class AnonymousTipInfo implements Serializable {
   public static final String ID_COLUMN = "_id";
  private static final long serialVersionUID = 1L;
  private final Logger log = LoggerFactory.getLogger(AnonymousTipInfo.class);
  @DatabaseField(generatedId = true, columnName = ID_COLUMN)
  private int _id;
  /**
   * Back-link to the owning alert, refreshed on load. AlertInfo points here through its own
   * foreign field, so the two links are set separately.
   */
  @DatabaseField(foreign = true, foreignAutoRefresh = true)
  private AlertInfo alertInfo;
  @Expose
  @DatabaseField
  String email;
  @Expose
  @DatabaseField
  boolean allow;
  
  public AnonymousTipInfo() {
    super();
  }

  public AlertInfo getAlertInfo() {
    return alertInfo;
  }

  public String getEmail() {
    return email;
  }

  public boolean isAllow() {
    return allow;
  }
  
  public void setAlertInfo(AlertInfo info) {
    alertInfo = info;
  }

  public void setAllow(boolean allow) {
    this.allow = allow;
  }

  public void setEmail(String email) {
    this.email = email;
  }
  
}
