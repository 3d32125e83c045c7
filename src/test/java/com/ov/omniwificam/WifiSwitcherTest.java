package com.ov.omniwificam;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ov.omniwificam.util.WifiAdmin;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiSwitcherTest {
	/**
	 * A class rule, so one server serves every test and its log keeps growing; tests compare only
	 * entries added since a recorded size, or the last three.
	 */
	@ClassRule
	public static final WebCamera camera = new WebCamera("127.0.0.8");
	private WifiManager wifi;
	private ScanLocalDeviceActivity switcher;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Cameras.mountStorage();
		Cameras.online(Cameras.GARDEN);
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("ov780wifi", Context.MODE_PRIVATE).edit().putString("camera_ip", "127.0.0.8").commit();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		// Of these four, only OmniWifiCam_01 and OmniWifiCam_02 are expected in the list, in scan
		// order; the bare OmniWifiCam and HomeNet are dropped.
		shadowOf(wifi).setScanResults(List.of(
				ShadowScanResult.newInstance("OmniWifiCam_01", "02:00:00:00:00:01", "[WPA2-PSK]", -40, 2412),
				ShadowScanResult.newInstance("OmniWifiCam", "02:00:00:00:00:02", "[WPA2-PSK]", -40, 2412),
				ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:03", "[WPA2-PSK]", -50, 2437),
				ShadowScanResult.newInstance("OmniWifiCam_02", "02:00:00:00:00:04", "[WPA2-PSK]", -60, 2462)));
		switcher = Cameras.start(ScanLocalDeviceActivity.class, new Intent());
		list = switcher.findViewById(R.id.listView_ssid);
	}

	@After
	public void tearDown() {
		Cameras.closeAll();
	}

	private String row(int i, String key) {
		// Each adapter item is a map, read here by its name and detail keys.
		return (String) ((Map<?, ?>) list.getAdapter().getItem(i)).get(key);
	}

	private void configure(int position, String apPassword, String ssid, String password) {
		// The station dialog is fetched only after the first dialog's positive button, since from
		// then on it is the latest dialog.
		list.performItemClick(null, position, position);
		Dialog ap = ShadowDialog.getLatestDialog();
		((EditText) ap.findViewById(R.id.passwordText)).setText(apPassword);
		ap.findViewById(R.id.positiveButton).performClick();
		Dialog station = ShadowDialog.getLatestDialog();
		((EditText) station.findViewById(R.id.ssidText)).setText(ssid);
		((EditText) station.findViewById(R.id.passwordText)).setText(password);
		station.findViewById(R.id.positiveButton).performClick();
	}

	private void wifiConnected(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) switcher.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets what ConnectivityManager reports for Wi-Fi, so the activity sees the phone
		// connected or not.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	private void apply() {
		switcher.findViewById(R.id.button_apply).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("setting...", ((TextView) progress.findViewById(R.id.progressmsg)).getText().toString());
		// Fails the test if the progress dialog is still showing after 40 s.
		assertTrue(Cameras.until(() -> !progress.isShowing(), 40000));
	}

	@Test
	public void scanListsOnlyCameraAccessPoints() {
		assertTrue(Cameras.until(wifi::isWifiEnabled, 5000));
		switcher.findViewById(R.id.button_scan).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("OmniWifiCam_01", row(0, "name"));
		assertEquals("OmniWifiCam_02", row(1, "name"));
		// An unconfigured row shows the literal text null as its detail.
		assertEquals("null", row(1, "detail"));

		shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:03", "", -50, 2437)));
		switcher.findViewById(R.id.button_scan).performClick();
		assertEquals("NO LOCAL CAMERA", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void applyJoinsEachConfiguredCameraSetsStationModeAndJoinsTheRouter() throws Exception {
		wifiConnected(true);
		switcher.findViewById(R.id.button_scan).performClick();
		configure(1, "campass99", "HomeNet", "homepass1");
		assertEquals("configured", row(1, "detail"));
		assertEquals("null", row(0, "detail"));

		apply();
		assertEquals("successful", row(1, "detail"));
		assertEquals("null", row(0, "detail"));
		assertEquals("connect\tHomeNet\tsuccessful", ShadowToast.getTextOfLatestToast());
		// Apply is expected to save Wi-Fi configurations for the camera access point and the
		// router, with the router's key in quotes.
		assertNotNull(new WifiAdmin(switcher).IsExsits("OmniWifiCam_02"));
		assertEquals("\"homepass1\"", new WifiAdmin(switcher).IsExsits("HomeNet").preSharedKey);
		// The last three requests must be station settings, station run mode and restart, in that
		// order.
		List<String> got = camera.log();
		assertEquals(List.of("POST /setsta {ssid_name=HomeNet, password=homepass1}", "POST /setrun {run_mode=Sta}",
				"POST /restart {}"), got.subList(got.size() - 3, got.size()));

		// the camera no longer answers at that address
		switcher.getSharedPreferences("ov780wifi", Context.MODE_PRIVATE).edit().putString("camera_ip", "127.0.0.9").commit();
		wifiConnected(false);
		apply();
		assertEquals("failed", row(1, "detail"));
		assertEquals("connect\tHomeNet\tfailed", ShadowToast.getTextOfLatestToast());
		assertFalse(camera.log().size() > got.size());
	}

	@Test
	public void aCameraWithoutStationSettingsFailsAndARescanDropsTheOldSettings() throws Exception {
		switcher.findViewById(R.id.button_scan).performClick();
		list.performItemClick(null, 0, 0);
		Dialog ap = ShadowDialog.getLatestDialog();
		((EditText) ap.findViewById(R.id.passwordText)).setText("campass99");
		ap.findViewById(R.id.positiveButton).performClick();
		// Cancelling the station dialog leaves this camera with only its access-point password.
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		int before = camera.log().size();
		apply();
		assertEquals("SSID: 1 to 20 characters; case sensitive", ShadowToast.getTextOfLatestToast());
		assertEquals("failed", row(0, "detail"));

		configure(1, "campass99", "HomeNet", "homepass1");
		// After this rescan, row 0 is OmniWifiCam_02 and row 1 is OmniWifiCam_03; no earlier
		// settings may survive, so Apply contacts no camera and saves nothing for OmniWifiCam_03.
		shadowOf(wifi).setScanResults(List.of(
				ShadowScanResult.newInstance("OmniWifiCam_02", "02:00:00:00:00:04", "[WPA2-PSK]", -60, 2462),
				ShadowScanResult.newInstance("OmniWifiCam_03", "02:00:00:00:00:05", "[WPA2-PSK]", -60, 2462)));
		switcher.findViewById(R.id.button_scan).performClick();
		apply();
		assertEquals("null", row(1, "detail"));
		assertNull(new WifiAdmin(switcher).IsExsits("OmniWifiCam_03"));
		// Equal to the size before the first Apply: neither pass sent a request.
		assertEquals(before, camera.log().size());
	}

	@Test
	public void aShortStationPasswordFailsOnlyItsCamera() throws Exception {
		wifiConnected(true);
		switcher.findViewById(R.id.button_scan).performClick();
		// A five-character router password goes on row 0 and a valid one on row 1.
		configure(0, "campass99", "HomeNet", "short");
		configure(1, "campass99", "HomeNet", "homepass1");
		int before = camera.log().size();

		apply();
		// showedToast searches every toast shown, since the password toast is followed by the
		// connect toast.
		assertTrue(ShadowToast.showedToast("Passwords: 8 to 20 characters; case sensitive"));
		assertEquals("failed", row(0, "detail"));
		assertEquals("successful", row(1, "detail"));
		List<String> got = camera.log();
		// Only row 1's camera was contacted; row 0's failure sent nothing.
		assertEquals(List.of("POST /setsta {ssid_name=HomeNet, password=homepass1}", "POST /setrun {run_mode=Sta}",
				"POST /restart {}"), got.subList(before, got.size()));
		assertEquals("connect\tHomeNet\tsuccessful", ShadowToast.getTextOfLatestToast());
	}
}
