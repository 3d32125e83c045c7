/*
 * Loads the native library on first use of the class and keeps, for each channel, the
 * GLSurfaceView and Vout renderer that display it. initVout must be called for a channel before
 * its frames can be shown. After that, frameReady, called from native code, asks that view to
 * render, and the Vout pulls the frame through nativeGetVBuffer. sendDevSetting turns the list
 * entries chosen in a CameraDevInfo into native settings calls and resizes the channel's renderer
 * to match; the remaining methods are declarations implemented in the native library.
 */
package com.ov.omniwificam;

import android.opengl.GLSurfaceView;

import com.ov.omniwificam.db.CamInfoTable;
import com.ov.omniwificam.util.CameraDevInfo;

/**
 * Java side of the camera SDK in libov780wifi. Every channel (0..3) has its own view and
 * renderer; the native layer calls frameReady when a channel has a new frame.
 */
public class OVWIFICamJNI {
	static {
		// Runs once when the class is initialised, so every native method below is linked before
		// any instance can call it; a missing library makes class loading fail with
		// UnsatisfiedLinkError.
		System.loadLibrary("ov780wifi");
	}

	private static final int CHANNEL_CNT = 4;
	/**
	 * Indexed by channel. Slots stay null until initVout, and every ch argument must be 0..3 or
	 * the array access throws.
	 */
	private final GLSurfaceView[] views = new GLSurfaceView[CHANNEL_CNT];
	private final Vout[] vouts = new Vout[CHANNEL_CNT];

	/**
	 * Links the renderer back to this object so that Vout.onDrawFrame can fetch frames, and tags
	 * it with its channel number.
	 */
	public void initVout(GLSurfaceView view, Vout vout, int ch) {
		views[ch] = view;
		vouts[ch] = vout;
		vout.setJNI(this);
		vout.channel = ch;
	}

	/** Sends the selected resolution, frame rate and bit rate of the camera to its channel. */
	public void sendDevSetting(CameraDevInfo info, int ch) {
		// The three indices must be valid for their lists, as they are after initDefaultSetting. A
		// packed entry such as 640 << 16 | 480 is split by the shift and mask below into width 640
		// and height 480.
		int res = info.resList.get(info.res_index);
		int width = (res >> 16) & 0xFFFF;
		int height = res & 0xFFFF;
		nativeSetRes2(width, height, ch);
		nativeSetFrmrate2(info.frmrateList.get(info.frmrate_index), ch);
		nativeSetBitrate2(info.bitrateList.get(info.bitrate_index), ch);
		// The renderer picks up the new size on its next draw, reallocating its buffer and growing
		// its texture as needed; a channel without initVout gets only the native settings.
		if (vouts[ch] != null)
			vouts[ch].setFrameSize(width, height);
	}

	/** Called by the native layer when channel ch has a new frame. */
	public void frameReady(int ch) {
		// requestRender may be called from any thread and only schedules onDrawFrame on the view's
		// GL thread, where the frame is then read.
		if (views[ch] != null)
			views[ch].requestRender();
	}

	// camera discovery
	public native int nativeGetCameraCnt();
	public native int nativeGetCameraInfo(CameraDevInfo info);
	public native int nativeGetCameraInfoByMac(CameraDevInfo info, long mac);
	public native int nativeCheckCameraOnline();
	public native int nativeCameraUpdated();
	public native int nativeNewstunUpdateOffset(int offset);
	public native int nativeRetrieveCameraData(long mac, String user, String pw);

	// saved camera records
	public native int nativeInitDatabase(String path);
	public native int nativeInsertCamInfoTable(CamInfoTable table);
	public native int nativeQueryCamInfoTable(long mac, CamInfoTable table);

	// stream
	public native int nativeStartByMac(long mac, int ch);
	public native int nativeStopCamera2(int ch);
	public native int nativeExit2(int ch);
	public native int nativelinklost2(int ch);
	/**
	 * Fills buf from offset with the channel's frame at the given width and height; Vout treats a
	 * negative return as no frame.
	 */
	public native int nativeGetVBuffer(int ch, byte[] buf, int offset, int width, int height);
	public native int nativeStringChanged2(int ch);
	public native String nativeGetString2(int ch);

	// capabilities
	public native int nativeAllinfoDone2(int ch);
	public native int nativeAllinfoGetCnt(int ch, int type);
	public native int nativeAllinfoGetList(int ch, int type, int idx);
	public native int nativeAllinfoGetDef(int ch, int type);
	public native int nativeAllinfoGetEffect(int ch, int type);

	// settings
	public native int nativeSetRes2(int width, int height, int ch);
	public native int nativeSetFrmrate2(int framerate, int ch);
	public native int nativeSetBitrate2(int bitrate, int ch);
	public native int nativeSetZoom2(int zoom, int ch);
	public native int nativeSetFlipmirror2(int flipmirror, int ch);
	public native int nativeSetGain2(int gain, int ch);
	public native int nativeSetAECtrl2(int exposure, int ch);
	public native int nativeSetLEDCtrl(int ch, int ledMask);
	public native int nativeGenJavaCallBack(Object receiver);
	public native int nativeSetNewCarCtrl(int ch, int y, int x);

	// audio
	public native int nativeSetDuplexAudio(int ch, int mode);
	public native int nativeAudioEncInit(int imaqt);
	public native int nativeAudioEnc(int ch, byte[] pcm, int size, int imaqt);
	public native int nativeAudioDecodeInit(int imaqt);

	// recording
	public native int localsaveinit2(int framerate, int ch);
	public native int localsavestart2(String path, int ch);
	public native int localsavestop2(int ch);
}
