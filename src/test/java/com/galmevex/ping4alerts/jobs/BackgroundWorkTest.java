/*
 * Runs the app's android-job jobs as the library would and sends the boot, package-update and
 * alarm broadcasts. Each job test schedules through the job's own scheduleJob twice to show that
 * only one request per tag is kept, then executes it through JobProxy.Common and reads the
 * services it started from the shadow application. The receiver test sends its broadcasts in order
 * and relies on state carried between them: the granted permission, the sync job already scheduled
 * and the quiet-hours notice already shown. closeDatabase releases the ORMLite helper after each
 * test.
 */
package com.galmevex.ping4alerts.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.P4D.uxActivity.R;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.OnAlarmReceiver;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.service.LocationSyncService;
import com.galmevex.ping4alerts.service.ServerRegistrationService;
import com.galmevex.ping4alerts.utils.NotificationUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.shadows.ShadowActivityRecognitionClient;

/**
 * The periodic jobs, run as android-job runs them, and the boot, update and alarm receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {

    /**
     * The one service a location sync starts.
     */
    private static final List<String> SYNC = Arrays.asList(LocationSyncService.class.getName());
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void closeDatabase() {
        // Releases the helper the DAO calls used, so it is not carried into the next test.
        OpenHelperManager.releaseHelper();
    }

    /** Schedules twice and returns the one request android-job then holds for the tag. */
    private static JobRequest scheduledOnce(Runnable schedule, String tag) {
        // Scheduling twice yet finding one request shows a repeat schedule does not add a second
        // job.
        schedule.run();
        schedule.run();
        Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(tag);
        assertEquals(1, requests.size());
        return requests.iterator().next();
    }

    /** What android-job's platform service does when the job is due. */
    private Job.Result run(JobRequest request) {
        return new JobProxy.Common(app, new JobCat("test"), request.getJobId()).executeJobRequest(request, null);
    }

    /**
     * Drains every queued started-service intent and keeps the class names of explicit ones, so a
     * later call sees only services started since.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null) names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void locationSyncJobRunsTheSyncOrWithoutLocationARegistrationThatFetches() {
        JobRequest request = scheduledOnce(LocationSyncJob::scheduleJob, "location-sync-job");
        assertEquals(TimeUnit.HOURS.toMillis(2), request.getIntervalMs());

        // Without location permission the job starts ServerRegistrationService with force-fetch
        // set instead of a sync.
        assertEquals(Job.Result.SUCCESS, run(request));
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(ServerRegistrationService.class.getName(), registration.getComponent().getClassName());
        assertTrue(registration.getBooleanExtra("force-fetch-intent-extra", false));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The registration intent was consumed above, so only this run's services remain: with
        // fine location granted, just the sync.
        assertEquals(Job.Result.SUCCESS, run(request));
        assertEquals(SYNC, startedServices());
    }

    private static AlertInfo alert(String title, long endAt, boolean deleted) {
        AlertInfo alert = new AlertInfo();
        alert.setTitle(title);
        alert.setBody(title);
        alert.setEnd_at(endAt);
        alert.setDeleted(deleted);
        return alert;
    }

    @Test
    public void databaseCleanJobDeletesRemovedAlertsAndThoseEndedOver60DaysAgo() throws Exception {
        JobRequest request = scheduledOnce(DatabaseCleanJob::scheduleJob, "database-clean-job");
        // End times are in seconds; 61 days before now falls past the 60-day cutoff, 59 days does
        // not, and removed goes for its deleted flag though it is still current.
        long now = System.currentTimeMillis() / 1000;
        for (AlertInfo alert : new AlertInfo[] {alert("current", now + 3600, false), alert("removed", now + 3600, true),
                alert("ended 61 days ago", now - TimeUnit.DAYS.toSeconds(61), false),
                alert("ended 59 days ago", now - TimeUnit.DAYS.toSeconds(59), false)}) {
            MainActivity.getHelper().getAlertInfoDao().create(alert);
        }

        assertEquals(Job.Result.SUCCESS, run(request));

        List<String> left = new ArrayList<>();
        for (AlertInfo alert : MainActivity.getHelper().getAlertInfoDao().queryForAll()) left.add(alert.getTitle());
        assertEquals(Arrays.asList("current", "ended 59 days ago"), left);
    }

    @Test
    public void bootUpdateAndAlarmRestartTrackingWithLocationAndTheUpdateTellsOfQuietHoursOnce() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(MainActivity.FIRST_TIME_PREF, false).commit();
        Looper main = Looper.getMainLooper();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(main).idle();
        // Without location permission boot starts nothing and asks for no activity updates.
        assertEquals(Arrays.asList(), startedServices());
        assertNull(ShadowActivityRecognitionClient.getPendingIntent());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(main).idle();
        assertEquals(SYNC, startedServices());
        // With coarse location, boot starts the sync and asks for activity updates every 20
        // minutes.
        assertEquals(TimeUnit.MINUTES.toMillis(20), ShadowActivityRecognitionClient.getIntervalMillis());

        app.sendBroadcast(new Intent(app, OnAlarmReceiver.class));
        shadowOf(main).idle();
        assertEquals(SYNC, startedServices());
        // The alarm restarts the sync but leaves one sync-job request.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("location-sync-job").size());

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(main).idle();
        assertEquals(SYNC, startedServices());
        // The package update restarts the sync and posts the quiet-hours notice as id 1 on the
        // other channel; after cancelling, a second update posts nothing, so the notice is shown
        // once.
        Notification notice = shadowOf(notifications).getNotification(1);
        assertEquals(app.getString(R.string.quiet_hours_notification_title), notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationUtils.OTHER_CHANNEL, notice.getChannelId());
        notifications.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(main).idle();
        assertEquals(0, shadowOf(notifications).size());
    }
}
