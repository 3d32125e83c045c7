package com.ov.omniwificam;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
	@ClassRule
	public static final WebCamera camera = new WebCamera("127.0.0.2");
	private File bin;
	private FirmwareUpdateActivity update;

	@Before
	public void setUp() throws Exception {
		bin = new File(Cameras.mountStorage(), "bin");
		// bin is emptied so that only this test's files are listed.
		for (File f : bin.listFiles())
			f.delete();
		Cameras.online(Cameras.GARDEN, Cameras.CAR);
	}

	@After
	public void tearDown() {
		Cameras.closeAll();
	}

	private void open(long mac) {
		update = Cameras.start(FirmwareUpdateActivity.class, new Intent().putExtra("mac", mac));
		Cameras.idle(0);
	}

	/** Posts the first file and returns the prompt, which comes once the upload, run off the UI thread, is done. */
	private String chooseFirstAndOk() {
		ListView list = update.findViewById(R.id.listView_firmware);
		list.getChildAt(0).findViewById(R.id.toggleButton_fwchoose).performClick();
		Cameras.clickAndAwaitDialog(update.findViewById(R.id.button_ok));
		return Cameras.prompt();
	}

	@Test
	public void chosenBinIsPostedFramedAndTheCameraRestarted() throws Exception {
		byte[] firmware = new byte[3000];
		// A pattern rather than zeros, so the byte comparison below catches reordered or dropped
		// bytes.
		for (int i = 0; i < firmware.length; i++)
			firmware[i] = (byte) (i * 7);
		Files.write(new File(bin, "cam_v2.bin").toPath(), firmware);
		Files.write(new File(bin, "notes.txt").toPath(), new byte[10]);
		Files.write(new File(bin, "old.BIN").toPath(), new byte[10]);
		open(Cameras.GARDEN_MAC);
		ListView list = update.findViewById(R.id.listView_firmware);
		// Only cam_v2.bin is listed: notes.txt has a different suffix and old.BIN's uppercase
		// suffix is not matched.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("cam_v2.bin", ((Map<?, ?>) list.getAdapter().getItem(0)).get("Name"));

		assertEquals("Update firmware successfully.", chooseFirstAndOk());
		List<String> log = camera.log();
		// 3042 bytes are posted for a 3000-byte file, so the upload adds 42 bytes around the data.
		// The file the server saved still matches the input exactly.
		assertTrue(log.contains("POST /update 3042 bytes, frame whole"));
		assertEquals("POST /restart {}", log.get(log.size() - 1));
		assertArrayEquals(firmware, Files.readAllBytes(camera.work.resolve("firmware.bin")));
	}

	@Test
	public void unreachableCameraShowsTheFailedPrompt() throws Exception {
		Files.write(new File(bin, "cam_v2.bin").toPath(), new byte[100]);
		open(Cameras.CAR_MAC);
		assertEquals("Update firmware failed. you can restart camera board, then update firmware.", chooseFirstAndOk());
	}

	@Test
	public void noCameraOrNoBinFilesArePrompted() {
		// A mac of 0 matches no online camera, and the empty bin folder also raises the toast.
		open(0);
		assertEquals("fwList is empty", ShadowToast.getTextOfLatestToast());
		assertEquals("No Camera is Selected", ((TextView) update.findViewById(R.id.textdeviceinfofw)).getText().toString());
		assertEquals("  Please select one camera in camera list!", Cameras.prompt());
		update.findViewById(R.id.button_ok).performClick();
		// OK without a camera shows the same prompt again instead of uploading.
		assertEquals("  Please select one camera in camera list!", Cameras.prompt());
	}
}
