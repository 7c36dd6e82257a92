package stubs.shadows;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Play services availability check, which cannot run here: it looks up the Play
 * services app and its signature on the device, and Robolectric has neither. GooglePlayServicesUtil
 * and GoogleApiAvailability(Light) all end in this method. The answer is what a test set with
 * setStatus, ConnectionResult.SUCCESS from the start of each test.
 */
@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtilLight {
    static final class State { int status = ConnectionResult.SUCCESS; }

    /** Sets the ConnectionResult code every availability check answers for the rest of the test. */
    public static void setStatus(int connectionResult) {
        PerTest.get(State.class, State::new).status = connectionResult;
    }

    /**
     * minApkVersion is ignored, so asking for a newer Play services version still gets the status
     * set for this test.
     */
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return PerTest.get(State.class, State::new).status;
    }
}
