/*
 * Represents one alert both as an ORMLite row in alert_info and as a Gson object. Fields marked
 * @Expose travel in JSON, while local flags such as favorite, visited and deleted, along with
 * timeReceived, are only persisted. The agency and anonymous-tip records are foreign rows that are
 * created and refreshed automatically with the alert. Geometries arrive from JSON as a plain list
 * and are read back from the database through the eager foreign collection. Start and end times
 * are stored as received and exposed multiplied by 1000, which the date formatting and expiry
 * check rely on.
 */
package com.galmevex.ping4alerts.data;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.utils.DatabaseHelper;
import com.galmevex.ping4alerts.utils.Globals;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "alert_info")
public class AlertInfo implements Serializable {
  /**
   * Column names for building queries; timeReceived and severity match their field names because
   * ORMLite uses the field name when no columnName is given.
   */
  public static final String ID_COLUMN = "_id";
  public static final String TIME_RECEIVED_COLUMN = "timeReceived";
  public static final String SEVERITY_COLUMN = "severity";
  /**
   * UID for serialization
   */
  private static final long serialVersionUID = 1L;
  private final Logger log = LoggerFactory.getLogger(AlertInfo.class);

  /**
   * Local generated primary key, separate from the server id held in the alert_id column.
   */
  @DatabaseField(generatedId = true, index = true)
  @Expose
  int _id;
  @Expose
  @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
  AgencyInfo agency;
  /**
   * Has no database column, so it is filled only from JSON; stored geometries come back through
   * geometryCollection instead.
   */
  @Expose
  ArrayList<GeometryInfo> geometries;
  @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
  @Expose
  AnonymousTipInfo anonymous_tips;

  @Expose
  @DatabaseField
  String alert_type;
  @Expose
  @DatabaseField(canBeNull = false)
  String body;
  @Expose
  @DatabaseField(canBeNull = false)
  String title;
  @Expose
  @DatabaseField
  String call_in_number;
  @Expose
  @DatabaseField
  String classification;
  /**
   * Kept in the unit received, which getEnd_at treats as seconds by multiplying by 1000.
   */
  @Expose
  @DatabaseField
  long end_at;
  @Expose
  @DatabaseField
  long start_at;

  /**
   * Server-side alert id, stored under the alert_id column that getExisting filters on.
   */
  @Expose
  @DatabaseField(columnName="alert_id")
  String id;
  @Expose
  @DatabaseField
  String icon_url;
  @Expose
  @DatabaseField
  String image_url;
  @Expose
  @DatabaseField
  String more_info_url;
  @Expose
  @DatabaseField
  boolean override_mute;
  @DatabaseField
  boolean favorite;
  @Expose
  @DatabaseField(index = true)
  String severity;
  @Expose
  @DatabaseField
  String sound;
  @DatabaseField
  boolean visited;
  @DatabaseField
  boolean deleted;
  @Expose
  @DatabaseField(index = true)
  boolean enabled;

  /**
   * Instance field rather than a constant: month first, 12-hour clock with an AM/PM marker.
   */
  public String DATE_FORMAT = "MM/dd/yyyy hh:mma";

  /**
   * Cached enum for alert_type, not persisted; filled lazily by getType or directly by
   * setAlertType.
   */
  Globals.AlertType alertTypeEnum;

  /**
   * Eager collection of GeometryInfo rows whose alertInfo foreign field points at this alert,
   * filled by ORMLite when the alert is loaded.
   */
  @ForeignCollectionField(eager = true, foreignFieldName = "alertInfo")
  ForeignCollection<GeometryInfo> geometryCollection;
  @DatabaseField
  long timeReceived;

  /**
   * favorite starts false, and the other flags take Java defaults.
   */
  public AlertInfo() {
    super();
    favorite = false;
  }

  public AgencyInfo getAgency() {
    return agency;
  }

  public String getAlert_type() {
    return alert_type;
  }

  public AnonymousTipInfo getAnonymous_tips() {
    return anonymous_tips;
  }

