/*
 * Holds app-wide static helpers that other components call directly. Several helpers keep small
 * values in the default shared preferences: the mobile id, push token, last user coordinates and
 * accuracy, and the debug host override. Two blocking HTTP helpers run on the calling thread and
 * return status strings in place of exceptions: one reads a URL body, the other posts one
 * multipart file part. The static block fills a lookup table from every AlertType when the class
 * loads, and getAlertType reads it. sendSampleAlert combines the stored mobile id and getHost to
 * queue a request through GlobalState.
 */
package com.galmevex.ping4alerts.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.galmevex.ping4alerts.jobs.LocationSyncJob;
import com.galmevex.ping4alerts.service.ActivityRecognitionIntentService;
import com.galmevex.ping4alerts.service.LocationSyncService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Globals {

	private static final Logger log = LoggerFactory.getLogger(Globals.class);
	public static final String AUTH = "authentication";
	public static final String MRID = "mobile_id";

	public static final String ALERT_SOUND_DEFAULT = "sonar";

	public static final int POLYGON_FILL_COLOR =  Color.parseColor("#0FFF0000");
	public static final int POLYGON_STROKE_COLOR =  Color.parseColor("#4fff0000");

	public static final Integer		ATIP_TYPE = 1;

	public static LatLng US_GEOGRAPHIC_CENTER = new LatLng(39.828214, -98.579555);

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 is computed in int arithmetic, which fits without overflow,
	 * and is then widened to long.
	 */
	public static final long DAY_IN_MS = 1000 * 60 * 60 * 24;

	/**
	 * Maps each lookup string to its AlertType. For example, PUBLIC_SAFETY is found under
	 * "public_safety", "public safety" and "public-safety".
	 */
	private static HashMap<String, AlertType> keyToAlertType = new HashMap<>();

	static {
		// Server keys and preference names are stored as written, while only alt keys are
		// lowercased. getAlertType lowercases its input, so it matches only keys that are already
		// lowercase, as all listed ones are. INFO puts "info" twice, and the second put just
		// overwrites the same entry.
		for(AlertType at: AlertType.values()){
			keyToAlertType.put(at.getServerKey(), at);
			keyToAlertType.put(at.getPreferenceName(), at);
			for(String altKey: at.altKeys){
				keyToAlertType.put(altKey.toLowerCase(), at);
			}
		}
	}

	// <DEFINE FILE UPLOAD PARAMETERS>
	private static final int FILE_UPLOAD_BUFFER_SIZE = 1 * 1024 * 1024; 	//Allocate no more than 1 * 1024 * 1024 in memory
	/**
	 * The same boundary appears in the Content-Type header and in the opening and closing
	 * delimiters, so all three must stay identical.
	 */
	private static final String BOUNDARY = "---------------------------14737809831466499882746641449";
	private static final String LINE_END = "\r\n";
	private static final String TWO_HYPHENS = "--";

	/**
	 * Logs the old id before removing it. apply() updates the in-memory preferences at once and
	 * writes to disk in the background.
	 */
	public static void clearMobileId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String mrid = prefs.getString(Globals.MRID, null);
		log.info("Clearing mrid: " + mrid);
		SharedPreferences.Editor ed = prefs.edit();
		ed.remove(Globals.MRID).apply();
	}

	/**
	 * Returns null if no id was ever stored or after clearMobileId.
	 */
	public static String getMobileId(Context ctx) {
			return  PreferenceManager.getDefaultSharedPreferences(ctx).getString(Globals.MRID, null);
	}
	public static void setMobileId(Context ctx, String mrid) {
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(Globals.MRID, mrid).apply();
	}
	public static String getPushToken(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(Globals.AUTH, null);
	}

	public static void setPushToken(Context ctx, String token) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(Globals.AUTH, token).apply();
	}

	/**
	 * A null context, or a disabled debug toggle, always yields the production host. With debug
	 * enabled but no serverIP saved, the staging host is used.
	 */
	public static String getHost(Context ctx){
		if(ctx != null){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
			if(prefs.getBoolean("enable_debug_settings", false)){
				return prefs.getString("serverIP", "staging.alertservice.example");
			}
		}
		return "api.alertservice.example";
	}

	/**
	 * A latitude of exactly 0 is not written, so the previous value is kept. The double is
	 * narrowed to float, which keeps about seven significant digits.
	 */
	public static void setUserLatitude(Context ctx, double lat) {
		if(lat != 0)
			PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).edit().putFloat("CurrentLatitude", (float) lat).apply();
	}

	public static void setUserLongitude(Context ctx, double lon) {
		if(lon != 0)
			PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).edit().putFloat("CurrentLongitude", (float)lon).apply();
	}

	/**
	 * Unlike the coordinate setters, this writes 0 as well.
	 */
	public static void setUserAccuracy(Context ctx, double accuracy) {
		PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).edit().putFloat("CurrentAccuracy", (float) accuracy).apply();
	}

	/**
	 * Returns 0 when nothing is stored, the same value the setter refuses to write.
	 */
	public static float getUserLatitude(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getFloat("CurrentLatitude", 0);
	}

	public static float getUserLongitude(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getFloat("CurrentLongitude", 0);
	}

	public static float getUserAccuracy(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getFloat("CurrentAccuracy", 0);
	}

	/**
	 * Only spaces are percent-encoded before the URL is built. The whole response body is buffered
	 * in memory and decoded with the platform default charset. Any failure returns a fixed message
	 * string in place of the body.
	 */
	public static String sendData(String url) {
		String output;
		try {
			URL sendUrl = new URL(url.replaceAll(" ", "%20"));
			InputStream is = new BufferedInputStream(sendUrl.openStream());
			ByteArrayOutputStream os = new ByteArrayOutputStream();

			int size = 3024;							//Amount of data to read bytes at a time
			byte[] buffer = new byte[size];
			int count;

			while (-1 != (count = is.read(buffer))) {
				os.write(buffer, 0, count);
			}

			os.close();
			is.close();
			buffer = os.toByteArray();
			output = new String(buffer);
		}
		catch (MalformedURLException mue) {
			log.error("sendData: ", mue);
			output = "Failed to send due to a malformed URL";
		}
		catch (FileNotFoundException fnfe) {
			log.error("sendData: ", fnfe);
			output = "Failed to send due to a remote error. ";
		}
		catch (IOException ioe) {
			log.error("sendData: ", ioe);
			output = "Failed to send due to a transmission error.";
		}
		catch (Exception e) {
			log.error("sendData: ", e);
			output = "Failed to send.";
		}

		return output;
	}

	/**
	 * Streams fileInputStream as one multipart part named FileData and returns "Success",
	 * "Connection timeout", "Error uploading file" or "Fail". The input stream is closed by this
	 * method on every path.
	 */
	public static String doFileUpload(String serverURL, InputStream fileInputStream) {

		String result = "Fail";

		HttpURLConnection connection = null;
		BufferedOutputStream os = null;
		try {

			// Open a URL connection
			URL url = new URL(serverURL);

			// Open a HTTP connection to the URL
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true); 		// Allow Inputs
			connection.setDoOutput(true); 		// Allow Outputs
			connection.setUseCaches(false); 	// Don't use a Cached Copy
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

			String prefix = TWO_HYPHENS + BOUNDARY + LINE_END;
			prefix += "Content-Disposition: form-data; name=\"FileData\" " + LINE_END;
			prefix += "Content-length: " + fileInputStream.available() + LINE_END;
			prefix += "Content-Type: application/octet-stream" + LINE_END + LINE_END;
			os = new BufferedOutputStream(connection.getOutputStream());
			// The part headers end with a blank line, written as two LINE_ENDs above, so the file
			// bytes follow immediately.
			os.write(prefix.getBytes());

			// Read file
			//Each iteration retrieves at most buffer.length bytes that are stored in the buffer array
			byte[] buffer = new byte[FILE_UPLOAD_BUFFER_SIZE];
			int count;

			// Copies the file in chunks of at most 1 MiB, so memory use does not grow with file
			// size.
			while (-1 != (count = fileInputStream.read(buffer))) {
				os.write(buffer, 0, count);
			}

			// The closing delimiter carries an extra trailing "--" that marks the end of the
			// multipart body.
			String postfix = LINE_END + TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END;
			os.write(postfix.getBytes());
			// The flush must come before getResponseCode, which blocks until the server answers
			// and so needs the full body sent.
			os.flush();
			int serverResponseCode = connection.getResponseCode();

			os.close();
			fileInputStream.close();

			// 200 maps to "Success" and 504 to "Connection timeout". Any other code, such as 500,
			// becomes "Error uploading file".
			if (serverResponseCode == HttpURLConnection.HTTP_OK)
				result = "Success";
			else if (serverResponseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
				result = "Connection timeout";
			else {
				result = "Error uploading file";
				log.error("doFileUpload UploadFailed: ", serverResponseCode);
			}

		}
		catch (MalformedURLException mue) {
			log.error("doFileUpload MalformedURLException: ",  mue);
			result = "Fail";
		}
		catch (IOException ioe) {
			log.error("doFileUpload IOException ioe: ",  ioe);
			result = "Fail";
		}
		finally {
			// Runs after success as well. An IOException while closing here replaces even a
			// "Success" result with "Fail".
			try {
				if (fileInputStream != null)
					fileInputStream.close();
				if (connection != null)
					connection.disconnect();
				if (os != null)
					os.close();

			}
			catch (IOException ioe) {
				log.error("doFileUpload IOException ioe: ",  ioe);
				result = "Fail";
			}
		}
		return result;
	}

	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Without a focused view there is no window token to pass, so nothing is hidden.
		if(inputMethodManager != null && activity.getCurrentFocus() != null) {
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Does nothing when services are available or activity is null. Otherwise it shows the error
	 * dialog with request code 10, and cancelling that dialog finishes the activity.
	 */
	public static void verifyGooglePlayServices(Activity activity, Context context){
		// Check that Google Play services is available
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

		// If Google Play services is not available
		if (status != ConnectionResult.SUCCESS) {
			// Show a dialog using GooglePlayServicesUtil.getErrorDialog()
			if (activity != null) {
				// If Google Play services is not available, prompt user to get it from the market
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, activity, 10, dialog1 -> activity.finish());
				dialog.show();
			}
		}
	}

	/**
	 * Starts activity recognition, then the location sync service, then schedules the periodic
	 * sync job, in that order.
	 */
	public static void initLocationTrackingServices(Context context) {
		ActivityRecognitionIntentService.initActivityRecognitionService(context);
		LocationSyncService.init(context);
		LocationSyncJob.scheduleJob();
	}

	/**
	 * Each constant carries a weather flag, a server key, a preference name, alternate keys and a
	 * notification channel id. BEACH has a null channel id.
	 */
	public enum AlertType{
		INFO(false, "info", "info", new String[]{}, "info-notif-channel"),
		PUBLIC_SAFETY(false, "public_safety", "public safety", new String[]{"public-safety"}, "public-safety-notif-channel"),
		BEACH(true, "beach", "beach", new String[]{}, null),
		WEATHER_WARNING(true, "warning", "warning", new String[]{}, "weather-warning-notif-channel"),
		WEATHER_WATCH(true, "watch", "watch", new String[]{}, "weather-watch-notif-channel"),
		WEATHER_ADVISORY(true, "advisory", "advisory", new String[]{}, "weather-advisory-notif-channel"),
		WEATHER_SPECIAL(true, "special", "special", new String[]{}, "weather-statement-notif-channel"),
		TEST(false, "test", "test", new String[]{}, "test-notif-channel");

		private boolean isWeather;
		private String preference;
		private String serverKey;
		private String notificationChannelID;

		private String altKeys[];

		AlertType(boolean isWeather, String serverKey, String preference, String[] altKeys, String notificationChannelID) {
			this.isWeather = isWeather;
			this.serverKey = serverKey;
			this.notificationChannelID = notificationChannelID;
			this.altKeys = altKeys;
			this.preference = preference;
		}

		public String getNotificationChannelID() {
			return notificationChannelID;
		}

		public String getPreferenceName(){
			return preference;
		}

		public String getServerKey(){
			return this.serverKey;
		}

		public boolean isWeather() {
			return isWeather;
		}
	}

	/**
	 * type must be non-null because it is lowercased. For example, "Public-Safety" becomes
	 * "public-safety" and resolves to PUBLIC_SAFETY. An unknown key logs a warning and returns
	 * null.
	 */
	public static AlertType getAlertType(String type) {
		AlertType at = keyToAlertType.get(type.toLowerCase());
		if(at == null){
			log.warn("Alert type is null for key \"" + type + "\"");
		}
		return at;
	}

	public static void sendSampleAlert(Context context) {
		String mrid = Globals.getMobileId(context);
		// An empty id is treated like a missing one, so no request is made.
		if (mrid != null && mrid.length() != 0) {
			String url = String.format("https://%s/api/v2/mobile_registrations/%s/sample_alerts", getHost(context), mrid);
			log.info(String.format("Verify system functionality: %s", url));
			// Posts with no body. Both callbacks toast only when the app context is still
			// available.
			GlobalState.getInstance().addToRequestQueue(new JsonObjectRequest
					(Request.Method.POST, url, null, response -> {
						if(GlobalState.getAppContext() != null) {
							Toast.makeText(GlobalState.getAppContext(), "Successfully sent system message.", Toast.LENGTH_SHORT).show();
						}
					}, error -> {
						log.error("Failed to send sample alert");
						if(GlobalState.getAppContext() != null) {
							Toast.makeText(GlobalState.getAppContext(), String.format("Failed to send system message.:%s", error.getMessage()), Toast.LENGTH_SHORT).show();
						}
					}));
		}else {
			Toast.makeText(GlobalState.getAppContext(), "No server connection detected.", Toast.LENGTH_SHORT).show();
		}
	}

}
