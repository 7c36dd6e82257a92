package com.galmevex.ping4alerts.utils;

import android.content.Context;
import android.content.res.Resources;

import com.P4D.uxActivity.R;

public class LocationServiceErrorMessages {

    /**
     * Static helpers only, so this class is never instantiated.
     */
    private LocationServiceErrorMessages() {}

    /**
     * Maps a numeric connection error code to a localized message. Only codes 1 through 11 have
     * their own string. Any other value, including 0 and negatives, gets the unknown-error string.
     * The context must be non-null, because its resources are read before the code is checked.
     */
    public static String getErrorString(Context context, int code) {
        Resources resources = context.getResources();
        String message;

        switch (code)
        {
            case 1:
                message = resources.getString(R.string.connection_error_missing);
                break;
            case 2:
                message = resources.getString(R.string.connection_error_outdated);
                break;
            case 3:
                message = resources.getString(R.string.connection_error_disabled);
                break;
            case 4:
                message = resources.getString(R.string.connection_error_sign_in_required);
                break;
            case 5:
                message = resources.getString(R.string.connection_error_invalid_account);
                break;
            case 6:
                message = resources.getString(R.string.connection_error_needs_resolution);
                break;
            case 7:
                message = resources.getString(R.string.connection_error_network);
                break;
            case 8:
                message = resources.getString(R.string.connection_error_internal);
                break;
            case 9:
                message = resources.getString(R.string.connection_error_invalid);
                break;
            case 10:
                message = resources.getString(R.string.connection_error_misconfigured);
                break;
            case 11:
                message = resources.getString(R.string.connection_error_license_check_failed);
                break;
            default:
                message = resources.getString(R.string.connection_error_unknown);
        }
        return message;
    }
}
