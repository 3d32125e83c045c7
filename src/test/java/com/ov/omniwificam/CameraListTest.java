/*
 * Robolectric tests of CameraListActivity. Each test mounts storage, puts a set of cameras online
 * through Cameras.online, starts the list and then drives its grid, buttons, dialogs and popup as
 * a user would. The helpers click grid rows, read the Select drawable to tell whether a row is
 * selected, and press the view button and one of its dialog buttons to capture the intent that
 * starts. tearDown calls Cameras.closeAll after every test.
 */
package com.ov.omniwificam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraListTest {
	/**
	 * Five cameras, one more than can be selected at once. The last three entries carry MACs
	 * ending in 05, 06 and 07; the view test reads 0x001a2b3c4d05 back from the intents.
	 */
	private static final String[] FIVE = {
			Cameras.GARDEN, Cameras.CAR,
			"00:1a:2b:3c:4d:05 Yard 127.0.0.5:80 1.0 640 480 30 2000 0 0 - - 640x480 30 2000 0-3",
			"00:1a:2b:3c:4d:06 Hall 127.0.0.6:80 1.0 640 480 30 2000 0 0 - - 640x480 30 2000 0-3",
			"00:1a:2b:3c:4d:07 Gate 127.0.0.7:80 1.0 640 480 30 2000 0 0 - - 640x480 30 2000 0-3" };

	private CameraListActivity list;
	private GridView grid;

	@After
	public void tearDown() {
		Cameras.closeAll();
	}

	@Before
	public void setUp() throws Exception {
		Cameras.mountStorage();
	}

	/**
	 * Can be called again within one test to imitate a fresh start of the app, as the login test
	 * does.
	 */
	private void open(String... cameras) throws Exception {
		Cameras.online(cameras);
		list = Cameras.start(CameraListActivity.class, new Intent());
		grid = list.findViewById(R.id.gridView_cameradevice);
	}

	private void click(int position) {
		// Builds the row view through the adapter and clicks it, so the grid's item click listener
		// runs as it would on a tap.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	private boolean selected(int position) {
		// Reads selection from the Select value of the row's map, which is the camselstat_on
		// drawable id when the row is selected.
		return ((Map<?, ?>) grid.getAdapter().getItem(position)).get("Select").equals(R.drawable.camselstat_on);
	}

	/**
	 * encv true presses the dialog's positive button and false its negative one. Cameras.idle(0)
	 * runs pending work so that the started intent is recorded before it is read.
	 */
	private Intent view(boolean encv) {
		list.findViewById(R.id.button_view).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(encv ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		Cameras.idle(0);
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void clickSelectsAndDeselectsAndAtMostFourAreSelected() throws Exception {
		open(FIVE);
		click(0);
		assertTrue(selected(0));
		click(0);
		assertFalse(selected(0));
		// Clicks rows 0 to 4 in order; four are accepted, and the fifth click must leave row 4
		// unselected.
		for (int i = 0; i < 5; i++)
			click(i);
		assertTrue(selected(0) && selected(1) && selected(2) && selected(3));
		assertFalse(selected(4));
	}

	@Test
	public void loginSelectsWithRightCredentialsSavesThemAndRefusesWrongOnes() throws Exception {
		// Clicking a locked camera opens a login dialog instead of selecting the row.
		open(Cameras.LOCKED);
		click(0);
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.usernameText)).setText("admin");
		((EditText) login.findViewById(R.id.passwordText)).setText("wrong");
		login.findViewById(R.id.positiveButton).performClick();
		// Wrong credentials leave the row unselected.
		assertFalse(selected(0));

		click(0);
		login = ShadowDialog.getLatestDialog();
		login.findViewById(R.id.negativeButton).performClick();
		// The negative button cancels the login and shows the cancel toast.
		assertEquals("access cancel", ShadowToast.getTextOfLatestToast());

		click(0);
		login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.usernameText)).setText("admin");
		((EditText) login.findViewById(R.id.passwordText)).setText("1234");
		login.findViewById(R.id.positiveButton).performClick();
		assertTrue(selected(0));

		// a new start of the app asks again, with the saved login filled in
		open(Cameras.LOCKED);
		click(0);
		login = ShadowDialog.getLatestDialog();
		assertEquals("admin", ((EditText) login.findViewById(R.id.usernameText)).getText().toString());
		assertEquals("1234", ((EditText) login.findViewById(R.id.passwordText)).getText().toString());
	}

	@Test
	public void refreshShowsProgressWhileForcedUpdatesRun() throws Exception {
		open(Cameras.GARDEN);
		click(0); // a selection stops the normal polling
		// Adds a second camera, which the refresh must bring into the grid.
		Cameras.write(Cameras.GARDEN, Cameras.CAR);
		list.findViewById(R.id.button_refresh).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("Refresh...", ((TextView) progress.findViewById(R.id.progressmsg)).getText().toString());
		progress.onBackPressed(); // back leaves it up until the refresh ends
		assertTrue(progress.isShowing());
		// Waits up to 80 steps of 100 ms for the progress dialog to close.
		for (int i = 0; i < 80 && progress.isShowing(); i++)
			Cameras.idle(100);
		assertFalse(progress.isShowing());
		assertEquals(2, grid.getAdapter().getCount());
		// Checks that the forced update shows up in the text of Cameras.log().
		assertTrue(Cameras.log().contains("refresh"));
	}

	@Test
	public void leavingTheListDuringRefreshEndsItsWait() throws Exception {
		Cameras.online(Cameras.GARDEN);
		// Built with a controller instead of open(), so the test can pause the activity in the
		// middle of a refresh.
		ActivityController<CameraListActivity> controller = Robolectric.buildActivity(CameraListActivity.class).setup();
		controller.get().findViewById(R.id.button_refresh).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		Cameras.idle(200); // the refresh is waiting for its polls
		controller.pause();
		// Pausing must end the refresh wait, which closes the progress dialog within 3 seconds.
		assertTrue(Cameras.until(() -> !progress.isShowing(), 3000));
		// Runs the rest of the lifecycle so the activity is torn down.
		controller.resume().pause().stop().destroy();
	}

	@Test
	public void viewOpensTheScreenForTheSelection() throws Exception {
		open(FIVE);
		list.findViewById(R.id.button_view).performClick();
		// With nothing selected, the view button only shows a hint toast.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You can select one camera to view."));

		click(0);
		// With one camera selected, the negative button opens MJPEGViewActivity with that camera's
		// mac, and the positive button opens SingleViewActivity.
		Intent mimg = view(false);
		assertEquals(MJPEGViewActivity.class.getName(), mimg.getComponent().getClassName());
		assertEquals(Cameras.GARDEN_MAC, mimg.getLongExtra("mac", 0));
		assertEquals(SingleViewActivity.class.getName(), view(true).getComponent().getClassName());

		// Deselects the garden camera and selects the car; a single car camera opens
		// CarCtrlViewActivity.
		click(0);
		click(1);
		Intent car = view(true);
		assertEquals(CarCtrlViewActivity.class.getName(), car.getComponent().getClassName());
		assertEquals(Cameras.CAR_MAC, car.getLongExtra("mac", 0));

		// With two cameras selected, the view opens MultiViewActivity in pano mode, with the macs
		// in slot order.
		click(2);
		Intent pano = view(true);
		assertEquals(MultiViewActivity.class.getName(), pano.getComponent().getClassName());
		assertTrue(pano.getBooleanExtra("mode_pano", false));
		assertEquals(Cameras.CAR_MAC, pano.getLongExtra("mac0", 0));
		assertEquals(0x001a2b3c4d05L, pano.getLongExtra("mac1", 0));

		// Selecting the garden camera again makes three, which is not pano mode, and the unused
		// slot mac3 is 0.
		click(0);
		Intent multi = view(true);
		assertFalse(multi.getBooleanExtra("mode_pano", true));
		// slot order: the freed first slot was taken by the car
		assertEquals(Cameras.CAR_MAC, multi.getLongExtra("mac0", 0));
		assertEquals(0x001a2b3c4d05L, multi.getLongExtra("mac1", 0));
		assertEquals(Cameras.GARDEN_MAC, multi.getLongExtra("mac2", 0));
		assertEquals(0, multi.getLongExtra("mac3", -1));
	}

	@Test
	public void barButtonsAndFilePopupPassTheLastSelectedCamera() throws Exception {
		open(Cameras.GARDEN, Cameras.CAR);
		// Selects the car camera, which is then the last one selected and whose mac every bar
		// screen must receive.
		click(1);
		list.findViewById(R.id.button_video).performClick();
		ListView popup = (ListView) Cameras.inWindows(R.id.listView_popup);
		// Popup row 0 opens FilesActivity at FIRSTPATH, row 1 opens the remote explorer with the
		// camera's address, and row 2 opens a screen at SECONDDOWNLOADPATH.
		popup.performItemClick(null, 0, 0);
		Intent local = shadowOf(list).getNextStartedActivity();
		assertEquals(FilesActivity.class.getName(), local.getComponent().getClassName());
		assertEquals(OVWIFICamApp.FIRSTPATH, local.getStringExtra("path"));
		popup.performItemClick(null, 1, 1);
		Intent remote = shadowOf(list).getNextStartedActivity();
		assertEquals(RemoteExplorerActivity.class.getName(), remote.getComponent().getClassName());
		// The ipaddr extra is the selected camera's ip:port as listed for it.
		assertEquals("127.0.0.3:80", remote.getStringExtra("ipaddr"));
		popup.performItemClick(null, 2, 2);
		assertEquals(OVWIFICamApp.SECONDDOWNLOADPATH, shadowOf(list).getNextStartedActivity().getStringExtra("path"));

		// Each bar button must open its own screen with the last selected camera's mac.
		int[] buttons = { R.id.button_setting, R.id.button_update, R.id.button_more };
		Class<?>[] screens = { SettingActivity.class, FirmwareUpdateActivity.class, MoreActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			list.findViewById(buttons[i]).performClick();
			Intent intent = shadowOf(list).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals(Cameras.CAR_MAC, intent.getLongExtra("mac", 0));
		}
		// Nothing was started beyond the screens already checked.
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
