/*
 * Fills one alert row from an AlertInfo. populate sets the sender, body, title and custom-tone
 * icon, picks the severity icon and label, and loads the agency logo. It also shows how long ago
 * the alert started and greys the logo and text when the alert has expired. The caller must assign
 * the public view fields before populate runs, and all resources come from GlobalState's
 * application context.
 */
package com.galmevex.ping4alerts.utils;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.sql.SQLException;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Holds and fills the views of one alert row
public class AlertViewHolder {

    private static final Logger log = LoggerFactory.getLogger(AlertViewHolder.class);
    public CheckBox checkBox;
    public  TextView SenderName;
    public  ImageView Logo;
    public  LinearLayout Background;
    public  TextView DealText;
    public  TextView TimeReceived;
    public  TextView Title;
    public ImageView Severity;
    public TextView SeverityLabel;
    public ImageView customAudioIcon;
    /**
     * Last alert passed to populate.
     */
    public AlertInfo alertInfo;

    private void setSeverity(AlertInfo alertInfo){
        Resources res = GlobalState.getAppContext().getResources();
        // Compared ignoring case, so "high" and "HIGH" both match.
        if (alertInfo.getSeverity().equalsIgnoreCase("HIGH")) {
            Severity.setBackgroundResource(R.drawable.severity_high);
            SeverityLabel.setText("High");
            SeverityLabel.setTextColor(res.getColor(R.color.severe_color)); // High
        }
        else if (alertInfo.getSeverity().equalsIgnoreCase("MEDIUM")){
            Severity.setBackgroundResource(R.drawable.severity_medium);
            SeverityLabel.setTextColor(res.getColor(R.color.medium_color)); // Medium
            SeverityLabel.setText("Medium");
        }
        else if (alertInfo.getSeverity().equalsIgnoreCase("LOW")){
            Severity.setBackgroundResource(R.drawable.severity_low);
            SeverityLabel.setTextColor(res.getColor(R.color.low_color)); // Low
            SeverityLabel.setText("Low");
        }
        else {
            Severity.setBackgroundResource(R.drawable.severity_none);
            SeverityLabel.setTextColor(res.getColor(R.color.expired_color)); // Expired
            SeverityLabel.setText("Expired");
        }
        // Expiry overrides the branches above: an expired HIGH alert ends with the Expired icon,
        // colour and label, not the High ones.
        if (alertInfo.isExpired()) {
        	ColorMatrix matrix = new ColorMatrix();
        	matrix.setSaturation(0);
        	Severity.setBackgroundResource(R.drawable.severity_none);
            SeverityLabel.setTextColor(res.getColor(R.color.expired_color)); // Expired
            SeverityLabel.setText("Expired");
        }
    }


    public void populate(AlertInfo alertInfo, Cursor c) throws SQLException {
        this.alertInfo = alertInfo;
        SenderName.setText(alertInfo.getAgency().getName());
        DealText.setText(alertInfo.getBody());
        // Show an icon if this alert has a custom alert tone assigned
        if (alertInfo.hasCustomSound()) {
            customAudioIcon.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the icon's space, so the row text stays in the same
            // place with or without a custom tone.
            customAudioIcon.setVisibility(View.INVISIBLE);
        }
        Title.setText(alertInfo.getTitle());
        setSeverity(alertInfo);

        // Sample agencies use the bundled default logo and skip the network load.
        if (alertInfo.getAgency().isSampleAgency()) {
            Logo.setImageDrawable(GlobalState.getAppContext().getResources().getDrawable(R.drawable.default_logo));
        } else {
            RequestCreator requestCreator = Picasso.with(GlobalState.getAppContext()).load(alertInfo
                    .getIcon_url());
            // Picasso shows the blank logo while loading and again if the download fails.
            requestCreator.placeholder(R.drawable.blank_logo);
            requestCreator.error(R.drawable.blank_logo);
            requestCreator.into(Logo);
        }

        Calendar now = Calendar.getInstance();
        // The start time, moved back 5 ms, is shown relative to now in whole minutes or coarser;
        // an alert that started 90 seconds ago reads "1 minute ago".
        CharSequence time = DateUtils.getRelativeTimeSpanString(alertInfo.getStart_at()-5l, now.getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS);
        TimeReceived.setText(time.toString());

        // Saturation 0 turns the logo grey for expired alerts, while saturation 1 leaves its
        // colours as they are.
        ColorMatrix matrix = new ColorMatrix();
        int textColor;
        if (alertInfo.isExpired()) {
            matrix.setSaturation(0);
            textColor = GlobalState.getAppContext().getResources().getColor(R.color.expired_color);
        } else {
            matrix.setSaturation(1);
            Logo.setColorFilter(new ColorMatrixColorFilter(matrix));
            textColor = ThemeUtils.getTextColor(GlobalState.getAppContext());
        }
        SenderName.setTextColor(textColor);
        DealText.setTextColor(textColor);
        TimeReceived.setTextColor(textColor);
        // The filter is set on every call, so a logo greyed for an expired alert regains colour
        // when this holder next shows a live one.
        Logo.setColorFilter(new ColorMatrixColorFilter(matrix));
    }

}
