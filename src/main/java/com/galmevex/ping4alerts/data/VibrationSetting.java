/*
 * Holds a vibration setting (an enabled flag, a repeat interval and a burst count) that Gson reads
 * and writes through the @Expose fields; getBursts turns an unset count of 0 into 1.
 */
package com.galmevex.ping4alerts.data;

import com.google.gson.annotations.Expose;

public class VibrationSetting {

    @Expose
    boolean enabled;

    @Expose
    int repeat_interval;

    @Expose
    int bursts;

    /**
     * The no-argument constructor leaves every field at its default (false, 0, 0), which is the
     * state Gson starts from before it fills any fields present in the JSON.
     */
    public VibrationSetting() {
    }

    public int getBursts() {
        // A count of 0, from the no-argument constructor or a JSON object without "bursts", is
        // stored as 1 before it is returned, so a caller always gets at least one burst; negative
        // values are returned unchanged.
        if (bursts == 0) {
            setBursts(1);
        }
        return bursts;
    }

    public int getRepeat_interval() {
        return repeat_interval;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setBursts(int bursts) {
        this.bursts = bursts;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRepeat_interval(int repeat_interval) {
        this.repeat_interval = repeat_interval;
    }

    public VibrationSetting(boolean enabled, int repeat_interval, int bursts) {
        this.enabled = enabled;
        this.repeat_interval = repeat_interval;
        this.bursts = bursts;
    }
}
