/*
 * Tests MultiViewActivity with two to four camera channels: panorama mode with two cameras, the
 * four-surface layout with three cameras, and a channel that refuses to start. Channels are
 * numbered ch0 upward in the order of the mac0 to mac3 extras. Each check reads the Cameras.log()
 * lines tagged with that channel.
 */
package com.ov.omniwificam;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MultiViewTest {
	/**
	 * A third camera entry, in the same space-separated form that Cameras.online accepts, so that
	 * three channels can be opened.
	 */
	private static final String YARD = "00:1a:2b:3c:4d:05 Yard 127.0.0.5:80 1.0 320 240 10 500 0 0 - - 320x240 10 500 0-1";

	@Before
	public void setUp() throws Exception {
		Cameras.mountStorage();
		Cameras.online(Cameras.GARDEN, Cameras.CAR, YARD);
	}

	@After
	public void tearDown() {
		Cameras.closeAll();
	}

	/**
	 * Sends a back key straight to onKeyDown and clicks the given button of the confirmation
	 * dialog. The looper is then idled so the click's effects have run before the caller checks
	 * them.
	 */
	private void back(MultiViewActivity view, int button) {
		view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Cameras.idle(0);
	}

	@Test
	public void panoramaStartsTwoChannelsAndBackEndsThemOnOk() throws Exception {
		MultiViewActivity pano = Cameras.start(MultiViewActivity.class, new Intent().putExtra("mode_pano", true)
				.putExtra("mac0", Cameras.GARDEN_MAC).putExtra("mac1", Cameras.CAR_MAC));
		assertNotNull(pano.findViewById(R.id.surface_pano1));
		// The panorama layout has its own surfaces, so the multi layout's second surface is
		// absent.
		assertNull(pano.findViewById(R.id.surface_view2));
		List<String> log = Cameras.log();
		assertTrue(log.contains("ch0 Connected to Garden"));
		assertTrue(log.contains("ch1 Resolution 640*480"));
		assertTrue(log.contains("ch1 Connected to RoverCar"));
		// Only the two macs given start channels.
		assertFalse(log.stream().anyMatch(l -> l.startsWith("ch2") || l.startsWith("ch3")));

		// Negative keeps the screen and both streams. Positive finishes the screen and logs exit
		// for both channels.
		back(pano, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(pano.isFinishing());
		assertFalse(Cameras.log().contains("ch0 exit"));
		back(pano, AlertDialog.BUTTON_POSITIVE);
		assertTrue(pano.isFinishing());
		assertTrue(Cameras.log().containsAll(List.of("ch0 exit", "ch1 exit")));
	}

	@Test
	public void threeCamerasUseTheFourSurfaceLayoutAndAFailingStartCloses() throws Exception {
		MultiViewActivity multi = Cameras.start(MultiViewActivity.class, new Intent().putExtra("mode_pano", false)
				.putExtra("mac0", Cameras.GARDEN_MAC).putExtra("mac1", Cameras.CAR_MAC).putExtra("mac2", 0x001a2b3c4d05L));
		assertNotNull(multi.findViewById(R.id.surface_view3));
		assertTrue(Cameras.log().contains("ch2 Connected to Yard"));
		assertFalse(Cameras.log().stream().anyMatch(l -> l.startsWith("ch3")));
		assertFalse(multi.isFinishing());

		// Slot 1 uses the LOCKED camera, so ch1's start is refused.
		Cameras.online(Cameras.GARDEN, Cameras.LOCKED);
		MultiViewActivity failing = Cameras.start(MultiViewActivity.class, new Intent()
				.putExtra("mac0", Cameras.GARDEN_MAC).putExtra("mac1", Cameras.LOCKED_MAC).putExtra("mac2", Cameras.GARDEN_MAC));
		assertTrue(Cameras.log().contains("ch1 start refused"));
		assertTrue(failing.isFinishing());
		// the stream the first slot started is ended, and no later slot starts
		assertTrue(Cameras.log().contains("ch0 exit"));
		assertFalse(Cameras.log().contains("ch2 Connected to Garden"));
	}
}
