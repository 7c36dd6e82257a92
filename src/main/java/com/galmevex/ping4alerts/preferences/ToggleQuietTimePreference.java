/*
 * Shows a quiet-hours on/off switch with a dialog, keeps its state in injected shared preferences
 * and pushes changes to the server. init injects the fields first. On Android O and later it marks
 * quiet hours as unavailable and uses an informational dialog; earlier versions read
 * quiet_hour_enabled with the XML default and use a QuietTimeDialog. Toggling the switch runs
 * Listener, which writes fixed hours and the flag, updates the summary and calls
 * SoundPickerPreference.sendSettings with no alert setting.
 */
package com.galmevex.ping4alerts.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.Injector;
import com.galmevex.ping4alerts.data.AlertPreference;
import com.galmevex.ping4alerts.dialogs.QuietTimeDialog;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToggleQuietTimePreference extends Preference {

  private static final Logger log = LoggerFactory.getLogger(ToggleQuietTimePreference.class);
  /**
   * Mirrors the switch; it is false on O and later, where quiet hours cannot be turned on.
   */
  private boolean mEnabled;
  /**
   * Created before init in each constructor and reattached to the switch on every bind.
   */
  private final Listener mListener;
  /**
   * Filled by Injector.inject in init; mSharedPreferences must be set before the enabled flag is
   * read.
   */
  @Inject Context mContext;
  @Inject SharedPreferences mSharedPreferences;
  private Dialog mDialog;

  public ToggleQuietTimePreference(Context context) {
    super(context);
    mListener = new Listener();
    init(context, null);
  }

  public ToggleQuietTimePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    mListener = new Listener();
    init(context, attrs);
  }

  public ToggleQuietTimePreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mListener = new Listener();
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    setWidgetLayoutResource(R.layout.toggle_preference_layout);

    Injector.inject(this);

    if (quietHoursDeprecated()) {
      mEnabled = false;
      setSummary(context.getString(R.string.quiet_hours_preference_message));
      // The row stays enabled on O so that clicks can still show the deprecation dialog.
      setEnabled(true);
    } else {
      // Determine what the xml default value is.
      TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SoundSettingsPreference);
      // Index 0 of the SoundSettingsPreference styleable supplies the default, which is true when
      // the attribute is absent.
      boolean defaultValue = typedArray.getBoolean(0, true);
      typedArray.recycle();

      // Initialize our state.
      mEnabled = mSharedPreferences.getBoolean("quiet_hour_enabled", defaultValue);
      setSummary("Quiet hours are "+ AlertPreference.getQuietHourString());
      setEnabled(mEnabled);
    }
    // Create the dialog.
    if (quietHoursDeprecated()) {
      setDialog(getQuietHoursDeprecatedDialog(context));
    } else {
      setDialog(new QuietTimeDialog(context, this));
    }
  }

  public static Dialog getQuietHoursDeprecatedDialog(Context context) {
    return new AlertDialog.Builder(context)
            .setTitle(R.string.quiet_hours_dialog_title)
            .setMessage(R.string.quiet_hours_deprecated)
            .setPositiveButton(android.R.string.ok, null)
            .setCancelable(false)
            .create();
  }

  public static boolean quietHoursDeprecated() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  private void setDialog(Dialog dialog) {
    mDialog = dialog;
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    SwitchCompat toggle = (SwitchCompat) holder.findViewById(R.id.toggle_togglebutton);
    toggle.setChecked(mEnabled);
    // The switch stays clickable even on O, where Listener reverts any attempt to turn it on.
    toggle.setEnabled(true);
    toggle.setOnCheckedChangeListener(mListener);
  }

  private class Listener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isToggled) {
      // If the change listener vetoes, the switch is flipped back, which re-enters this method
      // with the old value.
      if (callChangeListener(isToggled)) {
        // On O, turning the switch on is undone. setChecked(false) re-enters with false and runs
        // the disabling path below, which saves the disabled state and sends it.
        if (isToggled && quietHoursDeprecated()) {
          compoundButton.setChecked(false);
          return;
        }

        // Save the button state.
        mEnabled = isToggled;
        setEnabled(mEnabled);

        String action = mEnabled ? "Enabling" : "Disabling";
        Toast.makeText(getContext(), String.format("%s quiet hours...", action), Toast.LENGTH_SHORT).show();

        // Update the enabled state in the shared preferences.
        int startHour = 24;
        int endHour = 24;
        if(isToggled) {
          startHour = 23;
          endHour = 6;
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("quiet_hour_start_hour", startHour);
        editor.putInt("quiet_hour_start_min", 0);
        editor.putInt("quiet_hour_end_hour", endHour);
        editor.putInt("quiet_hour_end_min", 0);
        editor.putBoolean("quiet_hour_enabled", mEnabled);
        editor.apply();

        if(mEnabled) {
          setSummary("Quiet hours are "+ AlertPreference.getQuietHourString());
        }else {
          setSummary("Quiet hours are disabled");
        }

        // Push changes to the server
        SoundPickerPreference.sendSettings(mContext, null, null);
      } else {
        compoundButton.setChecked(!isToggled);
      }
    }
  }

  @Override
  protected void onClick() {
    // The dialog opens when quiet hours are on, and always on O, where it is the deprecation
    // notice; otherwise a toast explains that quiet time is off.
    if (mDialog != null) {
      if (mEnabled || quietHoursDeprecated()) {
        mDialog.show();
      } else {
        Toast.makeText(mContext, mContext.getString(R.string.quiet_time_is_disabled_message), Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * onSaveInstanceState returns the superclass state unchanged, so a restored state is passed
   * straight to the superclass unless it is this class's SavedState.
   */
  @Override protected void onRestoreInstanceState(Parcelable state) {
    if (state == null || !(state instanceof SavedState)) {
      // Didn't save state for us in onSaveInstanceState
      super.onRestoreInstanceState(state);
      return;
    }

    SavedState myState = (SavedState) state;
    super.onRestoreInstanceState(myState.getSuperState());
  }

  @Override protected Parcelable onSaveInstanceState() {
    return super.onSaveInstanceState();
  }

  /**
   * Parcels the superclass state followed by a Bundle; the read in the Parcel constructor must
   * keep the same order as writeToParcel.
   */
  private static class SavedState extends BaseSavedState {
    Bundle dialogBundle;

    SavedState(Parcel source) {
      super(source);
      dialogBundle = source.readBundle();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeBundle(dialogBundle);
    }

    private SavedState(Parcelable superState) {
      super(superState);
    }

    public static final Creator<SavedState> CREATOR =
            new Creator<SavedState>() {
              public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
              }

              public SavedState[] newArray(int size) {
                return new SavedState[size];
              }
            };
  }
}
