/*
 * Minimal in-app browser: the whole screen is one WebView that loads the URL passed in the intent.
 */
package com.galmevex.ping4alerts;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page at extra "URL" in a WebView, titled with extra "Title".
 */
public class WebActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getIntent().getStringExtra("Title"));

		WebView webView = new WebView(this);
		// Links open in this view rather than in another browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		// The caller must supply the URL extra. It is loaded after the client is installed, so the
		// first page already goes through that client.
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}
}
