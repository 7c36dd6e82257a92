/*
 * A dialog preference type that PreferencesFragment routes to its own SampleAlertDialog.
 */
package com.galmevex.ping4alerts.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class SampleAlertPreference extends DialogPreference {
    public SampleAlertPreference(Context context, AttributeSet attrs) { super(context, attrs); }
}
