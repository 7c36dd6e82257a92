/*
 * Keeps just an alert's numeric id so an undo can be passed through a Parcel as one int and
 * rebuilt by CREATOR; the full AlertInfo is fetched again from the database through MainActivity's
 * helper on each getAlertInfo call, so callers get the stored data as it is at that moment rather
 * than a snapshot.
 */
package com.galmevex.ping4alerts.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.data.AlertInfo;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UndoToken implements Parcelable {
  private static final Logger log = LoggerFactory.getLogger(UndoToken.class);

  private int alertId;

  public int getAlertId() {
    return alertId;
  }

  public AlertInfo getAlertInfo() {
    AlertInfo result;

    try {
      result = MainActivity.getHelper().getAlertInfoDao().queryForId(alertId);
    } catch (SQLException e) {
      log.error("Error getting details for alert", e);
      // A database failure is logged and reported as null, so callers must null-check the result.
      result = null;
    }

    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(alertId);
  }

  public static final Parcelable.Creator<UndoToken> CREATOR = new Parcelable.Creator<UndoToken>() {
    @Override
    public UndoToken createFromParcel(Parcel source) {
      return new UndoToken(source);
    }

    @Override
    public UndoToken[] newArray(int size) {
      return new UndoToken[size];
    }
  };


  public UndoToken(AlertInfo alertInfo) {
    alertId = alertInfo.get_id();
  }

  private UndoToken(Parcel in) {
    alertId = in.readInt();
  }
}
