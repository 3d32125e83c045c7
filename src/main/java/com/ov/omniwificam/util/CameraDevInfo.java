/*
 * Holds one camera's reported properties, its capability lists with the chosen index into each,
 * its picture controls, and the GLSurfaceView and Vout that show it. The *_InitDef methods fill
 * the lists with fixed defaults, and initDefaultSetting uses them to pick indices from the def_*
 * fields. OVWIFICamJNI.sendDevSetting later reads the entries that those indices select.
 */
package com.ov.omniwificam.util;

import android.opengl.GLSurfaceView;

import com.ov.omniwificam.Vout;

import java.util.ArrayList;

/**
 * One camera as the native layer reports it, plus the capture settings the views change. The
 * native calls fill the fields by name, so their names and types are part of the JNI contract.
 */
public class CameraDevInfo {
	public long mac;
	public int ip;
	public int port;
	public String ipAddr;
	public byte[] devicename;
	public String fwver;
	public int online;
	public int remote;
	public int newcarctrl;
	public int login_en;
	public byte[] login_user;
	public byte[] login_pw;
	public int info_ready;
	public int has_audio;
	public int audio_imaqt;
	public int avol;
	public int camera_record_en;
	public int type;
	public int status;
	public boolean selected;
	public boolean IsOnRender;
	public int RenderIdx;

	public int def_width;
	public int def_height;
	public int def_framerate;
	public int def_bitrate;

	// resolutions are packed as width << 16 | height
	public ArrayList<Integer> resList = new ArrayList<Integer>();
	public ArrayList<Integer> frmrateList = new ArrayList<Integer>();
	public ArrayList<Integer> bitrateList = new ArrayList<Integer>();
	/**
	 * Indices into the three lists above; they must stay in bounds, because sendDevSetting reads
	 * the list entry at each index directly.
	 */
	public int res_index;
	public int frmrate_index;
	public int bitrate_index;

	public int zoom_index;
	public int flipmirror_cur;
	public int flipmirror_min;
	public int flipmirror_max;
	public int gain_cur;
	public int gain_min;
	public int gain_max;
	public int exposure_cur;
	public int exposure_min;
	public int exposure_max;

	public GLSurfaceView GLView;
	public Vout Vout;

	/**
	 * Each InitDef method clears its list first, so calling it again replaces the entries instead
	 * of appending to them.
	 */
	public void resList_InitDef() {
		resList.clear();
		resList.add(320 << 16 | 240);
		resList.add(640 << 16 | 480);
		resList.add(1280 << 16 | 720);
	}

	public void frmrateList_InitDef() {
		frmrateList.clear();
		frmrateList.add(5);
		frmrateList.add(10);
		frmrateList.add(15);
		frmrateList.add(20);
		frmrateList.add(25);
		frmrateList.add(30);
	}

	public void bitrateList_InitDef() {
		bitrateList.clear();
		bitrateList.add(500);
		bitrateList.add(1000);
		bitrateList.add(2000);
		bitrateList.add(4000);
	}

	/**
	 * Fills the three lists with their defaults and points each index at the camera's default,
	 * or at the first entry when the default is not in the list.
	 */
	public void initDefaultSetting() {
		resList_InitDef();
		frmrateList_InitDef();
		bitrateList_InitDef();
		// indexOf returns -1 when the value is absent, and max turns that into 0. Example: a
		// default of 640*480 packs to 640 << 16 | 480 and is found at index 1, while an unlisted
		// 800*600 selects 320*240 at index 0; a frame rate of 24 likewise picks 5.
		res_index = Math.max(resList.indexOf(def_width << 16 | def_height), 0);
		frmrate_index = Math.max(frmrateList.indexOf(def_framerate), 0);
		bitrate_index = Math.max(bitrateList.indexOf(def_bitrate), 0);

		// The picture controls are reset to fixed ranges, with exposure at 50 of 0..100, whatever
		// the camera reported.
		zoom_index = 0;
		flipmirror_min = 0;
		flipmirror_max = 3;
		flipmirror_cur = 0;
		gain_min = 0;
		gain_max = 15;
		gain_cur = 0;
		exposure_min = 0;
		exposure_max = 100;
		exposure_cur = 50;
	}
}
