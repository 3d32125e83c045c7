/*
 * Drives CarCtrlViewActivity for the CAR camera and checks the car commands it writes to the
 * native log. mode picks an input source from the popup behind button_sim, and touch and tilt feed
 * joystick, surface and accelerometer events. commands reads the log and then truncates it, so
 * each assertion sees only what the steps since the previous call sent. Every command is read as
 * "y,x" from lines starting "ch0 Car ".
 */
package com.ov.omniwificam;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ov.omniwificam.util.CameraDevInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CarCtrlViewTest {
	private CarCtrlViewActivity car;
	private Sensor accelerometer;

	@Before
	public void setUp() throws Exception {
		// Storage and the camera list are set up before start, so the activity finds the camera
		// named by its "mac" extra.
		Cameras.mountStorage();
		Cameras.online(Cameras.CAR);
		// Added to the shadow SensorManager before the activity starts, so the activity can
		// register for it; tilt only reaches registered listeners.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors()).addSensor(accelerometer);
		car = Cameras.start(CarCtrlViewActivity.class, new Intent().putExtra("mac", Cameras.CAR_MAC));
	}

	@After
	public void tearDown() {
		Cameras.closeAll();
	}

	private SensorManager sensors() {
		return (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	private void mode(String name) {
		car.findViewById(R.id.button_sim).performClick();
		// The popup is a window of its own, so its list is found through Cameras.inWindows. Every
		// row whose "name" equals the argument is clicked.
		ListView popup = (ListView) Cameras.inWindows(R.id.listView_popup);
		for (int i = 0; i < popup.getAdapter().getCount(); i++)
			if (((java.util.Map<?, ?>) popup.getAdapter().getItem(i)).get("name").equals(name))
				popup.performItemClick(null, i, i);
	}

	private static MotionEvent touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, and the coordinates are local to the view the
		// event goes to.
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	/** The car commands the camera got since the last call, as "y,x". */
	private List<String> commands() throws Exception {
		// "ch0 Car " is 8 characters, so substring(8, ...) keeps the text up to " (#". For
		// example, "ch0 Car -100,0 (#" followed by anything gives "-100,0".
		List<String> cmds = Cameras.log().stream().filter(l -> l.startsWith("ch0 Car "))
				.map(l -> l.substring(8, l.indexOf(" (#"))).collect(Collectors.toList());
		// Emptying the log makes the next call start from this point.
		java.nio.file.Files.write(java.nio.file.Paths.get(System.getProperty("ov780wifi.log")), new byte[0]);
		return cmds;
	}

	private void tilt(float y) {
		// Gravity stays on z and y carries the tilt; -6 and 6 give opposite commands.
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, y, 9.8f }).build());
	}

	@Test
	public void modePopupEnablesOnlyTheChosenInput() throws Exception {
		mode("Joystick L");
		View left = car.findViewById(R.id.joystick_left);
		View right = car.findViewById(R.id.joystick_right);
		// Under Joystick L the right stick sends nothing.
		right.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 80, 0));
		assertEquals(List.of(), commands());
		left.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 80, 0));
		left.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 80, 0));
		// A press at (80, 0), top centre, sends "100,0", and the release sends the stop "0,0".
		assertEquals(List.of("100,0", "0,0"), commands());

		assertEquals(View.VISIBLE, car.findViewById(R.id.bgpicture).getVisibility());
		mode("Joystick R");
		// bgpicture is shown under Joystick L and NONE but hidden under Joystick R.
		assertEquals(View.GONE, car.findViewById(R.id.bgpicture).getVisibility());

		mode("NONE");
		assertEquals(View.VISIBLE, car.findViewById(R.id.bgpicture).getVisibility());
		left.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 80, 0));
		right.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 80, 0));
		tilt(-6);
		assertEquals(List.of(), commands());
	}

	@Test
	public void joystickSendsEightDirectionsRepeatsWhileHeldAndStopsOnRelease() throws Exception {
		mode("Joystick R");
		View stick = car.findViewById(R.id.joystick_right);
		// The points go clockwise around the edge from top centre. The expected list reads the top
		// as y 100, the bottom as -100, the right as x 100 and the left as -100, so (0,0), top
		// left, gives "100,-100".
		float[][] points = { { 80, 0 }, { 160, 0 }, { 160, 80 }, { 160, 160 }, { 80, 160 }, { 0, 160 }, { 0, 80 }, { 0, 0 } };
		for (float[] p : points)
			stick.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, p[0], p[1]));
		assertEquals(List.of("100,0", "100,100", "0,100", "-100,100", "-100,0", "-100,-100", "0,-100", "100,-100"), commands());

		stick.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 80, 0));
		// Holding still resends the same command, so three copies within 5 s show a repeat timer
		// running in real time.
		assertTrue(Cameras.until(() -> {
			try {
				return Cameras.log().stream().filter(l -> l.startsWith("ch0 Car 100,0")).count() >= 3;
			} catch (Exception e) {
				return false;
			}
		}, 5000));
		stick.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 80, 0));
		List<String> sent = commands();
		// Only the last command is checked, because the number of repeats before the release
		// depends on timing.
		assertEquals("0,0", sent.get(sent.size() - 1));
		// 1.2 s with no commands after the release shows the repeat timer stopped.
		Cameras.idle(1200);
		assertEquals(List.of(), commands());
	}

	@Test
	public void accelerometerSteersAndTouchesDriveForwardAndBack() throws Exception {
		mode("Accelerometer");
		View surface = car.findViewById(R.id.surface_view_carctrl);
		// An x of width - 1 puts the touch on the surface's last pixel column.
		int width = car.getResources().getDisplayMetrics().widthPixels;
		tilt(-6);
		tilt(6);
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, width - 1, 10));
		tilt(0);
		tilt(-6);
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, width - 1, 10));
		car.findViewById(R.id.joystick_left).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		tilt(6);
		car.findViewById(R.id.joystick_left).dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
		tilt(0);
		// Ten inputs give six commands, so not every tilt or touch sends one; the list is in the
		// order the log received them.
		assertEquals(List.of("0,-100", "0,100", "100,0", "100,-100", "-100,100", "0,0"), commands());
	}

	@Test
	public void pauseAndResumeKeepTheStatusTicking() {
		// Pausing must not end the timer that fills the status text; the text reaching "Connected
		// to RoverCar" within 5 s shows the timer still runs after resume.
		Cameras.pauseAndResume(car);
		TextView status = car.findViewById(R.id.cameraStaText);
		assertTrue(Cameras.until(() -> status.getText().toString().equals("Connected to RoverCar"), 5000));
	}

	@Test
	public void cameraListsWithoutTheDefaultsStartAtTheirFirstEntries() throws Exception {
		// This line's own values 1280 720 and 30 do not appear in its lists "640x480,320x240" and
		// "15,10", so it has no matching entry to start from.
		Cameras.online("00:1a:2b:3c:4d:08 Tank 127.0.0.8:80 2.0 1280 720 30 4000 0 1 - - 640x480,320x240 15,10 1000,500 0-1");
		CarCtrlViewActivity tank = Cameras.start(CarCtrlViewActivity.class, new Intent().putExtra("mac", 0x001a2b3c4d08L));
		CameraDevInfo info = ReflectionHelpers.getField(tank, "m_cameraDevInfo");
		// The resolution list fills asynchronously, so the test waits for both entries.
		assertTrue(Cameras.until(() -> info.resList.size() == 2, 5000));
		tank.findViewById(R.id.button_photo).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(".jpg"));
		tank.findViewById(R.id.buttonFrmrateInc).performClick();
		// After one press the logged frame rate is 15, the first entry of the list.
		assertTrue(Cameras.log().contains("ch0 Frame rate 15"));
	}

	@Test
	public void multimediaButtonEndsTheStreamAndOpensFilesAndBackAsks() throws Exception {
		Cameras.back(car);
		// Back shows a confirmation instead of finishing, and the negative button keeps the
		// activity open.
		assertTrue(!car.isFinishing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Will you exit the viewing of remote control car?", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		dialog.findViewById(R.id.negativeButton).performClick();
		assertTrue(!car.isFinishing());

		car.findViewById(R.id.button_multimediafile).performClick();
		assertTrue(car.isFinishing());
		// "ch0 exit" in the log shows the stream was ended before FilesActivity was opened at
		// FIRSTPATH.
		assertTrue(Cameras.log().contains("ch0 exit"));
		Intent files = shadowOf(car).getNextStartedActivity();
		assertEquals(FilesActivity.class.getName(), files.getComponent().getClassName());
		assertEquals(OVWIFICamApp.FIRSTPATH, files.getStringExtra("path"));
	}
}
