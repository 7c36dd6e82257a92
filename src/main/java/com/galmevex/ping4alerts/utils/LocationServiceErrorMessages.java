/*
 * Turns a Google Play services ConnectionResult error code into a user-facing message from the
 * app's string resources, through one static lookup. Each listed code has its own string, and
 * every other code, including ones added to the library later, gets the generic unknown-error
 * string.
 */
package com.galmevex.ping4alerts.utils;

import android.content.Context;
import android.content.res.Resources;

import com.P4D.uxActivity.R;
import com.google.android.gms.common.ConnectionResult;

public class LocationServiceErrorMessages {

    /**
     * The private constructor keeps the class from being instantiated, because its only method is
     * static.
     */
    private LocationServiceErrorMessages() {}

    /**
     * Uses the Context only to reach its Resources, so the returned text follows the device's
     * current locale and configuration.
     */
    public static String getErrorString(Context context, int code) {
        Resources resources = context.getResources();
        String message;

        switch (code)
        {
            case ConnectionResult.SERVICE_MISSING:
                message = resources.getString(R.string.connection_error_missing);
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = resources.getString(R.string.connection_error_outdated);
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = resources.getString(R.string.connection_error_disabled);
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                message = resources.getString(R.string.connection_error_sign_in_required);
                break;
            case ConnectionResult.INVALID_ACCOUNT:
                message = resources.getString(R.string.connection_error_invalid_account);
                break;
            case ConnectionResult.RESOLUTION_REQUIRED:
                message = resources.getString(R.string.connection_error_needs_resolution);
                break;
            case ConnectionResult.NETWORK_ERROR:
                message = resources.getString(R.string.connection_error_network);
                break;
            case ConnectionResult.INTERNAL_ERROR:
                message = resources.getString(R.string.connection_error_internal);
                break;
            case ConnectionResult.SERVICE_INVALID:
                message = resources.getString(R.string.connection_error_invalid);
                break;
            case ConnectionResult.DEVELOPER_ERROR:
                message = resources.getString(R.string.connection_error_misconfigured);
                break;
            case ConnectionResult.LICENSE_CHECK_FAILED:
                message = resources.getString(R.string.connection_error_license_check_failed);
                break;
            // Any code not matched above falls through to this branch, for example
            // ConnectionResult.SUCCESS, so the method always produces some message.
            default:
                message = resources.getString(R.string.connection_error_unknown);
        }
        return message;
    }
}
