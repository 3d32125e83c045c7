/*
 * Tests RemoteExplorerActivity browsing and downloading from a WebCamera's card. It covers folder
 * listings with icons, paging, up, home and back, downloads sorted by suffix into local download
 * folders, failed downloads, cancelling, and the prompt shown without a camera. fillCard fills the
 * card once for the whole class, and setUp empties the three download folders before each test.
 * Listings are fetched off the UI thread, so every navigation step goes through listed(), which
 * waits for the loading dialog to close.
 */
package com.ov.omniwificam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoteExplorerTest {
	@ClassRule
	public static final WebCamera camera = new WebCamera("127.0.0.2");
	private File ov;
	private RemoteExplorerActivity explorer;
	private ListView list;

	@BeforeClass
	public static void fillCard() throws Exception {
		// Thirteen images force the DCIM listing onto two pages.
		for (int i = 0; i < 13; i++)
			camera.file(String.format("DCIM/img%02d.jpg", i), "picture " + i);
		camera.file("VIDEO/clip.avi", "movie");
		camera.file("VIDEO/my clips/take 1.avi", "first take");
		camera.file("photo.jpg", "a photo");
		camera.file("readme.txt", "notes");
		// 4 MiB of zeros is written straight into the camera root, large enough for a download to
		// be caught partway before it is cancelled.
		Files.write(camera.root.resolve("VIDEO/big.avi"), new byte[4 * 1024 * 1024]);
	}

	@Before
	public void setUp() throws Exception {
		ov = Cameras.mountStorage();
		for (String dir : new String[] { "download/video", "download/image", "download/unknow" })
			for (File f : new File(ov, dir).listFiles())
				f.delete();
	}

	@After
	public void tearDown() {
		Cameras.closeAll();
	}

	private void open(String ipaddr) {
		explorer = Cameras.start(RemoteExplorerActivity.class, new Intent().putExtra("ipaddr", ipaddr));
		list = explorer.findViewById(R.id.listView_remoteexplorer);
		listed();
	}

	/** Runs the main looper until a listing being fetched off the UI thread is shown. */
	private void listed() {
		Cameras.idle(0);
		// Only a dialog holding a progressmsg view counts as the loading dialog. Other dialogs,
		// such as a download prompt, are left alone.
		Dialog latest = ShadowDialog.getLatestDialog();
		if (latest != null && latest.findViewById(R.id.progressmsg) != null)
			assertTrue(Cameras.until(() -> !latest.isShowing(), 5000));
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("Name"));
		return names;
	}

	private Object icon(String name) {
		return ((Map<?, ?>) list.getAdapter().getItem(names().indexOf(name))).get("Icon");
	}

	private void click(String name) {
		int i = names().indexOf(name);
		// The row index doubles as the item id.
		list.performItemClick(null, i, i);
		listed();
	}

	private String path() {
		return ((TextView) explorer.findViewById(R.id.explorer_path)).getText().toString();
	}

	private void back() {
		Cameras.back(explorer);
		listed();
	}

	/** Clicks a file, confirms the prompt and returns the download dialog. */
	private AlertDialog download(String name) {
		click(name);
		// The confirmation is a custom dialog found through its message and positiveButton views.
		// Its click opens the download progress, which is then the latest AlertDialog.
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("  Download this file?", ((TextView) prompt.findViewById(R.id.message)).getText().toString());
		prompt.findViewById(R.id.positiveButton).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void browsesFoldersPagesAndGoesBackUpAndHome() {
		explorer = Cameras.start(RemoteExplorerActivity.class, new Intent().putExtra("ipaddr", "127.0.0.2:80"));
		Dialog loading = ShadowDialog.getLatestDialog();
		assertEquals("Loading...", ((TextView) loading.findViewById(R.id.progressmsg)).getText().toString());
		list = explorer.findViewById(R.id.listView_remoteexplorer);
		listed();
		assertEquals("/", path());
		// The root holds two folders and two files. Their icons follow the kind of entry: folder,
		// image suffix, unknown suffix.
		assertEquals(List.of("DCIM", "VIDEO", "photo.jpg", "readme.txt"), names());
		assertEquals(R.drawable.explorer_dir, icon("DCIM"));
		assertEquals(R.drawable.file_image, icon("photo.jpg"));
		assertEquals(R.drawable.file_unknown, icon("readme.txt"));

		click("DCIM");
		assertEquals("/DCIM/", path());
		// A page holds ten images plus a next row, so the first page is next and img00 to img09,
		// which is 11 rows. The second page is prev and the last three images, since 13 = 10 + 3.
		assertEquals("next", names().get(0));
		assertEquals(11, names().size());
		assertEquals("img09.jpg", names().get(10));
		click("next");
		assertEquals(List.of("prev", "img10.jpg", "img11.jpg", "img12.jpg"), names());
		click("prev");
		// Back on page one, img00 is at index 1 because index 0 is next.
		assertEquals("img00.jpg", names().get(1));

		explorer.findViewById(R.id.button_up).performClick();
		listed();
		assertEquals("/", path());
		click("VIDEO");
		assertEquals(R.drawable.file_video, icon("clip.avi"));
		explorer.findViewById(R.id.button_home).performClick();
		listed();
		// Home returns to the root listing, even from inside VIDEO.
		assertEquals("DCIM", names().get(0));

		click("VIDEO");
		// Back goes up one folder at a time. Only a back pressed at the root finishes the screen.
		back();
		assertEquals("/", path());
		assertFalse(explorer.isFinishing());
		back();
		assertTrue(explorer.isFinishing());
	}

	@Test
	public void downloadsIntoTheFolderOfTheSuffixAndReportsFailures() throws Exception {
		open("127.0.0.2:80");
		download("photo.jpg");
		assertTrue(Cameras.until(() -> "download successfully".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("a photo", Files.readString(new File(ov, "download/image/photo.jpg").toPath()));
		download("readme.txt");
		// readme.txt has no known suffix and lands in unknow. Its 5 bytes are "notes".
		assertTrue(Cameras.until(() -> new File(ov, "download/unknow/readme.txt").length() == 5, 5000));
		click("VIDEO");
		download("clip.avi");
		assertTrue(Cameras.until(() -> new File(ov, "download/video/clip.avi").length() == 5, 5000));
		click("my clips");
		download("take 1.avi");
		// A folder name and a file name that contain spaces must still download. 10 bytes is
		// "first take".
		assertTrue(Cameras.until(() -> new File(ov, "download/video/take 1.avi").length() == 10, 5000));
		// Back returns from "my clips" to VIDEO, where clip.avi is found next.
		back();

		// a file that cannot be written: a folder of that name is in the way
		File blocked = new File(ov, "download/video/clip.avi");
		blocked.delete();
		File inside = new File(blocked, "kept");
		inside.getParentFile().mkdirs();
		Files.write(inside.toPath(), new byte[1]);
		try {
			ShadowToast.reset();
			// A folder at the target path makes the write fail. The progress dialog must close
			// along with the failure toast.
			AlertDialog progress = download("clip.avi");
			assertTrue(Cameras.until(() -> "download failed".equals(ShadowToast.getTextOfLatestToast()), 5000));
			assertFalse(progress.isShowing());
		} finally {
			// The blocking folder is removed even if the test fails, so later tests in the run can
			// write clip.avi.
			inside.delete();
			blocked.delete();
		}

		// Removing clip.avi from the card makes the camera's side of the download fail. finally
		// puts the file back, because the card is filled only once per class.
		Files.delete(camera.root.resolve("VIDEO/clip.avi"));
		try {
			ShadowToast.reset();
			download("clip.avi");
			assertTrue(Cameras.until(() -> "download failed".equals(ShadowToast.getTextOfLatestToast()), 5000));
		} finally {
			camera.file("VIDEO/clip.avi", "movie");
		}
	}

	@Test
	public void cancelLeavesNoPartialFile() throws Exception {
		open("127.0.0.2:80");
		click("VIDEO");
		AlertDialog progress = download("big.avi");
		ProgressBar bar = progress.findViewById(R.id.progress);
		// The progress must be partway, above 0 and below 100, so the cancel lands on a download
		// that is still running.
		assertTrue(Cameras.until(() -> bar.getProgress() > 0, 5000));
		assertTrue(bar.getProgress() < 100);
		progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		File partial = new File(ov, "download/video/big.avi");
		assertTrue(Cameras.until(() -> !partial.exists(), 5000));
		// After the file is gone, a further 1.5 s checks that nothing writes it again.
		Thread.sleep(1500);
		assertFalse(partial.exists());
	}

	@Test
	public void withoutACameraItAsksToSelectOne() {
		// A null ipaddr gives the select-a-camera prompt and an empty list.
		open(null);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("  Please select one camera in camera list!", ((TextView) prompt.findViewById(R.id.message)).getText().toString());
		assertTrue(names().isEmpty());
	}
}
