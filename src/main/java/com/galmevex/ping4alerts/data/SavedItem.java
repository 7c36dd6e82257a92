/*
 * Maps one row of the saved_item table through ORMLite annotations: a generated integer key, a
 * title, a subtitle, a file string and a saved time, each read and written through plain getters
 * and setters.
 */
package com.galmevex.ping4alerts.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
@DatabaseTable(tableName="saved_item")
public class SavedItem implements Serializable {

    public static final int DATABASE_VERSION           = 1;
    /**
     * Column names are shared constants, so the field annotations below and any query code that
     * names these columns use the same strings.
     */
    public static final String ID_COLUMN               = "_id";
    public static final String TITLE_COLUMN            = "Title";
    public static final String SUBTITLE_COLUMN         = "SubTitle";
    public static final String FILE_COLUMN             = "File";
    public static final String TIMESAVED_COLUMN        = "TimeSaved";

    private static final long serialVersionUID         = 1L;

    private final Logger log = LoggerFactory.getLogger(SavedItem.class);


    /**
     * ORMLite fills this key from the database on insert, so it stays 0 on an instance that has
     * not been created yet.
     */
    @DatabaseField(columnName = ID_COLUMN, generatedId = true)
    private int _id;

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = SUBTITLE_COLUMN)
    private String subTitle;

    @DatabaseField(columnName = FILE_COLUMN)
    private String file;

    @DatabaseField(columnName = TIMESAVED_COLUMN)
    private long timeSaved;

    public String getFile() {
        return file;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public long getTimeSaved() {
        return timeSaved;
    }

    public String getTitle() {
        return title;
    }

    public int get_id() {
        return _id;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTimeSaved(long timeSaved) {
        this.timeSaved = timeSaved;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

}
