/*
 * Shows the image of a saved item passed in through its launching intent and lets the user delete
 * that item. onCreate reads the item from the SAVED_ITEM_INFO extra into a field. The delete menu
 * action later uses that field to ask for confirmation, remove the item through MainActivity's
 * shared database helper, and close the screen.
 */
package com.galmevex.ping4alerts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.data.SavedItem;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SavedItemDetailActivity extends AppCompatActivity {
	private static final Logger log = LoggerFactory.getLogger(SavedItemDetailActivity.class);
	public static final String SAVED_ITEM_INFO = "SavedItemInfo";

	public ImageView image;

	private Context mContext;
	private SavedItem savedItemDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		setContentView(R.layout.saved_item_detail);

		// The extra must hold a serialized SavedItem. With no extra the field stays null, no image
		// is set and delete does nothing.
		savedItemDetail = (SavedItem) getIntent().getSerializableExtra(SAVED_ITEM_INFO);

		if (savedItemDetail != null) {
			ImageView savedItemImage = findViewById(R.id.saved_item_image);
			String filePath = savedItemDetail.getFile();
			// The image is set only when the item has a path and a file exists there; otherwise
			// the view keeps its layout default.
			if (filePath != null) {
				File imgFile = new File(filePath);
				if (imgFile.exists()) {
					savedItemImage.setImageURI(Uri.fromFile(imgFile));
				}
			}
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		setTitle(getString(R.string.title_saved_item_detail));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.delete_option_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()) {
			// The Up button just finishes, returning to whatever launched this activity.
			case android.R.id.home:
				finish();
				return true;

			case R.id.menu_delete:
				// The delete action is reported as handled even with no item loaded, but
				// confirmation is asked only when an item exists.
				if (savedItemDetail != null) {
					ContextThemeWrapper dialogContext = new ContextThemeWrapper(mContext, R.style.ThemedAlertDialog);
					AlertDialog.Builder adb = new AlertDialog.Builder(dialogContext);
					adb.setTitle(getString(R.string.title_saved_items));

					adb.setMessage(R.string.message_delete_saved_items);
					adb.setCancelable(false);
					// Yes deletes the item from the database and closes this screen. Since the
					// dialog can't be cancelled, Yes and No are its only exits, and No only
					// dismisses.
					adb.setPositiveButton(getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.getHelper().deleteSavedItem(savedItemDetail);
							dialog.dismiss();
							finish();
						}
					});

					adb.setNegativeButton(getString(R.string.no_button), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i) {
							dialog.dismiss();
						}
					});

					AlertDialog ad = adb.create();
					ad.show();
				}

				return true;

			default:
				// Items other than Up and delete go to the default handling.
				return super.onOptionsItemSelected(item);
		}
	}
}
