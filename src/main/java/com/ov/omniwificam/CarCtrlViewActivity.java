/*
 * Shows the live video of one camera channel on a GL surface and steers a remote car with the
 * accelerometer or with either of two on-screen joysticks, picked from a popup list. onCreate
 * finds the camera by the MAC in the intent, builds the views and starts native decoding. While
 * the activity is resumed, a Timer posts four messages twice a second to m_handler, which runs
 * them on the UI thread: it refreshes the camera status and capability lists, advances the record
 * clock, repeats the last joystick command and checks the link, restarting decoding when the link
 * is lost. The steering handlers write m_nGPIO_y and m_nGPIO_x, send them at once and leave them
 * for the repeat tick. decodingEndFlag records that decoding has already been ended, so onStop and
 * the link check do not end it a second time.
 */
package com.ov.omniwificam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ov.omniwificam.util.ASensorListener;
import com.ov.omniwificam.util.ASensorListener.onSensorListener;
import com.ov.omniwificam.util.CameraDevInfo;
import com.ov.omniwificam.util.Joystick;
import com.ov.omniwificam.util.Joystick.RudderListener;
import com.ov.omniwificam.util.RGBToJPEG;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity's own onTouch is set on the GL view first, but initView replaces it right away with
 * an anonymous listener that turns screen touches into front or back while accelerometer steering
 * is on.
 */
public class CarCtrlViewActivity extends Activity implements OnTouchListener
{
    /**
     * Channel index passed to every native call from this screen; only channel 0 is used here.
     */
    static final int CAMERA_CHANNEL = 0;

    private ASensorListener aSensorListener;
    private Context mContext;
    private Joystick joystick_left;
    private Joystick joystick_right;
    private View backgroundPicView;
    private View layout;
    private PopupWindow mPop;
    private ListView m_listViewPopup;
    private TextView cameraStaText;

    // camera camsta
    private CameraDevInfo m_cameraDevInfo;

    /**
     * Shared JNI object taken from the application in initJNI. It must be set before initView,
     * because the Vout renderer is handed this object there.
     */
    private OVWIFICamJNI OVJNI = null;
    private OVWIFICamApp application;

    // camera rec
    private boolean decodingEndFlag = false;
    private boolean IsRecording = false;
    private TextView rectime;
    private int mRecHour;
    private int mRecMinute;
    private int mRecSecond;
    /**
     * Flips on every record-time tick, so updateRectime runs on every second tick.
     */
    private boolean enUpRectime = false;
    /**
     * True while a joystick is held and has sent a command, false after release. Only
     * joystickCarCtrl sets it, so the repeat tick never resends accelerometer commands.
     */
    private boolean enSendCarCommand = false;
    /**
     * Counts repeat ticks since the last release. It is reset only on joystick release or on the
     * accelerometer stop case, not on each joystick move.
     */
    private int delayThrPeriod = 0;
    // timer ticks to wait before the last car command is repeated
    private static final int DELAYTHROTTLEPERIOD = 2;
    /**
     * Message codes the timer task posts to m_handler; each case in handleMessage handles one of
     * them.
     */
    private static final int MESSAGE_UPDATERECTIME = 4096;
    private static final int MESSAGE_SENDCARCOMMAND = 4097;
    private static final int MESSAGE_UPDATECAMSTA = 4098;
    private static final int MESSAGE_CHECKCONNECT = 4099;

