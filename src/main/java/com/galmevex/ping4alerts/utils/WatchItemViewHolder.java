package com.galmevex.ping4alerts.utils;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevex.ping4alerts.data.WatchLocation;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ViewHolder pattern implementation for WatchItem views
 */
public class WatchItemViewHolder {
  @SuppressWarnings("unused")
  private static final Logger log = LoggerFactory.getLogger(WatchItemViewHolder.class);

  public WatchLocation watchLocation;
  public ImageView thumbnail;
  public ImageView categoryImage;
  public TextView name;
  public TextView category;

  /**
   * Binds one watch location to the held views and keeps it in watchLocation so it can be found
   * from the view later.
   */
  public void populate(WatchLocation item, Cursor iconData) throws SQLException {
    watchLocation = item;
    name.setText(item.getName());
    category.setText(item.getCategory());
    // The category icon is used as a drawable resource id and decoded through the application
    // context on every bind.
    categoryImage.setImageBitmap(BitmapFactory.decodeResource(GlobalState.getAppContext().getResources(), item.getCategoryIcon()));

    byte[] thumbnail_bytes = item.getThumbnail();
    // The thumbnail is only set and shown when bytes exist; otherwise it is hidden, so a reused
    // row shows no other location's picture.
    if (thumbnail_bytes != null) {
      thumbnail.setImageBitmap(BitmapFactory.decodeByteArray(thumbnail_bytes, 0, thumbnail_bytes.length));
      thumbnail.setVisibility(View.VISIBLE);
    }
    else {
      thumbnail.setVisibility(View.GONE);
    }

  }
}
