/*
 * Checks FilesActivity's two pages, videos and images, over files written in setUp under the
 * mounted OV folder. Each test opens the activity on a root path, reads rows from the adapters'
 * maps and drives the long-press menu through menu. cursor reads the colour of a page indicator
 * bar. idle(0) after each start or click runs what the activity posted to the main looper before
 * the asserts.
 */
package com.ov.omniwificam;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	private File ov;
	private FilesActivity files;

	@Before
	public void setUp() throws Exception {
		ov = Cameras.mountStorage();
		// The folders are shared by every test on the JVM, so they are emptied first and the
		// counts depend only on the files made below.
		for (String dir : new String[] { "video", "image", "download/video", "download/image" })
			for (File f : new File(ov, dir).listFiles())
				f.delete();
		make("video/a.avi", 512);
		// 1572864 bytes, shown as "1.50" "MB"; a.avi's 512 bytes show as "0.50" "KB".
		make("video/b.mov", 3 * 1024 * 1024 / 2);
		// notes.txt and z.png are never listed: only the .avi and .mov videos and the .jpg images,
		// in either case, appear.
		make("video/notes.txt", 10);
		make("image/x.jpg", 2048);
		make("image/y.JPG", 1536);
		make("image/z.png", 100);
		make("download/image/d.jpg", 100);
		make("video/ab", 1); // names shorter than a suffix are passed over
		make("image/ab", 1);
	}

	@After
	public void tearDown() {
		Cameras.closeAll();
	}

	private void make(String path, int size) throws Exception {
		Files.write(new File(ov, path).toPath(), new byte[size]);
	}

	private void open(String path) {
		files = Cameras.start(FilesActivity.class, new Intent().putExtra("path", path));
		Cameras.idle(0);
	}

	private ListView list(int id) {
		return files.findViewById(id);
	}

	private static String row(ListView list, int i, String key) {
		// Values are trimmed before they are compared.
		return ((Map<?, ?>) list.getAdapter().getItem(i)).get(key).toString().trim();
	}

	private int cursor(int id) {
		return ((ColorDrawable) ((ImageView) files.findViewById(id)).getBackground()).getColor();
	}

	/** Long-presses a row and picks an entry of its menu. */
	private void menu(ListView list, int position, String entry) {
		// Robolectric shows the context menu as an AlertDialog whose list entries are the menu
		// titles, and the entry is clicked by matching its text.
		list.showContextMenuForChild(list.getChildAt(position));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(entry))
				items.performItemClick(null, i, i);
		Cameras.idle(0);
	}

	@Test
	public void pagesListVideosAndImagesNewestNameFirstWithSizes() {
		open(OVWIFICamApp.FIRSTPATH);
		ListView videos = list(R.id.listView_videofiles);
		assertEquals(2, videos.getAdapter().getCount());
		// Rows are sorted by name, descending: b.mov before a.avi, and y.JPG before x.jpg whatever
		// the case.
		assertEquals("b.mov", row(videos, 0, "Name"));
		assertEquals("1.50", row(videos, 0, "DetailSizeSize"));
		assertEquals("MB", row(videos, 0, "DetailUintUint"));
		assertEquals("a.avi", row(videos, 1, "Name"));
		assertEquals("0.50", row(videos, 1, "DetailSizeSize"));
		assertEquals("KB", row(videos, 1, "DetailUintUint"));
		// The bar under the current page is white and the other is black.
		assertEquals(0xFFFFFFFF, cursor(R.id.file_activity_cursor0));

		files.findViewById(R.id.button_imagefile).performClick();
		Cameras.idle(0);
		ListView images = list(R.id.listView_imagefiles);
		assertEquals(2, images.getAdapter().getCount());
		assertEquals("y.JPG", row(images, 0, "Name"));
		assertEquals("x.jpg", row(images, 1, "Name"));
		assertEquals(0xFFFFFFFF, cursor(R.id.file_activity_cursor1));
		assertEquals(0xFF000000, cursor(R.id.file_activity_cursor0));

		((ViewPager) files.findViewById(R.id.file_activity_viewpaper)).setCurrentItem(0);
		Cameras.idle(0);
		// Moving back to page 0 brings the white bar back to cursor0.
		assertEquals(0xFFFFFFFF, cursor(R.id.file_activity_cursor0));
	}

	@Test
	public void rowsOpenInTheViewerAndTheMenuViewsSharesAndDeletes() throws Exception {
		open(OVWIFICamApp.FIRSTPATH);
		ListView videos = list(R.id.listView_videofiles);
		// Clicking row 1 plays a.avi, the second row in descending order.
		videos.performItemClick(videos.getChildAt(1), 1, 1);
		Intent play = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertEquals(Uri.fromFile(new File(OVWIFICamApp.FIRSTPATH + "/video/a.avi")), play.getData());

		menu(videos, 0, "View");
		assertEquals(Uri.fromFile(new File(OVWIFICamApp.FIRSTPATH + "/video/b.mov")), shadowOf(files).getNextStartedActivity().getData());
		menu(videos, 1, "Share");
		// Share starts a chooser whose EXTRA_INTENT holds the SEND intent.
		Intent sendVideo = shadowOf(files).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sendVideo.getAction());
		assertEquals("video/*", sendVideo.getType());
		assertEquals(Uri.fromFile(new File(OVWIFICamApp.FIRSTPATH + "/video/a.avi")), sendVideo.getParcelableExtra(Intent.EXTRA_STREAM));
		menu(videos, 0, "Delete");
		// Delete removes both the file on disk and its row, without reopening the activity.
		assertFalse(new File(ov, "video/b.mov").exists());
		assertEquals(1, videos.getAdapter().getCount());
		assertEquals("a.avi", row(videos, 0, "Name"));

		files.findViewById(R.id.button_imagefile).performClick();
		Cameras.idle(0);
		ListView images = list(R.id.listView_imagefiles);
		// Row 0 here is y.JPG.
		images.performItemClick(images.getChildAt(0), 0, 0);
		Intent show = shadowOf(files).getNextStartedActivity();
		assertEquals("image/*", show.getType());
		menu(images, 1, "Share");
		Intent chooser = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(OVWIFICamApp.FIRSTPATH + "/image/x.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Sharing leaves the file in place.
		assertTrue(new File(ov, "image/x.jpg").exists());
	}

	@Test
	public void downloadedListsTheDownloadFolders() {
		// The download root lists download/video and download/image. download/video was emptied in
		// setUp, so d.jpg is the only file shown.
		open(OVWIFICamApp.SECONDDOWNLOADPATH);
		assertEquals(0, list(R.id.listView_videofiles).getAdapter().getCount());
		files.findViewById(R.id.button_imagefile).performClick();
		Cameras.idle(0);
		assertEquals("d.jpg", row(list(R.id.listView_imagefiles), 0, "Name"));
	}
}
