/*
 * Lets the user write a tip about an alert passed in through the intent, optionally attach a photo
 * or video, and send it to the server at the host from Globals. The send button posts to
 * sendHandler, which checks the network and that there is something to send, shows the progress
 * dialog and starts SendTipTask. SendTipTask first calls captureScreen and then send() off the
 * main thread, and onPostExecute shows the outcome. On success it also stores a SavedItem pointing
 * at the screenshot. The attachment is tracked through the shared fields uri, inputStream and
 * attachedFileName plus the lblFilePath text, and the static fileSizeTooLarge flag carries the
 * oversize case from send() to onPostExecute.
 */
package com.galmevex.ping4alerts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.SavedItem;
import com.galmevex.ping4alerts.utils.CommonUtil;
import com.galmevex.ping4alerts.utils.DatabaseHelper;
import com.galmevex.ping4alerts.utils.Globals;
import com.galmevex.ping4alerts.utils.ServerResponse;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Date;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendTipActivity extends AppCompatActivity {
	private static final Logger log = LoggerFactory.getLogger(SendTipActivity.class);

	/**
	 * Bundle keys used by onSaveInstanceState and onRestoreInstanceState to keep the attachment
	 * across activity recreation.
	 */
	public static final String ATTACHED_FILENAME = "image_filename";
	public static final String ATTACHED_URI = "attached_uri";
	private static final int VIDEO_CAPTURE_CODE = 11;
	private static final int SELECT_PHOTO_CODE = 12;
	private static final int SELECT_VIDEO_CODE = 13;
	private static final int CAPTURE_PHOTO_CODE = 14;
	/**
	 * Limit in whole megabytes; send() compares it against a truncated size, and the too-large
	 * dialog shows it in its message.
	 */
	private static final int MAX_FILE_SIZE = 8;

	TextView lblTitle;
  TextView lblExpDate;
  TextView lblDealText;
  TextView lblReciptNo;
  TextView lblSubmissionNo;
  TextView lblFilePath;
  Button sendSave_button;
  Button tipCancel_button;
  
  Button btnAttach;
  ImageView img;
  
  EditText txtMsg;
  /**
   * Holds the most recent random number from onCreate; it is reused for both the receipt and the
   * submission number.
   */
  Integer no;
  
  private AlertInfo alertInfo;
  /**
   * Set by send() on the background thread, read by onPostExecute to pick the size dialog, and
   * cleared only when that dialog's OK is pressed; being static it is shared by all instances.
   */
  private static boolean fileSizeTooLarge = false;

  
  Bitmap bm;
  LinearLayout lnrRoot;

  /**
   * Content URI of the attachment: set before launching the camera, taken from a picker result, or
   * restored from the bundle; send() measures the file's size through it.
   */
  private Uri uri;
  private String attachedFileName;
  private Context mContext;
  /**
   * Opened when an attachment is chosen or restored; send() hands this stream to the upload, so it
   * must be open before sending.
   */
  private InputStream inputStream;
  /**
   * Path of the JPEG written by captureScreen, stored as the file of the saved item after a
   * successful send.
   */
  private String screenshotPath;


  ///////////////PROGRESS DIALOG/////////////////
	
	static String progressMsg = "Data Uploading";
	/**
	 * Static so show() can tell whether one is already showing; onPostExecute and onStop dismiss
	 * it and set it back to null so the next send can create a fresh one.
	 */
	private static ProgressDialog progressDialog;
	
	/**
	 * Posting any message here shows the progress dialog on the main thread.
	 */
	private Handler progressHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
         show();
    }
  };
  
  /**
   * Entry point of the send button: with no active or connecting network a toast is shown and
   * nothing is sent.
   */
  private Handler sendHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {

       ConnectivityManager cm = (ConnectivityManager) SendTipActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
       if (cm != null) {
           NetworkInfo netInfo = cm.getActiveNetworkInfo();
           if (netInfo != null && netInfo.isConnectedOrConnecting()) {
             // Either message text or an attachment label is enough; for example an empty message
             // with the label "File Name: 1234.jpg" still sends, while both empty shows the no-tip
             // dialog.
             if(txtMsg.getText().length() > 0 || (lblFilePath != null && lblFilePath.getText().length() > 0)){
               progressHandler.sendEmptyMessage(0);
               new SendTipTask().execute();
             }else{
	             AlertDialog alertDialog = new AlertDialog.Builder(SendTipActivity.this).create();
	             
	             alertDialog.setTitle(getResources().getString(R.string.no_atip_title));
	             String text = getResources().getString(R.string.no_atip_info);
	             alertDialog.setMessage(text);
	             alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                 }
	             });
						 alertDialog.show();
             }
           } else {
             Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
           }
       } else {
         Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
       }

    };
};

