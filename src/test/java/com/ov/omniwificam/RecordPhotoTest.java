/*
 * Checks recording and photo capture on SingleViewActivity and CarCtrlViewActivity, and that
 * FilesActivity lists the results. setUp keeps the OV storage folder that mountStorage returns.
 * record() and photo() serve both screens, and differ only in the record-time label id that is
 * passed in. Results are found as the newest file with a given suffix in the video or image
 * folder.
 */
package com.ov.omniwificam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordPhotoTest {
	private File ov;

	@Before
	public void setUp() throws Exception {
		ov = Cameras.mountStorage();
		Cameras.online(Cameras.GARDEN, Cameras.CAR);
	}

	@After
	public void tearDown() {
		Cameras.closeAll();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Keeps the file with the latest modification time among names ending in suffix. Because the
	 * test is >=, a file listed later wins a tie. Returns null when no name matches.
	 */
	private static File newest(File dir, String suffix) {
		File found = null;
		for (File f : dir.listFiles())
			if (f.getName().endsWith(suffix) && (found == null || f.lastModified() >= found.lastModified()))
				found = f;
		return found;
	}

	/** Records for a little over two ticks; returns the recording. */
	private File record(Activity view, int recordTime) throws Exception {
		// Old recordings are removed so that the only AVI found is this one.
		for (File f : new File(ov, "video").listFiles())
			f.delete();
		view.findViewById(R.id.button_record).performClick();
		assertEquals("00:00:00", text(view, recordTime));
		// A label of 00:00:02 means at least two timer ticks passed while recording.
		assertTrue(Cameras.until(() -> text(view, recordTime).equals("00:00:02"), 6000));
		view.findViewById(R.id.button_record).performClick();
		// Stopping the recording clears the label.
		assertEquals("", text(view, recordTime));
		File avi = newest(new File(ov, "video"), ".avi");
		assertTrue(avi.getName().matches("OV\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.avi"));
		byte[] head = Files.readAllBytes(avi.toPath());
		// RIFF at offset 0 and the AVI form type at offset 8 show the file was written as an AVI
		// container.
		assertEquals("RIFF", new String(head, 0, 4));
		assertEquals("AVI ", new String(head, 8, 4));
		return avi;
	}

	/** Takes a photo and checks it is the camera's frame at the selected resolution. */
	private File photo(Activity view) throws Exception {
		view.findViewById(R.id.button_photo).performClick();
		File jpg = newest(new File(ov, "image"), ".jpg");
		assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "OV/image/" + jpg.getName()).getPath(),
				ShadowToast.getTextOfLatestToast());
		Bitmap bitmap = BitmapFactory.decodeFile(jpg.getPath());
		assertEquals(640, bitmap.getWidth());
		assertEquals(480, bitmap.getHeight());
		// nativeGetVBuffer fills a 640x480 buffer with two bytes per pixel, which is then compared
		// with the saved JPEG at four sample points.
		byte[] frame = new byte[640 * 480 * 2];
		Cameras.jni().nativeGetVBuffer(0, frame, 0, 640, 480);
		for (int[] p : new int[][] { { 10, 10 }, { 320, 240 }, { 600, 50 }, { 100, 460 } }) {
			int i = 2 * (p[1] * 640 + p[0]);
			// Each pixel is read as a little-endian RGB565 value: 5 bits of red at the top, 6 of
			// green, 5 of blue. Each channel is scaled to 0..255, so red 31 gives 31*255/31 = 255.
			// A tolerance of 24 allows for JPEG loss.
			int v = (frame[i] & 0xFF) | (frame[i + 1] & 0xFF) << 8;
			int pixel = bitmap.getPixel(p[0], p[1]);
			assertEquals((v >> 11) * 255 / 31, (pixel >> 16) & 0xFF, 24);
			assertEquals(((v >> 5) & 63) * 255 / 63, (pixel >> 8) & 0xFF, 24);
			assertEquals((v & 31) * 255 / 31, pixel & 0xFF, 24);
		}
		return jpg;
	}

	private static int rows(Activity files, int list) {
		return ((ListView) files.findViewById(list)).getAdapter().getCount();
	}

	@Test
	public void singleViewRecordsAndTakesPhotosThatTheFilesScreenLists() throws Exception {
		SingleViewActivity view = Cameras.start(SingleViewActivity.class, new Intent().putExtra("mac", Cameras.GARDEN_MAC));
		File avi = record(view, R.id.rectime);
		// Channel 0's record line must end with the 30 fps rate.
		assertTrue(Cameras.log().stream().anyMatch(l -> l.startsWith("ch0 record ") && l.endsWith("at 30 fps")));
		File jpg = photo(view);

		// FIRSTPATH is passed as the path extra. The new recording and photo must each be the
		// first row of their list.
		FilesActivity files = Cameras.start(FilesActivity.class, new Intent().putExtra("path", OVWIFICamApp.FIRSTPATH));
		ListView videos = files.findViewById(R.id.listView_videofiles);
		assertEquals(avi.getName(), ((java.util.Map<?, ?>) videos.getAdapter().getItem(0)).get("Name"));
		// The image list is read only after switching tabs and idling the looper.
		files.findViewById(R.id.button_imagefile).performClick();
		Cameras.idle(0);
		ListView images = files.findViewById(R.id.listView_imagefiles);
		assertEquals(jpg.getName(), ((java.util.Map<?, ?>) images.getAdapter().getItem(0)).get("Name"));
	}

	@Test
	public void leavingTheScreenStopsARecording() throws Exception {
		SingleViewActivity view = Cameras.start(SingleViewActivity.class, new Intent().putExtra("mac", Cameras.GARDEN_MAC));
		view.findViewById(R.id.button_record).performClick();
		// closeAll during a recording must stop it, which the log shows as record stop.
		Cameras.closeAll();
		assertTrue(Cameras.log().contains("ch0 record stop"));
	}

	@Test
	public void carViewRecordsAndTakesPhotos() throws Exception {
		// The car camera is put online again before the car screen opens.
		Cameras.online(Cameras.CAR);
		CarCtrlViewActivity car = Cameras.start(CarCtrlViewActivity.class, new Intent().putExtra("mac", Cameras.CAR_MAC));
		record(car, R.id.car_rectime);
		photo(car);
	}
}
