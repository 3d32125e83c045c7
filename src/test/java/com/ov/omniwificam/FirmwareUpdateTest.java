package com.ov.omniwificam;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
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
	private static WebCamera camera;
	private File bin;
	private FirmwareUpdateActivity update;

	@BeforeClass
	public static void startCamera() throws Exception {
		camera = new WebCamera("127.0.0.2");
	}

	@AfterClass
	public static void stopCamera() throws Exception {
		camera.close();
	}

	@Before
	public void setUp() throws Exception {
		bin = new File(Cameras.mountStorage(), "bin");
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

	private String prompt() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		String text = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
		dialog.dismiss();
		return text;
	}

	private void chooseFirstAndOk() {
		ListView list = update.findViewById(R.id.listView_firmware);
		list.getChildAt(0).findViewById(R.id.toggleButton_fwchoose).performClick();
		update.findViewById(R.id.button_ok).performClick();
	}

	@Test
	public void chosenBinIsPostedFramedAndTheCameraRestarted() throws Exception {
		byte[] firmware = new byte[3000];
		for (int i = 0; i < firmware.length; i++)
			firmware[i] = (byte) (i * 7);
		Files.write(new File(bin, "cam_v2.bin").toPath(), firmware);
		Files.write(new File(bin, "notes.txt").toPath(), new byte[10]);
		Files.write(new File(bin, "old.BIN").toPath(), new byte[10]);
		open(Cameras.GARDEN_MAC);
		ListView list = update.findViewById(R.id.listView_firmware);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("cam_v2.bin", ((Map<?, ?>) list.getAdapter().getItem(0)).get("Name"));

		chooseFirstAndOk();
		assertEquals("Update firmware successfully.", prompt());
		List<String> log = camera.log();
		assertTrue(log.contains("POST /update 3042 bytes, frame whole"));
		assertEquals("POST /restart {}", log.get(log.size() - 1));
		assertArrayEquals(firmware, Files.readAllBytes(camera.work.resolve("firmware.bin")));
	}

	@Test
	public void unreachableCameraShowsTheFailedPrompt() throws Exception {
		Files.write(new File(bin, "cam_v2.bin").toPath(), new byte[100]);
		open(Cameras.CAR_MAC);
		chooseFirstAndOk();
		assertEquals("Update firmware failed. you can restart camera board, then update firmware.", prompt());
	}

	@Test
	public void noCameraOrNoBinFilesArePrompted() {
		open(0);
		assertEquals("fwList is empty", ShadowToast.getTextOfLatestToast());
		assertEquals("No Camera is Selected", ((TextView) update.findViewById(R.id.textdeviceinfofw)).getText().toString());
		assertEquals("  Please select one camera in camera list!", prompt());
		update.findViewById(R.id.button_ok).performClick();
		assertEquals("  Please select one camera in camera list!", prompt());
	}
}
