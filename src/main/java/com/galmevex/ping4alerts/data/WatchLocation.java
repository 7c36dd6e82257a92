/*
 * Describes a watched place that is both an ORMLite row of watch_location and a Gson object, where
 * only the id, name, category and position fields are exposed to JSON. The thumbnail, active flag,
 * map state and saved time are kept only in the database. Position and map center are stored as
 * "lat,lng" text and parsed again on each call into floats or a LatLng, with null giving 0,0. The
 * category text is mapped to a drawable icon.
 */
package com.galmevex.ping4alerts.data;

import com.P4D.uxActivity.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
@DatabaseTable(tableName = "watch_location")
public class WatchLocation implements Serializable {

    public static final int DATABASE_VERSION = 1;
    public static final String ID_COLUMN = "_id";
    public static final String LOCATION_ID_COLUMN = "location_id";
    public static final String NAME_COLUMN = "name";
    public static final String CATEGORY_COLUMN = "category";
    public static final String POSITION_COLUMN = "position";
    public static final String THUMBNAIL_COLUMN = "thumbnail";
    public static final String ACTIVE_COLUMN = "active";
    public static final String MAP_CENTER_COLUMN = "map_center";
    public static final String MAP_ZOOM_COLUMN = "map_zoom";
    public static final String MAP_TYPE_COLUMN = "map_type";
    public static final String TIMESAVED_COLUMN = "time_saved";

    private final static long serialVersionUID = 1L;

    private final Logger log = LoggerFactory.getLogger(WatchLocation.class);

    /**
     * This is the local database key that ORMLite generates on insert, separate from locationId,
     * which holds the JSON "id".
     */
    @DatabaseField(columnName = ID_COLUMN, generatedId = true)
    private int _id;

    /**
     * In JSON this field goes by the key "id", so a parsed object's "id" lands here and not in
     * _id.
     */
    @DatabaseField(columnName = LOCATION_ID_COLUMN)
    @Expose
    @SerializedName("id")
    private String locationId;

    @DatabaseField(columnName = NAME_COLUMN)
    @Expose
    private String name;

    @DatabaseField(columnName = CATEGORY_COLUMN)
    @Expose
    private String category;

    /**
     * Stored as "lat,lng" text, for example "40.7128,-74.0060"; getLat, getLng and
     * getPositionLatLng split it on commas each time they are called.
     */
    @DatabaseField(columnName = POSITION_COLUMN)
    @Expose
    private String position;

    /**
     * BYTE_ARRAY makes ORMLite store the thumbnail bytes as a blob column.
     */
    @DatabaseField(columnName = THUMBNAIL_COLUMN, dataType = DataType.BYTE_ARRAY)
    private byte[] thumbnail;

    @DatabaseField(columnName = ACTIVE_COLUMN)
    private boolean active;

    /**
     * Uses the same "lat,lng" text format as position and is parsed by getMapCenterLatLng.
     */
    @DatabaseField(columnName = MAP_CENTER_COLUMN)
    private String mapCenter;

    @DatabaseField(columnName = MAP_ZOOM_COLUMN)
    private float mapZoomLevel;

    @DatabaseField(columnName = MAP_TYPE_COLUMN)
    private int mapType;

    @DatabaseField(columnName = TIMESAVED_COLUMN)
    private long timeSaved;

    public String getCategory() {
        return category;
    }

    public int getCategoryIcon() {
        // The comparisons ignore case, so "Home" and "HOME" both give ic_home; a category that
        // matches none of the four names falls through to ic_other, the same icon as "other".
        if (getCategory().equalsIgnoreCase("home")) {
            return R.drawable.ic_home;
        } else if (getCategory().equalsIgnoreCase("work")) {
            return R.drawable.ic_work;
        } else if (getCategory().equalsIgnoreCase("school")) {
            return R.drawable.ic_school;
        } else if (getCategory().equalsIgnoreCase("other")) {
            return R.drawable.ic_other;
        }
        return R.drawable.ic_other;
    }

    public float getLat() {
        float latitude = 0f;
        // A null position returns 0; otherwise the part before the first comma is parsed as a
        // double and narrowed to float, so "40.7128,-74.0060" gives 40.7128f.
        if (position != null) {
            String[] location = position.split(",");
            latitude = (new Double(location[0])).floatValue();
        }
        return latitude;
    }

    public float getLng() {
        float longitude = 0f;
        if (position != null) {
            // Reads the part after the first comma, so "40.7128,-74.0060" gives -74.006f; a
            // position that is not null needs at least one comma here, or index 1 does not exist.
            String[] location = position.split(",");
            longitude = (new Double(location[1])).floatValue();
        }
        return longitude;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getMapCenter() {
        return mapCenter;
    }

    public LatLng getMapCenterLatLng() {
        // Parses both parts at full double precision, unlike getLat and getLng, which narrow to
        // float; a null map center gives the LatLng 0,0.
        if (mapCenter != null) {
            String[] location = mapCenter.split(",");
            return new LatLng(Double.parseDouble(location[0]),
                    Double.parseDouble(location[1]));
        }
        return new LatLng(0d, 0d);
    }

    public int getMapType() {
        return mapType;
    }

    public float getMapZoomLevel() {
        return mapZoomLevel;
    }

    public String getName() {
        return name;
    }

    public String getPosition() {
        return position;
    }

    public LatLng getPositionLatLng() {
        // Built from the float values of getLat and getLng, so the coordinates carry only float
        // precision, and a null position gives 0,0.
        return new LatLng(getLat(), getLng());
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public long getTimeSaved() {
        return timeSaved;
    }

    public int get_id() {
        return _id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setMapCenter(String mapCenter) {
        this.mapCenter = mapCenter;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void setMapZoomLevel(float mapZoomLevel) {
        this.mapZoomLevel = mapZoomLevel;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTimeSaved(long timeSaved) {
        this.timeSaved = timeSaved;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

}
