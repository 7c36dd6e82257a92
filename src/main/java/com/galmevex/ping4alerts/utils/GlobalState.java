/*
 * The app's Application subclass and process-wide registry. onCreate stores the instance in a
 * static field, so getAppContext and getInstance work only after it has run. onCreate also
 * registers the job creator and the notification channels. Network code shares one lazily built
 * Volley RequestQueue through addToRequestQueue.
 */
package com.galmevex.ping4alerts.utils;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.mock.MockHttpStack;
import com.android.volley.toolbox.Volley;
import com.evernote.android.job.JobManager;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.jobs.JobHandler;

/**
 * The Application. Services, receivers and jobs reach the context and the one Volley queue
 * through it when no activity is alive.
 */
public class GlobalState extends Application {

	private static GlobalState instance;
	private RequestQueue mRequestQueue;

	public static Context getAppContext() {
		// Throws a NullPointerException if called before onCreate has set instance.
		return instance.getApplicationContext();
	}

	public static GlobalState getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so code run by the calls below can already use getAppContext.
		instance = this;
		MainActivity.loadTheme(this);

		// Registering at process start puts JobHandler in place before the JobManager builds any
		// scheduled job.
		JobManager.create(this).addJobCreator(new JobHandler());
		NotificationUtils.initChannels(this);
	}

	/**
	 * The app counts as initialized once its database exists; until then MainActivity creates it.
	 */
	public boolean isInitialized() {
		// Only checks that the database file exists, not what it contains.
		return getDatabasePath(DatabaseHelper.DATABASE_NAME).exists();
	}

	/**
	 * Built on first use; with the RUNNING_AS_TEST pref set, every answer comes from the assets.
	 */
	public synchronized RequestQueue getRequestQueue() {
		// The method is synchronized, so threads racing here still build just one queue.
		if (mRequestQueue == null) {
			// The test flag is read only when the queue is first built, so changing it later has
			// no effect until a new process starts.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(MainActivity.RUNNING_AS_TEST, false)) {
				mRequestQueue = Volley.newRequestQueue(this, new MockHttpStack());
			} else {
				mRequestQueue = Volley.newRequestQueue(this);
			}
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		getRequestQueue().add(req);
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// The tag lets the caller cancel these requests together through the queue later.
		req.setTag(tag);
		getRequestQueue().add(req);
	}
}
