/*
 * Full-screen viewer for one alert's image. It reads the AlertInfo from the launching intent,
 * titles the screen with the alert's title and lets Picasso fetch the picture into a single
 * ImageView.
 */
package com.galmevex.ping4alerts;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.galmevex.ping4alerts.data.AlertInfo;
import com.squareup.picasso.Picasso;

/**
 * Shows the image at image_url of the alert in extra "AlertDetails".
 */
public class ShowImageActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launching intent must carry a serialized AlertInfo under this exact key, or
		// alertInfo is null when the next line reads it.
		AlertInfo alertInfo = (AlertInfo) getIntent().getSerializableExtra("AlertDetails");
		setTitle(alertInfo.getTitle());

		ImageView imageView = new ImageView(this);
		setContentView(imageView);
		// Picasso loads the image in the background and sets it when it arrives, so onCreate
		// returns before the picture shows.
		Picasso.with(this).load(alertInfo.getImage_url()).into(imageView);
	}
}
