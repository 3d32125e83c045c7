/*
 * Covers the launch path. FirstActivity routes to the guide or to the camera list, OpenActivity's
 * gallery gates its start button, and CameraListActivity shows the online cameras, starts
 * OVBroadcast and asks before quitting. Each test starts with storage mounted and only GARDEN
 * online.
 */
package com.ov.omniwificam;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.ov.omniwificam.view.OpenGallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
	@After
	public void tearDown() {
		Cameras.closeAll();
	}

	@Before
	public void setUp() throws Exception {
		Cameras.mountStorage();
		Cameras.online(Cameras.GARDEN);
	}

	private Intent next(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void firstLaunchShowsGuideAndLaterLaunchesTheCameraList() {
		// App state carries over between the two launches in one test, so the second launch routes
		// to the camera list.
		FirstActivity first = Cameras.start(FirstActivity.class, new Intent());
		assertEquals(OpenActivity.class.getName(), next(first).getComponent().getClassName());
		FirstActivity second = Cameras.start(FirstActivity.class, new Intent());
		assertEquals(CameraListActivity.class.getName(), next(second).getComponent().getClassName());
		// back from the next screen leaves the app rather than landing on the launcher
		assertTrue(first.isFinishing() && second.isFinishing());
	}

	@Test
	public void guideStartButtonShowsOnlyOnThirdPageAndOpensCameraList() {
		OpenActivity guide = Cameras.start(OpenActivity.class, new Intent());
		OpenGallery gallery = guide.findViewById(R.id.gallery);
		Button start = guide.findViewById(R.id.startbut2);
		Cameras.idle(100);
		assertEquals(View.INVISIBLE, start.getVisibility());
		// Selection 2 is the third page. The button shows only there and hides again on moving
		// back, and the 100 ms idles let the gallery's posted updates run.
		gallery.setSelection(2);
		Cameras.idle(100);
		assertEquals(View.VISIBLE, start.getVisibility());
		gallery.setSelection(1);
		Cameras.idle(100);
		assertEquals(View.INVISIBLE, start.getVisibility());
		gallery.setSelection(2);
		Cameras.idle(100);
		start.performClick();
		assertEquals(CameraListActivity.class.getName(), next(guide).getComponent().getClassName());
	}

	@Test
	public void cameraListShowsCamerasAndPicksUpANewOneOnTheNextPoll() throws Exception {
		CameraListActivity list = Cameras.start(CameraListActivity.class, new Intent());
		GridView grid = list.findViewById(R.id.gridView_cameradevice);
		// Only GARDEN, from setUp.
		assertEquals(1, grid.getAdapter().getCount());
		Cameras.write(Cameras.GARDEN, Cameras.CAR);
		// Cameras.write does not poll, so the grid grows only after the activity's own poll, which
		// 1100 ms of real time allows.
		Cameras.idle(1100);
		assertEquals(2, grid.getAdapter().getCount());
		View item = grid.getAdapter().getView(1, null, grid);
		assertEquals("RoverCar", ((TextView) item.findViewById(R.id.textView_cameraname)).getText().toString());
		assertEquals("V:2.1.0\n127.0.0.3", ((TextView) item.findViewById(R.id.textView_cameradetail)).getText().toString());
	}

	@Test
	public void backOnCameraListAsksBeforeExit() {
		CameraListActivity list = Cameras.start(CameraListActivity.class, new Intent());
		Intent service = shadowOf(list.getApplication()).getNextStartedService();
		assertEquals(OVBroadcast.class.getName(), service.getComponent().getClassName());
		// The service started along with the list carries alertmode "0".
		assertEquals("0", service.getStringExtra("alertmode"));
		Cameras.back(list);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// Back opens the dialog and leaves the activity running; the negative button closes only
		// the dialog.
		assertTrue(dialog.isShowing() && !list.isFinishing());
		TextView message = dialog.findViewById(R.id.message);
		assertEquals("Do you want to quit OmniWifiCam App?", message.getText().toString());
		dialog.findViewById(R.id.negativeButton).performClick();
		assertTrue(!dialog.isShowing() && !list.isFinishing());
	}
}
