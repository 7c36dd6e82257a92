/*
 * Opens as a preference dialog fragment that sends a sample alert through Globals when it is
 * closed with the positive button; any other close does nothing.
 */
package com.galmevex.ping4alerts.dialogs;

import android.os.Bundle;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Globals;

public class SampleAlertDialog extends PreferenceDialogFragmentCompat {

    public static SampleAlertDialog newInstance(String key) {
        SampleAlertDialog dialog = new SampleAlertDialog();
        final Bundle bundle = new Bundle();
        // PreferenceDialogFragmentCompat reads ARG_KEY to find the preference this dialog belongs
        // to, so the key has to be set before the fragment is shown.
        bundle.putString(ARG_KEY, key);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {

        if (positiveResult) {
            // The application context is used here, not the fragment's, so the alert does not
            // depend on the fragment still being attached.
            Globals.sendSampleAlert(GlobalState.getAppContext());
        }
    }
}
