/*
 * Wraps the system WifiManager. openWifi enables Wi-Fi only when it is off, startScan and
 * getWifiList start a scan and read its results, and CreateWifiInfo builds a WifiConfiguration for
 * an SSID and a security type. addNetWork registers that configuration and joins it. IsExsits
 * finds a saved configuration by SSID, and CreateWifiInfo uses it to drop the old entry first.
 */
package com.ov.omniwificam.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Small helper over WifiManager: switch Wi-Fi on, scan, and add and join networks.
 */
public class WifiAdmin {
	private final WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		// Uses the application context so that the manager does not hold on to an activity.
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public void openWifi() {
		if (!mWifiManager.isWifiEnabled())
			mWifiManager.setWifiEnabled(true);
	}

	public void startScan() {
		mWifiManager.startScan();
	}

	public List<ScanResult> getWifiList() {
		List<ScanResult> results = mWifiManager.getScanResults();
		// Never returns null; when there are no results the caller gets an empty list.
		return results != null ? results : new ArrayList<ScanResult>();
	}

	/** type 1 open, 2 WEP, 3 WPA; an earlier configuration of the same SSID is removed. */
	public WifiConfiguration CreateWifiInfo(String SSID, String password, int type) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration takes the SSID and a plain-text passphrase in double quotes, and
		// IsExsits compares against the same quoted form.
		config.SSID = "\"" + SSID + "\"";

		// The saved network of this SSID is removed at once, even if the new configuration is
		// never added.
		WifiConfiguration old = IsExsits(SSID);
		if (old != null)
			mWifiManager.removeNetwork(old.networkId);

		if (type == 1) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == 2) {
			config.hiddenSSID = true;
			config.wepKeys[0] = "\"" + password + "\"";
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		} else if (type == 3) {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		}
		// Any other type returns a configuration with only the SSID set.
		return config;
	}

	/** Adds the network and joins it; true when both worked. */
	public boolean addNetWork(WifiConfiguration config) {
		int netId = mWifiManager.addNetwork(config);
		if (netId == -1)
			return false;
		// Passing true asks the manager to connect to this network and disables the other
		// configured networks.
		return mWifiManager.enableNetwork(netId, true);
	}

	public WifiConfiguration IsExsits(String SSID) {
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs == null)
			return null;
		for (WifiConfiguration config : configs) {
			if (("\"" + SSID + "\"").equals(config.SSID))
				return config;
		}
		return null;
	}
}