  public String getBody() {
    return body;
  }

  public String getCall_in_number() {
    return call_in_number;
  }

  public String getClassification() {
    return classification;
  }

  /**
   * Formats getEnd_at in the device's default time zone; an end_at of 0 formats as the epoch
   * instant.
   */
  public String getEndDate() {
    Date date = new Date(getEnd_at());
    SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
    return df.format(date);
  }

  /**
   * Converts the stored seconds to milliseconds, so 1500 becomes 1500000.
   */
  public long getEnd_at() {
    return end_at * 1000;
  }

  /**
   * Asks the shared database helper for every stored alert whose alert_id equals this alert's id,
   * binding the value through a SelectArg. It returns null rather than an empty list when the
   * query throws, after logging the agency and title.
   */
  public List<AlertInfo> getExisting() {
    DatabaseHelper db = MainActivity.getHelper();
    Map<String, Object> filter = new HashMap<String, Object>();
    List<AlertInfo> matching = null;
    filter.put("alert_id", new SelectArg("alert_id", getId()));
    try {
      matching = db.getAlertInfoDao().queryForFieldValuesArgs(filter);
    } catch (SQLException e) {
      log.error("Error getting details for "+getAgency()+" title:"+getTitle());
    }

    return matching;
  }

  public ArrayList<GeometryInfo> getGeometries() {
    return geometries;
  }

  public ForeignCollection<GeometryInfo> getGeometryCollection() {
    return this.geometryCollection;
  }

  public String getIcon_url() {
    return icon_url;
  }

  public String getId() {
    return id;
  }

  public String getImage_url() {
    return image_url;
  }

  public String getMore_info_url() {
    return more_info_url;
  }

  public String getSeverity() {
    return severity;
  }

  public String getSound() {
    return sound;
  }

  /**
   * Same formatting as getEndDate, applied to the start time.
   */
  public String getStartDate() {
    Date date = new Date(getStart_at());
    SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
    return df.format(date);
  }

  public long getStart_at() {
    return start_at * 1000;
  }

  public long getTimeReceived() {
    return this.timeReceived;
  }

  public String getTitle() {
    return this.title;
  }

  /**
   * Resolves the enum from alert_type on the first call and caches it. setAlert_type leaves the
   * cached value in place, while setAlertType updates both.
   */
  public Globals.AlertType getType() {
    if (alertTypeEnum == null)
      alertTypeEnum = Globals.getAlertType(alert_type);

    return alertTypeEnum;
  }

  public int get_id() {
    return _id;
  }

  /**
   * True only for a non-null sound other than "default" or "silent", compared case-insensitively.
   */
  public boolean hasCustomSound() {
    return (getSound() != null && !"default".equalsIgnoreCase(getSound()) && !"silent".equalsIgnoreCase(getSound()));
  }

