/*
 * Maps a job tag to a new job instance for the job library. Unknown tags return null, so any new
 * job type needs its tag added to this switch.
 */
package com.galmevex.ping4alerts.jobs;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class JobHandler implements JobCreator {

    @Override
    public Job create(@NonNull String tag) {
        switch (tag) {
            case LocationSyncJob.TAG:
                return new LocationSyncJob();
            case DatabaseCleanJob.TAG:
                return new DatabaseCleanJob();
            default:
                return null;
        }
    }
}
