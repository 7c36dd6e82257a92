/*
 * Debug settings screen, loaded from the debug preference XML and reached from the main settings
 * footer. Tapping its debug info item builds a text report of the server host, the mobile id and
 * every entry in the default shared preferences. The report is then shown in a themed alert dialog
 * with a single OK button that closes it.
 */
package com.galmevex.ping4alerts.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.utils.Globals;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowDebugPreferencesFragment extends PreferenceFragmentCompat {
    private final Logger log = LoggerFactory.getLogger(AlertPreferencesFragment.class);

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_debug);
        Preference debugInfo = findPreference(getString(R.string.debug_info));
        if (debugInfo != null) {

            // The report begins with the server and MRID lines and a blank line. It then lists one
            // "key: value" line per stored preference, in the order the preferences map returns
            // them.
            debugInfo.setOnPreferenceClickListener(preference -> {
                Context context = getContext();
                if (context != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(String.format("Server:\t %s\n", Globals.getHost(context)));
                    sb.append(String.format("MRID:\t %s\n\n", Globals.getMobileId(context)));
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                    for (Map.Entry<String, ?> entry: sharedPreferences.getAll().entrySet())
                        sb.append(String.format("%s: \t %s\n", entry.getKey(), entry.getValue()));

                    // Wrapping the context with ContextThemeWrapper applies the ThemedAlertDialog
                    // style to the dialog.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(),R.style.ThemedAlertDialog));
                    alertDialogBuilder.setTitle("Debug Info");
                    alertDialogBuilder.setMessage(sb.toString());
                    alertDialogBuilder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    log.error("Unable to get context in onCreatePreferences in ShowDebugPreferencesFragment");
                }
                // Returning false reports the click as not consumed, so the preference's default
                // click handling still runs.
                return false;
            });
        } else {
            log.error("Unable to find the debug_info preference in ShowDebugPreferencesFragment");
        }
    }
}
