package com.galmevex.ping4alerts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.P4D.uxActivity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstRunShowsTheOnboardingOverview() {
        Robolectric.buildActivity(MainActivity.class).setup();

        Dialog onboarding = ShadowDialog.getLatestDialog();
        assertTrue(onboarding.isShowing());
        assertNotNull(onboarding.findViewById(R.id.ok_button));
        assertNotNull(onboarding.findViewById(R.id.policy));
    }
}
