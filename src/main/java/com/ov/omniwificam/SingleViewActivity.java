/*
 * Shows live video from one Wi-Fi camera, picked by the MAC passed in the intent, and lets the
 * user control it through the shared OVWIFICamApp native bridge (OVJNI). onCreate looks up the
 * device info, then initView builds the Vout renderer on the GLSurfaceView and wires the toolbar,
 * the setting box, the LED and audio buttons. After that it loads the defaults, fills the setting
 * texts, and finally startDecoding starts the stream. A one-second Timer posts messages to
 * m_handler, so status polling, the recording clock, link checks and auto-hiding the volume panel
 * all run on the UI thread. Touches on the video pan, pinch-zoom, or change volume and brightness
 * from the screen edges. Teardown goes through endDecoding, guarded by decodingEndFlag.
 */
package com.ov.omniwificam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.PointF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ov.omniwificam.util.CameraDevInfo;
import com.ov.omniwificam.util.RGBToJPEG;

import java.util.Calendar;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is also the touch listener of the GL video view; onTouch decides between drag,
 * pinch and edge gestures.
 */
public class SingleViewActivity extends Activity implements
		android.view.View.OnTouchListener {

	/**
	 * The channel index passed to every native call in this activity.
	 */
	static final int	CAMERA_CHANNEL		= 0;

	/**
	 * Each flag is a distinct single bit, so several can be combined in one mask.
	 */
	private static final int VIDEO_QVGA_SUPPORTED	= 1;
	private static final int VIDEO_VGA_SUPPORTED	= 2;
	private static final int VIDEO_720P_SUPPORTED	= 4;
	private static final int VIDEO_TRIVGA_SUPPORTED	= 8;

	public AudioManager					audiomanage;

	private View										m_viewCameraToolBar;
	private View										m_viewCameraSetting;
	private View										m_viewCameraSettingSpace;
	private Button									m_btCameraSettingArrow;
	private Button									m_btCameraSettingBar;

	private TextView								m_textInfo;
	private CameraDevInfo 					m_cameraDevInfo;
	/**
	 * Null until initJNI fetches the application's shared instance; every native call in this
	 * activity goes through it.
	 */
	private OVWIFICamJNI						OVJNI								= null;
	private AudioManager						mAudioManager;
	private OVWIFICamApp						application;
	private Button									buttonMode;
	private Button 									recButton;
	private Button 									photoButton;
	private TextView								rectime;
	private Button									volumeButton;
	private SeekBar 								volumeSeekBar;
	private TextView 								volumeTextView;
	/**
	 * Counted up by the timer task once per tick while the volume panel is shown; the volume
	 * button and the seek bar reset it, and more than 6 ticks hides the panel.
	 */
	private int											noOperationTime			= 0;
	/**
	 * Possible values of m_nSettingBoxStatus; setCameraSetBoxLoc applies them.
	 */
	private int											SETTINGBOX_TOP			= 1;
	private int											SETTINGBOX_BOTTOM		= 0;
	private int											m_nSettingBoxStatus;
	/**
	 * Spacer heights for the two box positions, computed once by countSettingBoxLoc.
	 */
	private int 										m_nBoxTopSpaceHeight;
	private int											m_nBoxBottomSpaceHeight;
	/**
	 * These match case 0 (hide) and case 1 (show) in setVideoUI; m_nVideoUIStat holds the current
	 * one and the double-tap handler flips it.
	 */
	private int											VIDEOUI_USRVIEW			= 0;
	private int											VIDEOUI_USROPERATE	= 1;
	private int 										m_nVideoUIStat				= VIDEOUI_USROPERATE;
	/**
	 * Tracks whether volume_view is shown; it is read by the timer task and by the volume button
	 * toggle.
	 */
	private boolean									enVolumeViewVisibility = false;
	private View 										volume_view;
	
	// *************** Touch, zoom and recording state *****************
	private int				mode				= 0;
	/**
	 * Where the first finger touched down. Drag deltas are measured from it, and IsInRect uses its
	 * x to choose pan, volume or brightness.
	 */
	private PointF			start				= new PointF();
	/**
	 * Midpoint of the two fingers when a pinch starts.
	 */
	private PointF			mid					= new PointF();
	/**
	 * Finger spacing when the second finger lands; the pinch factor is the new spacing divided by
	 * this.
	 */
	private float			oldDist				= 1f;
	private float			scale				= 1f;
	/**
	 * Last pinch factor passed to zoomdisplay; beginzoom resets it to 1.
	 */
	private float			lastscale			= 1f;
	/**
	 * Brightness values on the window's 0..1 scale. current is the snapshot at touch down, temp is
	 * the latest applied value, and start is the value read from the system at setup.
	 */
	private float			currentBrightness;
	private float			tempBrightness;
	private float			startBrightness;
	/**
	 * Music-stream volume values following the same snapshot/latest/start pattern as brightness;
	 * maxVolume is the stream's upper limit.
	 */
	private int				currentVolume;
	private int				tempVolume;
	private int				startVolume;
	private int				maxVolume;
	/**
	 * Whether the system was in automatic brightness mode when the view was built.
	 */
	private Boolean				startAutoBright;
	/**
	 * Gesture modes held in mode.
	 */
	static final int		NONE				= 0;
	static final int		DRAG				= 1;
	static final int		ZOOM				= 2;
	/**
	 * Set by OnDrag once a move passes 10 px; OnDragEnd consumes it to commit the gesture.
	 */
	private boolean			IsDraged			= false;
	private boolean			IsZoomed			= false;
	/**
	 * True between starting and stopping a local recording; endDecoding and record both check it.
	 */
	private boolean			IsRecording			= false;
	/**
	 * Elapsed recording time, advanced by one second per timer tick in updateRectime.
	 */
	private int mRecSecond;
	private int mRecMinute;
	private int mRecHour;
	Message					camstaMessage;
	Message 				checkConnMessage;
	Message 				rectimeMessage;
	Message 				ledMessage;
	Message 				hideSoundViewMessage;
	/**
	 * Codes for the timer and LED messages handled by m_handler.
	 */
	private static final int MESSAGE_UPDATECAMSTA	= 0x1001;
	private static final int MESSAGE_UPDATERECTIME	= 0x1002;
	private static final int MESSAGE_UPDATELED	= 0x1003;
	private static final int MESSAGE_CHECKCONNECT = 0x1004;
	private static final int MESSAGE_HIDESOUNDVIEW = 0x1005;

	/**
	 * Becomes true once updateCamSta has read the camera's capability lists, so they are read only
	 * once.
	 */
	private boolean						  allinfo_done			= false;
	/**
	 * Marks decoding as ended or abandoned. It keeps onStop and the back dialog from tearing down
	 * twice and stops checkConnect from exiting again.
	 */
	private boolean						  decodingEndFlag 		= false;
	/**
	 * Blinking animation shown on the speak button while audio is being sent.
	 */
	private Animation					  animation;
	private TextView					  cameraStaText;
	// **************** Parameter Setting ****************
	private Button 						ResDecButton;
	private Button 						ResIncButton;
	private Button 						FrmrateDecButton;
	private Button 						FrmrateIncButton;
	private Button 						BitrateDecButton;
	private Button 						BitrateIncButton;
	private Button 						ZoomDecButton;
	private Button 						ZoomIncButton;
	private Button 						FlipmirrorDecButton;
	private Button 						FlipmirrorIncButton;
	private Button 						GainDecButton;
	private Button 						GainIncButton;
	private Button 						ExposureDecButton;
	private Button 						ExposureIncButton;
	private ToggleButton AECModeTogButton;
	private TextView 					text_res;
	private TextView 					text_frmrate;
	private TextView 					text_bitrate;
	private TextView 					text_zoom;
	private TextView 					text_flipmirror;
	private TextView 					text_gain;
	private TextView 					text_exposure;
	private TextView					text_aecmode;
	/**
	 * Built by initTimer and scheduled in onResume; stopStatusTimer cancels both timer and task
	 * and sets them to null.
	 */
	private Timer  						upstatus_timer;
	private TimerTask 					upstatus_timertask;
	// ***************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so the title and fullscreen
		// setup comes first.
		super.onCreate(savedInstanceState);
		// remove the title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the display awake while video is on screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// set the screen orientation as landscape
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_singleview);
		
		// Kept for access to the application object; the native bridge itself is taken in initJNI.
		application = (OVWIFICamApp) getApplication();
		
	
		// Must run before any OVJNI call below.
		initJNI();

		// A fresh CameraDevInfo is created when none exists; nativeGetCameraInfoByMac fills it.
		if (m_cameraDevInfo == null)
			m_cameraDevInfo = new CameraDevInfo();
		
		// The launching intent carries the camera's MAC as a long under "mac".
		Bundle myBundle = this.getIntent().getExtras();

		if (myBundle != null) {
			long mac = myBundle.getLong("mac");
			int  cnt;
			// Update the camera device information
			cnt = OVJNI.nativeGetCameraInfoByMac(m_cameraDevInfo, mac);
			
			// A count of zero means the native layer returned no device for this MAC, and the
			// activity is finished.
			if(cnt==0){
				Log.d("ov780wifi","Cannot get device info");
				this.finish();
			}
			
					
			// Retrieve the device setting
			if (m_cameraDevInfo.info_ready==0){				
				// When the device settings are not ready yet, the native layer is asked to
				// retrieve them, and the info is read again; still not ready means the activity is
				// finished.
				OVJNI.nativeRetrieveCameraData(m_cameraDevInfo.mac, null, null);
				// again
				OVJNI.nativeGetCameraInfoByMac(m_cameraDevInfo, m_cameraDevInfo.mac);
				if (m_cameraDevInfo.info_ready==0){
					Log.d("ov780wifi","info_ready == 0");
					this.finish();
				}
			}
		}
		
		
		// initView sets Vout and GLView on m_cameraDevInfo, which startDecoding needs.
		// UpdateUIText reads the settings lists at their indexes, so it comes after
		// initDefaultSetting.
		initView();
		m_cameraDevInfo.initDefaultSetting();// create capture default setting	
		
		UpdateUIText(); 
		
		startDecoding();
		
	}

	/**
	 * Fetches the bridge lazily, only once.
	 */
	private void initJNI() {
		if (OVJNI == null) {
			OVJNI = ((OVWIFICamApp) this.getApplication()).getJNI();
		}
	}

	/**
	 * Binds the renderer to the native video output, sends the current device settings, builds the
	 * status timer and then starts streaming by MAC. The handler also calls this for a reconnect;
	 * initTimer then does nothing because the timer already exists.
	 */
	private void startDecoding() {

		Log.d("ov780wifi","Decoder startDecoding");
		
		// An ip of 0 means no address is known, so nothing is started.
		if (m_cameraDevInfo.ip==0){
			Log.e("ov780wifi","Decoding ipaddr empty");
		}
		else{
			OVJNI.initVout(m_cameraDevInfo.GLView, m_cameraDevInfo.Vout, CAMERA_CHANNEL);
			OVJNI.sendDevSetting(m_cameraDevInfo, CAMERA_CHANNEL);
			cameraStaText.setText("Ready For Connecting...");
			
			initTimer();
			
			// A non-zero result means the start failed. The flag is set so the onStop caused by
			// finish skips endDecoding.
			if(OVJNI.nativeStartByMac(m_cameraDevInfo.mac,CAMERA_CHANNEL)!=0){	
				this.finish();
				decodingEndFlag = true;
			}
		}
		
	}

	/**
	 * A running recording is stopped before the native channel exits.
	 */
	private void endDecoding() {

		if (IsRecording) {
			OVJNI.localsavestop2(CAMERA_CHANNEL);
			IsRecording = false;
			ShowRecLogo();
		}

		OVJNI.nativeExit2(CAMERA_CHANNEL);

	}

	/**
	 * Builds the renderer and all view wiring. Vout shares the native bridge with the activity.
	 */
	private void initView() {

		m_cameraDevInfo.Vout = new Vout(this);
		m_cameraDevInfo.Vout.setJNI(OVJNI);
		
		m_cameraDevInfo.GLView = (GLSurfaceView) findViewById(R.id.surface_view_single);
		m_cameraDevInfo.GLView.setOnTouchListener(this);
		// GLSurfaceView requires setRenderer before setRenderMode.
		m_cameraDevInfo.GLView.setRenderer( m_cameraDevInfo.Vout);
		
		// Frames are drawn only when a render is requested, not continuously.
		m_cameraDevInfo.GLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		m_cameraDevInfo.GLView.setOnClickListener(new View.OnClickListener() {
			// Per-listener click times used to detect a double tap.
			private long	cur_time	= 0;
			private long	last_time	= 0;

			public void onClick(View v) {
				cur_time = System.currentTimeMillis();
				long elips_time = cur_time - last_time;
				last_time = cur_time;
				// a double tap toggles the tool bar and setting box
				if (elips_time < 400) {
					if (m_nVideoUIStat == VIDEOUI_USRVIEW) {
						setVideoUI(VIDEOUI_USROPERATE);
						m_nVideoUIStat = VIDEOUI_USROPERATE;
					} else {
						setVideoUI(VIDEOUI_USRVIEW);
						m_nVideoUIStat = VIDEOUI_USRVIEW;
					}
				}
			}
		});
		

		m_viewCameraToolBar = findViewById(R.id.relativeLayout_toolbar);
		// Background alpha 200 out of 255 makes the toolbar semi-transparent over the video.
		m_viewCameraToolBar.getBackground().setAlpha(200);
		
		m_viewCameraSetting = findViewById(R.id.include_camerasettingbox);
		m_viewCameraSettingSpace = m_viewCameraSetting.findViewById(R.id.linelayout_boxspace);
		m_btCameraSettingArrow = (Button) m_viewCameraSetting.findViewById(R.id.button_boxarrow);
		m_btCameraSettingBar = (Button) m_viewCameraSetting.findViewById(R.id.button_boxbar);
		// The bar toggles the box between its two positions; the arrow drawable shows the
		// direction of the next move.
		m_btCameraSettingBar.setOnClickListener(new View.OnClickListener() {
			
					
			public void onClick(View v) {
				if (m_nSettingBoxStatus == SETTINGBOX_BOTTOM) {
					setCameraSetBoxLoc(SETTINGBOX_TOP);
					m_btCameraSettingArrow.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrow_down));
					
				} else {
					setCameraSetBoxLoc(SETTINGBOX_BOTTOM);
					m_btCameraSettingArrow.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrow_up));					
				}
			}
		});
		// Spacer heights must be known before the first placement at the bottom.
		countSettingBoxLoc();
		setCameraSetBoxLoc(SETTINGBOX_BOTTOM);
		m_textInfo = (TextView) findViewById(R.id.textViewInfo);
		// mode switch button
		buttonMode = (Button) m_viewCameraToolBar.findViewById(R.id.button_mode);
		// Cycles the renderer's display mode through changeDispMode.
		buttonMode.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				changeDispMode();
			}
		});
		// Audio Manager
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Seeds tempVolume so the first touch down snapshots the real stream volume.
		startVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		tempVolume = startVolume;
		// get the Automatic / Manual brightness status
		ContentResolver resolver = getContentResolver();
		// Records the system brightness mode at setup.
		startAutoBright = isAutoBrightness(resolver);
		// 0.003921569 is about 1/255. It maps the system brightness of 0..255 to the window's 0..1
		// scale; for example, 128 gives about 0.502.
		startBrightness = (float) getScreenBrightness(this) * 0.003921569f;
		tempBrightness = startBrightness;
		recButton = (Button) m_viewCameraToolBar.findViewById(R.id.button_record);
		rectime = (TextView) findViewById(R.id.rectime);
		// Clears the recording clock text, because IsRecording is still false here.
		ShowRecLogo();
		recButton.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				record();
			}
		});

		photoButton = (Button)  m_viewCameraToolBar.findViewById(R.id.button_photo);
		photoButton.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				takePhoto();
			}
		});
		
		// Volume
		volumeButton = (Button) m_viewCameraToolBar.findViewById(R.id.button_sound);
		volume_view = this.findViewById(R.id.volume_view);
		volumeSeekBar = (SeekBar) this.findViewById(R.id.seekbar_volume);
		volumeTextView = (TextView) this.findViewById(R.id.volumevalue_textview);
		ImageView volumeImageIcon = (ImageView) this.findViewById(R.id.volume_icon);
		audiomanage=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The volume panel starts hidden; the volume button toggles it.
		volume_view.setVisibility(View.GONE);
		volumeButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (enVolumeViewVisibility == false) {
					volume_view.setVisibility(View.VISIBLE);
					// Showing the panel restarts the inactivity count that the timer uses to hide
					// it.
					noOperationTime = 0;
					enVolumeViewVisibility = true;
				} else {
					volume_view.setVisibility(View.GONE);
					enVolumeViewVisibility = false;
				}
			}
		});
		// The seek bar spans 0..maxVolume. The percentage uses integer division, so 7 of 15 shows
		// "46 %".
		maxVolume = audiomanage.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volumeSeekBar.setMax(maxVolume);
		currentVolume = audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeSeekBar.setProgress(currentVolume);
		volumeTextView.setText(currentVolume*100/maxVolume + " %");
		volumeSeekBar.setOnSeekBarChangeListener(new SoundBarChangeListener());

		
		
		// Create animation
		animation = new AlphaAnimation(1, 0);
		// The alpha goes from 1 to 0 over 500 ms and reverses forever, giving a blink cycle of one
		// second.
		animation.setDuration(500);// set time
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		
		Button speakButton = (Button) this.findViewById(R.id.button_audioin);
		// Toggles microphone sending. The clicked view is kept in audioView so startSendAudio can
		// stop the blink if the recorder fails to initialise.
		speakButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (isAudioSending == false) {
					audioView = v;
					audioView.startAnimation(animation); // start animation
					isAudioSending = true;
					startSendAudio();
				} else {
					audioView = v;
					audioView.clearAnimation();// stop animation
					isAudioSending = false;
					stopSendAudio();
				}
			}
		});
			
		// Step buttons and value labels inside the setting box; the listeners below connect each
		// pair to its Dec/Inc method.
		ResDecButton = (Button) m_viewCameraSetting.findViewById(R.id.buttonResDec);
		ResIncButton = (Button) m_viewCameraSetting.findViewById(R.id.buttonResInc);
		FrmrateDecButton = (Button) m_viewCameraSetting.findViewById(R.id.buttonFrmrateDec);
		FrmrateIncButton = (Button) m_viewCameraSetting.findViewById(R.id.buttonFrmrateInc);
		BitrateDecButton = (Button) m_viewCameraSetting.findViewById(R.id.buttonBitrateDec);
		BitrateIncButton = (Button) m_viewCameraSetting.findViewById(R.id.buttonBitrateInc);
		ZoomDecButton = (Button) m_viewCameraSetting.findViewById(R.id.buttonZoomDec);
		ZoomIncButton = (Button) m_viewCameraSetting.findViewById(R.id.buttonZoomInc);
		FlipmirrorDecButton = (Button) m_viewCameraSetting.findViewById(R.id.buttonFlipmirrorDec);
		FlipmirrorIncButton = (Button) m_viewCameraSetting.findViewById(R.id.buttonFlipmirrorInc);
		GainDecButton = (Button) m_viewCameraSetting.findViewById(R.id.buttonGainDec);
		GainIncButton = (Button) m_viewCameraSetting.findViewById(R.id.buttonGainInc);
		ExposureDecButton = (Button) m_viewCameraSetting.findViewById(R.id.buttonExposureDec);
		ExposureIncButton = (Button) m_viewCameraSetting.findViewById(R.id.buttonExposureInc);
		AECModeTogButton = (ToggleButton) m_viewCameraSetting.findViewById(R.id.toggleButtonAECMode);
		text_res = (TextView) m_viewCameraSetting.findViewById(R.id.textViewRes);
		text_frmrate = (TextView) m_viewCameraSetting.findViewById(R.id.textViewFrmrate);
		text_bitrate = (TextView) m_viewCameraSetting.findViewById(R.id.textViewBitrate);
		text_zoom = (TextView) m_viewCameraSetting.findViewById(R.id.textViewZoom);
		text_flipmirror = (TextView) m_viewCameraSetting.findViewById(R.id.textViewFlipmirror);
		text_gain = (TextView) m_viewCameraSetting.findViewById(R.id.textViewGain);
		text_exposure = (TextView) m_viewCameraSetting.findViewById(R.id.textViewExposure);
		text_aecmode = (TextView) m_viewCameraSetting.findViewById(R.id.textViewAECMode);
		
		
		
		// Each Dec/Inc method checks its bound, moves the index or value, and pushes it to the
		// camera through the matching Update method.
		ResDecButton.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				ResDec();
			}
		});

		ResIncButton.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				ResInc();
			}
		});

		FrmrateDecButton.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				FrmrateDec();
			}
		});

		FrmrateIncButton.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				FrmrateInc();
			}
		});

		BitrateDecButton.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				BitrateDec();
			}
		});

		BitrateIncButton.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				BitrateInc();
			}
		});

		ZoomDecButton.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				ZoomDec();
			}
		});
		
		ZoomIncButton.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				ZoomInc();
			}
		});

		FlipmirrorDecButton.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				FlipmirrorDec();
			}
		});
		
		FlipmirrorIncButton.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				FlipmirrorInc();
			}
		});

		GainDecButton.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				GainDec();
			}
		});
		
		GainIncButton.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				GainInc();
			}
		});

		ExposureDecButton.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				ExposureDec();
			}	
		});
		
		ExposureIncButton.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				ExposureInc();
			}
		});

		AECModeTogButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

		@Override
		public void onCheckedChanged(CompoundButton AECModeTogButton, boolean isChecked) {
			
				// Checked means automatic exposure: nativeSetAECtrl2(0) is sent and the manual
				// gain and exposure buttons are disabled. Unchecking only enables them; the camera
				// gets a manual value when ExposureUpdate sends exposure_cur through the same
				// call.
				if(isChecked){	
		    		OVJNI.nativeSetAECtrl2(0, CAMERA_CHANNEL);
		    		text_aecmode.setText("AEC(Auto)");    		
		    		GainDecButton.setEnabled(false);  
		    		GainIncButton.setEnabled(false);
		    		ExposureDecButton.setEnabled(false);
		    		ExposureIncButton.setEnabled(false);
				}
				else{						
		    		text_aecmode.setText("AEC(Manual)");	
		    		GainDecButton.setEnabled(true);  
		    		GainIncButton.setEnabled(true);
		    		ExposureDecButton.setEnabled(true);
		    		ExposureIncButton.setEnabled(true);
				}
			}
		});
		
		
		// Label that shows the native status string and startDecoding's initial message.
		cameraStaText = (TextView) this.findViewById(R.id.cameraStaText);
		Button ledShowButton = (Button) this.findViewById(R.id.button_ledctrl);
		// Shows or hides all eight LED buttons together.
		ledShowButton
				.setOnClickListener(new OnLedShowButtonListener());

		// The button ids map to LED bit numbers 0 to 7 used by lightCtrl.
		ledButton[0] = (Button) this.findViewById(R.id.button_led0);
		ledButton[1] = (Button) this.findViewById(R.id.button_led1);
		ledButton[2] = (Button) this.findViewById(R.id.button_led2);
		ledButton[3] = (Button) this.findViewById(R.id.button_led3);
		ledButton[4] = (Button) this.findViewById(R.id.button_led4);
		ledButton[5] = (Button) this.findViewById(R.id.button_led5);
		ledButton[6] = (Button) this.findViewById(R.id.button_led6);
		ledButton[7] = (Button) this.findViewById(R.id.button_led7);

		// Every LED button starts hidden, with a momentary press/release listener.
		for (int i = 0; i < LEDCNT; i++) {
			ledButton[i].setOnTouchListener(new ledCtrlButtonOnTouch());
			ledButton[i].setVisibility(View.INVISIBLE);
			ledVisibilityStatus = false;// invisible
		}

		// Passes this activity to the native layer through nativeGenJavaCallBack.
		genJavaCallBackFunc();

	}

	
	/**
	 * Measures the bar and the whole box at their natural sizes. The bottom spacer leaves only the
	 * bar on screen, the top spacer leaves the whole box. For example, a screen height of 720, a
	 * bar of 60 and a box of 400 give 660 and 320.
	 */
	private void countSettingBoxLoc() {
		DisplayMetrics dm;
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int scrWidth = dm.widthPixels;
		int scrHeight = dm.heightPixels;
		int widthSpec, heightSpec;
		widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		m_btCameraSettingBar.measure(widthSpec, heightSpec);
		m_viewCameraSetting.measure(widthSpec, heightSpec);
		m_nBoxBottomSpaceHeight = scrHeight - m_btCameraSettingBar.getMeasuredHeight();
		m_nBoxTopSpaceHeight = scrHeight - m_viewCameraSetting.getMeasuredHeight();
	}
	
	/**
	 * Moves the box by changing the height of the spacer above it, and records the new position.
	 */
	private void setCameraSetBoxLoc(int loc) {
		if (loc == SETTINGBOX_BOTTOM) {
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) m_viewCameraSettingSpace.getLayoutParams();
			linearParams.height = m_nBoxBottomSpaceHeight;
			m_viewCameraSettingSpace.setLayoutParams(linearParams);
			m_nSettingBoxStatus = SETTINGBOX_BOTTOM;
		} else {
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) m_viewCameraSettingSpace.getLayoutParams();
			linearParams.height = m_nBoxTopSpaceHeight;
			m_viewCameraSettingSpace.setLayoutParams(linearParams);
			m_nSettingBoxStatus = SETTINGBOX_TOP;
		}
	}

	/**
	 * 0 hides the toolbar and the setting box, 1 shows them; any other value changes nothing.
	 */
	private void setVideoUI(int status) {
		switch (status) {
		case 0:
			m_viewCameraToolBar.setVisibility(View.INVISIBLE);
			m_viewCameraSetting.setVisibility(View.INVISIBLE);
			break;
		case 1:
			m_viewCameraToolBar.setVisibility(View.VISIBLE);
			m_viewCameraSetting.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Slides the view vertically from offset p1 to p2 after a 500 ms delay, over one second with
	 * overshoot. A view animation does not move the real layout bounds, so when it ends the
	 * animation is cleared and the view is relaid at the shifted position.
	 */
	public void moveView(final View view, final float p1, final float p2) {
		int duration = 1000; // 1秒
		int delay = 500; // 0.5秒
		TranslateAnimation animation = new TranslateAnimation( 0, 0, p1, p2);
		animation.setInterpolator(new OvershootInterpolator());
		animation.setDuration(duration);
		animation.setStartOffset(delay);
		animation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}
			
					public void onAnimationRepeat(Animation animation) {
					}
			
					public void onAnimationEnd(Animation animation) {
						view.clearAnimation();
						setViewLocation(view, p1, p2);
					}
			  });	
		view.startAnimation(animation);
	   }
	
	/**
	 * Keeps the size and moves the top edge by p2 - p1; for example, a top of 100 with p1 0 and p2
	 * -50 becomes 50.
	 */
	public void setViewLocation(View view, float p1, float p2) {
		int left = view.getLeft();
		int top = view.getTop() + (int) (p2 - p1);
		int width = view.getWidth();
		int height = view.getHeight();
		view.layout(left, top, left + width, top + height);
	}

	public void onResume() {
		super.onResume();
		// First tick comes 1 s after resume and then every second. As in startDecoding, the timer
		// is only for a camera with an address; after a pause initTimer builds it anew.
		if (m_cameraDevInfo.ip != 0) {
			initTimer();
			upstatus_timer.schedule(upstatus_timertask, 1000, 1000);
		}
	}

	/**
	 * Stops the polling messages while the activity is not in the foreground.
	 */
	public void onPause() {
		super.onPause();
		stopStatusTimer();
	}

	/**
	 * Leaving the screen ends decoding and finishes the activity. The flag makes this happen only
	 * once, also when the back dialog or a failed start has already done it. super.onStop is
	 * always called.
	 */
	public void onStop() {
		if(!decodingEndFlag){
			decodingEndFlag = true;
			endDecoding();// Close  the thread which get the picture and camera socket
			this.finish();
		}
		super.onStop();
	}

	/**
	 * stopSendAudio ends the sending loop and releases the recorder; with no recorder it does
	 * nothing.
	 */
	public void onDestroy() {
		stopStatusTimer();
		stopSendAudio();
		super.onDestroy();
		
	}
	

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down opens the dialog, so holding Back does not stack dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			final String strMsg = String.format("Will you exit the viewing of camera?");
			new AlertDialog.Builder(this)
			.setTitle("Warm Prompt")
			.setMessage(strMsg)
			.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				// OK stops the camera first, unless decoding has already ended, then runs
				// endDecoding and finish half a second later. The flag is set in that same run,
				// before the onStop that finish causes, so onStop skips a second teardown.
				public void onClick(DialogInterface dialog, int which) {
					if(!decodingEndFlag){	
						OVJNI.nativeStopCamera2(CAMERA_CHANNEL);
					}
					
					// A Handler made here posts to the UI thread, so the delayed teardown runs
					// there.
					new Handler().postDelayed(new Runnable(){
					    public void run() {
					    	endDecoding();// Close  the thread which get the picture and camera socket
							finish();
							decodingEndFlag = true;	        	
					    }
					 }, 500);
				}
				
			}).show();
			// consumed, so the default back handling does not close the view behind the dialog
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * A scheduled task cannot be scheduled again, so the timer and its task are dropped; the next
	 * initTimer builds both anew.
	 */
	private void stopStatusTimer() {
		// The timer and task are created together in initTimer, so one null check covers both.
		if (upstatus_timertask != null) {
			upstatus_timer.cancel();
			upstatus_timer = null;
			upstatus_timertask.cancel();
			upstatus_timertask = null;
		}
	}

	/**
	 * Builds the timer and task only when none exist; scheduling is done by onResume. The task
	 * runs on the Timer's own thread, so it only posts messages and m_handler does the view work
	 * on the UI thread.
	 */
	private void initTimer() {
		if (upstatus_timer == null) {
			upstatus_timer = new Timer();
			upstatus_timertask = new TimerTask() {
			  public void run() {
	
				camstaMessage = Message.obtain();
				camstaMessage.what = MESSAGE_UPDATECAMSTA; // 消息(一个整型值,用于表示消息的编号)
				m_handler.sendMessage(camstaMessage);
				rectimeMessage = Message.obtain();
				rectimeMessage.what = MESSAGE_UPDATERECTIME; // 消息(一个整型值,用于表示消息的编号)
				m_handler.sendMessage(rectimeMessage);
				checkConnMessage = Message.obtain();
				checkConnMessage.what = MESSAGE_CHECKCONNECT; // 消息(一个整型值,用于表示消息的编号)
				m_handler.sendMessage(checkConnMessage);
				
				// The timer ticks once per second, so the hide message follows the 7th tick
				// without volume activity. The handler resets the count and flag, so only one hide
				// message is sent.
				if (enVolumeViewVisibility) {
					noOperationTime++;
					if (noOperationTime > 6) {
						hideSoundViewMessage = Message.obtain();
						hideSoundViewMessage.what = MESSAGE_HIDESOUNDVIEW; // 消息(一个整型值,用于表示消息的编号)
						m_handler.sendMessage(hideSoundViewMessage);
					}
				}
			  }
			};
		}
	}

	/**
	 * Runs on each timer tick. Once the native layer reports all info ready, it reads the frame
	 * rate (list 1), resolution (list 0) and bitrate (list 2) lists and the flip/mirror range, one
	 * time only. On every tick it refreshes the status text when the native string has changed.
	 */
	private void updateCamSta() {
		int ret = 0,cnt = 0;
		String str;

		if (!allinfo_done) {
			ret = OVJNI.nativeAllinfoDone2(CAMERA_CHANNEL);
			if (ret != 0) {
				// Get Frame Rate list
				int framerate;
				cnt = OVJNI.nativeAllinfoGetCnt(CAMERA_CHANNEL, 1);
				if (cnt > 0) {
					m_cameraDevInfo.frmrateList.clear();
					m_cameraDevInfo.frmrate_index = 0;
					for (int i = 0; i < cnt; i++) {
						framerate = OVJNI.nativeAllinfoGetList(CAMERA_CHANNEL, 1, i);
						m_cameraDevInfo.frmrateList.add(framerate);
						// The index of the entry equal to the default; it stays 0 when none
						// matches.
						if (framerate == m_cameraDevInfo.def_framerate) {
							m_cameraDevInfo.frmrate_index = i;
						}
					}
					// Sort the frame rate list from low to high
					if (cnt > 1) {
						// Only the first pair is compared. A list delivered high to low is sorted
						// ascending, and the default's index is found again because positions
						// moved. For example, [30,25,15] with default 15 gives index 2, and after
						// sorting [15,25,30] it gives index 0.
						if (m_cameraDevInfo.frmrateList.get(0) > m_cameraDevInfo.frmrateList.get(1)) {
							Collections.sort(m_cameraDevInfo.frmrateList);
							for (int i = 0; i < cnt; i++) {
								framerate = m_cameraDevInfo.frmrateList.get(i);
								if (framerate == m_cameraDevInfo.def_framerate) {
									m_cameraDevInfo.frmrate_index = i;
								}
							}
						}
					}					
				// list init for failure case
				} else {
					// An empty or failed list falls back to CameraDevInfo's default list, so the
					// indexed reads elsewhere still have entries.
					m_cameraDevInfo.frmrateList_InitDef();
				}

				// Get Resolution list
				int resolution;
				cnt = OVJNI.nativeAllinfoGetCnt(CAMERA_CHANNEL, 0);
				if (cnt > 0) {
					m_cameraDevInfo.resList.clear();
					m_cameraDevInfo.res_index = 0;
					for (int i = 0; i < cnt; i++) {
						resolution = OVJNI.nativeAllinfoGetList(CAMERA_CHANNEL,0, i);
						m_cameraDevInfo.resList.add(resolution);
						// Resolutions are packed as width << 16 | height; 640x480 is 41943520.
						if (resolution == ((m_cameraDevInfo.def_width << 16)
								| m_cameraDevInfo.def_height)) {
							m_cameraDevInfo.res_index = i;
						}
					}
					// Sort the resolution list from low to high
					if (cnt > 1) {
						if (m_cameraDevInfo.resList.get(0) > m_cameraDevInfo.resList.get(1)) {
							Collections.sort(m_cameraDevInfo.resList);
							for (int i = 0; i < cnt; i++) {
								resolution = m_cameraDevInfo.resList.get(i);
								if (resolution == ((m_cameraDevInfo.def_width << 16) | m_cameraDevInfo.def_height)) {
									m_cameraDevInfo.res_index = i;
								}
							}
						}
					}	
					// list init for failure case
				} else {
					m_cameraDevInfo.resList_InitDef();
				}

				// Get Bit Rate list
				int bitrate;
				cnt = OVJNI.nativeAllinfoGetCnt(CAMERA_CHANNEL, 2);
				if (cnt > 0) {
					// The default bitrate is read from the camera here; frame rate and resolution
					// are compared against def_ values already in CameraDevInfo.
					m_cameraDevInfo.def_bitrate = OVJNI.nativeAllinfoGetDef(CAMERA_CHANNEL, 2);
					m_cameraDevInfo.bitrateList.clear();
					m_cameraDevInfo.bitrate_index = 0;
					for (int i = 0; i < cnt; i++) {
						bitrate = OVJNI.nativeAllinfoGetList(CAMERA_CHANNEL,2, i);
						m_cameraDevInfo.bitrateList.add(bitrate);
						if (bitrate == m_cameraDevInfo.def_bitrate) {
							m_cameraDevInfo.bitrate_index = i;
						}
					}
					// Sort the bit rate list from low to high
					if (cnt > 1) {
						if (m_cameraDevInfo.bitrateList.get(0) > m_cameraDevInfo.bitrateList.get(1)) {
							Collections.sort(m_cameraDevInfo.bitrateList);
							for (int i = 0; i < cnt; i++) {
								bitrate = m_cameraDevInfo.bitrateList.get(i);
								if (bitrate == m_cameraDevInfo.def_bitrate) {
									m_cameraDevInfo.bitrate_index = i;
								}
							}
						}
					}
					// list init for failure case
				} else {
					m_cameraDevInfo.bitrateList_InitDef();
				}

				// flip/mirror range: min in bits 24-31, max in bits 16-23
				int fm = OVJNI.nativeAllinfoGetEffect(CAMERA_CHANNEL, 32);
				// A result of 0 keeps the existing bounds. Masking with 0xFF removes sign bits
				// from the shift; for example, 0x00030000 gives min 0 and max 3.
				if (fm != 0) {
					m_cameraDevInfo.flipmirror_min = (fm >> 24) & 0xFF;
					m_cameraDevInfo.flipmirror_max = (fm >> 16) & 0xFF;
				}
				Log.d("ov780wifi", String.format("flipmirror:%d-%d",m_cameraDevInfo.flipmirror_min,m_cameraDevInfo.flipmirror_max));

				// Mark that all settings have been received
				allinfo_done = true;
			}
		}

		// The string is fetched only when the native flag reports a change; a null or empty string
		// keeps the previous text.
		ret = OVJNI.nativeStringChanged2(CAMERA_CHANNEL);// Status change flag
		if (ret != 0) {// status changed
			str = OVJNI.nativeGetString2(CAMERA_CHANNEL);// Get camera status information
																				// : get,change,connect…
			if (str != null && str.length() > 0) {
				cameraStaText.setText(str);
			}
		}
	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		// Needs at least two pointers in the event.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		// The midpoint is the average of the first two pointers' coordinates.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * The masked action ignores the pointer index, so second-finger down and up events match their
	 * cases. Returning false leaves the event to the view's own handling, which is how the click
	 * listener still sees taps.
	 */
	@SuppressLint("FloatMath")
	
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// The drag baseline is taken and the current volume and brightness are snapshot, so
			// edge drags change them relative to where the touch began.
			start.set(event.getX(), event.getY());
			mode = DRAG;
			currentVolume = tempVolume;
			currentBrightness = tempBrightness;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one of two fingers commits the pinch; mode NONE makes the final up simply
			// consumed.
			mode = NONE;
			endzoom();
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A pinch starts only when the fingers are more than 10 px apart; otherwise mode stays
			// DRAG. A drag already in progress is committed first.
			scale = 1.0f;
			oldDist = spacing(event);
			if (oldDist > 10f) {
				midPoint(mid, event);
				mode = ZOOM;
				beginzoom();
			}
			return OnDragEnd();
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// Moves within 10 px of the start are ignored, so a tap does not become a drag.
				float x = event.getX() - start.x;
				float y = event.getY() - start.y;
				if (FloatMath.sqrt(x * x + y * y) > 10f) {
					OnDrag(x, y);
					return true;
				}
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					// The pinch factor is relative to the spacing at pinch start; 200 px growing
					// to 300 px gives 1.5.
					scale = newDist / oldDist;
					zoomdisplay(scale);
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// OnDragEnd returns false when no drag passed 10 px, so a plain tap is passed on to
			// click handling.
			if( mode == ZOOM ){
				endzoom(); 
				return true;
			}else if( mode == DRAG ){ 
				return OnDragEnd(); 
			}
			else if(mode == NONE){
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * The area is chosen again from the same start point, so the end handler matches the one
	 * OnDrag used.
	 */
	private boolean OnDragEnd() {
		if (IsDraged) {
			IsDraged = false;
			switch (IsInRect()) {
			case 0:
				OnPanEnd();
				break;
			case 1:
				OnVolEnd();
				break;
			case 2:
				OnBrightnessEnd();
				break;
			}
			return true;
		}
		return false;
	}

	private void OnBrightnessEnd() {
	}

	private void OnVolEnd() {
	}

	/**
	 * Adds the live drag offset into the stored offset and zeroes it, so the next drag continues
	 * from the new position.
	 */
	private void OnPanEnd() {
		m_cameraDevInfo.Vout.lastxoff += m_cameraDevInfo.Vout.mxoffset;
		m_cameraDevInfo.Vout.lastyoff += m_cameraDevInfo.Vout.myoffset;
		m_cameraDevInfo.Vout.mxoffset = m_cameraDevInfo.Vout.myoffset = 0;
	}

	/**
	 * Sends each move to the handler for the area where the touch began.
	 */
	private void OnDrag(float x, float y) {
		IsDraged = true;
		switch (IsInRect()) {
		case 0:
			OnPan(x, y);
			break;
		case 1:
			OnVol(x, y);
			break;
		case 2:
			OnBrightness(x, y);
			break;
		}
	}

	@SuppressLint("FloatMath")
	private void OnBrightness(float x, float y) {
		// Dragging up (negative y) brightens; 500 px spans the full scale, so a 250 px upward drag
		// from 0.5 reaches 1.0. The value is clamped to 0.004..1.0.
		tempBrightness = currentBrightness - y / 500.0f;
		if (tempBrightness > 1.0f)
			tempBrightness = 1.0f;
		
		if (tempBrightness < 0.004f)
			tempBrightness = 0.004f;
		
		String outtext = String.valueOf(tempBrightness);
		m_textInfo.setText(outtext);
		
		setBrightness(this, tempBrightness);
	}

	private void OnVol(float x, float y) {
		// A 400 px drag spans the full volume range. For example, with max 15, a start of 5 and
		// 200 px upward, 5 - (int)(-7.5) = 12; the result is clamped to 0..max.
		maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		tempVolume = currentVolume - (int) (y / 400.0f * maxVolume);
		if (tempVolume > maxVolume)
			tempVolume = maxVolume;
		if (tempVolume < 0)
			tempVolume = 0;
		
		String outtext = String.valueOf(tempVolume);
		m_textInfo.setText(outtext);
		// Flags 0 change the volume without showing the system volume UI.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, tempVolume,0);
	}

	private void OnPan(float x, float y) {
		// The offset is relative to the drag start; IsPan signals the renderer that a pan is
		// active.
		m_cameraDevInfo.Vout.mxoffset = x;
		m_cameraDevInfo.Vout.myoffset = y;
		m_cameraDevInfo.Vout.IsPan = true;
	}

	/* 2: left edge (brightness), 1: right edge (volume), 0: pan */
	private int IsInRect() {
		// The left 10% of the surface width controls brightness and the right 10% controls volume;
		// for example, at width 1280, x below 128 gives 2, x above 1152 gives 1, anything else
		// pans.
		return (start.x < 0.1 * m_cameraDevInfo.Vout.surfaceWidth) ? 2 : (start.x > 0.9 * m_cameraDevInfo.Vout.surfaceWidth ? 1 : 0);
	}

	/**
	 * zoomscale is the live pinch factor applied on top of the committed zoomedscale, and the
	 * product is clamped. For example, zoomedscale 2 with a pinch of 0.2 gives 0.4, below 0.5, so
	 * zoomscale becomes 0.25 and the text shows 50%.
	 */
	private void zoomdisplay(float zoomscale) {
		final float minZoom = 0.5f;
		float maxZoom;
		if (m_cameraDevInfo.Vout.bestRatio != 0)
			maxZoom = 32f / m_cameraDevInfo.Vout.bestRatio;
		else
			maxZoom = 32.0f;
		// Before the renderer has set bestRatio the bound below is maxZoom itself.
		float ratio = (m_cameraDevInfo.Vout.bestRatio != 0) ? m_cameraDevInfo.Vout.bestRatio : 1.0f;
		lastscale = zoomscale;
		m_cameraDevInfo.Vout.zoomscale = lastscale;
		if( ( lastscale * m_cameraDevInfo.Vout.zoomedscale ) < minZoom ){ 
			m_cameraDevInfo.Vout.zoomscale = minZoom / m_cameraDevInfo.Vout.zoomedscale;
		}
		// maxZoom*ratio works out to 32, so the combined committed-times-pinch scale is kept
		// between 0.5 and 32 (50% to 3200%).
		if( (lastscale * m_cameraDevInfo.Vout.zoomedscale) > (maxZoom*ratio ) ){
			m_cameraDevInfo.Vout.zoomscale = ( maxZoom*ratio) / m_cameraDevInfo.Vout.zoomedscale;
		}
		int zoomratio = (int)( m_cameraDevInfo.Vout.zoomedscale * m_cameraDevInfo.Vout.zoomscale * 100.0f );
		// Mode 3 lies outside changeDispMode's 0..2 cycle; chgdispmode tells the renderer to apply
		// the mode. From 3, the next mode button press gives (3+1)%3 = 1.
		m_cameraDevInfo.Vout.dispmode = 3;
		m_cameraDevInfo.Vout.chgdispmode = true;
		m_textInfo.setText("Zoomed " + zoomratio + "%");
	}

	/**
	 * Resets the last pinch factor at the start of a pinch.
	 */
	private void beginzoom() {
		lastscale = 1.0f;
	}

	/**
	 * Folds the live pinch factor into zoomedscale and resets it to 1. In TriVGA mode the stored x
	 * offset is scaled by the same ratio; going from 1 to 2 doubles lastxoff.
	 */
	private void endzoom() {
		float old_zoomedscale = m_cameraDevInfo.Vout.zoomedscale;
		m_cameraDevInfo.Vout.zoomedscale *= m_cameraDevInfo.Vout.zoomscale;
		m_cameraDevInfo.Vout.zoomscale = 1.0f;
		// TriVGA mode need process RGB crop rectangle
		if (m_cameraDevInfo.Vout.IsTriVga) {
			m_cameraDevInfo.Vout.lastxoff *= m_cameraDevInfo.Vout.zoomedscale
					/ old_zoomedscale;
		}
	}


	/* check brightness mode , automatic or manual */
	public static boolean isAutoBrightness(ContentResolver aContentResolver) {
		// Returns false when the setting is missing.
		boolean automicBrightness = false;
		try {
			automicBrightness = Settings.System.getInt(aContentResolver,
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC ? true
					: false;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return automicBrightness;
	}

	/* get current brightness */
	public static int getScreenBrightness(Activity activity) {
		
		// Returns 0 when the setting cannot be read.
		int nowBrightnessValue = 0;
		ContentResolver resolver = activity.getContentResolver();
		try {
			nowBrightnessValue = android.provider.Settings.System.getInt(
					resolver, Settings.System.SCREEN_BRIGHTNESS);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return nowBrightnessValue;
	}
	
	/* set current windows brightness */
	public static void setBrightness(Activity activity, float brightness) {
		// Changes only this window's brightness; the system setting stays as it is.
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = Float.valueOf(brightness);
		// Apply the brightness changes to the window
		activity.getWindow().setAttributes(lp);
	}
	
	/* stop automatic */
		public static void stopAutoBrightness(Activity activity) {
			// Writes the system-wide brightness mode, which needs permission to write system
			// settings.
			Settings.System.putInt(activity.getContentResolver(),
			Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		}
		/* start automatic */
		public static void startAutoBrightness(Button.OnClickListener ButtonLis, Activity activity) {
			// Switches the system-wide brightness mode back to automatic.
			Settings.System.putInt(activity.getContentResolver(),
			Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		}


	private void record() {
		// Toggles recording; stopping also clears the clock text.
		if (IsRecording) {
			OVJNI.localsavestop2(CAMERA_CHANNEL);
			IsRecording = false;
			ShowRecLogo();
		} else {		
			// The file path is /OV/video/OV followed by year-month-day_hour-minute-second with
			// zero padding and no extension, under external storage; for example, 9:05:07 becomes
			// 09-05-07.
			Calendar c = Calendar.getInstance();
			int Year = c.get(Calendar.YEAR);
			int Month = c.get(Calendar.MONTH) + 1;
			int Day = c.get(Calendar.DAY_OF_MONTH);
			int Hour = c.get(Calendar.HOUR_OF_DAY);
			int Minute = c.get(Calendar.MINUTE);
			int Second = c.get(Calendar.SECOND);
			StringBuilder sb = new StringBuilder();
			sb.append("/OV" + "/video/"
					+ "OV").append(Year).append("-");
			if (Month < 10)
				sb.append(0);
			sb.append(Month).append("-");
			if (Day < 10)
				sb.append(0);
			sb.append(Day).append("_");
			if (Hour < 10)
				sb.append(0);
			sb.append(Hour).append("-");
			if (Minute < 10)
				sb.append(0);
			sb.append(Minute).append("-");
			if (Second < 10)
				sb.append(0);
			sb.append(Second);
			// The recorder is set up with the frame rate currently selected in the list before it
			// starts writing.
			int framerate = m_cameraDevInfo.frmrateList.get(m_cameraDevInfo.frmrate_index);
			OVJNI.localsaveinit2(framerate, CAMERA_CHANNEL);
			OVJNI.localsavestart2(Environment.getExternalStorageDirectory() + sb.toString(), CAMERA_CHANNEL);
			// The clock restarts at zero; ShowRecLogo shows 00:00:00 and each timer tick advances
			// it.
			mRecSecond = 0;
			mRecMinute = 0;
			mRecHour = 0;
			IsRecording = true;
			ShowRecLogo();
		}
	}

	private void ShowRecLogo() {
		if (IsRecording) {
			rectime.setText("00:00:00");
		} else {
			rectime.setText("");
		}
	}

	/**
	 * Runs once per timer tick, so each call adds one second with carries; 00:59:59 becomes
	 * 01:00:00. Hours are not wrapped.
	 */
	private void updateRectime() {
		if (IsRecording) {
			mRecSecond++;
			if (mRecSecond == 60) {
				mRecSecond = 0;
				mRecMinute++;
				if (mRecMinute == 60) {
					mRecMinute = 0;
					mRecHour++;
				}
			}
			StringBuilder sb = new StringBuilder();
			if (mRecHour < 10)
				sb.append(0);
			sb.append(mRecHour).append(":");
			if (mRecMinute < 10)
				sb.append(0);
			sb.append(mRecMinute).append(":");
			if (mRecSecond < 10)
				sb.append(0);
			sb.append(mRecSecond);
			rectime.setText(sb.toString());
		}
	}

	private void takePhoto() {

		// The name follows record's pattern under /OV/image/ with a .jpg extension.
		Calendar c = Calendar.getInstance();
		int Year = c.get(Calendar.YEAR);
		int Month = c.get(Calendar.MONTH) + 1;
		int Day = c.get(Calendar.DAY_OF_MONTH);
		int Hour = c.get(Calendar.HOUR_OF_DAY);
		int Minute = c.get(Calendar.MINUTE);
		int Second = c.get(Calendar.SECOND);
		StringBuilder sb = new StringBuilder();
		sb.append("/OV" + "/image/"
				+ "OV").append(Year).append("-");
		if (Month < 10)
			sb.append(0);
		sb.append(Month).append("-");
		if (Day < 10)
			sb.append(0);
		sb.append(Day).append("_");
		if (Hour < 10)
			sb.append(0);
		sb.append(Hour).append("-");
		if (Minute < 10)
			sb.append(0);
		sb.append(Minute).append("-");
		if (Second < 10)
			sb.append(0);
		sb.append(Second);
		// The capture size comes from the currently selected resolution, not from the renderer.
		int new_res = m_cameraDevInfo.resList.get(m_cameraDevInfo.res_index);
		int width = (new_res >> 16) & 0xFFFF;
		int height = new_res & 0xFFFF;

		RGBToJPEG rgbCompress = new RGBToJPEG();
		// Two bytes per pixel plus 66 more, with 66 also passed to nativeGetVBuffer as its offset;
		// 640x480 needs 614466 bytes. The buffer is then compressed to JPEG at the path shown in
		// the toast.
		byte bmp565[] = new byte[width * height * 2 + 66];

		OVJNI.nativeGetVBuffer(CAMERA_CHANNEL,bmp565, 66, width, height);
		rgbCompress.compress(bmp565, width, height,Environment.getExternalStorageDirectory() + sb.toString() + ".jpg");

		Log.d("ov780wifi","take photo" + Environment.getExternalStorageDirectory() + sb.toString() + ".jpg");
		Toast.makeText(getApplicationContext(),Environment.getExternalStorageDirectory() + sb.toString() + ".jpg", Toast.LENGTH_SHORT).show();
	}

	/* Audio sending */
	private volatile boolean isAudioSending = false;
	/**
	 * Set by initAudioRecord, rounded up to whole encoder blocks; sendAudio reads this many bytes
	 * at a time.
	 */
	private int bufferSizeInBytes = 0;
	private AudioRecord audioRecord;
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;// data
	/**
	 * The microphone is captured at 11025 Hz, mono, 16-bit PCM.
	 */
	private static int sampleRateInHz = 11025;// sample rate
	private static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;// record format: Mono
	private int audioSource = MediaRecorder.AudioSource.MIC;// Source 
	/**
	 * Allocated on first send and dropped by stopSendAudio.
	 */
	private static byte[] m_buffAudioPCM = null;// temp data buffer
	private View audioView;
	
	// send audio operate
	public void startSendAudio() {
		// The camera is switched to full duplex before the recorder state is checked. If the
		// recorder fails to initialise, the blink is stopped and stopSendAudio switches back to
		// half duplex. Otherwise the encoder is initialised, capture starts, and a separate thread
		// runs the send loop.
		initAudioRecord();
		OVJNI.nativeSetDuplexAudio(CAMERA_CHANNEL, 2);// full-duplex	
		if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			OVJNI.nativeAudioEncInit(m_cameraDevInfo.audio_imaqt);
			audioRecord.startRecording();
			new Thread(new AudioSendingThread()).start();
		} else {
			audioView.clearAnimation();
			stopSendAudio();
		}
	}

	public void sendAudio() {

		// The buffer size comes from the initAudioRecord call made just before.
		if (m_buffAudioPCM == null) {
			m_buffAudioPCM = new byte[bufferSizeInBytes];
		}
		// Runs on AudioSendingThread until isAudioSending is cleared; stopSendAudio clears it
		// before stopping the recorder and dropping both fields, so the loop keeps its own
		// references.
		AudioRecord recorder = audioRecord;
		byte[] buffer = m_buffAudioPCM;
		while (isAudioSending) {
			int size = recorder.read(buffer, 0, bufferSizeInBytes);
			// Only positive byte counts are encoded and sent; zero or negative read results are
			// skipped.
			if (size > 0) {
				OVJNI.nativeAudioEnc(CAMERA_CHANNEL, buffer, size,m_cameraDevInfo.audio_imaqt);
			}
		}
	}

	public void stopSendAudio() {
		// Does nothing when no recorder exists. The flag is cleared first so the send loop ends on
		// its next check.
		if (audioRecord != null) {
			isAudioSending = false;
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				audioRecord.stop();
			}
			audioRecord.release();
			audioRecord = null;
			m_buffAudioPCM = null;
            OVJNI.nativeAudioDecodeInit(m_cameraDevInfo.audio_imaqt);// clear iMA buffer
			OVJNI.nativeSetDuplexAudio(CAMERA_CHANNEL, 1);// half-duplex
		}
	}

	/**
	 * Runs sendAudio off the UI thread, because reads block.
	 */
	class AudioSendingThread implements Runnable {
		public void run() {
			sendAudio();
		}
	}

	private void initAudioRecord() {
		// Starts at 4 encoder blocks and adds one block until the platform minimum is covered.
		// Blocks are 505 or 512 samples of 2 bytes. With a minimum of 4096, IMA gives 4040 and
		// then 5050, and QT IMA stays at 4096.
		bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
				channelConfig, audioFormat);
		Log.d("ov780wifi","audio buffer size-min:" + bufferSizeInBytes);
		int minsize;
		final int imablock_pcmbyte = 505 * 2;
		final int imaqtblock_pcmbyte = 512 * 2;
		
		// round the buffer up to whole encoder blocks
		if (m_cameraDevInfo.audio_imaqt == OVWIFICamApp.AUDIO_ADPCM_QT_IMA) {
			minsize = 4 * imaqtblock_pcmbyte;
		} else {
			minsize = 4 * imablock_pcmbyte;
		}
		
		while (minsize < bufferSizeInBytes) {
			if (m_cameraDevInfo.audio_imaqt == OVWIFICamApp.AUDIO_ADPCM_QT_IMA) {
				minsize += imaqtblock_pcmbyte;
			} else {
				minsize += imablock_pcmbyte;
			}
		}
		bufferSizeInBytes = minsize;
		Log.d("ov780wifi","audio buffer size-cur:" + bufferSizeInBytes);
		audioRecord = new AudioRecord(audioSource, sampleRateInHz,
				channelConfig, audioFormat, bufferSizeInBytes);
	}

	private final class SoundBarChangeListener implements SeekBar.OnSeekBarChangeListener {

		/**
		 * The stream volume is set, then read back, and the seek bar and percentage show the value
		 * actually applied. Any change resets the panel's inactivity count.
		 */
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC,
					progress,0);
			currentVolume = audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC);
			volumeSeekBar.setProgress(currentVolume);
			volumeTextView.setText(currentVolume*100/maxVolume + " %");
			noOperationTime = 0;
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	private void changeDispMode() {
		// Cycles 0 Best fit, 1 Stretched, 2 Original size, and flags the renderer to apply it.
		m_cameraDevInfo.Vout.dispmode = (m_cameraDevInfo.Vout.dispmode + 1) % 3;
		String[] modeText = { "Best fit", "Stretched", "Original size" };
		m_textInfo.setText(modeText[m_cameraDevInfo.Vout.dispmode]);
		m_cameraDevInfo.Vout.chgdispmode = true;
	}

	/* Start of camera parameter menu control */
	private void ResUpdate() {
		// Unpacks the selected resolution, for example 41943520 into 640*480, sends it and updates
		// the label.
		int new_res = m_cameraDevInfo.resList.get(m_cameraDevInfo.res_index);
		int width = (new_res >> 16) & 0xFFFF;
		int height = new_res & 0xFFFF;
		OVJNI.nativeSetRes2(width, height, CAMERA_CHANNEL);
		text_res.setText(String.format("%d*%d", width, height));
	}

	private void ResDec() {
		// Each Dec/Inc step happens only inside the list bounds, so an index never leaves the
		// list.
		if (m_cameraDevInfo.res_index > 0) {
			m_cameraDevInfo.res_index--;
			ResUpdate();
		}
	}

	private void ResInc() {
		if (m_cameraDevInfo.res_index < m_cameraDevInfo.resList.size() - 1) {
			m_cameraDevInfo.res_index++;
			ResUpdate();
		}
	}

	private void FrmrateUpdate() {
		// Sends the frame rate at the current index and shows it.
		int framerate = m_cameraDevInfo.frmrateList.get(m_cameraDevInfo.frmrate_index);
		OVJNI.nativeSetFrmrate2(framerate, CAMERA_CHANNEL);
		text_frmrate.setText(String.format("%d", framerate));
	}

	private void FrmrateDec() {
		if (m_cameraDevInfo.frmrate_index > 0) {
			m_cameraDevInfo.frmrate_index--;
			FrmrateUpdate();
		}
	}

	private void FrmrateInc() {
		if (m_cameraDevInfo.frmrate_index < m_cameraDevInfo.frmrateList
				.size() - 1) {
			m_cameraDevInfo.frmrate_index++;
			FrmrateUpdate();
		}
	}

	private void BitrateUpdate() {
		// Sends the bitrate at the current index and shows it.
		int bitrate = m_cameraDevInfo.bitrateList
				.get(m_cameraDevInfo.bitrate_index);
		OVJNI.nativeSetBitrate2(bitrate, CAMERA_CHANNEL);
		text_bitrate.setText(String.format("%d", bitrate));
	}

	private void BitrateDec() {
		if (m_cameraDevInfo.bitrate_index > 0) {
			m_cameraDevInfo.bitrate_index--;
			BitrateUpdate();
		}
	}

	private void BitrateInc() {
		if (m_cameraDevInfo.bitrate_index < m_cameraDevInfo.bitrateList
				.size() - 1) {
			m_cameraDevInfo.bitrate_index++;
			BitrateUpdate();
		}
	}

	private void ZoomUpdate() {
		// Sends the zoom step and shows it.
		OVJNI.nativeSetZoom2(m_cameraDevInfo.zoom_index, CAMERA_CHANNEL);
		text_zoom.setText(String.format("%d", m_cameraDevInfo.zoom_index));
	}

	private void ZoomDec() {
		if (m_cameraDevInfo.zoom_index > 0) {
			m_cameraDevInfo.zoom_index--;
			ZoomUpdate();
		}
	}

	private void ZoomInc() {
		// Zoom steps range from 0 to 3.
		if (m_cameraDevInfo.zoom_index < 3) {
			m_cameraDevInfo.zoom_index++;
			ZoomUpdate();
		}
	}

	private void FlipmirrorUpdate() {
		// Sends the flip/mirror value and shows it.
		OVJNI.nativeSetFlipmirror2(m_cameraDevInfo.flipmirror_cur, CAMERA_CHANNEL);
		text_flipmirror.setText(String.format("%d",	m_cameraDevInfo.flipmirror_cur));
	}

	private void FlipmirrorDec() {
		// The range is the one read in updateCamSta, or CameraDevInfo's own bounds when none was
		// reported.
		if (m_cameraDevInfo.flipmirror_cur > m_cameraDevInfo.flipmirror_min) {
			m_cameraDevInfo.flipmirror_cur--;
			FlipmirrorUpdate();
		}
	}

	private void FlipmirrorInc() {
		if (m_cameraDevInfo.flipmirror_cur < m_cameraDevInfo.flipmirror_max) {
			m_cameraDevInfo.flipmirror_cur++;
			FlipmirrorUpdate();
		}
	}

	private void GainUpdate() {
		// Sends the gain value and shows it.
		OVJNI.nativeSetGain2(m_cameraDevInfo.gain_cur, CAMERA_CHANNEL);
		text_gain.setText(String.format("%d", m_cameraDevInfo.gain_cur));
	}

	private void GainDec() {
		// Gain moves one unit at a time between gain_min and gain_max.
		if (m_cameraDevInfo.gain_cur > m_cameraDevInfo.gain_min) {
			m_cameraDevInfo.gain_cur--;
			GainUpdate();
		}
	}

	private void GainInc() {
		if (m_cameraDevInfo.gain_cur < m_cameraDevInfo.gain_max) {
			m_cameraDevInfo.gain_cur++;
			GainUpdate();
		}
	}

	private void ExposureUpdate() {
		// Sends the exposure value through the AEC control call and shows it.
		OVJNI.nativeSetAECtrl2(m_cameraDevInfo.exposure_cur, CAMERA_CHANNEL);
		text_exposure.setText(String.format("%d", m_cameraDevInfo.exposure_cur));
	}

	private void ExposureDec() {
		int step = 5;
		// Exposure moves in steps of 5 and only when the whole step fits; with min 0 and current
		// 3, pressing down changes nothing.
		if ((m_cameraDevInfo.exposure_cur - step) >= m_cameraDevInfo.exposure_min) {
			m_cameraDevInfo.exposure_cur = m_cameraDevInfo.exposure_cur - step;
			ExposureUpdate();
		}
	}

	private void ExposureInc() {
		int step = 5;
		if ((m_cameraDevInfo.exposure_cur + step) <= m_cameraDevInfo.exposure_max) {
			m_cameraDevInfo.exposure_cur = m_cameraDevInfo.exposure_cur + step;
			ExposureUpdate();
		}
	}
	/* End of camera parameter menu control */
	
	private void UpdateUIText() {
		// Fills every setting label from the current indexes and values and sets automatic
		// exposure on. If the toggle was unchecked, setChecked(true) also fires its listener,
		// which sends nativeSetAECtrl2(0).
		int new_res = m_cameraDevInfo.resList.get(m_cameraDevInfo.res_index);
		final int width = (new_res >> 16) & 0xFFFF;
		final int height = new_res & 0xFFFF;
		text_res.setText(String.format("%d*%d", width,height));
		text_frmrate.setText(String.format("%d", m_cameraDevInfo.frmrateList.get(m_cameraDevInfo.frmrate_index)));
		text_bitrate.setText(String.format("%d", m_cameraDevInfo.bitrateList.get(m_cameraDevInfo.bitrate_index)));
		text_zoom.setText(String.format("%d", m_cameraDevInfo.zoom_index));
		text_flipmirror.setText(String.format("%d", m_cameraDevInfo.flipmirror_cur));
		text_gain.setText(String.format("%d", m_cameraDevInfo.gain_cur));
		text_exposure.setText(String.format("%d", m_cameraDevInfo.exposure_cur));
		text_aecmode.setText("AEC(Auto)");	
		AECModeTogButton.setChecked(true);
		GainDecButton.setEnabled(false);  
		GainIncButton.setEnabled(false);
		ExposureDecButton.setEnabled(false);
		ExposureIncButton.setEnabled(false);
	}
	
	/* Start of the control for LED */
	private static final int LEDCNT = 8;

	/**
	 * Whether the eight LED buttons are currently shown.
	 */
	private boolean ledVisibilityStatus;
	Button[] ledButton = new Button[LEDCNT];

	/**
	 * Bitmask of the LEDs being held down; bit n is LED n.
	 */
	private int LedStatus = 0;

	private final class OnLedShowButtonListener implements
			Button.OnClickListener {

		public void onClick(View v) {
			if (ledVisibilityStatus == false) {
				for (int i = 0; i < LEDCNT; i++) {
					ledButton[i].setVisibility(View.VISIBLE);
				}

				ledVisibilityStatus = true;
			} else {
				for (int i = 0; i < LEDCNT; i++) {
					ledButton[i].setVisibility(View.INVISIBLE);
				}

				ledVisibilityStatus = false;
			}

		}
	}

	private final class ledCtrlButtonOnTouch implements View.OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {

			// Each LED is momentary: on at press, off at release. Returning false leaves the
			// button's own pressed-state handling in place.
			switch (v.getId()) {
			case R.id.button_led0:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lightCtrl(0, true);
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					lightCtrl(0, false);
				}
				break;

			case R.id.button_led1:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lightCtrl(1, true);
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					lightCtrl(1, false);
				}
				break;

			case R.id.button_led2:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lightCtrl(2, true);
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					lightCtrl(2, false);
				}
				break;

			case R.id.button_led3:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lightCtrl(3, true);
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					lightCtrl(3, false);
				}
				break;

			case R.id.button_led4:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lightCtrl(4, true);
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					lightCtrl(4, false);
				}
				break;

			case R.id.button_led5:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lightCtrl(5, true);
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					lightCtrl(5, false);
				}
				break;

			case R.id.button_led6:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lightCtrl(6, true);
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					lightCtrl(6, false);
				}
				break;

			case R.id.button_led7:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lightCtrl(7, true);
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					lightCtrl(7, false);
				}
				break;
			}
			return false;
		}

	}

	public void lightCtrl(int num, Boolean status) {

		// Sets or clears this LED's bit and sends the whole mask. For example, holding LEDs 2 and
		// 5 gives 36, and releasing 2 leaves 32.
		if (status == true)
			LedStatus |= (1 << num);
		else
			LedStatus &= (~(1 << num));

		OVJNI.nativeSetLEDCtrl(CAMERA_CHANNEL, LedStatus);
	}

	public void receiveLedStatus(int led_status) {

		// Does nothing while the LED buttons are hidden, checked on the first one. Otherwise the
		// status goes through m_handler, so the backgrounds change on the handler's thread.
		if (ledButton[0].getVisibility() == View.VISIBLE) {
			Bundle bundle = new Bundle();
			bundle.putInt( "ledstatus", led_status );

			ledMessage = Message.obtain();
			ledMessage.what = MESSAGE_UPDATELED; // 消息(一个整型值,用于表示消息的编号)
			ledMessage.setData( bundle );
			m_handler.sendMessage(ledMessage);
		}

	}

	/* End of the control for LED */

	private void genJavaCallBackFunc() {
		// Passes this activity to the native layer.
		OVJNI.nativeGenJavaCallBack(this);
	}

	private int checkConnect() {
		int ret = 0;
		// A result of 1 means the link was lost. Unless decoding has already ended, the channel is
		// exited and -1 is returned so the handler restarts it.
		ret = OVJNI.nativelinklost2(CAMERA_CHANNEL);
		if (ret == 1 && decodingEndFlag == false) {
			OVJNI.nativeExit2(CAMERA_CHANNEL);
			return -1;
		}

		return 0;
	}
	
	/**
	 * A Handler built without a Looper binds to the thread that creates it, here the activity's UI
	 * thread, so every case below may touch views.
	 */
	private Handler m_handler = new Handler() {
    	
		public void handleMessage(Message msg) {
			switch(msg.what) {
       		case MESSAGE_UPDATECAMSTA: {
       			updateCamSta();			
       			break;
       		}
       		case MESSAGE_UPDATELED: {
       			Bundle m_bundle = msg.getData();
    			int m_LedStatus = m_bundle.getInt("ledstatus");
    			// Bit i of the reported status selects the lit or normal background of LED button
    			// i.
    			for (int i = 0; i < LEDCNT ; i ++)
    				if (((m_LedStatus >> i) & 0x01) == 1)
    					ledButton[i].setBackgroundResource(R.drawable.ledon_bg );
    				else
    					ledButton[i].setBackgroundResource(R.drawable.selector_ledbtn);		
       			break;
       		}
       		case MESSAGE_UPDATERECTIME: {
       			updateRectime();
       			break;
       		}
    		case MESSAGE_CHECKCONNECT: {
    			int checkConnRet = 0;
    			checkConnRet = checkConnect();
    			if (checkConnRet != 0) {
    				Toast.makeText(getApplicationContext(), "re-connect", Toast.LENGTH_LONG).show();   				
    				// Restarts the stream. The existing timer is kept, since initTimer builds a
    				// new one only when none exists.
    				startDecoding();			
    			}
       			break;
       		}
       		case MESSAGE_HIDESOUNDVIEW: {
    			// Hides the volume panel and resets its state, so the timer stops counting until
    			// it is shown again.
    			volume_view.setVisibility(View.GONE);
    			enVolumeViewVisibility = false;
    			noOperationTime=0;
       			break;
       		}
       		
       		default:
       			break;
			}
			super.handleMessage(msg);
		}

	};

}
