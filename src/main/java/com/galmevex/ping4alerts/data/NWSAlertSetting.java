/*
 * Carries one alert type's delivery options as a Gson object placed in AlertPreference's settings
 * map: enabled flag, sound file, vibration, repeat count, mute bypass and custom volume.
 * AlertPreference reads the type to choose the map key.
 */
package com.galmevex.ping4alerts.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galmevex.ping4alerts.utils.Globals;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NWSAlertSetting {
	private static final Logger log = LoggerFactory.getLogger(NWSAlertSetting.class);
	@Expose
	boolean bypass_mute;
	@Expose
	boolean custom_volume;
	@Expose
	int custom_volume_level;
	@Expose
	boolean enabled;
	/**
	 * Serialized under the name filename; the full constructor substitutes "sonar" when given
	 * null.
	 */
	@Expose @SerializedName("filename")
	String sound;
	@Expose @SerializedName("vibration")
	VibrationSetting vibration_options;
	@Expose
	int repeat;
	Globals.AlertType type;
	
	/**
	 * bypass_mute, custom_volume and custom_volume_level are left false and 0 here and are set
	 * through their setters.
	 */
	public NWSAlertSetting(Globals.AlertType type, boolean enabled, String sound, VibrationSetting vs,
			int repeat) {
		super();
		this.type = type;
		this.enabled = enabled;
		if (sound==null)
			this.sound = "sonar";
		else
			this.sound = sound;
		this.vibration_options = vs;
		this.repeat = repeat;
	}

	/**
	 * No-argument constructor, used where fields are filled later; sound stays null because the
	 * "sonar" default is not applied.
	 */
	public NWSAlertSetting() {
		super();
	}

	public int getCustom_volume_level() {
		return custom_volume_level;
	}
	
	public int getRepeat() {
		return repeat;
	}
	
	public String getSound() {
		return sound;
	}
	
	public Globals.AlertType getType() {
		return type;
	}

	public VibrationSetting getVibration_options() {
		return vibration_options;
	}
	
	public boolean isBypass_mute() {
		return bypass_mute;
	}

	public boolean isCustom_volume() {
		return custom_volume;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setBypass_mute(boolean bypass_mute) {
		this.bypass_mute = bypass_mute;
	}

	public void setCustom_volume(boolean custom_volume) {
		this.custom_volume = custom_volume;
	}

	public void setCustom_volume_level(int custom_volume_level) {
		this.custom_volume_level = custom_volume_level;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public void setType(Globals.AlertType type) {
		this.type = type;
	}

	public void setVibration_options(VibrationSetting vibration_options) {
		this.vibration_options = vibration_options;
	}
}