  public boolean isDeleted() {
    return deleted;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Compares the end time in milliseconds with the current clock, so an end_at of 0 counts as
   * expired.
   */
  public boolean isExpired() {
    long endMillis = getEnd_at();
    Date end = new Date(endMillis);
    Date now = new Date();
    return end.before(now);
  }

  public boolean isFavorite() {
    return this.favorite;
  }

  public boolean isOverride_mute() {
    return override_mute;
  }

  public boolean isVisited() {
    return this.visited;
  }

  /**
   * A weather alert is one whose agency name is "noaa" or "NOAA-Nat'l Weather Service" in any
   * case, or whose classification is "weather". It reads the agency name first, so an agency must
   * be set.
   */
  public boolean isWeatherAlert() {
    return ("noaa".equalsIgnoreCase(getAgency().getName()) || "NOAA-Nat'l Weather Service".equalsIgnoreCase(getAgency()
        .getName())) || (this.getClassification() != null && this.getClassification().equalsIgnoreCase("weather"));
  }

  public void setAgency(AgencyInfo agency) {
    this.agency = agency;
  }

  /**
   * Keeps the enum and its server key string in step.
   */
  public void setAlertType(Globals.AlertType type) {
    alertTypeEnum = type;
    alert_type = alertTypeEnum.getServerKey();
  }

  public void setAlert_type(String alert_type) {
    this.alert_type = alert_type;
  }

  public void setAnonymous_tips(AnonymousTipInfo anonymous_tips) {
    this.anonymous_tips = anonymous_tips;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public void setCall_in_number(String call_in_number) {
    this.call_in_number = call_in_number;
  }

  public void setClassification(String classification) {
    this.classification = classification;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setEnd_at(long end_at) {
    this.end_at = end_at;
  }

  public void setFavorite(boolean favorite) {
    this.favorite = favorite;
  }

  public void setGeometries(ArrayList<GeometryInfo> lst) {
    this.geometries = lst;
  }

  public void setGeometryCollection(ForeignCollection<GeometryInfo> coll) {
    this.geometryCollection = coll;
  }

  public void setIcon_url(String icon_url) {
    this.icon_url = icon_url;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setImage_url(String image_url) {
    this.image_url = image_url;
  }

  public void setMore_info_url(String more_info_url) {
    this.more_info_url = more_info_url;
  }

  public void setOverride_mute(boolean override_mute) {
    this.override_mute = override_mute;
  }

  public void setSeverity(String severity) {
    this.severity = severity;
  }

  public void setSound(String sound) {
    this.sound = sound;
  }

  public void setStart_at(long start_at) {
    this.start_at = start_at;
  }

  public void setTimeReceived(long in) {
    this.timeReceived = in;
  }

  public void setTitle(String in) {
    this.title = in;
  }

  public void setVisited(boolean visited) {
    this.visited = visited;
  }

  public void set_id(int _id) {
    this._id = _id;
  }

  /**
   * Multi-line debug dump that reads the agency's name and address, so it expects an agency to be
   * set. Start and end appear as formatted dates.
   */
  @Override
  public String toString() {
    return String.format("id      : %s\n", this.getId()) + String.format("enabled : %s\n", this.isEnabled())
        + String.format("override: %s\n", this.isOverride_mute()) + String.format("severity: %s\n", getSeverity())
        + String.format("agency  : %s\n", getAgency().getName())
        + String.format("address : %s\n", getAgency().getAddress()) + String.format("icon_url: %s\n", getIcon_url())
        + String.format("moreinfo: %s\n", getMore_info_url()) + String.format("title   : %s\n", getTitle())
        + String.format("body    : %s\n", getBody())
        + String.format("classification    : %s\n", getClassification())
        + String.format("alert_type        : %s\n", getAlert_type()) + String.format("start_at: %s\n", getStartDate())
        + String.format("end_at  : %s\n", getEndDate());
  }

  /**
   * Copy constructor. The agency is copied through AgencyInfo's copy constructor, while the
   * geometries list and the tip object are shared references. enabled, deleted, timeReceived and
   * the geometry collection are not copied and keep their defaults.
   */
  public AlertInfo(AlertInfo info) {
    this.set_id(info.get_id());
    this.setAgency(new AgencyInfo(info.getAgency()));
    this.setGeometries(info.getGeometries());
    this.setAlert_type(info.getAlert_type());
    this.setAnonymous_tips(info.getAnonymous_tips());
    this.setBody(info.getBody());
    this.setTitle(info.getTitle());
    this.setCall_in_number(info.getCall_in_number());
    this.setClassification(info.getClassification());
    // Reads the raw fields rather than getEnd_at and getStart_at, which already multiply by 1000,
    // so the copy keeps the stored seconds.
    this.setEnd_at(info.end_at);
    this.setStart_at(info.start_at);
    this.setId(info.getId());
    this.setIcon_url(info.getIcon_url());
    this.setImage_url(info.getImage_url());
    this.setMore_info_url(info.getMore_info_url());
    this.setFavorite(info.isFavorite());
    this.setOverride_mute(info.isOverride_mute());
    this.setSeverity(info.getSeverity());
    this.setSound(info.getSound());
    this.setVisited(info.isVisited());
  }

}
