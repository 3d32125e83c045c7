/*
 * Checks, under Robolectric, the rectangle a Vout draws into for each display mode, zoom and pan,
 * and how setFrameSize flags a tri-VGA frame; public fields are set directly between getDrawRect
 * calls.
 */
package com.ov.omniwificam;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VoutTest {
	private static void assertRect(float l, float t, float r, float b, RectF rect) {
		assertEquals(new RectF(l, t, r, b).toString(), rect.toString());
	}

	@Test
	public void drawingRectangleFollowsModeZoomAndPan() {
		Vout vout = new Vout(RuntimeEnvironment.getApplication());
		vout.setFrameSize(640, 480);
		vout.setSurfaceSize(1280, 720);
		// min(1280/640, 720/480) = 1.5, so the frame is expected 960 wide, centred at x = (1280 -
		// 960) / 2 = 160.
		assertEquals(1.5f, vout.bestRatio, 0.0001f);
		assertRect(160, 0, 1120, 720, vout.getDrawRect());
		vout.dispmode = 1;
		assertRect(0, 0, 1280, 720, vout.getDrawRect());
		vout.dispmode = 2;
		assertRect(320, 120, 960, 600, vout.getDrawRect());
		vout.dispmode = 3;
		vout.zoomedscale = 2f;
		vout.zoomscale = 1.5f;
		// Scale 2 * 1.5 = 3 makes 1920 by 1440, centred at (1280 - 1920) / 2 = -320 and (720 -
		// 1440) / 2 = -360; the pan below adds 100 + 20 in x and -50 in y.
		assertRect(-320, -360, 1600, 1080, vout.getDrawRect());
		vout.lastxoff = 100;
		vout.mxoffset = 20;
		vout.lastyoff = -50;
		assertRect(-200, -410, 1720, 1030, vout.getDrawRect());
	}

	@Test
	public void frameSizeMarksTriVgaAndAsksForARecompute() {
		Vout vout = new Vout(RuntimeEnvironment.getApplication());
		vout.setSurfaceSize(1920, 1080);
		vout.chgdispmode = false;
		vout.setFrameSize(1920, 480);
		assertTrue(vout.IsTriVga && vout.chgdispmode);
		assertEquals(1f, vout.bestRatio, 0.0001f);
		vout.setFrameSize(640, 480);
		assertTrue(!vout.IsTriVga);
	}
}
