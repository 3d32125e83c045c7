/*
 * Drives the real activities in Robolectric in the order each one starts the next, building each
 * from the intent its predecessor fired, until the camera list is reached, and then reads that
 * list's grid adapter.
 */
package com.ov.omniwificam;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.ov.omniwificam.view.OpenGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as Android's launcher would, with external storage mounted and
 * the cameras of stubs/cameras.txt (or -Dov780wifi.cameras), follows the screens it opens to the
 * camera list and prints what the list shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		Cameras.mountStorage();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs create, start, post-create, resume and visible, so an activity started from
		// onCreate or onResume is already queued when the next line reads it.
		Activity activity = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		while (next != null) {
			String name = next.getComponent().getClassName();
			System.out.println("started " + name);
			// asSubclass throws ClassCastException if a started component is not an Activity.
			Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(cls, next).setup().get();
			if (activity instanceof OpenActivity) {
				// the guide: go to its last page and press start
				((OpenGallery) activity.findViewById(R.id.gallery)).setSelection(2);
				Cameras.idle(100);
				activity.findViewById(R.id.startbut2).performClick();
			}
			// The loop stops at the camera list even if that screen starts another one; before it,
			// the loop follows whatever was queued and ends when nothing is.
			next = activity instanceof CameraListActivity ? null : shadowOf(activity).getNextStartedActivity();
		}
		// Lets time pass so the list can fill before its adapter is read.
		Cameras.idle(2500);
		GridView grid = activity.findViewById(R.id.gridView_cameradevice);
		ListAdapter cameras = grid.getAdapter();
		System.out.println("camera list: " + cameras.getCount() + " camera(s)");
		for (int i = 0; i < cameras.getCount(); i++) {
			Map<?, ?> item = (Map<?, ?>) cameras.getItem(i);
			// Name and Detail are keys in the adapter's row maps; line breaks in Detail are
			// flattened so each camera prints on one line.
			System.out.println("  " + item.get("Name") + "  " + item.get("Detail").toString().replace('\n', ' '));
		}
	}
}
