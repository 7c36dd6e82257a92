/*
 * Periodic job that, when it fires with fine location permission granted, starts the location sync
 * service. Without that permission it starts server registration with its flag set to true
 * instead. scheduleJob registers the job once under its tag, and JobHandler builds it from that
 * tag when it runs.
 */
package com.galmevex.ping4alerts.jobs;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.galmevex.ping4alerts.service.LocationSyncService;
import com.galmevex.ping4alerts.service.ServerRegistrationService;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationSyncJob extends Job {
    private static final Logger log = LoggerFactory.getLogger(LocationSyncJob.class);

    static final String TAG = "location-sync-job";

    public static void scheduleJob() {
        // Skips scheduling when a request under this tag already exists, so repeated calls keep a
        // single job.
        if (!JobManager.instance().getAllJobRequestsForTag(TAG).isEmpty()) {
            return;
        }

        JobRequest.Builder builder = new JobRequest.Builder(TAG);
        builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
        // Every 2 hours with a 30 minute flex window, only on a connected network and when the
        // battery is not low. setRequirementsEnforced makes the library hold the job until these
        // conditions are met.
        builder.setPeriodic(TimeUnit.HOURS.toMillis(2), TimeUnit.MINUTES.toMillis(30));
        builder.setRequiresBatteryNotLow(true);
        builder.setRequirementsEnforced(true);
        int jobId = builder.build().schedule();
        log.info("Periodic LocationSync Job created with id: " + jobId);
    }

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            log.info("Periodic job has fired, refreshing location sync service");
            LocationSyncService.init(getContext());
        } else {
            log.info("Periodic job has fired, but location permissions are off, so check registration, then getAlerts");
            ServerRegistrationService.init(getContext(), true);
        }
        // Reports SUCCESS whichever branch ran.
        return Result.SUCCESS;
    }
}