/**
 * The name is the current time in milliseconds plus the extension, so a clock of 1234 ms gives
 * "1234.jpg"; send() puts this name in the ATT parameter and decides whether to upload from the
 * label text set here.
 */
private void setAttachedInfo(String fileExtension) {
this.attachedFileName = System.currentTimeMillis()+fileExtension;
  lblFilePath.setVisibility(View.VISIBLE);
  lblFilePath.setText("File Name: "+attachedFileName);
  img.setVisibility(View.VISIBLE);
}

  /**
   * If the URI can't be opened the method returns before any label is set, so send() won't attach
   * anything; otherwise Picasso loads a thumbnail scaled to fit 500x500 and the name gets a ".jpg"
   * extension.
   */
  private void setPhotoInfo() {
    try {
      inputStream = getContentResolver().openInputStream(uri);
    } catch (FileNotFoundException e) {
      log.error("Can't find file: "+e);
      return;
    }
    
    try {
      RequestCreator options = Picasso.with(mContext).load(uri);
      options.resize(500, 500);
      options.centerInside();
      options.into(img);
      setAttachedInfo(".jpg");
    } catch (Exception e) {
      log.error("Something went wrong setting thumbnail: "+e);
    } catch (OutOfMemoryError e) {
      log.error("User tried to attach too many different images: "+e);
    }
  }
  
	/**
	 * Does the screen capture and the request in the background; its result is handled on the main
	 * thread in onPostExecute.
	 */
	public class SendTipTask extends AsyncTask<Void, Void, ServerResponse>{
			
		@Override
		protected void onPostExecute(ServerResponse response) {
			if (progressDialog != null) {
				progressDialog.dismiss(); 
				progressDialog = null;
			}
			try {
        // The SavedItem uses MainActivity's helper; a database error is only logged, so the
        // confirmation still shows and its OK finishes the activity.
        if (response.isSuccessful()) {
        	// save item
        	DatabaseHelper helper = MainActivity.getHelper();
        	SavedItem mSavedItem = new SavedItem();
        	mSavedItem.setTitle(alertInfo.getTitle());
        	mSavedItem.setSubTitle(alertInfo.getAgency().getName());
        	mSavedItem.setFile(screenshotPath);
        	mSavedItem.setTimeSaved(new Date(System.currentTimeMillis()).getTime());
        	try {
        		helper.getSavedItemDao().create(mSavedItem);
        	} catch (SQLException e) {
        		log.error("Error trying to create saved item for "+alertInfo.getTitle()+": "+alertInfo.getAgency().getName(), e);
        	}
          // Show confirmation dialog box
          AlertDialog alertDialog = new AlertDialog.Builder(SendTipActivity.this).create();
          alertDialog.setTitle("Mail Successfully Sent");
          alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               finish();
            }
        });
          alertDialog.show();
        } else if (SendTipActivity.fileSizeTooLarge) {
          AlertDialog alertDialog = new AlertDialog.Builder(SendTipActivity.this).create();

          alertDialog.setTitle(getResources().getString(R.string.ATipActivity_atip_msgNoHeader));
          String text = "File Attachment not allowed greater than "+ MAX_FILE_SIZE + " MegaBytes";
          alertDialog.setMessage(text);
          alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                 fileSizeTooLarge = false;
                 lblFilePath.setText("");
                 lblFilePath.setVisibility(View.GONE);
                 img.setVisibility(View.GONE);
              }
          });
         alertDialog.show();
        } else { // Show error info box to user
          AlertDialog 				 alertDialog = new AlertDialog.Builder(SendTipActivity.this).create();
          String text1 = getResources().getString(R.string.ATipActivity_atip_sendFailed);
          String msg = response.getResponse();

          alertDialog.setTitle(text1);
          alertDialog.setMessage(msg);

          alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
          alertDialog.show();
        }
			} catch (Exception e){
			  e.printStackTrace();
			}
		}
		
		
		@Override
        protected void onProgressUpdate(Void... values) {
           
        }
		
		@Override
        protected void onPreExecute() {
           
        }
		
        @Override
        protected ServerResponse doInBackground(Void... params) {
          // send() returns null only for an oversized attachment; it is replaced by a failure
          // response so onPostExecute always gets an object and then checks the flag.
          ServerResponse response = null;
          try {
            // captureScreen only posts its work to the UI thread and returns at once.
            captureScreen();
            response = send();
            if (response == null) {
              response = new ServerResponse(false, getResources().getString(R.string.ATipActivity_atip_sendFailed), Command.GENERAL.ordinal());
              attachedFileName = "";
            }
          } catch (Exception e) {
            log.error("Error taking screen capture", e);
            response = new ServerResponse(false, "Error taking screen capture"+e, Command.GENERAL.ordinal());
          }
          return response;
        }
        
}

	
	
	/**
	 * On the UI thread, reads the root view's drawing cache and writes it as a quality-100 JPEG
	 * into the app's pictures directory. The name is "C" + receipt number + "_1_" + the alert's
	 * end time + ".jpg", so receipt 42 with end time 0 gives "C42_1_0.jpg". Write errors are
	 * printed, and screenshotPath is set either way.
	 */
	void captureScreen() {
	  runOnUiThread(new Runnable() {
	    public void run() {
	      // create bitmap screen capture
	      View v1 = lnrRoot.getRootView();
	      v1.setDrawingCacheEnabled(true);
	      bm = v1.getDrawingCache();
	      ByteArrayOutputStream bos = new ByteArrayOutputStream();
	      bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
	      bos.toByteArray();

	      OutputStream fOutstream;
	      File file = new File(getTempMediaDir(v1.getContext().getApplicationContext()), "/C" + lblReciptNo.getText().toString() + "_1_" + alertInfo.getEnd_at()   + ".jpg");
	      try {
    	      fOutstream = new FileOutputStream(file);
    	      bm.compress(Bitmap.CompressFormat.JPEG, 100, fOutstream);
    	      fOutstream.flush();
    	      fOutstream.close();
	      } catch (FileNotFoundException e) {
	        e.printStackTrace();
	      } catch (IOException e) {
	        e.printStackTrace();
	      }
	      screenshotPath = file.getPath();
	      
        Integer globalType = Globals.ATIP_TYPE;
	    }
	  });
	}
	
	/**
	 * Resolves the app-specific external Pictures directory and creates it, including parents,
	 * when it does not exist yet.
	 */
	public String getTempMediaDir(Context context){
		File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath());
	  if(!file.exists()){
	    log.info("Creating temporary directory"+file.getAbsolutePath());
	    new File(file.getAbsolutePath()).mkdirs();
	  }
	  return file.getAbsolutePath();
	}

		
		/**
		 * Only RESULT_OK is handled, so a cancelled picker keeps the previous attachment. A
		 * captured photo uses the uri stored before the camera was launched, while picked photos
		 * and videos take the URI from the result. For videos a frame from MediaMetadataRetriever
		 * becomes the thumbnail and the name gets ".mp4".
		 */
		@Override
		  public void onActivityResult(int requestCode, int resultCode, Intent data) {
		    try {
		      super.onActivityResult(requestCode, resultCode, data);
          if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case SELECT_PHOTO_CODE:
              if (null != data) {
                uri = data.getData();
                setPhotoInfo();
              }
              break;
            case CAPTURE_PHOTO_CODE:
              setPhotoInfo();
              break;
            case SELECT_VIDEO_CODE:
            case VIDEO_CAPTURE_CODE:
              if (data != null) {
                  uri = data.getData();
                  try {
                    inputStream = getContentResolver().openInputStream(uri);
                  } catch (FileNotFoundException e) {
                    log.error("Can't find file: "+e);
                    return;
                  }
                  MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                  metadataRetriever.setDataSource(mContext, uri);
                  img.setImageBitmap(metadataRetriever.getFrameAtTime());
                  metadataRetriever.release();
                  setAttachedInfo(".mp4");
              }
              break;
            }
            
          }
        } catch (Throwable ex) {
          // rethrowUnchecked always throws, so this throw never runs; it only tells the compiler
          // that the method ends here.
          throw rethrowUnchecked(ex);
        }
		  }

 

@Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState); 
    mContext = this;
    setContentView(R.layout.send_tip);
 
    // All later code dereferences alertInfo, so the "AlertDetails" extra must be present.
    alertInfo = (AlertInfo) getIntent().getSerializableExtra("AlertDetails");
    lblTitle   = (TextView)  		  findViewById(R.id.lblTitle);
    lblExpDate   = (TextView)  		   findViewById(R.id.lblExpDate);
    lblDealText   = (TextView)   	  findViewById(R.id.lblDealText);
    lblReciptNo  = (TextView)   	  findViewById(R.id.lblReciptNo);
    lblSubmissionNo  = (TextView)   	  findViewById(R.id.lblSubmissionNo);
    lblFilePath  = (TextView)   	  findViewById(R.id.lblFilePath);
    lblFilePath.setVisibility(View.GONE);
    
    img = (ImageView) findViewById(R.id.attachment);
    // nextInt with a bound of 1000000000 yields 0 to 999,999,999; one value becomes the receipt
    // number and a second the submission number, and send() puts both in FRMNME.
    Random r = new Random(System.nanoTime());
    no= Math.abs(r.nextInt(1000000000));
    lblReciptNo.setText(no.toString());
    no = r.nextInt(1000000000);
    no = Math.abs(no);
    lblSubmissionNo.setText(no.toString());
    txtMsg      = (EditText)      findViewById(R.id.txtMsg);
    lnrRoot  = (LinearLayout)  findViewById(R.id.lnrRoot);
   
    tipCancel_button      = (Button)     	  findViewById(R.id.tipCancel_button);
    btnAttach = (Button) findViewById(R.id.btnAttach);
    sendSave_button      = (Button)     findViewById(R.id.sendSave_button);
    tipCancel_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    
    btnAttach.setOnClickListener(new View.OnClickListener() {
      @Override
    public void onClick(View v) {
        showAttachDialog();
    }
    });
    
    img.setOnClickListener(new View.OnClickListener() {
      @Override
    public void onClick(View v) {
        showAttachDialog();
    }
    });
    
    lblTitle.setText(alertInfo.getTitle());
    lblDealText.setText(alertInfo.getBody());
    sendSave_button.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	    	  sendHandler.sendEmptyMessage(0);
    			
	      }
	    });
    
    // An end time of 0 means the alert never expires; otherwise the expiry date or an expired
    // notice is shown.
    if (alertInfo.getEnd_at() == 0) lblExpDate.setText("This Alert does not Expire");
    else if (!alertInfo.isExpired()) lblExpDate.setText("Expires: "+CommonUtil.getDateTimeString(alertInfo.getEnd_at()));
    else lblExpDate.setText("Sorry, This Alert has Expired");
    
  }
  
  /**
   * The cast to T is erased, so any Throwable, checked ones included, is thrown as it is without
   * being declared; the return type lets callers write "throw".
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T {
    throw (T) exception;
  }
  

  @Override
  protected void onDestroy() {
	    super.onDestroy();

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      return true;
  }

  /**
   * Only the home item finishes the activity, but every item is reported as handled.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
	  if (item.getItemId() == android.R.id.home) {
		  finish();
      }
	   return true;
  }
  
  @Override
  protected void onResume() {
	  super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    this.attachedFileName = savedInstanceState.getString(ATTACHED_FILENAME);
    // The URI is only parsed when one was saved, so a bundle without an attachment leaves uri
    // null.
    if (savedInstanceState.getString(ATTACHED_URI) !=  null) {
      this.uri   = Uri.parse(savedInstanceState.getString(ATTACHED_URI));
    }
    // Reopen the attachment and show its name again, as send() attaches only what the label shows
    if (this.attachedFileName != null && this.attachedFileName.length() > 0 && this.uri != null) {
      try {
        inputStream = getContentResolver().openInputStream(uri);
        lblFilePath.setVisibility(View.VISIBLE);
        lblFilePath.setText("File Name: "+attachedFileName);
      } catch (FileNotFoundException e) {
        log.error("Can't find file: "+e);
      }
    }
  }

  /**
   * The file name is saved even when it is null; the URI is stored as a string because Uri is
   * parsed again on restore.
   */
  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {

      super.onSaveInstanceState(savedInstanceState);
      // Save the current attachment
      savedInstanceState.putString(ATTACHED_FILENAME, this.attachedFileName);
      if (this.uri !=  null) {
        savedInstanceState.putString(ATTACHED_URI, this.uri.toString());
      }
  }
  
  @Override
  protected void onStart() {
      super.onStart();
  } 

  /**
   * Dismissing and clearing the static dialog here lets a later show() create a new one for a live
   * activity.
   */
  @Override
  protected void onStop() {
	  if (progressDialog != null) {
		  progressDialog.dismiss();
		  progressDialog = null;
	  }
	 
    super.onStop();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
  }
  
  /**
   * Builds the request URL on the Globals host: FRMNME holds "S" plus the submission number and
   * ",R" plus the receipt number, TOADR the alert's anonymous-tip email or "%20" when it is null,
   * SUBJ the title and body joined by ";;", and MSG the typed text, all URL-encoded. With an
   * attachment it adds ATT and uploads the stream; otherwise it sends the URL alone.
   */
  public ServerResponse send() {
    ServerResponse result = null;
    try {
      String attachedFileInfo = "";
      String	  cmd = String.format("http://%s/",  Globals.getHost(mContext))+ "pipmailsndr?" +"&FRMNME=S"+ lblSubmissionNo.getText().toString() + ",R"+URLEncoder.encode(lblReciptNo.getText().toString(), "UTF-8") +"&TOADR=";
  
      if(alertInfo.getAnonymous_tips().getEmail() !=null)
      {
       cmd += URLEncoder.encode(alertInfo.getAnonymous_tips().getEmail(), "UTF-8");
      } else {cmd += "%20";}
     
      cmd += "&SUBJ="+ URLEncoder.encode(alertInfo.getTitle().trim(), "UTF-8") + ";;" +URLEncoder.encode(alertInfo.getBody().trim(), "UTF-8") + "&MSG=" + URLEncoder.encode(txtMsg.getText().toString(), "UTF-8");
      attachedFileInfo = lblFilePath.getText().toString();
      
      // A set label always starts with "File Name: ", so it is longer than 4 characters; the label
      // cleared to "" after an oversize takes the text-only branch.
      if(attachedFileInfo!= null &&  attachedFileInfo.length() > 4 && !attachedFileInfo.equals("")){

        cmd +=  "&ATT=" + attachedFileName;
        long megaBytesAvailable;
        try (AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(uri, "r")) {
          // Integer division truncates to whole megabytes: 9,000,000 bytes gives 8, which is
          // allowed, while 9,500,000 bytes gives 9, which is more than 8 and returns null.
          megaBytesAvailable = fd.getLength()/1048576;
        }

        if (megaBytesAvailable > MAX_FILE_SIZE) {
          fileSizeTooLarge = true;
          return null;
        }
        
        String uploadResult = Globals.doFileUpload(cmd, inputStream);
        // The upload counts as a success only when the reply equals "success" in any letter case;
        // any other reply becomes the failure message.
        if (uploadResult.toLowerCase().equals("success")) {
          result = new ServerResponse(true, getResources().getString(R.string.ATipActivity_atip_sendSuccessful), Command.GENERAL.ordinal());
        } else {
          result = new ServerResponse(false, uploadResult, Command.GENERAL.ordinal());        
        }

      }else{
    	  String retVal = Globals.sendData(cmd);
    	  // A plain send fails only when the reply starts with "failed" in any case; anything else
    	  // counts as success.
    	  if(retVal.toLowerCase().startsWith("failed")){
    		  result = new ServerResponse(false, retVal, Command.GENERAL.ordinal());
    	  }else{
    		  result = new ServerResponse(true, "Successfully sent.", Command.GENERAL.ordinal());
    	  }
    	  
      }
    } catch (Exception ex) {
      // Any exception, including a URI that can't be opened for its size, becomes a failure
      // response carrying the exception text.
      ex.printStackTrace();
      result = new ServerResponse(false, "Error sending: "+ex, Command.GENERAL.ordinal());
    }
    return result;

}
  /**
   * 
   * Shows the progress dialog unless one is already showing.
   * 
   */
  void  show() {
	  try { 
		  if (progressDialog == null) {
				  progressDialog = ProgressDialog.show(SendTipActivity.this, progressMsg, "Please wait....", true); 
		  }
	  } catch (Exception ex) {
		  ex.printStackTrace();
	  }
  }
  
  /**
   * Each of the four choices starts an activity with its own request code, handled in
   * onActivityResult, and then dismisses the dialog.
   */
  public void showAttachDialog() {
	  final Dialog attachDialog = new Dialog(mContext);
	  attachDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	  attachDialog.setContentView(R.layout.atip_attachment_dialog);

	  attachDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	  
	  Button takePhotoBtn = (Button) attachDialog.findViewById(R.id.take_picture_btn);
	  takePhotoBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String tempFileName = System.currentTimeMillis()+".jpg";
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
          File photoFile = null;
          try {
            File mediaDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // createTempFile adds a random part between the prefix and the suffix, so the file
            // becomes something like "1234.jpg<random>.jpg" inside the app's pictures directory.
            photoFile = File.createTempFile(tempFileName, ".jpg", mediaDir);
          } catch (IOException ex) {
            log.error("Error creating temporary file for send tip photo.", ex);
          }
          if (photoFile != null) {
            // The authority is the package name plus ".provider"; uri is stored before launching
            // because the CAPTURE_PHOTO_CODE branch reads it instead of the result intent.
            uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(takePictureIntent, CAPTURE_PHOTO_CODE);
          }
        }
        attachDialog.dismiss();
      }
    });
	  
	  Button choosePictureBtn = (Button) attachDialog.findViewById(R.id.choose_picture_btn);
	  choosePictureBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,"Select Picture"), SELECT_PHOTO_CODE);
        attachDialog.dismiss();
      }
    });
	  
	  Button takeVideoBtn = (Button) attachDialog.findViewById(R.id.take_video_btn);

    takeVideoBtn.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // No output URI is given here, so onActivityResult takes the recorded video's URI from the
        // returned intent.
        Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if(videoCaptureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(videoCaptureIntent, VIDEO_CAPTURE_CODE);
        }
        attachDialog.dismiss();
      }
    });

    
	  Button chooseLibraryVideoBtn = (Button) attachDialog.findViewById(R.id.choose_video_btn);
	  chooseLibraryVideoBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,"Select Video"), SELECT_VIDEO_CODE);
        attachDialog.dismiss();
      }
    });
	  
	  Button cancelBtn = (Button) attachDialog.findViewById(R.id.atip_dialog_cancel);
	  cancelBtn.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
	      attachDialog.dismiss();
	    }
	  });
	  
	  attachDialog.show();
	  
  }
}
