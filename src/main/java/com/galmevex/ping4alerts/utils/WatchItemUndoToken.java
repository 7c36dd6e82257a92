/*
 * Wraps a whole WatchLocation, written into a Parcel by Java serialization, so an undo can restore
 * the location itself without a database lookup; CREATOR rebuilds the token from those same bytes
 * through the private Parcel constructor.
 */
package com.galmevex.ping4alerts.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.galmevex.ping4alerts.data.WatchLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchItemUndoToken implements Parcelable {
  @SuppressWarnings("unused")
  private static final Logger log = LoggerFactory.getLogger(WatchItemUndoToken.class);

  private WatchLocation mWatchLocation;

  public WatchLocation getWatchLocationInfo() {
    return mWatchLocation;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeSerializable(mWatchLocation);
  }

  public static final Parcelable.Creator<WatchItemUndoToken> CREATOR = new Parcelable.Creator<WatchItemUndoToken>() {
    @Override
    public WatchItemUndoToken createFromParcel(Parcel source) {
      return new WatchItemUndoToken(source);
    }

    @Override
    public WatchItemUndoToken[] newArray(int size) {
      return new WatchItemUndoToken[size];
    }
  };


  public WatchItemUndoToken(WatchLocation watchLocation) {
    mWatchLocation = watchLocation;
  }

  private WatchItemUndoToken(Parcel in) {
    // The cast works because writeToParcel writes only this one serialized WatchLocation; the
    // reading and writing sides must change together.
    mWatchLocation = (WatchLocation) in.readSerializable();
  }
}
