/*
 * Asks the user, in a dialog, whether to send the app's log file, then e-mails a copy of it as an
 * attachment. The OK button leads to askForStoragePermission, which either calls collectAndSendLog
 * at once or requests the permission and waits for onRequestPermissionsResult to decide.
 * collectAndSendLog copies the private log to external storage, shares it through a FileProvider
 * URI, opens a send chooser and closes the activity. The Cancel button and a denied permission
 * also end the activity.
 */
package com.galmevex.ping4alerts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.utils.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendLogActivity extends Activity {
	/* 
	 * Asks the user to send the app's log file as an e-mail attachment,
	 * requesting storage permission first where required.
	 */
	private Context mContext;
	/**
	 * Set in onCreate and cleared by dismissMainDialog, so a later dismiss call does nothing.
	 */
	private AlertDialog mMainDialog;
	private Intent mSendIntent;

	private static final Logger log = LoggerFactory.getLogger(SendLogActivity.class);

    private void askForStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                log.debug(Manifest.permission.WRITE_EXTERNAL_STORAGE +
                        ": Permission is granted");
                collectAndSendLog();
            } else {
                log.debug(Manifest.permission.WRITE_EXTERNAL_STORAGE +
                		": Ask for permission");
                // The request code 1 is not checked in onRequestPermissionsResult, which only
                // reads the first grant result.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            log.debug(Manifest.permission.WRITE_EXTERNAL_STORAGE +
                    ": Permission is automatically granted");
            collectAndSendLog();
        }
    }

    private void collectAndSendLog() {
		// Collect device details
    	String subject = "Problem report for " + getResources().getString(R.string.app_name);
    	// The cast holds because onCreate sets mContext to this activity.
    	String deviceDetails = CommonUtil.getDeviceDetails((Activity)mContext);	
        // The log lives in the app's private files directory, so it is copied to a shared location
        // before other apps can attach it.
        final File logFile = new File (getFilesDir() + File.separator + "ping4alerts.txt");
        final File sdcard = Environment.getExternalStorageDirectory();
    	Uri attachmentUri = null;
    	
    	try {
    		// createTempFile puts a unique number between prefix and suffix, so each report writes
    		// a new file. If creating or copying fails, attachmentUri stays null and the mail is
    		// still offered without an attachment.
    		File userLog = File.createTempFile("ping4alerts", ".txt", sdcard);
    		copyFile(logFile, userLog);

    		// Set up the email to send with an attachment of the log file
    		if ( userLog.exists() ) {
    	    	// The authority must match a FileProvider declared as the package name plus
    	    	// ".provider", or getUriForFile throws.
    	    	attachmentUri = FileProvider.getUriForFile(
    					mContext,
    					mContext.getApplicationContext()
    					.getPackageName() + ".provider", userLog);
    		}

    	} catch (IOException e) {
    		log.error("Error creating temporary file:", e);
    	}

        mSendIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle e-mail.
        mSendIntent.setType("message/rfc822");
	    
	    mSendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@company.example" } );
	    mSendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    mSendIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
	    mSendIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(deviceDetails));

	    // The chooser is started before finish, so the send app opens as this activity closes.
	    startActivity(Intent.createChooser(mSendIntent, getString(R.string.chooser_title)));
        dismissMainDialog();
        finish();
    }

    @Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array, as when the request is interrupted, is treated the same as a
		// denial.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			collectAndSendLog();
		} else {
			Toast.makeText(mContext, getString(R.string.storage_access_required), Toast.LENGTH_LONG)
				.show();
			finish();
		}
	}

	/**
	 * Copies src file to dst file.
	 * If the dst file does not exist, it is created
	 */
	public static void copyFile(File src, File dst) throws IOException {
		// FileOutputStream truncates or creates dst, and transferTo copies from offset 0 through
		// the current size of src. A missing src throws FileNotFoundException to the caller.
		FileInputStream inFile = new FileInputStream(src);
		FileOutputStream outFile = new FileOutputStream(dst);
		FileChannel inChannel = inFile.getChannel();
		FileChannel outChannel = outFile.getChannel();

		try {
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

    /**
     * Remove the dialog if it is showing.
     */
    void dismissMainDialog() {
    	if ( mMainDialog != null && mMainDialog.isShowing()) {
    		mMainDialog.dismiss();
    		mMainDialog=null;
    	}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mContext = this;
        
    	// setCancelable(false) keeps the back key from dismissing the dialog, so only OK or Cancel
    	// moves the flow on.
    	mMainDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
				R.style.ThemedAlertDialog))
				.setTitle(getString(R.string.main_dialog_title))
				.setMessage(getString(R.string.main_dialog_text))
			    .setPositiveButton(android.R.string.ok, (d,w) -> askForStoragePermission())
			    .setNegativeButton(android.R.string.cancel, (d,w) -> finish())
			    .setCancelable(false)
			    .show();

    }

}
