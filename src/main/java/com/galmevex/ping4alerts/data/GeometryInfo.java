/*
 * Holds one shape of an alert's area as an ORMLite row in geometry_info: a type label and a shape
 * data string, both also read from JSON. Rows link to their alert through alertInfo. That link
 * fills AlertInfo's eager geometry collection and lets AlertInfoDao delete the rows together with
 * the alert.
 */
package com.galmevex.ping4alerts.data;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "geometry_info")
public class GeometryInfo implements Serializable {
  public static final String ID_COLUMN = "_id";
  /**
   * UID for serialization
   */
  private static final long serialVersionUID = 1L;
  private final Logger log = LoggerFactory.getLogger(GeometryInfo.class);

  @DatabaseField(generatedId = true, columnName = ID_COLUMN)
  private int _id;

  @DatabaseField
  @Expose
  String type;
  /**
   * Stored as the alertInfo_id column and not exposed to Gson, so geometries parsed from JSON have
   * it null until setAlertInfo is called.
   */
  @DatabaseField(foreign = true, foreignAutoRefresh = true)
  private AlertInfo alertInfo;
  @DatabaseField
  @Expose
  String shape_data;

  public GeometryInfo() {
    super();
  }

  public AlertInfo getAlertInfo() {
    return alertInfo;
  }

  public String getShape_data() {
    return shape_data;
  }

  public String getType() {
    return type;
  }


  public void setAlertInfo(AlertInfo info) {
    alertInfo = info;
  }

  public void setShape_data(String shape_data) {
    this.shape_data = shape_data;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * Convenience constructor that links the shape to its alert in one step.
   */
  public GeometryInfo(String typ, String data, AlertInfo info) {
    this.type = typ;
    this.shape_data = data;
    this.alertInfo = info;
  }

}
