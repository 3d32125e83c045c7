/*
 * Tests SettingActivity's wifi-mode and nickname pages against a WebCamera that logs each POST
 * with its form fields. open() starts the screen for a mac and idles the looper. apply() sets both
 * spinners, lets their listeners run, fills the SSID and password, and presses OK. got() returns
 * only the log lines added since its previous call, so each test calls it once after opening to
 * skip the requests made during start.
 */
package com.ov.omniwificam;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	@ClassRule
	public static final WebCamera camera = new WebCamera("127.0.0.2");
	private SettingActivity setting;
	/**
	 * How many camera log lines got() has already handed out.
	 */
	private int logged;

	@Before
	public void setUp() throws Exception {
		Cameras.mountStorage();
		Cameras.online(Cameras.GARDEN, Cameras.CAR);
	}

	@After
	public void tearDown() {
		Cameras.closeAll();
	}

	private void open(long mac) {
		setting = Cameras.start(SettingActivity.class, new Intent().putExtra("mac", mac));
		Cameras.idle(0);
	}

	/** What the camera got since the last call. */
	private List<String> got() throws Exception {
		List<String> log = camera.log();
		// Returns the lines from the saved count to the end and moves the count to the end, so
		// consecutive calls never overlap.
		List<String> since = log.subList(logged, log.size());
		logged = log.size();
		return since;
	}

	private void apply(int mode, int encryption, String ssid, String password) {
		((Spinner) setting.findViewById(R.id.spinner_wifimode)).setSelection(mode);
		((Spinner) setting.findViewById(R.id.spinner_encryptionmode)).setSelection(encryption);
		// The looper is idled after the spinner selections so their listeners run before the texts
		// are set.
		Cameras.idle(0);
		((EditText) setting.findViewById(R.id.editText_ssid)).setText(ssid);
		((EditText) setting.findViewById(R.id.editText_pwd)).setText(password);
		ok(R.id.button_ok);
	}

	/** Presses OK; the requests run off the UI thread, and their prompt comes once they are done. */
	private void ok(int button) {
		Cameras.clickAndAwaitDialog(setting.findViewById(button));
	}

	@Test
	public void wifiModesArePostedAndTheCameraRestarted() throws Exception {
		open(Cameras.GARDEN_MAC);
		assertEquals("Garden[127.0.0.2]", ((TextView) setting.findViewById(R.id.textdeviceinfo)).getText().toString());
		got();
		// Mode 0 with encryption 1 posts setap with wpa, then setrun AP, then restart, in that
		// order. Channel 2 is sent every time.
		apply(0, 1, "HomeCam", "secret123");
		assertEquals("You apply wifi mode successfully, now you need reconnect the wifi camera.", Cameras.prompt());
		assertEquals(List.of("POST /setap {ssid_name=HomeCam, encrypt_mode=wpa, password=secret123, channel=2}",
				"POST /setrun {run_mode=AP}", "POST /restart {}"), got());
		// Encryption 0 gives open, and the empty password is still sent.
		apply(0, 0, "OpenCam", "");
		assertEquals("POST /setap {ssid_name=OpenCam, encrypt_mode=open, password=, channel=2}", got().get(0));
		// Mode 1 posts setsta with only the SSID and password, then run mode Sta, then restart.
		apply(1, 0, "Router", "routerpass");
		assertEquals(List.of("POST /setsta {ssid_name=Router, password=routerpass}", "POST /setrun {run_mode=Sta}",
				"POST /restart {}"), got());
		// Mode 2 sends no credentials, only the default run mode and a restart.
		apply(2, 0, "", "");
		assertEquals(List.of("POST /setrun {run_mode=default}", "POST /restart {}"), got());
		Cameras.prompt();
	}

	@Test
	public void badLengthsShowTheirMessageAndPostNothing() throws Exception {
		open(Cameras.GARDEN_MAC);
		got();
		// The limits are an SSID of 1 to 20 characters and a password of 8 to 20. "short" has 5
		// characters and the long SSID has 25. Each refusal shows its toast, and nothing reaches
		// the camera.
		apply(1, 0, "", "routerpass");
		assertEquals("SSID: 1 to 20 characters; case sensitive", ShadowToast.getTextOfLatestToast());
		apply(1, 0, "Router", "short");
		assertEquals("Passwords: 8 to 20 characters; case sensitive", ShadowToast.getTextOfLatestToast());
		apply(0, 1, "ThisSsidIsFarTooLongToUse", "secret123");
		assertEquals("SSID: 1 to 20 characters; case sensitive", ShadowToast.getTextOfLatestToast());
		assertEquals("You apply wifi mode failed.", Cameras.prompt());
		assertEquals(List.of(), got());
	}

	@Test
	public void unreachableCameraShowsTheFailedPrompt() {
		// CAR does not answer, so even mode 2, which needs no input, ends with the failed prompt.
		open(Cameras.CAR_MAC);
		apply(2, 0, "", "");
		assertEquals("You apply wifi mode failed.", Cameras.prompt());
	}

	@Test
	public void nicknameIsPostedOrRefusedAndCancelClearsIt() throws Exception {
		open(Cameras.GARDEN_MAC);
		got();
		EditText nickname = setting.findViewById(R.id.textNickname);
		nickname.setText("Porch");
		ok(R.id.button_nickname_ok);
		assertEquals("Set nickname successfully.", Cameras.prompt());
		assertEquals(List.of("POST /setdev {dev_name=Porch}"), got());
		// An empty nickname is below the 1-character minimum, so it gets a toast and a failed
		// prompt and nothing is posted.
		nickname.setText("");
		ok(R.id.button_nickname_ok);
		assertEquals("NickName: 1 to 20 characters", ShadowToast.getTextOfLatestToast());
		assertEquals("Set nickname failed.", Cameras.prompt());
		nickname.setText("Shed");
		// Cancel clears the field without posting anything.
		setting.findViewById(R.id.button_nickname_cancel).performClick();
		assertEquals("", nickname.getText().toString());
		assertEquals(List.of(), got());
	}

	@Test
	public void withoutACameraBothPagesAskToSelectOne() {
		// A mac of 0 means no camera is selected. The prompt appears on opening, and again for
		// each OK button.
		open(0);
		assertEquals("No Camera is Selected", ((TextView) setting.findViewById(R.id.textdeviceinfo)).getText().toString());
		assertEquals("  Please select one camera in camera list!", Cameras.prompt());
		setting.findViewById(R.id.button_ok).performClick();
		assertEquals("  Please select one camera in camera list!", Cameras.prompt());
		setting.findViewById(R.id.button_nickname_ok).performClick();
		assertEquals("  Please select one camera in camera list!", Cameras.prompt());
	}
}
