/*
 * Builds the about screen without a title bar, writes the installed package's versionName into the
 * version label, and closes the screen from its back button.
 */
package com.ov.omniwificam;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * About screen: logo, the app version from the package, and a back button.
 */
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, because Android throws if a window
		// feature is requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);

		TextView versionText = (TextView) findViewById(R.id.textView_version);
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionText.setText("Version " + version);
		} catch (PackageManager.NameNotFoundException e) {
			// The package lookup declares this checked exception, and when it is thrown the label
			// is left empty.
			versionText.setText("");
		}

		ImageButton backButton = (ImageButton) findViewById(R.id.imagebutton_about_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
