/*
 * Periodic background job that permanently deletes AlertInfo rows that are either marked deleted
 * or ended more than 60 days ago. scheduleJob registers the job once under its tag, and JobHandler
 * builds a fresh instance from that tag whenever the job is due. onRunJob then builds one delete
 * query and runs it through the shared database helper's AlertInfo DAO.
 */
package com.galmevex.ping4alerts.jobs;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.Where;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.data.AlertInfo;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseCleanJob extends Job {
    private static final Logger log = LoggerFactory.getLogger(DatabaseCleanJob.class);

    static final String TAG = "database-clean-job";
    //keep this at 60 days
    private static final int FINAL_RETENTION_PERIOD = 60;

    public static void scheduleJob() {
        // An existing request under this tag means the job is already scheduled, so repeated calls
        // never stack duplicate jobs.
        if (!JobManager.instance().getAllJobRequestsForTag(TAG).isEmpty()) {
            return;
        }

        JobRequest.Builder builder = new JobRequest.Builder(TAG);
        // Runs every 2 days with a 2 hour flex window, and only when the battery is not low.
        builder.setPeriodic(TimeUnit.DAYS.toMillis(2), TimeUnit.HOURS.toMillis(2));
        builder.setRequiresBatteryNotLow(true);
        builder.setRequirementsEnforced(true);
        int jobId = builder.build().schedule();
        log.info("Database Clean Job created with id: " + jobId);
    }

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {

        log.info("Beginning database clean periodic job", TAG);

        try {
            DeleteBuilder<AlertInfo, Integer> deleteBuilder =
                    MainActivity.getHelper().getAlertInfoDao().deleteBuilder();

            // end_at is compared in seconds: the cutoff is now minus 60 days in milliseconds,
            // divided by 1000; e.g. now = 10,000,000,000 ms gives (10,000,000,000 - 5,184,000,000)
            // / 1000 = 4,816,000.
            Where<AlertInfo, Integer> where = deleteBuilder.where();
            where.eq("deleted", true).or().lt("end_at", (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(FINAL_RETENTION_PERIOD)) / 1000);
            PreparedDelete<AlertInfo> preparedDelete = deleteBuilder.prepare();
            MainActivity.getHelper().getAlertInfoDao().delete(preparedDelete);

            log.info("Successfully removed soft deleted alerts and alerts which ended over 60 days ago");
        } catch (SQLException e) {
            log.error("Error trying to permanently remove deleted alerts", e);
        }
        // SUCCESS is returned even after an SQLException, so a failed delete is only logged and
        // the next period simply tries again.
        return Result.SUCCESS;
    }
}
