/*
 * A plain holder that the native nativeInsertCamInfoTable and nativeQueryCamInfoTable calls fill
 * and read; it has no logic of its own.
 */
package com.ov.omniwificam.db;

/**
 * A saved camera record: the device fields and the login that worked, keyed by mac.
 */
public class CamInfoTable {
	public long mac;
	public byte[] devicename;
	public int has_audio;
	public int max_width;
	public int max_height;
	public int remote;
	public int camera_record_en;
	public int newcarctrl;
	public String username;
	public String password;
	public String fwver;
}
