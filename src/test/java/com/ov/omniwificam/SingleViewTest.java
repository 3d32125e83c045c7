/*
 * Tests SingleViewActivity for one camera. It covers starting a stream by mac and reading the
 * camera's capability lists, bounded plus and minus controls, AEC mode, display modes and touch
 * gestures, the LED buttons, talk, the volume panel, and a lost link. Most checks read the ch0
 * lines of Cameras.log(), or private fields read through ReflectionHelpers, such as
 * m_cameraDevInfo and its Vout. touch() builds multi-pointer MotionEvents so that gestures can be
 * dispatched to the surface view directly.
 */
package com.ov.omniwificam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ov.omniwificam.util.CameraDevInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SingleViewTest {
	private SingleViewActivity view;

	@After
	public void tearDown() {
		Cameras.closeAll();
	}

	@Before
	public void setUp() throws Exception {
		Cameras.mountStorage();
		Cameras.online(Cameras.GARDEN);
	}

	private void open(long mac) {
		Intent intent = new Intent().putExtra("mac", mac);
		view = Cameras.start(SingleViewActivity.class, intent);
	}

	private String text(int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void press(int id, int times) {
		for (int i = 0; i < times; i++)
			view.findViewById(id).performClick();
	}

	private CameraDevInfo info() {
		// Reads the screen's private m_cameraDevInfo, which holds the capability lists, their
		// selected indexes and the Vout.
		return ReflectionHelpers.getField(view, "m_cameraDevInfo");
	}

	/**
	 * xy holds one x,y pair per pointer, and the pointers get ids 0 to n-1. For {500,300,600,300},
	 * n is 2 and the second pointer sits at (600,300). The down time and the event time are both
	 * the current uptime.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void streamStartsByMacAndCapabilitiesComeFromTheCamera() throws Exception {
		open(Cameras.GARDEN_MAC);
		List<String> log = Cameras.log();
		assertTrue(log.contains("ch0 Resolution 640*480"));
		assertTrue(log.contains("ch0 Frame rate 30"));
		assertTrue(log.contains("ch0 Bit rate 2000"));
		assertTrue(log.contains("ch0 Connected to Garden"));
		// The status text updates only after the connection, so the test waits before comparing
		// it.
		Cameras.until(() -> text(R.id.cameraStaText).startsWith("Connected"), 5000);
		assertEquals("Connected to Garden", text(R.id.cameraStaText));

		// the camera sends its lists high to low; they are sorted with the index on its default
		CameraDevInfo info = info();
		// Resolutions are packed as width<<16 | height, so 640*480 becomes 640*65536+480 =
		// 41943520. The lists are sorted low to high, which puts the defaults at index 1 for
		// 640*480, index 3 for 30 fps and index 1 for 2000.
		assertEquals(List.of(320 << 16 | 240, 640 << 16 | 480, 1280 << 16 | 720), info.resList);
		assertEquals(1, info.res_index);
		assertEquals(List.of(5, 10, 15, 30), info.frmrateList);
		assertEquals(3, info.frmrate_index);
		assertEquals(List.of(1000, 2000, 4000), info.bitrateList);
		assertEquals(1, info.bitrate_index);
		assertEquals(3, info.flipmirror_max);
	}

	@Test
	public void unknownCameraClosesTheScreen() {
		// A mac no camera has makes create() alone finish the screen, without the rest of the
		// lifecycle.
		Intent intent = new Intent().putExtra("mac", 0x0000deadbeefL);
		ActivityController<SingleViewActivity> controller = Robolectric.buildActivity(SingleViewActivity.class, intent).create();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void withoutACameraOrAfterAPauseTheScreenKeepsRunning() {
		// Without a mac the status stays empty and the screen is not closed.
		SingleViewActivity bare = Cameras.start(SingleViewActivity.class, new Intent());
		assertEquals("", ((TextView) bare.findViewById(R.id.cameraStaText)).getText().toString());
		open(Cameras.GARDEN_MAC);
		// After a pause and a resume the stream must reach Connected again.
		Cameras.pauseAndResume(view);
		assertTrue(Cameras.until(() -> text(R.id.cameraStaText).startsWith("Connected"), 5000));
	}

	@Test
	public void plusMinusButtonsStayWithinTheirBoundsAndAecSwitchesManualControls() throws Exception {
		open(Cameras.GARDEN_MAC);
		// The lists come from the camera, so the test waits for all three bit rates before
		// pressing any button.
		Cameras.until(() -> info().bitrateList.size() == 3, 5000);
		// Starting from index 1, three increases stop at the top entry, 1280*720, and five
		// decreases stop at 320*240.
		press(R.id.buttonResInc, 3);
		assertEquals("1280*720", text(R.id.textViewRes));
		press(R.id.buttonResDec, 5);
		assertEquals("320*240", text(R.id.textViewRes));
		// The frame rate starts at 30, the highest entry, so one more increase leaves it at 30.
		press(R.id.buttonFrmrateInc, 1);
		assertEquals("30", text(R.id.textViewFrmrate));
		// The bit rate starts at 2000, index 1, so four decreases stop at 1000.
		press(R.id.buttonBitrateDec, 4);
		assertEquals("1000", text(R.id.textViewBitrate));
		// Zoom and flip-mirror stop at 3 going up, and flip-mirror stops at 0 going down.
		press(R.id.buttonZoomInc, 5);
		assertEquals("3", text(R.id.textViewZoom));
		press(R.id.buttonFlipmirrorInc, 5);
		assertEquals("3", text(R.id.textViewFlipmirror));
		press(R.id.buttonFlipmirrorDec, 5);
		assertEquals("0", text(R.id.textViewFlipmirror));

		ToggleButton aec = view.findViewById(R.id.toggleButtonAECMode);
		// While AEC is on, the gain and exposure buttons are disabled. Unchecking the toggle
		// switches to manual and enables them.
		assertFalse(view.findViewById(R.id.buttonGainInc).isEnabled());
		aec.setChecked(false);
		assertEquals("AEC(Manual)", text(R.id.textViewAECMode));
		assertTrue(view.findViewById(R.id.buttonExposureInc).isEnabled());
		// Twenty gain presses stop at 15, and twenty exposure decreases stop at 0.
		press(R.id.buttonGainInc, 20);
		assertEquals("15", text(R.id.textViewGain));
		press(R.id.buttonExposureInc, 3);
		assertEquals("65", text(R.id.textViewExposure));
		press(R.id.buttonExposureDec, 20);
		assertEquals("0", text(R.id.textViewExposure));
		aec.setChecked(true);
		assertFalse(view.findViewById(R.id.buttonExposureDec).isEnabled());

		List<String> log = Cameras.log();
		// start, 1280*720, then 640*480 and 320*240 on the way down
		assertEquals(4, log.stream().filter(l -> l.startsWith("ch0 Resolution")).count());
		assertTrue(log.contains("ch0 Zoom 3"));
		assertTrue(log.contains("ch0 Gain 15"));
		assertTrue(log.contains("ch0 Exposure 65"));
		// Switching AEC back on must be the last command the camera logged.
		assertEquals("ch0 AEC auto", log.get(log.size() - 1));
	}

	@Test
	public void displayModesPinchZoomPanAndEdgeDrags() {
		open(Cameras.GARDEN_MAC);
		Vout vout = info().Vout;
		// The frame and surface sizes are set by hand so the display-mode and zoom math work on
		// known numbers.
		vout.setFrameSize(640, 480);
		vout.setSurfaceSize(1280, 720);
		// One press shows Stretched, and two more show Best fit.
		press(R.id.button_mode, 1);
		assertEquals("Stretched", text(R.id.textViewInfo));
		press(R.id.button_mode, 2);
		assertEquals("Best fit", text(R.id.textViewInfo));

		View surface = view.findViewById(R.id.surface_view_single);
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 500, 300));
		// The pointers start 100 px apart. Moving them to 200 px apart shows 200%. At 20 px the
		// ratio would be 20%, yet 50% is shown, and 4000 px shows 3200%, so the zoom is held
		// between 50% and 3200%.
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500, 300, 600, 300));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 500, 300, 700, 300));
		assertEquals("Zoomed 200%", text(R.id.textViewInfo));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 500, 300, 520, 300));
		assertEquals("Zoomed 50%", text(R.id.textViewInfo));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 4000, 0));
		assertEquals("Zoomed 3200%", text(R.id.textViewInfo));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 0));
		Cameras.idle(0);
		// After release and a looper idle, Vout keeps the scale as 32, the 3200% shown.
		assertEquals(32f, vout.zoomedscale, 0.01f);

		// A one-finger drag by (100, 50) pans, and Vout's last offsets record exactly that shift.
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 600, 300));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 700, 350));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 700, 350));
		assertEquals(100f, vout.lastxoff, 0.01f);
		assertEquals(50f, vout.lastyoff, 0.01f);

		// right edge: volume, up by 80 px of 400 px
		AudioManager audio = (AudioManager) view.getSystemService(Context.AUDIO_SERVICE);
		// The volume starts at 0, and a 400 px upward drag on the right edge ends at the maximum,
		// which the info label then shows.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1250, 500));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1250, 100));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1250, 100));
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(String.valueOf(max), text(R.id.textViewInfo));

		// left edge: brightness, down by 250 px halves it from full
		view.getWindow().getAttributes().screenBrightness = 1f;
		// The screen keeps its own tempBrightness field, so both it and the window value are set
		// to full before the drag.
		ReflectionHelpers.setField(view, "tempBrightness", 1f);
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 100));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 350));
		assertEquals(0.5f, view.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void pinchBeforeTheFirstFrameZooms() {
		// No frame or surface size is set here, yet the pinch still reports 200%.
		open(Cameras.GARDEN_MAC);
		View surface = view.findViewById(R.id.surface_view_single);
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 500, 300));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500, 300, 600, 300));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 500, 300, 700, 300));
		assertEquals("Zoomed 200%", text(R.id.textViewInfo));
	}

	@Test
	public void ledButtonsShowAndTheCameraEchoLightsThem() {
		open(Cameras.GARDEN_MAC);
		Button led2 = view.findViewById(R.id.button_led2);
		// The LED buttons stay hidden until the LED control button is pressed.
		assertEquals(View.INVISIBLE, led2.getVisibility());
		press(R.id.button_ledctrl, 1);
		assertEquals(View.VISIBLE, led2.getVisibility());
		// Holding led2 down lights it once the looper runs, while led3 keeps its normal selector.
		// Releasing led2 restores its selector.
		led2.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
		Cameras.idle(0);
		assertEquals(R.drawable.ledon_bg, shadowOf(led2.getBackground()).getCreatedFromResId());
		Button led3 = view.findViewById(R.id.button_led3);
		assertEquals(R.drawable.selector_ledbtn, shadowOf(led3.getBackground()).getCreatedFromResId());
		led2.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
		Cameras.idle(0);
		assertEquals(R.drawable.selector_ledbtn, shadowOf(led2.getBackground()).getCreatedFromResId());
	}

	@Test
	public void talkSendsMicrophoneAudioUntilPressedAgain() throws Exception {
		open(Cameras.GARDEN_MAC);
		View talk = view.findViewById(R.id.button_audioin);
		talk.performClick();
		// Talk animates its button while active, and a second click clears the animation.
		assertNotNull(talk.getAnimation());
		// 300 ms of talking gives the capture time to send at least one block.
		Thread.sleep(300);
		talk.performClick();
		assertNull(talk.getAnimation());
		List<String> log = Cameras.log();
		// duplex 2 marks talk on and duplex 1 marks it off. The line just before off must report
		// nonzero blocks and bytes, so the send summary is logged before duplex returns to 1.
		int on = log.indexOf("ch0 duplex 2");
		int off = log.indexOf("ch0 duplex 1");
		assertTrue(on >= 0 && off > on);
		assertTrue(log.get(off - 1), log.get(off - 1).matches("ch0 talk sent [1-9]\\d* blocks, [1-9]\\d* bytes"));
	}

	@Test
	public void volumePanelHidesAfterSevenIdleTicks() {
		open(Cameras.GARDEN_MAC);
		View panel = view.findViewById(R.id.volume_view);
		assertEquals(View.GONE, panel.getVisibility());
		press(R.id.button_sound, 1);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// After 5 s of idle the panel is still shown. The loop then idles in 100 ms steps, for at
		// most 4 s more, until the panel hides.
		Cameras.idle(5000);
		assertEquals(View.VISIBLE, panel.getVisibility());
		for (int i = 0; i < 40 && panel.getVisibility() == View.VISIBLE; i++)
			Cameras.idle(100);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void lostLinkReconnectsOrClosesAndBackAsks() throws Exception {
		open(Cameras.GARDEN_MAC);
		// After Cameras.write(CAR) while Garden streams, the screen must show the re-connect toast
		// and finish.
		Cameras.write(Cameras.CAR);
		Cameras.until(() -> view.isFinishing(), 5000);
		assertEquals("re-connect", ShadowToast.getTextOfLatestToast());
		assertTrue(view.isFinishing());

		// Garden is put online again before a second screen opens.
		Cameras.online(Cameras.GARDEN);
		open(Cameras.GARDEN_MAC);
		Cameras.back(view);
		assertFalse(view.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Negative leaves both the screen and the stream running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Cameras.idle(0);
		assertFalse(view.isFinishing());
		view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Advances the main looper by 600 ms so that the delayed steps after OK have run before
		// the screen is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(view.isFinishing());
		List<String> log = Cameras.log();
		// The camera must be logged as stopped before the channel exits.
		assertTrue(log.indexOf("ch0 Camera stopped") < log.indexOf("ch0 exit"));
	}
}
