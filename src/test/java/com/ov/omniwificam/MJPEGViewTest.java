/*
 * Drives MJPEGViewActivity under Robolectric against a WebCamera class rule and the camera entries
 * that Cameras puts online. It checks the decoded frames, the rate and run-time labels, the info
 * panel, photo upload, play and pause, and that the screen's fetching threads end. Each test
 * starts the screen with a mac extra after setUp has mounted storage and brought GARDEN and CAR
 * online. tearDown must run its steps in order: back, the dialog's OK, a looper idle, then
 * closeAll. When a test leaves view null, tearDown only closes the cameras.
 */
package com.ov.omniwificam;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MJPEGViewTest {
	@ClassRule
	public static final WebCamera camera = new WebCamera("127.0.0.2");
	private MJPEGViewActivity view;

	@Before
	public void setUp() throws Exception {
		Cameras.mountStorage();
		Cameras.online(Cameras.GARDEN, Cameras.CAR);
	}

	@After
	public void tearDown() {
		// The second test never assigns view, because closeAll alone must end its screen, so there
		// is no dialog to confirm.
		if (view == null) {
			Cameras.closeAll();
			return;
		}
		// back asks first, and its OK ends the fetching thread
		Cameras.back(view);
		// Back alone must not finish the screen. Only the positive button does, and only once
		// idle(0) has run the looper.
		assertFalse(view.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Cameras.idle(0);
		assertTrue(view.isFinishing());
		Cameras.closeAll();
	}

	private String text(int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void showsFramesCountsRatesPausesAndSavesPhotos() throws Exception {
		view = Cameras.start(MJPEGViewActivity.class, new Intent().putExtra("mac", Cameras.GARDEN_MAC));
		assertEquals("Garden", text(R.id.textviewCameraName));
		ImageView render = view.findViewById(R.id.videorender);
		// Frames arrive from a background fetch, so the test waits up to 10000 ms for the first
		// drawable instead of reading it at once.
		assertTrue(Cameras.until(() -> render.getDrawable() != null, 10000));
		Bitmap frame = ((BitmapDrawable) render.getDrawable()).getBitmap();
		assertEquals(320, frame.getWidth());
		assertEquals(240, frame.getHeight());
		// The pattern needs a leading digit of 1 to 9 in both numbers, so a label showing a zero
		// frame or byte rate does not match.
		assertTrue(Cameras.until(() -> text(R.id.textviewCameraSta).matches("Stream:[1-9]\\d* F/S, [1-9]\\d* KB/S"), 5000));
		assertTrue(text(R.id.textviewRunTime).matches("00:00:0[1-9]"));

		View info = view.findViewById(R.id.include_infopanelcontainer);
		assertEquals(View.INVISIBLE, info.getVisibility());
		view.findViewById(R.id.button_streaminfo).performClick();
		assertEquals(View.VISIBLE, info.getVisibility());
		assertEquals("IP: 127.0.0.2", text(R.id.textviewIPAdr));
		// The panel reports the camera's frame size, which differs from the 320x240 bitmap decoded
		// above.
		assertEquals("Frame size: 640*480", text(R.id.textviewFrameSize));
		assertTrue(Cameras.until(() -> text(R.id.textviewDownloadData).matches("Download data: [1-9]\\d*KB"), 5000));

		// The image folder is emptied and removed so that the photo click must create it again.
		File images = new File(OVWIFICamApp.SECONDIMAGEPATH);
		for (File old : images.listFiles())
			old.delete();
		images.delete(); // the photo makes its folder
		view.findViewById(R.id.button_takephoto).performClick();
		// The toast text is the saved file's path. The file's length and CRC32 must equal those at
		// the end of a line the camera logged, so the saved photo is the same bytes the camera
		// received.
		File photo = new File(ShadowToast.getTextOfLatestToast());
		byte[] jpeg = Files.readAllBytes(photo.toPath());
		CRC32 crc = new CRC32();
		crc.update(jpeg);
		String sent = ", " + jpeg.length + " bytes, crc32 " + Long.toHexString(crc.getValue());
		assertTrue(camera.log().stream().anyMatch(l -> l.endsWith(sent)));

		view.findViewById(R.id.button_playpause).performClick();
		// Pausing resets both labels at once, with no wait.
		assertEquals("Stream:0 F/S, 0 KB/S", text(R.id.textviewCameraSta));
		assertEquals("00:00:00", text(R.id.textviewRunTime));
		// Fetch requests are counted at the moment of pausing. After 1.5 s of idle at most one
		// more may appear, which allows for a request already in flight when pause was pressed.
		long fetched = camera.log().stream().filter(l -> l.startsWith("GET /p")).count();
		Cameras.idle(1500);
		assertEquals("Stream:0 F/S, 0 KB/S", text(R.id.textviewCameraSta));
		assertTrue(camera.log().stream().filter(l -> l.startsWith("GET /p")).count() <= fetched + 1);
		view.findViewById(R.id.button_playpause).performClick();
		// After resuming, the run time starts again from zero and must reach one second.
		assertTrue(Cameras.until(() -> text(R.id.textviewRunTime).equals("00:00:01"), 5000));
		// a pause and play in one go leaves one fetching thread
		view.findViewById(R.id.button_playpause).performClick();
		view.findViewById(R.id.button_playpause).performClick();
		assertTrue(Cameras.until(() -> fetchingThreads() == 1, 3000));
	}

	/**
	 * Counts live threads whose stack holds a run frame of a class named after MJPEGViewActivity
	 * plus "$", that is, its nested or anonymous classes. Threads whose names start with Timer are
	 * skipped, so timer tasks defined in the activity are not counted as fetchers.
	 */
	private static long fetchingThreads() {
		return Thread.getAllStackTraces().entrySet().stream().filter(t -> !t.getKey().getName().startsWith("Timer")
				&& Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(MJPEGViewActivity.class.getName() + "$")
						&& f.getMethodName().equals("run"))).count();
	}

	@Test
	public void leavingWithoutTheDialogStopsFetchingAndNoCameraClosesTheScreen() throws Exception {
		// Without a mac extra the screen is already finishing when start returns.
		assertTrue(Cameras.start(MJPEGViewActivity.class, new Intent()).isFinishing());
		MJPEGViewActivity shown = Cameras.start(MJPEGViewActivity.class, new Intent().putExtra("mac", Cameras.GARDEN_MAC));
		ImageView render = shown.findViewById(R.id.videorender);
		assertTrue(Cameras.until(() -> render.getDrawable() != null, 10000));
		// closeAll, with no back dialog, must still end every fetching thread within 3000 ms.
		Cameras.closeAll();
		assertTrue(Cameras.until(() -> fetchingThreads() == 0, 3000));
	}

	@Test
	public void cameraThatDoesNotAnswerKeepsTheScreenRetrying() {
		view = Cameras.start(MJPEGViewActivity.class, new Intent().putExtra("mac", Cameras.CAR_MAC));
		// CAR is online but does not answer, so after 1.5 s the screen is still open and has drawn
		// nothing.
		Cameras.idle(1500);
		assertFalse(view.isFinishing());
		assertEquals(null, ((ImageView) view.findViewById(R.id.videorender)).getDrawable());
	}
}
