/*
 * Runs when the device boots. If fine or coarse location is granted, it restarts activity
 * recognition and the location sync service; otherwise it only logs the restart.
 */
package com.galmevex.ping4alerts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.galmevex.ping4alerts.service.ActivityRecognitionIntentService;
import com.galmevex.ping4alerts.service.LocationSyncService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnBootReceiver extends BroadcastReceiver {
	private static final Logger log = LoggerFactory.getLogger(OnBootReceiver.class);

	@Override
	@SuppressLint("UnsafeProtectedBroadcastReceiver")
	public void onReceive(Context context, Intent intent) {
		log.info("The device has been restarted");

		// Either location permission suffices. Unlike OnAlarmReceiver, this receiver cancels no
		// alarm and doesn't schedule LocationSyncJob.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			log.info("Starting/restarting location services, except periodic sync job (it starts itself after boot)...");
			ActivityRecognitionIntentService.initActivityRecognitionService(context);
			LocationSyncService.init(context);
		}
	}
}
