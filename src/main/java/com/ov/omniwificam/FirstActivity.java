/*
 * Chooses the first screen at launch from a boolean stored in the ov780wifi preferences: when it
 * is false or absent the guide screen opens, otherwise the camera list. Either way the value is
 * then saved as true, so only the first launch shows the guide.
 */
package com.ov.omniwificam;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class FirstActivity extends Activity {
	private final boolean flag = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences mySharedPreferences = getSharedPreferences("ov780wifi", Activity.MODE_PRIVATE);
		boolean flag = mySharedPreferences.getBoolean("flag", false);
		if (!flag) {
			Intent intent = new Intent(FirstActivity.this, OpenActivity.class);
			FirstActivity.this.startActivity(intent);
		} else if (flag) {
			Intent intent1 = new Intent(FirstActivity.this,
					CameraListActivity.class);
			FirstActivity.this.startActivity(intent1);
		}
		// The flag is written after the next screen is started; commit saves it synchronously
		// before this activity finishes.
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putBoolean("flag", true);
		editor.commit();
		// The launcher screen has done its work; back from the next screen leaves the app.
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}
}
