/*
 * Handles the alarm broadcast aimed at this receiver. It cancels that alarm and, when fine or
 * coarse location is granted, starts activity recognition and the location sync service and
 * schedules the periodic sync job.
 */
package com.galmevex.ping4alerts;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.galmevex.ping4alerts.jobs.LocationSyncJob;
import com.galmevex.ping4alerts.service.ActivityRecognitionIntentService;
import com.galmevex.ping4alerts.service.LocationSyncService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnAlarmReceiver extends BroadcastReceiver {
	private static final Logger log = LoggerFactory.getLogger(OnAlarmReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		// Start LocationSyncService
		log.info("OnAlarmReceiver was called for the last time, starting new tracking services...");
		// Rebuilt with request code 0 and an intent aimed at this receiver, so cancel removes any
		// alarm registered with a matching PendingIntent.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(context, OnAlarmReceiver.class), 0);
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		alarm.cancel(pending);

		// Either location permission is enough. Without one, the alarm is still cancelled and
		// nothing is restarted.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			ActivityRecognitionIntentService.initActivityRecognitionService(context);
			LocationSyncService.init(context);
			LocationSyncJob.scheduleJob();
		} else {
			log.info("...but location permissions aren't enabled");
		}
	}
}
