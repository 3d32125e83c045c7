/*
 * Opens the URL held in the website_url string resource in a WebView on a screen without a title
 * bar; the back button finishes the activity.
 */
package com.ov.omniwificam;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

/**
 * Shows the official website in a web view; back closes the screen.
 */
public class OfficialWebsiteActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_officialwebsite);

		WebView webView = (WebView) findViewById(R.id.webview_website);
		// A plain WebViewClient makes clicked links load inside this WebView instead of handing
		// the URL to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getString(R.string.website_url));

		ImageButton backButton = (ImageButton) findViewById(R.id.imagebutton_website_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
