/*
 * Shows a dialog with two TimePickers for the start and end of the quiet-hour window. The times
 * are read from SharedPreferences, defaulting to 23:00 and 06:00. OK saves all four values, calls
 * SoundPickerPreference.sendSettings and refreshes the parent preference's summary. The
 * constructor injects the dependencies, which onCreate reads, so injection has to happen before
 * the dialog is shown.
 */
package com.galmevex.ping4alerts.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.TimePicker;

import androidx.preference.Preference;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.Injector;
import com.galmevex.ping4alerts.data.AlertPreference;
import com.galmevex.ping4alerts.preferences.SoundPickerPreference;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuietTimeDialog extends Dialog {

    private static final Logger log =
            LoggerFactory.getLogger(QuietTimeDialog.class);

    /**
     * Filled by Injector.inject through the inject adapter, which assigns these fields directly
     * and so needs them to be package-private, not private.
     */
    @Inject
    SharedPreferences mSharedPreferences;

    @Inject
    Context mContext;

    private TimePicker startTime;
    private TimePicker endTime;
    private Preference mParent;

    public static final String QUIET_HOUR_START_HOUR = "quiet_hour_start_hour";
    public static final String QUIET_HOUR_START_MIN = "quiet_hour_start_min";
    public static final String QUIET_HOUR_END_HOUR = "quiet_hour_end_hour";
    public static final String QUIET_HOUR_END_MIN = "quiet_hour_end_min";
    public static final String QUIET_HOUR_ENABLED = "quiet_hour_enabled";

    public QuietTimeDialog(Context context, Preference parent) {
        super(context);
        // Injection runs in the constructor because onCreate reads mSharedPreferences right away
        // and would hit null without it.
        Injector.inject(this);
        // Android only accepts requestWindowFeature before content is set, and this constructor
        // runs before the setContentView call in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mParent = parent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When nothing has been saved yet, the pickers open at 23:00 to 06:00, a window that
        // crosses midnight.
        int startHour = mSharedPreferences.getInt(QUIET_HOUR_START_HOUR, 23);
        int startMin = mSharedPreferences.getInt(QUIET_HOUR_START_MIN, 0);
        int endHour = mSharedPreferences.getInt(QUIET_HOUR_END_HOUR, 6);
        int endMin = mSharedPreferences.getInt(QUIET_HOUR_END_MIN, 0);
        setContentView(R.layout.quiet_time_dialog);
        startTime = findViewById(R.id.startTime);
        // The stored hour is used directly as the picker's 0 to 23 hour, so the saved values must
        // stay in that range.
        startTime.setCurrentHour(startHour);
        startTime.setCurrentMinute(startMin);
        endTime = findViewById(R.id.endTime);
        endTime.setCurrentHour(endHour);
        endTime.setCurrentMinute(endMin);
        // Cancel closes the dialog without writing, so the stored window stays as it was.
        findViewById(R.id.quietTimeCancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.quietTimeOk).setOnClickListener(v -> {
            if (startTime != null && endTime != null) {
                // All four values go into one editor so they are applied together; apply updates
                // the in-memory preferences at once and writes them to disk in the background.
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(QUIET_HOUR_START_HOUR, startTime.getCurrentHour());
                    editor.putInt(QUIET_HOUR_START_MIN, startTime.getCurrentMinute());
                    editor.putInt(QUIET_HOUR_END_HOUR, endTime.getCurrentHour());
                    editor.putInt(QUIET_HOUR_END_MIN, endTime.getCurrentMinute());
                    editor.apply();
                    // The new values are already in the in-memory preferences when sendSettings
                    // runs, because apply updated them just above.
                    SoundPickerPreference.sendSettings(mContext, null, null);
                    if (mParent != null) {
                        // When the dialog was opened without a parent preference, no summary is
                        // updated.
                        mParent.setSummary(AlertPreference.getQuietHourString());
                    }
                }
            }
            // The dialog closes after OK in every case, even when the pickers or the editor are
            // null and nothing was saved.
            dismiss();

        });
    }

}