    /**
     * Created as a field while the activity is built on the main thread, so the no-argument
     * Handler binds to the main looper. handleMessage can therefore touch views for messages
     * posted from the Timer thread.
     */
    private Handler m_handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case MESSAGE_UPDATERECTIME:
                    // the timer ticks every 500 ms, so the record time advances on every second tick
                    enUpRectime = (enUpRectime == false) ? true : false;
                    if (enUpRectime)
                        updateRectime();
                    break;
                // With DELAYTHROTTLEPERIOD 2 and a tick every 500 ms, a held joystick's command is
                // first repeated on the third tick (about 1.5 s), then on every tick. The count is
                // pinned at 3, so it never grows without bound while the stick is held.
                case MESSAGE_SENDCARCOMMAND:
                    if (enSendCarCommand) {
                        delayThrPeriod++;
                        if (delayThrPeriod > DELAYTHROTTLEPERIOD) {
                            delayThrPeriod = DELAYTHROTTLEPERIOD + 1;
                            // Forward/back is passed before left/right, the same order used by
                            // every nativeSetNewCarCtrl call in this class.
                            OVJNI.nativeSetNewCarCtrl(CAMERA_CHANNEL, m_nGPIO_y, m_nGPIO_x);
                        }
                    }
                    break;
                case MESSAGE_UPDATECAMSTA:
                    updateCamSta();
                    break;
                // A non-zero result means the link was lost and the channel has just been exited,
                // so the stream is started again. If nativeStartByMac then fails, startDecoding
                // finishes the activity.
                case MESSAGE_CHECKCONNECT:
                    int connectResult = checkConnect();
                    if (connectResult != 0) {
                        Toast.makeText(getApplicationContext(), "re-connect", Toast.LENGTH_LONG).show();
                        startDecoding();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    Message rectimeMessage;
    Message sendCarCommandMessage;
    Message camstaMessage;
    Message checkConnMessage;
    private Timer upstatus_timer;
    private TimerTask upstatus_timertask;
    /**
     * Records which of SETTINGBOX_TOP or SETTINGBOX_BOTTOM the settings box is at; the bar click
     * reads it to choose the other place.
     */
    private int m_nSettingBoxStatus;
    private int SETTINGBOX_TOP = 1;
    private int SETTINGBOX_BOTTOM = 0;
    /**
     * Spacer heights computed once by countSettingBoxLoc. They must be set before
     * setCameraSetBoxLoc is first called.
     */
    private int m_nBoxTopSpaceHeight;
    private int m_nBoxBottomSpaceHeight;
    private View m_viewCameraSetting;
    private View m_viewCameraSettingSpace;
    private Button m_btCameraSettingArrow;
    private Button m_btCameraSettingBar;

    /**
     * Values passed to setVideoUI: VIDEOUI_USRVIEW hides the settings box and VIDEOUI_USROPERATE
     * shows it. The screen starts with the box shown.
     */
    private int VIDEOUI_USRVIEW = 0;
    private int VIDEOUI_USROPERATE = 1;
    private int m_nVideoUIStat = VIDEOUI_USROPERATE;

    private Button ResDecButton, ResIncButton;
    private Button FrmrateDecButton, FrmrateIncButton;
    private Button BitrateDecButton, BitrateIncButton;
    private Button ZoomDecButton, ZoomIncButton;
    private Button FlipmirrorDecButton, FlipmirrorIncButton;
    private TextView text_res, text_frmrate, text_bitrate, text_zoom, text_flipmirror;
    /**
     * Set once the capability lists have been read from the camera; until then updateCamSta asks
     * native code again on every tick.
     */
    private boolean allinfo_done = false;

    /**
     * True only while Accelerometer is the chosen mode; the touch listeners set sensorCtrlFB only
     * when it is true.
     */
    private boolean enSensorCtrl = false;
    /**
     * Holds CARNOACTION, CARFRONT or CARBACK, set by touches and read by sensorCarCtrl to combine
     * with the tilt.
     */
    private int sensorCtrlFB;

    private static final int CARNOACTION = 0;
    private static final int CARFRONT = 1;
    private static final int CARBACK = 2;
    /**
     * Inside this class an unqualified ACTION_UP or ACTION_DOWN means these values (3 and 4), not
     * MotionEvent's; the touch checks name MotionEvent explicitly.
     */
    public static final int ACTION_UP = 3;
    public static final int ACTION_DOWN = 4;
    public static final int ACTION_LEFT = 5;
    public static final int ACTION_RIGHT = 6;
    public static final int ACTION_UPLEFT = 7;
    public static final int ACTION_UPRIGHT = 8;
    public static final int ACTION_DOWNLEFT = 9;
    public static final int ACTION_DOWNRIGHT = 10;
    /**
     * m_nGPIO_y is forward/back (+100 forward, -100 back) and m_nGPIO_x is left/right (-100 left,
     * +100 right). They keep the last command so the repeat tick can resend it.
     */
    private int m_nGPIOCMDIdx, m_nGPIO_x, m_nGPIO_y;

    /**
     * Half of screenWidth splits GL view touches into front (right half) and back (left half) in
     * accelerometer mode.
     */
    private int screenWidth;
    private int screenHeight;

    private SimpleAdapter m_itemSimAdapterPopup = null;
    /**
     * Popup entries in display order; listPopupItemClickListener maps positions 0 to 3 to the same
     * order.
     */
    private ArrayList<HashMap<String, Object>> m_listInfo_popup = new ArrayList<HashMap<String, Object>>();   // 存储item

    /**
     * Order matters. The JNI object is needed to look up the camera and to build Vout, the views
     * must exist before the labels are filled and before startDecoding writes cameraStaText, and
     * the timer is only built here and is first scheduled in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_carctrlview);

        mContext = this;
        application = (OVWIFICamApp) getApplication();

        initJNI();

        if (m_cameraDevInfo == null)
            m_cameraDevInfo = new CameraDevInfo();

        // Without extras, m_cameraDevInfo keeps its constructed values; if its ip is 0,
        // startDecoding only logs and starts nothing.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            long macFromBundle = bundle.getLong("mac");
            OVJNI.nativeGetCameraInfoByMac(m_cameraDevInfo, macFromBundle);
        }

        initView();
        initTimer();
        m_cameraDevInfo.initDefaultSetting();
        UpdateUIText();

        startDecoding();
    }

    private void initJNI()
    {
        if(OVJNI == null)
            OVJNI = ((OVWIFICamApp) getApplication()).getJNI();
    }

    /**
     * Starts the stream only when the camera has a non-zero ip. It wires the video output to the
     * GL view, sends the current settings, sets the display mode and starts the channel by MAC.
     */
    private void startDecoding()
    {
        String str = "";
        int startTaskValue;

        Log.d("ov780wifi", "Decoder startDecoding");
        if (m_cameraDevInfo.ip == 0)
            str = "Decoding ipaddr empty";

        if (str == "") {
            OVJNI.initVout(m_cameraDevInfo.GLView, m_cameraDevInfo.Vout, CAMERA_CHANNEL);
            OVJNI.sendDevSetting(m_cameraDevInfo, CAMERA_CHANNEL);
            changeDispMode();
            cameraStaText.setText("Ready For Connecting...");

            // A non-zero result finishes the activity and marks decoding as ended, so onStop does
            // not call endDecoding for a stream that never started.
            startTaskValue = OVJNI.nativeStartByMac(m_cameraDevInfo.mac, CAMERA_CHANNEL);
            if (startTaskValue != 0) {
                finish();
                decodingEndFlag = true;
            }
        } else {
            Log.e("ov780wifi", str);
        }
    }

    /**
     * Stops any recording on the channel and clears the record time before nativeExit2 shuts the
     * channel down.
     */
    private void endDecoding()
    {
        if (IsRecording) {
            OVJNI.localsavestop2(CAMERA_CHANNEL);
            IsRecording = false;
            ShowRecLogo();
        }

        OVJNI.nativeExit2(CAMERA_CHANNEL);
    }

    /**
     * Called from both onPause and onDestroy; the null check makes the second call do nothing.
     */
    private void stopStatusTimer()
    {
        if(upstatus_timertask!=null)
        {
            // A cancelled Timer cannot be scheduled again, so both the timer and its task are
            // dropped; the next initTimer builds both anew.
            upstatus_timer.cancel();
            upstatus_timer = null;
            upstatus_timertask.cancel();
            upstatus_timertask = null;
        }
    }

    /**
     * Builds the timer and task only when none exists. It does not schedule them; onResume does,
     * so the task created in onCreate is the one scheduled on the first resume.
     */
    private void initTimer()
    {
        if (upstatus_timer == null) {
            upstatus_timer = new Timer();
            // run executes on the Timer's own thread, so it only posts messages and leaves all
            // work to m_handler on the UI thread.
            upstatus_timertask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // Post the periodic status, record time, car command and link check messages
                    camstaMessage = Message.obtain();
                    camstaMessage.what = MESSAGE_UPDATECAMSTA;
                    m_handler.sendMessage(camstaMessage);

                    rectimeMessage = Message.obtain();
                    rectimeMessage.what = MESSAGE_UPDATERECTIME;
                    m_handler.sendMessage(rectimeMessage);

                    sendCarCommandMessage = Message.obtain();
                    sendCarCommandMessage.what = MESSAGE_SENDCARCOMMAND;
                    m_handler.sendMessage(sendCarCommandMessage);

                    checkConnMessage = Message.obtain();
                    checkConnMessage.what = MESSAGE_CHECKCONNECT;
                    m_handler.sendMessage(checkConnMessage);
                }
            };
        }
    }

    private void initView()
    {
        DisplayMetrics dm = new DisplayMetrics();
        dm = getApplicationContext().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        //Video View
        m_cameraDevInfo.Vout = new Vout(this);
        m_cameraDevInfo.Vout.setJNI(OVJNI);
        m_cameraDevInfo.GLView = (GLSurfaceView) findViewById(R.id.surface_view_carctrl);  //for video
        m_cameraDevInfo.GLView.setOnTouchListener(this);
        m_cameraDevInfo.GLView.setRenderer(m_cameraDevInfo.Vout);
        m_cameraDevInfo.GLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Detects a double tap: a click within 400 ms of the previous one toggles the settings
        // box. For example, clicks at 1000 ms and 1300 ms differ by 300 and toggle, while a third
        // click at 1900 ms differs by 600 and does not. The very first click compares with 0, so
        // it never toggles.
        m_cameraDevInfo.GLView.setOnClickListener(new OnClickListener()
        {
            private long cur_time = 0;
            private long last_time = 0;
            private long elips_time = 0;

            @Override
            public void onClick(View v)
            {
                cur_time = System.currentTimeMillis();
                elips_time = cur_time - last_time;
                last_time = cur_time;
                if(elips_time < 400)
                {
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

        // Returning true in accelerometer mode consumes the touch, so the view's click and
        // double-tap handling does not run in that mode. Returning false otherwise lets clicks
        // through.
        m_cameraDevInfo.GLView.setOnTouchListener(new OnTouchListener() {
            private int cur_x = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(enSensorCtrl)
                {
                    if (event.getAction() != MotionEvent.ACTION_UP)
                    {
                        cur_x = (int)event.getX();
                        // getX is relative to the view and is compared with half the display
                        // width; for example, with width 1920 a touch at x 1000 means front and
                        // one at 900 means back.
                        if (cur_x >= screenWidth/2)
                            sensorCtrlFB = CARFRONT;
                        else
                            sensorCtrlFB = CARBACK;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        sensorCtrlFB = CARNOACTION;

                    return true;
                }
                return false;
            }
        });

        // This button opens or closes the popup that picks the steering mode.
        Button ctrlModeButton = (Button) findViewById(R.id.button_sim);
        ctrlModeButton.setOnClickListener(new ctrlModeButtonOnClick());

        // PopupWindow
        layout = LayoutInflater.from(CarCtrlViewActivity.this).inflate(R.layout.popupwindow, null);
        // Each entry is a map with a single "name" key, which the SimpleAdapter binds to
        // popup_itemname.
        HashMap<String, Object> item_popup = new HashMap<String, Object>();
        item_popup.put("name", "Accelerometer");
        m_listInfo_popup.add(item_popup);
        item_popup = new HashMap<String, Object>();
        item_popup.put("name", "Joystick L");
        m_listInfo_popup.add(item_popup);
        item_popup = new HashMap<String, Object>();
        item_popup.put("name", "Joystick R");
        m_listInfo_popup.add(item_popup);
        item_popup = new HashMap<String, Object>();
        item_popup.put("name", "NONE");
        m_listInfo_popup.add(item_popup);
        m_listViewPopup = (ListView) layout.findViewById(R.id.listView_popup);
        m_itemSimAdapterPopup = new SimpleAdapter(CarCtrlViewActivity.this, m_listInfo_popup,
                R.layout.listview_item_popup, new String[]{"name"},
                new int[]{R.id.popup_itemname});
        m_listViewPopup.setAdapter(m_itemSimAdapterPopup);
        m_listViewPopup.setOnItemClickListener(new listPopupItemClickListener());
        // Alpha 150 of 255 makes the list background partly transparent. This needs the list in
        // popupwindow to have a background, or getBackground returns null.
        m_listViewPopup.getBackground().setAlpha(150);
        initPopWindow();

        Button recordButton = (Button) findViewById(R.id.button_record);
        recordButton.setOnClickListener(new recordButtonOnClick());

        rectime = (TextView) findViewById(R.id.car_rectime);
        // rectime must already be looked up; nothing is recording yet, so this clears the record
        // time text.
        ShowRecLogo();

        Button photoButton = (Button) findViewById(R.id.button_photo);
        photoButton.setOnClickListener(new photoButtonOnClick());

        Button multimediaButton = (Button) findViewById(R.id.button_multimediafile);
        // Ends the stream and this screen before opening the file browser at FIRSTPATH. CLEAR_TOP
        // with SINGLE_TOP reuses a FilesActivity already in the task instead of stacking a new
        // one.
        multimediaButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                endDecoding();
                decodingEndFlag = true;
                finish();
                Bundle carctrltofilesBundle = new Bundle();
                Intent carctrltofilesIntent = new Intent();
                carctrltofilesBundle.putString("path", application.FIRSTPATH);
                carctrltofilesIntent.putExtras(carctrltofilesBundle);
                carctrltofilesIntent.setClass(CarCtrlViewActivity.this, FilesActivity.class);
                carctrltofilesIntent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(carctrltofilesIntent);
            }
        });

        backgroundPicView = findViewById(R.id.bgpicture);
        // Both joysticks feed joystickCarCtrl and start hidden until chosen in the popup.
        joystick_left = (Joystick)findViewById(R.id.joystick_left);
        joystick_left.setRudderListener(new RudderListener()
        {
            @Override
            public void onSteeringWheelChanged(Point joystickPoint, int joystickACTION)
            {
                joystickCarCtrl(joystickPoint, joystickACTION);
            }
        });
        joystick_left.stopDraw();   // default invisible
        // While accelerometer steering is on, a touch reported by the left joystick view means
        // back until release; the right joystick view below means front.
        joystick_left.customSetOnTouchListener(new Joystick.customOnTouchListener() {
            @Override
            public void onTouch(MotionEvent event) {
                if(enSensorCtrl)
                {
                    if (event.getAction() != MotionEvent.ACTION_UP)
                    {
                        sensorCtrlFB = CARBACK;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        sensorCtrlFB = CARNOACTION;
                }
            }
        });

        joystick_right = (Joystick)findViewById(R.id.joystick_right);
        joystick_right.setRudderListener(new RudderListener()
        {
            @Override
            public void onSteeringWheelChanged(Point joystickPoint, int joystickACTION)
            {
                joystickCarCtrl(joystickPoint, joystickACTION);
            }
        });
        joystick_right.stopDraw();   // default invisible
        joystick_right.customSetOnTouchListener(new Joystick.customOnTouchListener() {
            @Override
            public void onTouch(MotionEvent event) {
                if(enSensorCtrl)
                {
                    if (event.getAction() != MotionEvent.ACTION_UP)
                    {
                        sensorCtrlFB = CARFRONT;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        sensorCtrlFB = CARNOACTION;
                }
            }
        });

        // Must be found before startDecoding runs at the end of onCreate, which writes the
        // connecting message here.
        cameraStaText = (TextView) findViewById(R.id.cameraStaText);

        m_viewCameraSetting = findViewById(R.id.include_camerasettingbox);
        m_viewCameraSettingSpace = m_viewCameraSetting.findViewById(R.id.linelayout_boxspace);
        m_btCameraSettingArrow = (Button) m_viewCameraSetting.findViewById(R.id.button_boxarrow);
        m_btCameraSettingBar = (Button) m_viewCameraSetting.findViewById(R.id.button_boxbar);
        // The bar moves the box between its top and bottom places by resizing the spacer. The
        // arrow points down while the box is at the top and up while it is at the bottom.
        m_btCameraSettingBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(m_nSettingBoxStatus == SETTINGBOX_BOTTOM) {
                    setCameraSetBoxLoc(SETTINGBOX_TOP);
                    m_btCameraSettingArrow.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrow_down));
                } else {
                    setCameraSetBoxLoc(SETTINGBOX_BOTTOM);
                    m_btCameraSettingArrow.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrow_up));
                }
            }
        });
        // Heights must be measured before the first placement; the box starts at the bottom with
        // only the bar showing.
        countSettingBoxLoc();
        setCameraSetBoxLoc(SETTINGBOX_BOTTOM);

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
        text_res = (TextView) m_viewCameraSetting.findViewById(R.id.textViewRes);
        text_frmrate = (TextView) m_viewCameraSetting.findViewById(R.id.textViewFrmrate);
        text_bitrate = (TextView) m_viewCameraSetting.findViewById(R.id.textViewBitrate);
        text_zoom = (TextView) m_viewCameraSetting.findViewById(R.id.textViewZoom);
        text_flipmirror = (TextView) m_viewCameraSetting.findViewById(R.id.textViewFlipmirror);

        // Each Dec/Inc pair steps one setting within its bounds and pushes the new value to the
        // camera.
        ResDecButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ResDec();
            }
        });
        ResIncButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ResInc();
            }
        });
        FrmrateDecButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FrmrateDec();
            }
        });
        FrmrateIncButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FrmrateInc();
            }
        });
        BitrateDecButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BitrateDec();
            }
        });
        BitrateIncButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BitrateInc();
            }
        });
        ZoomDecButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ZoomDec();
            }
        });
        ZoomIncButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ZoomInc();
            }
        });
        FlipmirrorDecButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FlipmirrorDec();
            }
        });
        FlipmirrorIncButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FlipmirrorInc();
            }
        });
    }

    /**
     * Sets Vout's display mode to 1 and raises its change flag; startDecoding calls this every
     * time the stream is started.
     */
    private void changeDispMode()
    {
        m_cameraDevInfo.Vout.dispmode = 1;
        m_cameraDevInfo.Vout.chgdispmode = true;
    }

    /**
     * Toggles recording. Starting builds a name like OV<year>-MM-DD_HH-MM-SS under external
     * storage in /OV/video/, padding one-digit parts with a 0 (for 9:05:07 the time part is
     * _09-05-07). No extension is added to the name passed to native code.
     */
    private void record()
    {
        if (IsRecording)
        {
            OVJNI.localsavestop2(CAMERA_CHANNEL);
            IsRecording = false;
            ShowRecLogo();
        }
        else
        {
            Calendar c = Calendar.getInstance();
            int Year = c.get(Calendar.YEAR);
            int Month = (c.get(Calendar.MONTH)) + 1;
            int Day = c.get(Calendar.DAY_OF_MONTH);
            int Hour = c.get(Calendar.HOUR_OF_DAY);
            int Minute = c.get(Calendar.MINUTE);
            int Second = c.get(Calendar.SECOND);

            StringBuilder sb = new StringBuilder();
            sb.append("/OV").append("/video/").append("OV");
            sb.append(Year).append("-");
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

            OVJNI.localsavestart2(Environment.getExternalStorageDirectory() + sb.toString(), CAMERA_CHANNEL);
            // The clock restarts at zero; updateRectime counts up from here, and ShowRecLogo shows
            // 00:00:00 at once.
            mRecSecond = 0;
            mRecMinute = 0;
            mRecHour = 0;
            IsRecording = true;
            ShowRecLogo();
        }
    }

    /**
     * Runs once a second while recording and carries seconds into minutes and minutes into hours.
     * For example, 00:59:59 becomes 01:00:00. Hours go past 99 with more digits, since only values
     * below 10 are padded.
     */
    private void updateRectime()
    {
        if (IsRecording)
        {
            mRecSecond++;
            if (mRecSecond == 60)
            {
                mRecSecond = 0;
                mRecMinute++;
                if (mRecMinute == 60)
                {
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

    /**
     * Shows 00:00:00 when recording starts and blanks the text when it stops.
     */
    private void ShowRecLogo()
    {
        if (IsRecording)
        {
            rectime.setText("00:00:00");
        }
        else
        {
            rectime.setText("");
        }
    }

    /**
     * Saves the current frame as a JPEG named like the video files, but under /OV/image/ and with
     * .jpg. The size comes from the selected resolution, packed as width << 16 | height.
     */
    private void takePhoto()
    {
        Calendar c = Calendar.getInstance();
        int Year = c.get(Calendar.YEAR);
        int Month = (c.get(Calendar.MONTH)) + 1;
        int Day = c.get(Calendar.DAY_OF_MONTH);
        int Hour = c.get(Calendar.HOUR_OF_DAY);
        int Minute = c.get(Calendar.MINUTE);
        int Second = c.get(Calendar.SECOND);

        StringBuilder sb = new StringBuilder();
        sb.append("/OV").append("/image/").append("OV");
        sb.append(Year).append("-");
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

        int new_res = m_cameraDevInfo.resList.get(m_cameraDevInfo.res_index);
        int width = (new_res >> 16) & 0xffff;
        int height = new_res & 0xffff;
        RGBToJPEG rgbCompress = new RGBToJPEG();
        // Two bytes per pixel plus 66 extra bytes, the same 66 passed to nativeGetVBuffer. For
        // example, 640×480 needs 614400 + 66 = 614466 bytes.
        byte[] bmp565 = new byte[width * height * 2 + 66];
        OVJNI.nativeGetVBuffer(CAMERA_CHANNEL, bmp565, 66, width, height);
        rgbCompress.compress(bmp565, width, height, Environment.getExternalStorageDirectory() + sb.toString() + ".jpg");
        Log.d("ov780wifi", "take photo" + Environment.getExternalStorageDirectory() + sb.toString() + ".jpg");
        Toast.makeText(getApplicationContext(), Environment.getExternalStorageDirectory() + sb.toString() + ".jpg", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume()
    {
        enSensorCtrl = false;
        // The first run comes after 1 s and then every 500 ms. Each run posts all four messages,
        // so the status, record clock, command repeat and link check all tick twice a second.
        // enSensorCtrl is cleared, so accelerometer touches are ignored until Accelerometer is
        // chosen again. After a pause initTimer builds the timer and its task anew.
        initTimer();
        upstatus_timer.schedule(upstatus_timertask, 1000, 500);
        super.onResume();
    }

    /**
     * With the timer stopped, no status refresh, reconnect check or command repeat happens while
     * paused.
     */
    @Override
    public void onPause()
    {
        stopStatusTimer();
        super.onPause();
    }

    /**
     * Turns off the accelerometer, then ends the stream and closes the screen unless that was
     * already done. Once stopped, this screen is not resumed.
     */
    @Override
    public void onStop()
    {
        dis_ASensor();
        if (!decodingEndFlag)
        {
            decodingEndFlag = true;
            endDecoding();
            finish();
        }
        super.onStop();
    }

    /**
     * Stops the timer again in case onPause did not; stopStatusTimer ignores the call when there
     * is none.
     */
    @Override
    public void onDestroy()
    {
        stopStatusTimer();
        super.onDestroy();
    }

    /**
     * Always returns false, so the event is never consumed here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return false;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat count check opens one dialog per press even if back is held. OK ends decoding
        // and closes the screen; Cancel only closes the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View loginLayout = inflater.inflate(R.layout.dialoggeneral, null);
            CustomDialog.Builder customBuilder = new CustomDialog.Builder(CarCtrlViewActivity.this);
            customBuilder.setTitle("\t\t\t\t\tWarm Prompt")
                    .setMessage("Will you exit the viewing of remote control car?")
                    .setView(loginLayout)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            endDecoding();
                            finish();
                            decodingEndFlag = true;
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            Dialog loginAlertDialog = customBuilder.create();
            loginAlertDialog.show();
            Window window = loginAlertDialog.getWindow();
            // Alpha 0.7 makes the whole dialog window partly transparent.
            WindowManager.LayoutParams lp = loginAlertDialog.getWindow().getAttributes();
            lp.alpha = 0.7f;
            window.setAttributes(lp);
            // consumed, so the default back handling does not close the view behind the dialog
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Values other than 0 and 1 are ignored. INVISIBLE hides the box but keeps its layout space.
     */
    private void setVideoUI(int status)
    {
        switch (status) {
            case 0:
                m_viewCameraSetting.setVisibility(View.INVISIBLE);
                break;
            case 1:
                m_viewCameraSetting.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Measures the bar and the whole box with UNSPECIFIED specs to get their natural heights
     * before layout. The bottom spacer leaves room only for the bar and the top spacer leaves room
     * for the whole box. For example, with height 1080, bar 80 and box 400, the spacers are 1000
     * and 680.
     */
    private void countSettingBoxLoc()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int nWidth = dm.widthPixels;
        int nHeight = dm.heightPixels;

        int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        m_btCameraSettingBar.measure(width, height);
        m_viewCameraSetting.measure(width, height);

        m_nBoxBottomSpaceHeight = nHeight - m_btCameraSettingBar.getMeasuredHeight();
        m_nBoxTopSpaceHeight = nHeight - m_viewCameraSetting.getMeasuredHeight();
    }

    /**
     * Changes only the spacer height above the box; setLayoutParams triggers the relayout. The
     * cast needs the spacer's parent to be a LinearLayout.
     */
    private void setCameraSetBoxLoc(int loc)
    {
        LinearLayout.LayoutParams linearParams;

        if(loc == SETTINGBOX_BOTTOM) {
            linearParams = (LinearLayout.LayoutParams)m_viewCameraSettingSpace.getLayoutParams();
            linearParams.height = m_nBoxBottomSpaceHeight;
            m_viewCameraSettingSpace.setLayoutParams(linearParams);
            m_nSettingBoxStatus = SETTINGBOX_BOTTOM;
        } else {
            linearParams = (LinearLayout.LayoutParams)m_viewCameraSettingSpace.getLayoutParams();
            linearParams.height = m_nBoxTopSpaceHeight;
            m_viewCameraSettingSpace.setLayoutParams(linearParams);
            m_nSettingBoxStatus = SETTINGBOX_TOP;
        }
    }

    /**
     * Unpacks the selected entry; for example, 1280 << 16 | 720 = 83886800 gives width 1280 and
     * height 720. It then sends the size to the camera and shows "1280*720".
     */
    private void ResUpdate()
    {
        int new_res = m_cameraDevInfo.resList.get(m_cameraDevInfo.res_index);
        int width = (new_res >> 16) & 0xffff;
        int height = new_res & 0xffff;
        OVJNI.nativeSetRes2(width, height, CAMERA_CHANNEL);
        text_res.setText(String.format("%d*%d", width, height));
    }

    /**
     * The index stays within 0 to size-1; at either end the click does nothing and nothing is
     * sent.
     */
    private void ResDec()
    {
        if (m_cameraDevInfo.res_index > 0)
        {
            m_cameraDevInfo.res_index--;
            ResUpdate();
        }
    }

    private void ResInc()
    {
        if (m_cameraDevInfo.res_index < (m_cameraDevInfo.resList.size() - 1))
        {
            m_cameraDevInfo.res_index++;
            ResUpdate();
        }
    }


    /**
     * Sends the list value itself, not the index, to the camera and shows it.
     */
    private void FrmrateUpdate()
    {
        int framerate = m_cameraDevInfo.frmrateList.get(m_cameraDevInfo.frmrate_index);
        OVJNI.nativeSetFrmrate2(framerate, CAMERA_CHANNEL);
        text_frmrate.setText(String.format("%d", framerate));
    }

    private void FrmrateDec()
    {
        if (m_cameraDevInfo.frmrate_index > 0)
        {
            m_cameraDevInfo.frmrate_index--;
            FrmrateUpdate();
        }
    }

    private void FrmrateInc()
    {
        if (m_cameraDevInfo.frmrate_index < (m_cameraDevInfo.frmrateList.size() - 1))
        {
            m_cameraDevInfo.frmrate_index++;
            FrmrateUpdate();
        }
    }

    /**
     * Same pattern as the frame rate: the bitrate value from the list is sent and shown.
     */
    private void BitrateUpdate()
    {
        int bitrate = m_cameraDevInfo.bitrateList.get(m_cameraDevInfo.bitrate_index);
        OVJNI.nativeSetBitrate2(bitrate, CAMERA_CHANNEL);
        text_bitrate.setText(String.format("%d", bitrate));
    }

    private void BitrateDec()
    {
        if (m_cameraDevInfo.bitrate_index > 0)
        {
            m_cameraDevInfo.bitrate_index--;
            BitrateUpdate();
        }
    }

    private void BitrateInc()
    {
        if (m_cameraDevInfo.bitrate_index < (m_cameraDevInfo.bitrateList.size() - 1))
        {
            m_cameraDevInfo.bitrate_index++;
            BitrateUpdate();
        }
    }

    /**
     * Zoom has no list; the index itself is sent and shown.
     */
    private void ZoomUpdate()
    {
        OVJNI.nativeSetZoom2(m_cameraDevInfo.zoom_index, CAMERA_CHANNEL);
        text_zoom.setText(String.format("%d", m_cameraDevInfo.zoom_index));
    }
    private void ZoomDec()
    {
        if (m_cameraDevInfo.zoom_index > 0)
        {
            m_cameraDevInfo.zoom_index--;
            ZoomUpdate();
        }
    }
    /**
     * Zoom is capped at 3 in this class, giving steps 0 to 3, rather than read from the camera.
     */
    private void ZoomInc()
    {
        if (m_cameraDevInfo.zoom_index < 3)
        {
            m_cameraDevInfo.zoom_index++;
            ZoomUpdate();
        }
    }

    /**
     * The flip/mirror value is stepped between flipmirror_min and flipmirror_max, which
     * updateCamSta may set from the camera.
     */
    private void FlipmirrorUpdate()
    {
        OVJNI.nativeSetFlipmirror2(m_cameraDevInfo.flipmirror_cur, CAMERA_CHANNEL);
        text_flipmirror.setText(String.format("%d", m_cameraDevInfo.flipmirror_cur));
    }
    private void FlipmirrorDec()
    {
        if (m_cameraDevInfo.flipmirror_cur > m_cameraDevInfo.flipmirror_min)
        {
            m_cameraDevInfo.flipmirror_cur--;
            FlipmirrorUpdate();
        }
    }
    private void FlipmirrorInc()
    {
        if (m_cameraDevInfo.flipmirror_cur < m_cameraDevInfo.flipmirror_max)
        {
            m_cameraDevInfo.flipmirror_cur++;
            FlipmirrorUpdate();
        }
    }

    /**
     * Fills all five labels from the current indices. This relies on each list having an entry at
     * its index, or get throws.
     */
    private void UpdateUIText()
    {
        int new_res = m_cameraDevInfo.resList.get(m_cameraDevInfo.res_index);
        int width = (new_res >> 16) & 0xffff;
        int height = new_res & 0xffff;
        text_res.setText(String.format("%d*%d", width, height));
        text_frmrate.setText(String.format("%d", m_cameraDevInfo.frmrateList.get(m_cameraDevInfo.frmrate_index)));
        text_bitrate.setText(String.format("%d", m_cameraDevInfo.bitrateList.get(m_cameraDevInfo.bitrate_index)));
        text_zoom.setText(String.format("%d", m_cameraDevInfo.zoom_index));
        text_flipmirror.setText(String.format("%d", m_cameraDevInfo.flipmirror_cur));
    }

    /**
     * Once native code reports that all info is in, rebuilds the frame rate, resolution and
     * bitrate lists and picks the index that matches each default. Every tick it also copies a
     * changed status string into cameraStaText.
     */
    private void updateCamSta()
    {
        if (allinfo_done == false)
        {
            int res;
            res = OVJNI.nativeAllinfoDone2(CAMERA_CHANNEL);
            if (res != 0)
            {
                int cnt = 0;
                int v = 0;
                int i = 0;

                // info type 1: frame rate
                cnt = OVJNI.nativeAllinfoGetCnt(CAMERA_CHANNEL, 1);
                if (cnt > 0) {
                    m_cameraDevInfo.frmrateList.clear();
                    m_cameraDevInfo.frmrate_index = 0;
                    for (i = 0; i < cnt; i++) {
                        v = OVJNI.nativeAllinfoGetList(CAMERA_CHANNEL, 1, i);
                        m_cameraDevInfo.frmrateList.add(v);
                        if (v == m_cameraDevInfo.def_framerate)
                            m_cameraDevInfo.frmrate_index = i;
                    }
                    // A list is sorted only when its first entry is larger than its second, which
                    // turns a descending list ascending. The default's index is then found again.
                    // For example, [30, 25, 15] with default 30 gives index 0, and after sorting
                    // [15, 25, 30] it gives index 2.
                    if(cnt > 1)
                    {
                        if(m_cameraDevInfo.frmrateList.get(0) > m_cameraDevInfo.frmrateList.get(1))
                        {
                            Collections.sort(m_cameraDevInfo.frmrateList);
                            for (i = 0; i < cnt; i++) {
                                if (m_cameraDevInfo.frmrateList.get(i) == m_cameraDevInfo.def_framerate)
                                    m_cameraDevInfo.frmrate_index = i;
                            }
                        }
                    }
                } else {
                    // A count of zero or less keeps no camera values and restores the built-in
                    // frame rate list.
                    m_cameraDevInfo.frmrateList_InitDef();
                }

                // info type 0: resolution, packed as width << 16 | height
                cnt = OVJNI.nativeAllinfoGetCnt(CAMERA_CHANNEL, 0);
                if (cnt > 0) {
                    m_cameraDevInfo.resList.clear();
                    m_cameraDevInfo.res_index = 0;
                    for (i = 0; i < cnt; i++) {
                        v = OVJNI.nativeAllinfoGetList(CAMERA_CHANNEL, 0, i);
                        m_cameraDevInfo.resList.add(v);
                        // The default is packed the same way as the list entries; for example,
                        // 640×480 gives 640 << 16 | 480 = 41943520. If no entry matches, res_index
                        // stays at the first entry.
                        if (v == (m_cameraDevInfo.def_width << 16 | m_cameraDevInfo.def_height))
                            m_cameraDevInfo.res_index = i;
                    }
                    if(cnt > 1)
                    {
                        if(m_cameraDevInfo.resList.get(0) > m_cameraDevInfo.resList.get(1))
                        {
                            Collections.sort(m_cameraDevInfo.resList);
                            for (i = 0; i < cnt; i++) {
                                if (m_cameraDevInfo.resList.get(i) == (m_cameraDevInfo.def_width << 16 | m_cameraDevInfo.def_height))
                                    m_cameraDevInfo.res_index = i;
                            }
                        }
                    }
                } else {
                    m_cameraDevInfo.resList_InitDef();
                }

                // info type 2: bit rate
                cnt = OVJNI.nativeAllinfoGetCnt(CAMERA_CHANNEL, 2);
                if (cnt > 0) {
                    m_cameraDevInfo.bitrateList.clear();
                    m_cameraDevInfo.bitrate_index = 0;
                    for (i = 0; i < cnt; i++) {
                        v = OVJNI.nativeAllinfoGetList(CAMERA_CHANNEL, 2, i);
                        m_cameraDevInfo.bitrateList.add(v);
                        if (v == m_cameraDevInfo.def_bitrate)
                            m_cameraDevInfo.bitrate_index = i;
                    }
                    if(cnt > 1)
                    {
                        if(m_cameraDevInfo.bitrateList.get(0) > m_cameraDevInfo.bitrateList.get(1))
                        {
                            Collections.sort(m_cameraDevInfo.bitrateList);
                            for (i = 0; i < cnt; i++) {
                                if (m_cameraDevInfo.bitrateList.get(i) == m_cameraDevInfo.def_bitrate)
                                    m_cameraDevInfo.bitrate_index = i;
                            }
                        }
                    }
                } else {
                    m_cameraDevInfo.bitrateList_InitDef();
                }

                // The top byte of the effect word gives the flip/mirror minimum and the next byte
                // the maximum; for example, 0x01030000 gives 1 and 3. A zero word leaves the
                // current limits.
                int fm;
                fm = OVJNI.nativeAllinfoGetEffect(CAMERA_CHANNEL, 32);
                if (fm != 0)
                {
                    m_cameraDevInfo.flipmirror_min = ((fm >> 24) & 0xff);
                    m_cameraDevInfo.flipmirror_max = ((fm >> 16) & 0xff);
                }
                Log.d("ov780wifi", String.format("flipmirror:%d-%d", m_cameraDevInfo.flipmirror_min, m_cameraDevInfo.flipmirror_max));

                // Set only when native code reported all info, so the lists are read from the
                // camera once per activity.
                allinfo_done = true;
            }
        }

        int camsta_changed = 0;
        camsta_changed = OVJNI.nativeStringChanged2(CAMERA_CHANNEL);
        // The string is fetched only when native code flags a change. A null or empty string
        // leaves the last status on screen.
        if (camsta_changed != 0)
        {
            String str = OVJNI.nativeGetString2(CAMERA_CHANNEL);
            if (str != null && str.length() > 0)
                cameraStaText.setText(str);
        }
    }

    /**
     * Returns -1 only when native code reports the link lost (1) and decoding was not ended here;
     * it exits the channel first so the handler can start it fresh. Every other case returns 0.
     * With ticks every 500 ms, a restart can be tried twice a second while the link stays down.
     */
    private int checkConnect()
    {
        int fd = OVJNI.nativelinklost2(CAMERA_CHANNEL);
        if (fd == 1) {
            if (!decodingEndFlag) {
                OVJNI.nativeExit2(CAMERA_CHANNEL);
                return -1;
            }
        }
        return 0;
    }

    private void initPopWindow()
    {
        // The popup is created once, sized to its content, and reused for every show.
        if (mPop == null)
            mPop = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

        mPop.setTouchable(true);
        mPop.setFocusable(true);
        // A transparent background drawable lets PopupWindow react to outside touches and to back.
        // Being focusable lets the list take key input while shown.
        ColorDrawable cDrawable = new ColorDrawable(0);
        mPop.setBackgroundDrawable(cDrawable);
        mPop.setTouchInterceptor(new popupInterceptor());
        mPop.setOutsideTouchable(true);
        mPop.setAnimationStyle(R.style.AppBaseTheme);

        if (mPop.isShowing())
            mPop.dismiss();
    }

    /**
     * Closes the popup, then switches steering mode by position: 0 accelerometer, 1 left joystick,
     * 2 right joystick, 3 none. Each case turns off the other modes before turning one on.
     */
    private final class listPopupItemClickListener implements OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle bundle = new Bundle();
            Intent intent = new Intent();
            if (mPop.isShowing())
                mPop.dismiss();
            switch (position) {
                case 0:
                    dis_joystickR();
                    dis_joystickL();
                    en_ASensor();
                    break;
                case 1:
                    dis_ASensor();
                    dis_joystickR();
                    en_joystickL();
                    break;
                case 2:
                    dis_ASensor();
                    dis_joystickL();
                    en_joystickR();
                    break;
                case 3:
                    dis_joystickL();
                    dis_joystickR();
                    dis_ASensor();
                    break;
            }
        }
    }

    /**
     * Closes the popup on any outside touch and returns false, so the event goes on to normal
     * handling.
     */
    private class popupInterceptor implements OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                mPop.dismiss();
                return false;
            }
            return false;
        }
    }

    private final class photoButtonOnClick implements OnClickListener
    {
        @Override
        public void onClick(View v) {
            takePhoto();
        }
    }

    private final class recordButtonOnClick implements OnClickListener
    {
        @Override
        public void onClick(View v) {
            record();
        }
    }

    /**
     * Toggles the popup, showing it 5 pixels below the mode button.
     */
    private final class ctrlModeButtonOnClick implements OnClickListener
    {
        @Override
        public void onClick(View v) {
            if (mPop.isShowing())
                mPop.dismiss();
            else
                mPop.showAsDropDown(v, 0, 5);
        }
    }

    /**
     * Registers the sensor listener only once and sets the callback each time, so every tilt
     * reading goes to sensorCarCtrl. Then it lets touches set front or back.
     */
    private void en_ASensor()
    {
        if (aSensorListener == null) {
            aSensorListener = new ASensorListener(mContext);
            aSensorListener.registerListener();
        }
        aSensorListener.setOnSensorListener(new onSensorListener() {
            @Override
            public void onResponse(int orentation) {
                sensorCarCtrl(orentation);
            }
        });
        enSensorCtrl = true;
    }

    /**
     * Drops the listener after unregistering it, so the next en_ASensor builds and registers a new
     * one.
     */
    private void dis_ASensor()
    {
        enSensorCtrl = false;
        if (aSensorListener != null) {
            aSensorListener.unRegisterListener();
            aSensorListener = null;
        }
    }

    /**
     * Combines the held front/back touch with the tilt: 0 is paired with straight or stop, 1 with
     * left and 2 with right. For example, CARFRONT with 2 gives ACTION_UPRIGHT, sending y 100 and
     * x 100. A tilt value outside 0 to 2 leaves the previous m_nGPIO values, which are sent again.
     */
    private void sensorCarCtrl(int orentation)
    {
        int carACTION = CARNOACTION;

        if(sensorCtrlFB == CARNOACTION && orentation == 0)
        {
            // No touch and no tilt sends a stop and clears the stored command, but only when the
            // camera reports newcarctrl above 0.
            if (m_cameraDevInfo.newcarctrl > 0) {
                delayThrPeriod = 0;
                m_nGPIO_x = 0;
                m_nGPIO_y = 0;
                OVJNI.nativeSetNewCarCtrl(CAMERA_CHANNEL, 0, 0);
            }
        } else {
            if (sensorCtrlFB == CARFRONT && orentation == 0) {
                carACTION = ACTION_UP;
            } else if (sensorCtrlFB == CARBACK && orentation == 0) {
                carACTION = ACTION_DOWN;
            } else if (sensorCtrlFB == CARNOACTION && orentation == 1) {
                carACTION = ACTION_LEFT;
            } else if (sensorCtrlFB == CARNOACTION && orentation == 2) {
                carACTION = ACTION_RIGHT;
            } else if (sensorCtrlFB == CARFRONT && orentation == 1) {
                carACTION = ACTION_UPLEFT;
            } else if (sensorCtrlFB == CARFRONT && orentation == 2) {
                carACTION = ACTION_UPRIGHT;
            } else if (sensorCtrlFB == CARBACK && orentation == 1) {
                carACTION = ACTION_DOWNLEFT;
            } else if (sensorCtrlFB == CARBACK && orentation == 2) {
                carACTION = ACTION_DOWNRIGHT;
            }

            switch (carACTION) {
                case ACTION_UP:
                    m_nGPIOCMDIdx = 0;
                    m_nGPIO_y = 100;
                    m_nGPIO_x = 0;
                    break;
                case ACTION_DOWN:
                    m_nGPIOCMDIdx = 4;
                    m_nGPIO_y = -100;
                    m_nGPIO_x = 0;
                    break;
                case ACTION_LEFT:
                    m_nGPIOCMDIdx = 6;
                    m_nGPIO_y = 0;
                    m_nGPIO_x = -100;
                    break;
                case ACTION_RIGHT:
                    m_nGPIOCMDIdx = 2;
                    m_nGPIO_y = 0;
                    m_nGPIO_x = 100;
                    break;
                case ACTION_UPLEFT:
                    m_nGPIO_y = 100;
                    m_nGPIO_x = -100;
                    break;
                case ACTION_UPRIGHT:
                    m_nGPIO_y = 100;
                    m_nGPIO_x = 100;
                    break;
                case ACTION_DOWNLEFT:
                    m_nGPIO_y = -100;
                    m_nGPIO_x = -100;
                    break;
                case ACTION_DOWNRIGHT:
                    m_nGPIO_y = -100;
                    m_nGPIO_x = 100;
                    break;
                default:
                    break;
            }

            if ((sensorCtrlFB != CARNOACTION || orentation != 0) && m_cameraDevInfo.newcarctrl > 0)
                OVJNI.nativeSetNewCarCtrl(CAMERA_CHANNEL, m_nGPIO_y, m_nGPIO_x);
        }
    }

    /**
     * Hides the left joystick and stops it taking touches.
     */
    private void dis_joystickL()
    {
        joystick_left.stopDraw();
        joystick_left.disTouchEvent();
    }

    private void en_joystickL()
    {
        joystick_left.startDraw();
        joystick_left.enTouchEvent();
    }

    /**
     * The background picture is shown whenever the right joystick is off and hidden while it is
     * on; the left joystick never changes it.
     */
    private void dis_joystickR()
    {
        backgroundPicView.setVisibility(View.VISIBLE);
        joystick_right.stopDraw();
        joystick_right.disTouchEvent();
    }

    private void en_joystickR()
    {
        backgroundPicView.setVisibility(View.GONE);
        joystick_right.startDraw();
        joystick_right.enTouchEvent();
    }

    /**
     * Treats (100, 100) as the stick centre, with y turned so up is positive, and a dead band of
     * 30 around each axis. The first matching branch wins. For example, (120, 40) gives x 20, y 60
     * and so UP; (40, 40) gives x -60, y 60 and so UPLEFT; (150, 110) gives x 50, y -10 and so
     * RIGHT. The exact centre matches no branch and keeps the previous command.
     */
    private void joystickCarCtrl(Point joystickPoint, int joystickACTION)
    {
        int carACTION = CARNOACTION;

        // Release sends a stop, clears the stored command and turns off the repeat tick, but only
        // when newcarctrl is above 0.
        if (joystickACTION == MotionEvent.ACTION_UP) {
            if (m_cameraDevInfo.newcarctrl > 0) {
                enSendCarCommand = false;
                delayThrPeriod = 0;
                m_nGPIO_x = 0;
                m_nGPIO_y = 0;
                OVJNI.nativeSetNewCarCtrl(CAMERA_CHANNEL, 0, 0);
            }
        } else {
            int y;
            int x = joystickPoint.x - 100;
            if (joystickPoint.y - 100 < 0) {
                y = Math.abs(joystickPoint.y - 100);
            } else {
                y = 100 - joystickPoint.y;
            }

            int range = 30;
            if (y > 0 && x < range && x > -range) {
                carACTION = ACTION_UP;
            } else if (y > range && x < -range) {
                carACTION = ACTION_UPLEFT;
            } else if (y < range && y > -range && x < 0) {
                carACTION = ACTION_LEFT;
            } else if (y < -range && x < -range) {
                carACTION = ACTION_DOWNLEFT;
            } else if (y < 0 && x < range && x > -range) {
                carACTION = ACTION_DOWN;
            } else if (y < -range && x > range) {
                carACTION = ACTION_DOWNRIGHT;
            } else if (y > -range && y < range && x > 0) {
                carACTION = ACTION_RIGHT;
            } else if (y > range && x > range) {
                carACTION = ACTION_UPRIGHT;
            }

            switch (carACTION) {
                case ACTION_UP:
                    m_nGPIOCMDIdx = 0;
                    m_nGPIO_y = 100;
                    m_nGPIO_x = 0;
                    break;
                case ACTION_DOWN:
                    m_nGPIOCMDIdx = 4;
                    m_nGPIO_y = -100;
                    m_nGPIO_x = 0;
                    break;
                case ACTION_LEFT:
                    m_nGPIOCMDIdx = 6;
                    m_nGPIO_y = 0;
                    m_nGPIO_x = -100;
                    break;
                case ACTION_RIGHT:
                    m_nGPIOCMDIdx = 2;
                    m_nGPIO_y = 0;
                    m_nGPIO_x = 100;
                    break;
                case ACTION_UPLEFT:
                    m_nGPIO_y = 100;
                    m_nGPIO_x = -100;
                    break;
                case ACTION_UPRIGHT:
                    m_nGPIO_y = 100;
                    m_nGPIO_x = 100;
                    break;
                case ACTION_DOWNLEFT:
                    m_nGPIO_y = -100;
                    m_nGPIO_x = -100;
                    break;
                case ACTION_DOWNRIGHT:
                    m_nGPIO_y = -100;
                    m_nGPIO_x = 100;
                    break;
                default:
                    break;
            }

            // Every move sends the command at once and turns on the repeat tick, which resends it
            // while the stick is held.
            if (joystickACTION != MotionEvent.ACTION_UP && m_cameraDevInfo.newcarctrl > 0) {
                OVJNI.nativeSetNewCarCtrl(CAMERA_CHANNEL, m_nGPIO_y, m_nGPIO_x);
                enSendCarCommand = true;
            }
        }
    }
}
