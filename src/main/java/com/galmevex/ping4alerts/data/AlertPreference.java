/*
 * Builds the alert-settings payload that Gson sends for a mobile registration. It bundles settings
 * keyed by alert-type server key with the device's short time zone name and a quiet-hours string.
 * Quiet hours are read from the default SharedPreferences, with 23:00 as the default start and
 * 06:00 as the default end. The static helpers place every time on the same fixed calendar day, so
 * only time of day is compared.
 */
package com.galmevex.ping4alerts.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Globals;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class AlertPreference {
	public AlertPreference() {
		super();
	}

	@Expose @SerializedName("mobile_registration")
	String mrid;
	@Expose @SerializedName("settings")
	Map<String,NWSAlertSetting> settings;
	@Expose
	String timezone;
	@Expose
	String quiethours;
	/**
	 * Sent as the payload version, "1.0" unless changed through setVersion.
	 */
	@Expose
	String version = "1.0";

  /**
   * settings stays null unless the given setting has a type; in that case the map holds that
   * single entry under its server key.
   */
  public AlertPreference(String mrid, NWSAlertSetting setting) {
    super();
    this.mrid = mrid;
    Map<String,NWSAlertSetting> settings = new HashMap<String, NWSAlertSetting>();
    if (setting != null) {
      if (setting.getType() != null) {
        settings.put(setting.getType().getServerKey(), setting);
        this.settings = settings;
      }
    }
    // Picks the daylight or standard short name depending on whether the current moment falls in
    // daylight time.
    TimeZone timezone = TimeZone.getDefault();
    // There're two "time zone names", short and long. As well, there're two "time zone names" depending on if merely offset or daylight savings are intended.
    // Between shorts and longs, shorts are more likely to be usually understood
    this.timezone = timezone.getDisplayName( (timezone.inDaylightTime( new Date() )), TimeZone.SHORT );
    this.quiethours = getQuietHourString();
  }
  
  public static boolean inQuietHours() {
    Calendar start = getQuietStart();
    Calendar end = getQuietEnd();
    Calendar now = Calendar.getInstance();
    // Moves the current hour and minute onto the same fixed date that start and end use, with
    // seconds zeroed, so before and after compare time of day.
    now.set(Calendar.YEAR, 2, 5, now.getTime().getHours(), now.getTime().getMinutes(), 0);
    // Equal start and end hours and minutes mean quiet hours are turned off.
    if (start.get(Calendar.HOUR_OF_DAY) == end.get(Calendar.HOUR_OF_DAY) && start.get(Calendar.MINUTE) == end.get(Calendar.MINUTE))
      return false;
    else if (start.before(end)) {
      // Same-day window, for example 13:00 to 17:00: quiet only while now lies strictly between
      // them.
      if (now.after(start) && now.before(end)) {
        return true;
      }
    } else if (start.after(end)) {
      // quiet hours wrap past midnight, for example: start = 23:00, end = 6:00
      if (now.before(end) || now.after(start)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Reads the start hour and minute, defaulting to 23 and 0, onto the shared fixed date;
   * getQuietEnd does the same with defaults 6 and 0.
   */
  public static Calendar getQuietStart() {
    int hr, min;
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GlobalState.getAppContext());
    hr = sp.getInt("quiet_hour_start_hour", 23);
    min = sp.getInt("quiet_hour_start_min", 0);
    
    Calendar start = Calendar.getInstance();
    start.set(Calendar.YEAR, 2, 5, hr, min, 0);
    return start;
  }
  
  public static Calendar getQuietEnd() {
    int hr, min;
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GlobalState.getAppContext());
    hr = sp.getInt("quiet_hour_end_hour", 6);
    min = sp.getInt("quiet_hour_end_min", 0);
    
    Calendar end = Calendar.getInstance();
    end.set(Calendar.YEAR, 2, 5, hr, min, 0);
    return end;
  }

  public String getMrid() {
    return mrid;
  }

  /**
   * Turns the stored 24-hour start and end into 12-hour text. The defaults 23:00 and 6:00 become
   * "11:00PM-06:00AM", hour 0 becomes 12AM and hour 12 becomes 12PM.
   */
  public static String getQuietHourString() {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GlobalState.getAppContext());
    int startHour = sp.getInt("quiet_hour_start_hour", 23);
    int startMin = sp.getInt("quiet_hour_start_min", 0);

    int endHour = sp.getInt("quiet_hour_end_hour", 6);
    int endMin = sp.getInt("quiet_hour_end_min", 0);
    String startMeridian = ((startHour / 12) == 0) ? "AM" : "PM";
    String stopMeridian = ((endHour / 12) == 0) ? "AM" : "PM";
    int startHour12 = (startHour %= 12) == 0 ? 12 : startHour;
    int endHour12 = (endHour %= 12) == 0 ? 12 : endHour;
    return String.format("%02d:%02d%s-%02d:%02d%s", startHour12, startMin, startMeridian, endHour12, endMin, stopMeridian);
  }

  public String getVersion() {
    return version;
  }

  public void setMrid(String mrid) {
    this.mrid = mrid;
  }

  public void setSettings(Map<String,NWSAlertSetting> settings) {
    this.settings = settings;
  }

  public void setVersion(String version) {
    this.version = version;
  }
	
}
