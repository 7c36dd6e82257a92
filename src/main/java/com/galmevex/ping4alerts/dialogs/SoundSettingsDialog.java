/*
 * Edits one alert's sound settings: enabled, sound, repeat count, vibration interval and bursts,
 * mute bypass, and phone or custom volume. The owning SoundPickerPreference calls
 * onPreferenceClick, which inflates the layout and wires listeners once through init, then fills
 * the widgets from the preference's current NWSAlertSetting and shows the dialog. Seek bar moves
 * update the repeat, interval and burst fields and their description texts. The test button plays
 * those unsaved values. Okay builds a new NWSAlertSetting and passes it to
 * SoundPickerPreference.sendSettings, while Cancel only dismisses.
 */
package com.galmevex.ping4alerts.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.adapters.LinkedHashMapAdapter;
import com.galmevex.ping4alerts.data.NWSAlertSetting;
import com.galmevex.ping4alerts.data.VibrationSetting;
import com.galmevex.ping4alerts.preferences.SoundPickerPreference;
import com.galmevex.ping4alerts.preferences.ToggleSoundPickerPreference;
import com.galmevex.ping4alerts.service.PlayAlertService;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Globals;
import com.galmevex.ping4alerts.utils.NotificationUtils;
import com.galmevex.ping4alerts.utils.ResourceUtils;
import com.galmevex.ping4alerts.utils.SoundUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundSettingsDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, ToggleSoundPickerPreference.ExternalListener, SoundPickerPreference.ExternalListener {

  private static final Logger log  = LoggerFactory.getLogger(SoundSettingsDialog.class);
  private              Context mContext;

  /**
   * Set after the first init() in onPreferenceClick, so inflation and listener wiring happen once
   * per dialog instance, while populateDialog still runs on every showing.
   */
  boolean initialized = false;

  // Resources
  private static LinkedHashMapAdapter soundAdapter;

  // Widgets
  private CheckBox             enabled_cb, vibration_enabled_cb, bypass_mute_cb;
  /**
   * Repeat, interval and bursts bars store their value minus one, so progress 0 means 1. volume_sb
   * holds a raw notification stream level.
   */
  private SeekBar              repeat_sb, interval_sb, bursts_sb, volume_sb;
  private TextView             repeat_desc, interval_desc, bursts_desc;
  private Spinner              sounds;
  private RadioButton          phone_volume_rb, custom_volume_rb;
  private Button               test_btn;

  // For persistence of settings
  private String                 alert_sound;
  /**
   * Read by the test button and by Okay. onProgressChanged keeps the first three in step with
   * their seek bars.
   */
  private int                    repeat_val, interval_val, burst_val, custom_volume_level;
  private boolean                custom_volume;
  /**
   * Supplies the current settings and receives the result. populateDialog calls it without a null
   * check, so a null parent throws there.
   */
  SoundPickerPreference parent;

  public SoundSettingsDialog(Context context, SoundPickerPreference parent) {
    super(context);
    mContext = context;
    this.parent = parent;

    // The adapter is static, so it is built from R.xml.sounds on the first construction only, and
    // every later dialog reuses that same instance.
    if (SoundSettingsDialog.soundAdapter == null) {
      SoundSettingsDialog.soundAdapter = new LinkedHashMapAdapter(ResourceUtils.getHashMapResource(this.getContext(), R.xml.sounds));
    }
  }

  /**
   * Reads the entity as UTF-8 line by line and appends "\n" after every line, the last included,
   * so a body "a\r\nb" comes back as "a\nb\n". The try-with-resources block closes the reader even
   * when reading throws.
   */
  public static StringBuilder getHttpResponse(HttpResponse response) throws IOException {
    StringBuilder builder = new StringBuilder();
    try (BufferedReader inputReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"))) {
      for (String line = null; (line = inputReader.readLine()) != null; ) {
        builder.append(line).append("\n");
      }
    }
    return builder;
  }

  private String getSelectedSound() {
    // The cast relies on the adapter items being strings, as selectSound also assumes. With no
    // selection this returns null.
    String selectedItem = (String) sounds.getSelectedItem();

    log.info(String.format("Selected sound was: %s", selectedItem));
    return selectedItem;
  }

  private void populateDialog() {

    // A null result means no saved setting, and the else branch below applies defaults.
    NWSAlertSetting currentSettings = parent.getCurrentSettings();

    // Populate the widgets with the setting values, if any
    if (currentSettings != null) {
      enabled_cb.setChecked(currentSettings.isEnabled());
      bypass_mute_cb.setChecked(currentSettings.isBypass_mute());
      repeat_val = currentSettings.getRepeat();
      // For example, a repeat of 3 sets progress 2. If setProgress changes the bar,
      // onProgressChanged adds one back, so repeat_val stays 3.
      repeat_sb.setProgress(repeat_val - 1);

      VibrationSetting vib_settings = currentSettings.getVibration_options();
      if (vib_settings != null) {
        interval_val = vib_settings.getRepeat_interval();
        interval_sb.setProgress(interval_val - 1);
        vibration_enabled_cb.setChecked(vib_settings.isEnabled());
        burst_val = vib_settings.getBursts();
        bursts_sb.setProgress(burst_val - 1);
      }
      else {
        // With no vibration options, the interval and burst values fall back to 1, and their seek
        // bars follow; the repeat read above stays.
        vibration_enabled_cb.setChecked(true);
        interval_val = 1;
        interval_sb.setProgress(interval_val - 1);
        burst_val = 1;
        bursts_sb.setProgress(burst_val - 1);
      }

      log.info("Creating sound settings dialog with current sound " + currentSettings.getSound());
      // Both selectSound and setVolumeSlider read parent.getCurrentSettings() again and
      // dereference it, which holds only inside this non-null branch.
      selectSound();

      // Set the volume slider to correct values
      setVolumeSlider();

    }
    else {
      // Fields reset to 1 and the volume follows the phone, but the repeat, interval and burst
      // bars are not moved here.
      enabled_cb.setChecked(false);
      bypass_mute_cb.setChecked(false);
      vibration_enabled_cb.setChecked(true);
      repeat_val = 1;
      interval_val = 1;
      burst_val = 1;

      phone_volume_rb.setChecked(true);
      volume_sb.setMax(SoundUtils.getMaxVolume(getContext(), AudioManager.STREAM_NOTIFICATION));
      volume_sb.setEnabled(false);
      custom_volume = false;
    }

    // A null type or PUBLIC_SAFETY forces the alert on and hides the checkbox, so the user cannot
    // turn these alerts off. With no current settings, the checkbox stays visible.
    if (currentSettings != null && (currentSettings.getType() == null || currentSettings.getType() == Globals.AlertType.PUBLIC_SAFETY)) {
      enabled_cb.setChecked(true);
      enabled_cb.setVisibility(View.GONE);
    }

    // Runs last so the texts reflect the values chosen by either branch above.
    updateDescriptions();
  }

  private void selectSound() {
    // Set the selected sound, if any
    for (int i = 0; i < soundAdapter.getCount(); i++) {
      // The match ignores case. If no item matches, the spinner keeps whatever selection it
      // already had.
      if (((String) soundAdapter.getItem(i)).equalsIgnoreCase(parent.getCurrentSettings().getSound())) {
        sounds.setSelection(i);
        break;
      }
    }
  }

  private void setVolumeSlider() {
    NWSAlertSetting setting = parent.getCurrentSettings();
    if (setting.isCustom_volume()) {
      custom_volume = true;
      phone_volume_rb.setChecked(false);
      custom_volume_rb.setChecked(true);
      volume_sb.setEnabled(true);
      // setMax is not called on this path, so the saved level is capped by the bar's current
      // maximum.
      volume_sb.setProgress(setting.getCustom_volume_level());
    }
    else {
      phone_volume_rb.setChecked(true);
      custom_volume_rb.setChecked(false);
      volume_sb.setMax(SoundUtils.getMaxVolume(getContext(), AudioManager.STREAM_NOTIFICATION));
      // Shows the phone's notification volume read-only. The disabled bar just mirrors the system
      // level.
      volume_sb.setProgress(SoundUtils.getVolume(getContext(), AudioManager.STREAM_NOTIFICATION));
      volume_sb.setEnabled(false);
      custom_volume = false;
    }
  }

  private void updateDescriptions() {
    // Picks the singular form for 1: repeat_val 1 gives "Repeat sound 1 time.", 3 gives "Repeat
    // sound 3 times."
    repeat_desc.setText(String.format("Repeat sound %d %s", repeat_val, repeat_val > 1 ? "times." : "time."));
    interval_desc.setText(String.format("Delay for %d %s between sounds.", interval_val, interval_val > 1 ? "seconds" : "second"));
    // One burst means a single continuous vibration, so only values above 1 get the count text.
    if(burst_val > 1) {
      bursts_desc.setText(String.format("Split vibration into %d %s", burst_val, burst_val > 1 ? "chunks." : "chunk."));
    }
    else {
      bursts_desc.setText("Vibrate for the duration of the sound.");
    }
  }

  public void init() {
    // The no-title feature has to be requested before setContentView installs the layout.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.alert_sound_settings);

    enabled_cb = (CheckBox) findViewById(R.id.enabled_cb);
    phone_volume_rb = (RadioButton) findViewById(R.id.use_phone_volume_rb);
    custom_volume_rb = (RadioButton) findViewById(R.id.custom_volume_rb);
    repeat_sb = (SeekBar) findViewById(R.id.repeat_sb);
    repeat_desc = (TextView) findViewById(R.id.repeat_desc);
    vibration_enabled_cb = (CheckBox) findViewById(R.id.vibration_enabled_cb);
    interval_sb = (SeekBar) findViewById(R.id.interval_sb);
    interval_desc = (TextView) findViewById(R.id.interval_desc);
    bursts_sb = (SeekBar) findViewById(R.id.bursts_sb);
    bursts_desc = (TextView) findViewById(R.id.bursts_desc);
    bypass_mute_cb = (CheckBox) findViewById(R.id.bypass_mute_cb);

    // This dialog is the one listener for all four bars, and onProgressChanged tells them apart by
    // identity.
    repeat_sb.setOnSeekBarChangeListener(this);
    interval_sb.setOnSeekBarChangeListener(this);
    bursts_sb.setOnSeekBarChangeListener(this);

    sounds = (Spinner) findViewById(R.id.sounds_spinner);
    sounds.setAdapter(SoundSettingsDialog.soundAdapter);
    sounds.setMinimumWidth(200);

    volume_sb = (SeekBar) findViewById(R.id.sound_volume_sb);
    volume_sb.setOnSeekBarChangeListener(this);


    // Listen for Radio button value changes
    RadioGroup radioGroup = (RadioGroup) findViewById(R.id.volumeRadioButtons);

    // Phone volume shows the current notification level and locks the bar. Custom volume takes its
    // maximum from AudioManager and its progress from the saved level, or from the last
    // custom_volume_level when no settings exist.
    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        int notificationVolume = SoundUtils.getVolume(getContext(), AudioManager.STREAM_NOTIFICATION);

        if (checkedId == R.id.use_phone_volume_rb) {
          volume_sb.setMax(SoundUtils.getMaxVolume(getContext(), AudioManager.STREAM_NOTIFICATION));
          volume_sb.setProgress(notificationVolume);
          volume_sb.setEnabled(false);
        }
        else if (checkedId == R.id.custom_volume_rb) {
          AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
          volume_sb.setMax(audioManager.getStreamMaxVolume( AudioManager.STREAM_NOTIFICATION));
          NWSAlertSetting setting = parent.getCurrentSettings();
          if(setting != null) {
            volume_sb.setProgress(setting.getCustom_volume_level());
          }
          else {
            volume_sb.setProgress(custom_volume_level);
          }
          volume_sb.setEnabled(true);
        }

      }
    });

    // onPreferenceClick calls populateDialog again right after init, so the first showing is
    // populated twice.
    populateDialog();

    test_btn = (Button) findViewById(R.id.test_btn);
    test_btn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        String sound = getSelectedSound();
        // Looks up a raw resource named after the selected item. A result of 0 means none exists,
        // and then the test only vibrates and the setting carries no sound.
        int resource = mContext.getResources().getIdentifier(sound, "raw",
                mContext.getPackageName());
        Uri alertSound = null;
        NWSAlertSetting setting = new NWSAlertSetting();
        if (resource != 0) {
          alertSound = NotificationUtils.getResource(mContext, resource);
          setting.setSound(sound);
        }

        // The test setting is built from the dialog's current, unsaved values and is never sent to
        // the server.
        setting.setRepeat(repeat_val);
        setting.setVibration_options(new VibrationSetting(vibration_enabled_cb.isChecked(), interval_val, burst_val));
        setting.setCustom_volume(custom_volume_rb.isChecked());
        if(custom_volume_rb.isChecked()) {
          setting.setCustom_volume_level(volume_sb.getProgress());
        }
        NotificationUtils.vibratePhone(mContext, setting);
        if (alertSound != null) {
          PlayAlertService.init(mContext, alertSound, true, setting);
        }
      }
    });

    Button cancel_btn = (Button) findViewById(R.id.btnCancel);
    cancel_btn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        onDialogClosed(false);
      }
    });

    Button okay_btn = (Button) findViewById(R.id.btnOkay);
    okay_btn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        onDialogClosed(true);
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * A positive result builds and sends a new setting. Both results dismiss the dialog.
   */
  protected void onDialogClosed(boolean positiveResult) {
    if (positiveResult) {

      // Extract data
      boolean enabled = enabled_cb.isChecked();
      boolean vibrationEnabled = vibration_enabled_cb.isChecked();
      boolean bypassMute = bypass_mute_cb.isChecked();

      String selected_sound = getSelectedSound();
      // The alert type is carried over from the current settings, because the dialog never edits
      // it; with no current settings it follows the preference key, as when settings are loaded.
      NWSAlertSetting currentSettings = parent.getCurrentSettings();
      Globals.AlertType type = (currentSettings != null) ? currentSettings.getType() : Globals.getAlertType(parent.getKey().toLowerCase());

      final NWSAlertSetting newAlertSetting = new NWSAlertSetting(type, enabled, selected_sound, new VibrationSetting(vibrationEnabled, interval_val, burst_val), repeat_val);
      newAlertSetting.setBypass_mute(bypassMute);

      // The custom volume fields are set only when the phone volume radio is unchecked. Otherwise
      // they keep NWSAlertSetting's defaults.
      if(!phone_volume_rb.isChecked()) {
        newAlertSetting.setCustom_volume(true);
        newAlertSetting.setCustom_volume_level(volume_sb.getProgress());
      }

      if(parent != null) {
        // This summary stays until something else replaces it.
        parent.setSummary("Applying settings to server...");
      }

      updateSettingsOnServer(newAlertSetting);
    }

    dismiss();
  }

  @Override
  public void onPreferenceClick() {

    // The first click inflates and wires the layout. Every click refills the widgets from the
    // parent's current settings before showing.
    if (!initialized) {
      init();
      initialized = true;
    }

    populateDialog();
    show();
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Each bar maps progress p to the value p + 1, matching the minus-one offset used in
    // populateDialog.
    if(seekBar == repeat_sb) {
      repeat_val = progress + 1;
    }
    else if(seekBar == interval_sb) {
      interval_val = progress + 1;
    }
    else if(seekBar == bursts_sb) {
      burst_val = progress + 1;
    }
    else if(seekBar == volume_sb) {
      // Volume moves are stored only while custom volume is selected. The level is also written
      // straight into the parent's current setting object before Okay, so the radio listener and
      // later showings read it back.
      if(!phone_volume_rb.isChecked()) {
        this.custom_volume_level = progress;

        NWSAlertSetting setting = parent.getCurrentSettings();
        if(setting != null) {
          setting.setCustom_volume_level(progress);
        }
      }
    }

    // Descriptions refresh after every bar change, volume included.
    updateDescriptions();
  }

  public void updateSettingsOnServer(final NWSAlertSetting newAlertSetting) {

    if(parent != null) {
      // The preference is disabled before the send, so it can't be clicked while the new setting
      // is applied.
      parent.setEnabled(false);
    }

    SoundPickerPreference.sendSettings(GlobalState.getAppContext(), newAlertSetting, this.parent);
  }

  /**
   * The seek bar listener interface requires both touch callbacks. Only onProgressChanged does any
   * work.
   */
  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }
}
