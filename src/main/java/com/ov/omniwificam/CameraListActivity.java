/*
 * Shows the cameras reported by the native ov780wifi library as a grid, lets the user select up to
 * four of them (logging in where a camera asks for it), and opens viewer, settings, firmware, file
 * and other screens for the selection. onCreate fills a fixed table of CameraDevInfo slots from
 * JNI and builds one grid row per slot. A one-second Timer posts messages to m_handler, which
 * polls the native side and rebuilds the rows, but only while nothing is selected or a forced
 * refresh is pending. Selection lives in three places that must change together: each slot's
 * selected flag, camera_selected_cnt and the four-entry macSelectedList. The timer stops in
 * onPause and on every grid tap, and restarts when the selection becomes empty.
 */
package com.ov.omniwificam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ov.omniwificam.db.CamInfoTable;
import com.ov.omniwificam.util.CameraDevInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CameraListActivity extends Activity {
	/**
	 * Upper bound on slots; the native camera count is clamped to it in getCameraDevice.
	 */
	private static final int	MAX_DEVCNT = 64;
	/**
	 * The only message code the handler acts on; it is posted by the update timer on each tick.
	 */
	static final private int 	MESSAGE_UPDATECAMERA = 4096;
	/**
	 * Static, so other classes can reach the slots; each onCreate replaces the array. Slot i is
	 * shown as grid row i, since setArraylistValue builds rows in slot order.
	 */
	public static CameraDevInfo[] devinfo = null;
	/**
	 * Row whose login dialog is open; the dialog's buttons run later and read it from here.
	 */
	private int m_postion;
	
	static {
		// Runs once when the class loads, so the native methods are bound before any OVJNI call.
		System.loadLibrary("ov780wifi");
	}
	
	private GridView m_gridViewCameraDevices = null;
	private SimpleAdapter m_itemSimAdapter = null;
	private ArrayList < HashMap < String, Object > > m_listInfo = null;
	private EditText usernameText,passwordText;
	private View layout;
	private CustomProgressDialog progressDialog = null;
	/**
	 * Only element 0 is ever written, by startCameraActivity, to hold the slot index of the single
	 * camera being opened.
	 */
	private int[] camera_selected = new int[4];
	/**
	 * Number of selected cameras, 0 to 4; the grid click handler refuses a new selection at 4.
	 */
	private int camera_selected_cnt = 0;
	private static final String ObjectIcon = "Icon",
			ObjectName = "Name",
			ObjectSELECT = "Select",
			ObjectType = "Type",	
			ObjectStatus = "Status",
			ObjectDetail = "Detail";


	private Button m_BarBtCameraList = null;
	private Button m_BarBtFirmwareUpdate = null;
	private Button m_BarBtWIFISetting = null;
	private Button m_BarBtVideoFiles = null;
	private Button m_BarBtMore = null;
	private OVWIFICamJNI OVJNI = null; 
	private Button m_buttonView;
	private Button m_buttonRefresh;
	private OVWIFICamApp application;
	/**
	 * Starts at -1 so the first getCameraDevice sees no earlier count to shrink from.
	 */
	public int presentTotalCameraNum = -1;
	/**
	 * Four MAC slots where 0 marks a free one. A new MAC takes the lowest free slot, so order is
	 * slot order, not selection order: selecting A, B, C gives [A,B,C,0]; dropping A gives
	 * [0,B,C,0]; selecting D then gives [D,B,C,0].
	 */
	private long[] macSelectedList = new long[4];
	
	// popup menu
	private ListView m_listViewPopup = null;
	/**
	 * Menu item ids; in onOptionsItemSelected only EXIT_ID does anything.
	 */
	private static final int WIFICAMERA_ID = 2;
	private static final int WIFISETTING_ID = 3;
	private static final int FIRMWAREUPDATE_ID = 4;
	private static final int VIDEOFILES_ID = 5;
	private static final int ABOUT_ID = 6;
	
	private SimpleAdapter m_itemSimAdapterPopup = null;
	private ArrayList < HashMap < String, Object > > m_listInfo_popup = new ArrayList < HashMap < String, Object > >();
	private PopupWindow mPop;
	private Timer m_timerUpdate;
	private TimerTask m_timertaskUpdate;
	/**
	 * Count of forced polling ticks left. Volatile because RefreshTask's worker thread spins on it
	 * while the handler on the main thread counts it down.
	 */
	private volatile int en_manual_update = 0;
	
	public RenderManager mRenderManager;
	
	private static final int EXIT_ID = 7;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Title and fullscreen requests must come before setContentView, because the window
		// features are fixed once content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_cameralist);
		
		// The service is started with alertmode "0" here and stopped again by both exit paths.
		Intent intent = new Intent(this, OVBroadcast.class);
		intent.putExtra("alertmode", "0");
		startService(intent);

		application = (OVWIFICamApp)getApplication();
		OVJNI = application.getJNI();

		camera_selected_cnt = 0;
		
		/*initialize views and data */
		initCameraDevice();
		queryCameraDevice();
		initView();
		// initWorkDir runs before initDatabase because the database path is one of the directories
		// it creates.
		initWorkDir(); 
		initDatabase();
	}

	private void initCameraDevice() { 
		// Every slot starts with MAC 0, the same value macSelectedList uses for a free entry.
		devinfo = new CameraDevInfo[MAX_DEVCNT];
		for(int i = 0; i < MAX_DEVCNT; i++) {
			devinfo[i]             = new CameraDevInfo();
			devinfo[i].online      = 0;
			devinfo[i].avol        = 0;
			devinfo[i].devicename  = null;
			devinfo[i].ipAddr      = null;
			devinfo[i].mac         = 0;
			devinfo[i].ip          = 0;
			devinfo[i].port        = 0;
			devinfo[i].remote      = 0;
			devinfo[i].newcarctrl  = 0;
			devinfo[i].camera_record_en = 0;
			devinfo[i].type = 0;
			devinfo[i].status = 0;
			devinfo[i].IsOnRender = false;
			devinfo[i].RenderIdx = -1;
			devinfo[i].selected = false;
		}
	
		mRenderManager = new RenderManager();
		// Four render entries, matching the four-camera selection limit.
		for(int i=0; i<4; i++) {
			mRenderManager.IsRecording[i] = false;
			mRenderManager.native_working[i] = false;
		}
	}
	
	private void getCameraDevice(){
		// Kept so a shrinking camera count can be noticed below.
		int preTotalCameraNum = presentTotalCameraNum;
		presentTotalCameraNum = OVJNI.nativeGetCameraCnt();
		if(presentTotalCameraNum > MAX_DEVCNT)
			presentTotalCameraNum = MAX_DEVCNT;
		
		/*update previous camera select status*/
		if ( preTotalCameraNum > presentTotalCameraNum ){
			for(int m = 0; m < preTotalCameraNum - presentTotalCameraNum; m++){
					if ( true == devinfo[preTotalCameraNum - 1 - m].selected ){
						//update camera_selected status
						deleteMacSelectedList(devinfo[preTotalCameraNum - 1 - m].mac);
						camera_selected_cnt--;				
					}
			}			
		}
		/*add and update current camera info and update current camera select status*/
		for(int i = 0; i<presentTotalCameraNum; i++) {
			// The old MAC is saved before the native call overwrites the slot, so
			// updateSelectStatus can drop it if a different camera now sits there.
			long mac = devinfo[i].mac; 
			OVJNI.nativeGetCameraInfo(devinfo[i]);
			updateSelectStatus(i,mac);
		}
		
		// With no cameras at all, the selected count is forced back to zero.
		if ( presentTotalCameraNum == 0 ){ camera_selected_cnt = 0; }

	}
	
	/**
	 * Keeps the selected flag keyed to MAC rather than slot. If the slot's new MAC is in the list,
	 * the row stays selected. If not, but the slot was selected, the camera that used to be there
	 * is unselected: slot 2 held selected A, now holds unlisted B, so the count drops and A leaves
	 * the list.
	 */
	private void updateSelectStatus(int i, long mac){
		if ( true == macSelectStatus(devinfo[i].mac) ){
			devinfo[i].selected = true; 
		}else{
			
			if ( true == devinfo[i].selected ){
				//update camera_selected status
				camera_selected_cnt--;	
				deleteMacSelectedList(mac);
			}
			devinfo[i].selected = false;
		}	
	}
	
	/**
	 * Scans all four entries. A MAC of 0 matches any free entry, so callers that may pass 0 check
	 * for it first, as the view button does.
	 */
	private boolean macSelectStatus(long mac){
		for(int m = 0; m < 4; m++)
		{
			if ( mac == macSelectedList[m]){
				return true;
			}
		}
		return false;
	}

	private void initView() {
		// title bar 
		m_BarBtCameraList = (Button)findViewById(R.id.button_camera);
		// CLEAR_TOP with SINGLE_TOP brings the existing instance back to the front instead of
		// stacking a new copy.
		m_BarBtCameraList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CameraListActivity.this, CameraListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});

		m_BarBtWIFISetting = (Button)findViewById(R.id.button_setting);
		m_BarBtWIFISetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Passes 0 when nothing is selected, since getLastSelectedMac then reads an empty
				// entry.
				bundle.putLong("mac", getLastSelectedMac());
				intent.putExtras(bundle);
				intent.setClass(CameraListActivity.this, SettingActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});

		m_BarBtFirmwareUpdate = (Button)findViewById(R.id.button_update);
		m_BarBtFirmwareUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putLong("mac", getLastSelectedMac());
				intent.putExtras(bundle);
				intent.setClass(CameraListActivity.this, FirmwareUpdateActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});

		// The popup layout is inflated once. Its three rows are matched by position to cases 0, 1
		// and 2 in listPopupItemClickListener.
		layout = View.inflate(this, R.layout.popupwindow, null);
		HashMap < String, Object > mPopItem = new HashMap < String, Object >();
		mPopItem.put("name",  "Local");
		m_listInfo_popup.add(mPopItem);

		mPopItem = new HashMap < String, Object >();
		mPopItem.put("name",  "Remote");
		m_listInfo_popup.add(mPopItem);

		mPopItem = new HashMap < String, Object >();
		mPopItem.put("name",  "Downloaded");
		m_listInfo_popup.add(mPopItem);

		m_listViewPopup = (ListView) layout.findViewById(R.id.listView_popup);
		m_itemSimAdapterPopup = new SimpleAdapter(CameraListActivity.this,
				m_listInfo_popup,
				R.layout.listview_item_popup,
				new String[]{"name"},
				new int[]{R.id.popup_itemname});   
		m_listViewPopup.setAdapter(m_itemSimAdapterPopup);
		m_listViewPopup.setOnItemClickListener(new listPopupItemClickListener());		
		initPopWindow();
		
		m_BarBtVideoFiles = (Button)findViewById(R.id.button_video);
		m_BarBtVideoFiles.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The same button both opens and closes the popup.
				if(mPop.isShowing()) {
					mPop.dismiss();
				}else {
					mPop.showAsDropDown(v, 0, 5);
				}
			}
		});

		m_BarBtMore =  (Button)findViewById(R.id.button_more);
		m_BarBtMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putLong("mac", getLastSelectedMac());
				intent.putExtras(bundle);
				intent.setClass(CameraListActivity.this, MoreActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});

		m_gridViewCameraDevices = (GridView) findViewById(R.id.gridView_cameradevice); 
		// simple adapter
		m_itemSimAdapter = new SimpleAdapter(CameraListActivity.this,
				m_listInfo,	
				R.layout.gridview_item_camerainfo,
				new String[]{ObjectName, ObjectDetail, ObjectSELECT, ObjectType, ObjectStatus},
				new int[]{R.id.textView_cameraname, R.id.textView_cameradetail, R.id.imageView_select, R.id.imageView_nettype, R.id.imageView_camerastatus});   
		m_gridViewCameraDevices.setAdapter(m_itemSimAdapter);
		m_gridViewCameraDevices.setOnItemClickListener(new  ItemClickListener());

		m_buttonView = (Button)findViewById(R.id.button_view);
		m_buttonView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Viewing needs a selection. An empty list yields 0, and the membership check
				// rejects a MAC no longer in the list.
				long selMac  = getLastSelectedMac();
				if ( selMac == 0 || false == macSelectStatus(selMac)) {
					Toast.makeText( 
							CameraListActivity.this,
							"You can select one camera to view. If there's no camera, you need wait or set network connection.", 
							Toast.LENGTH_LONG).show();
					return;
				}
			
				String strMsg = String.format("Please select video stream type.");
				// MIMG leads to startMJPEGViewActivity and ENCV to startCameraActivity.
				new AlertDialog.Builder(CameraListActivity.this)
				.setTitle("Warm Prompt")
				.setMessage(strMsg)
				.setNegativeButton("MIMG", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startMJPEGViewActivity();
					}
				})
				.setPositiveButton("ENCV", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						startCameraActivity();
					}
				})
				.show(); 
			}
		});

		m_buttonRefresh = (Button)findViewById(R.id.button_refresh);
		m_buttonRefresh.setOnClickListener(new buttonRefreshOnclick());
	} 

	
	/**
	 * Creates the popup only once; later calls just reapply its settings. ColorDrawable(0) gives
	 * it a transparent background.
	 */
	private void initPopWindow(){
		if(mPop == null) {
			int width = ViewGroup.LayoutParams.WRAP_CONTENT,
					height = ViewGroup.LayoutParams.WRAP_CONTENT;
			mPop = new PopupWindow(layout, width, height);
		}
		mPop.setTouchable(true);
		mPop.setFocusable(true);
		ColorDrawable cDrawable = new ColorDrawable(0);
		mPop.setBackgroundDrawable(cDrawable);				
		// Outside touches reach popupInterceptor, which closes the popup.
		mPop.setTouchInterceptor(new popupInterceptor());
		mPop.setOutsideTouchable(true);		
		mPop.setAnimationStyle(R.style.AppBaseTheme);
		if(mPop.isShowing()) mPop.dismiss();				
	}
	
	/**
	 * Does nothing while a timer exists, so the repeated calls from RefreshTask and the click
	 * handlers cannot stack timers. The first tick comes after one second, then one per second.
	 * The timer thread only posts a message, so native polling and list changes run on the
	 * handler's thread.
	 */
	private void startUpdateTimer() {
		if (m_timerUpdate == null) {
			m_timerUpdate = new Timer();
			int sec = 1;
			m_timertaskUpdate = new TimerTask() {
				public void run() {
					Message message = new Message();
					message.what = MESSAGE_UPDATECAMERA;
					m_handler.sendMessage(message);      
				}
			};
			m_timerUpdate.schedule(m_timertaskUpdate, 1000 * sec, 1000 * sec);
		}
	}
	
	/**
	 * Both fields are nulled because a cancelled Timer cannot be scheduled again. The next
	 * startUpdateTimer must build a new one. A forced refresh waits on this timer's ticks, so its
	 * wait ends here too.
	 */
	private void stopUpdateTimer() {
		en_manual_update = 0;
		if (m_timerUpdate != null) {
			m_timerUpdate.cancel();
			m_timerUpdate = null; }
		if ( m_timertaskUpdate != null)  {
			m_timertaskUpdate.cancel();
			m_timertaskUpdate = null;
		}
	}
	
	private void startAutoUpdateRemote() {
	}

	private void stopAutoUpdateRemote() {
	}
	
	@Override
	public void onResume() {
		// Polling runs only while the screen is in the foreground; onPause stops it.
		startUpdateTimer();
		startAutoUpdateRemote();

		super.onResume();
	}

	@Override
	public void onPause() {
		stopUpdateTimer();
		stopAutoUpdateRemote();
		super.onPause();
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	public void onDestroy() {		
		// Timer and task are always set and cleared together, so a non-null task means the timer
		// is non-null too.
		if ( m_timertaskUpdate != null) 
		{
			m_timerUpdate.cancel();
			m_timerUpdate = null;
			m_timertaskUpdate.cancel();
			m_timertaskUpdate = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Called from the refresh button after the timer was stopped, so the task starts a fresh
	 * timer.
	 */
	private void newStunUpdateForce()
	{
		RefreshTask refreshTask = new RefreshTask(this);
		refreshTask.execute("");
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground on a worker
	 * thread, which shows the progress dialog for the whole wait. The context argument is not
	 * kept.
	 */
	class RefreshTask extends AsyncTask < String, Integer, String > {
		public RefreshTask(Context context){
			}

		@Override
		protected String doInBackground(String...params) {
			// Asks for six polled ticks. The busy-wait below ends after the handler has counted
			// them down, about six seconds at one tick per second, or when the timer is stopped.
			en_manual_update = 6;
			
			OVJNI.nativeNewstunUpdateOffset(0);
			// Called from the worker thread, but the ticks still post to m_handler, which was
			// created with the activity and so is bound to the main thread's looper.
			startUpdateTimer();
			
			// wait until the update timer has run the forced updates
			while(en_manual_update > 0){
				
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			stopProgressDialog();
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String result){
			stopProgressDialog();
		}
		
		@Override
		protected void onPreExecute(){
			startProgressDialog();
		}
		
		@Override
		protected void onProgressUpdate(Integer...values)
		{
		}
	}

	/**
	 * The dialog is created lazily and reused until stopProgressDialog drops it.
	 */
	private void startProgressDialog(){    
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(CameraListActivity.this);
			progressDialog.setMessage("Refresh...");
		}
		progressDialog.show(); 
	}
    
	private void stopProgressDialog(){
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Cleared so the next start builds a new dialog.
			progressDialog = null;
		}
	}

	private final class buttonRefreshOnclick implements Button.OnClickListener {
		public void onClick(View v) {
			// Stopping first sets en_manual_update to 0 and drops the old timer, before
			// RefreshTask sets the count to 6 and starts a new one.
			stopUpdateTimer();
			newStunUpdateForce();
		}
	}


	/**
	 * Ticks poll only while a forced refresh is pending or nothing is selected. With a selection,
	 * ticks do nothing, so the selected rows do not move under the user.
	 */
	private Handler	m_handler =	new Handler() {
		@Override // this method is supposed to run on the UI thread
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_UPDATECAMERA:
					if( en_manual_update > 0 || camera_selected_cnt == 0){					
						OVJNI.nativeCheckCameraOnline();
						// The rows are rebuilt only when the native side reports a change.
						if (OVJNI.nativeCameraUpdated() > 0)
							updateCameraDevice();

						// This also runs on ticks polled only because nothing is selected, so the
						// counter can go below zero. Any value at or below zero ends RefreshTask's
						// wait.
						en_manual_update--;
					}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Refreshes the slots from native code, then rebuilds the row maps from them.
	 */
	private void queryCameraDevice(){
		getCameraDevice();
		setArraylistValue();
	}
	
	private void updateCameraDevice(){
		queryCameraDevice();
		// The adapter holds m_listInfo itself, so notifying it is enough to redraw.
		m_itemSimAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds one row per slot from 0 to presentTotalCameraNum - 1, which lets the click position
	 * double as the slot index.
	 */
	private void setArraylistValue(){
		if (m_listInfo == null) {
			m_listInfo = new ArrayList < HashMap < String, Object > >();
		}
		m_listInfo.clear();

		for ( int i = 0; i < presentTotalCameraNum; i++) {
			HashMap < String, Object > map = new HashMap < String, Object >();
			String strName = new String(devinfo[i].devicename);
			// ipAddr is taken to hold host and port split by a colon; the detail line shows only
			// the part before the first colon, so "host:port" becomes "host".
			int indexColon = devinfo[i].ipAddr.indexOf(":");
			String ip = (String)devinfo[i].ipAddr.subSequence(0, indexColon);
			String strDetail = "V:" + devinfo[i].fwver + "\n" + ip;
			map.put(ObjectIcon, R.drawable.camera_icon);
			map.put(ObjectName,  strName);
			map.put(ObjectDetail, strDetail);
			if ( devinfo[i].selected == true) 
				map.put(ObjectSELECT, R.drawable.camselstat_on);
			else
				map.put(ObjectSELECT, R.drawable.camselstat_off);

			if ( devinfo[i].remote == 1 ) {
				map.put(ObjectType, R.drawable.nettype_w);
			}else {
				map.put(ObjectType, R.drawable.nettype_l);
			}

			//set camera status
			map.put(ObjectStatus, R.drawable.camstatus_a);

			m_listInfo.add(map);
		}		
	}

	/**
	 * If the slot's info is not ready, fetches it with the given credentials and reads the slot
	 * again by MAC; if it is still not ready, returns false without selecting. On success, marks
	 * the slot selected, adds its MAC and bumps the count. Callers check the count is below 4
	 * first.
	 */
	private boolean updateCameraListInfo(int postion, String user, String pw) {
		if (devinfo[postion].info_ready == 0) {
			OVJNI.nativeRetrieveCameraData(devinfo[postion].mac, user, pw);
			OVJNI.nativeGetCameraInfoByMac(devinfo[postion], devinfo[postion].mac);
			if(devinfo[postion].info_ready == 0){
				Log.d("ov780wifi","info_ready not ready, maybe login fail");
				return false;
			}	
		}

		devinfo[postion].selected = true;
		addMacSelectedList(devinfo[postion].mac);
		camera_selected_cnt ++;
		return true;
	}

	/**
	 * Clears only the first matching entry; a MAC not in the list leaves it unchanged.
	 */
	public void deleteMacSelectedList(long mac){
		for(int i = 0; i < 4; i++)
		{
			if ( mac == macSelectedList[i] ) {
				macSelectedList[i] = 0;
				break;
			}
		}
	}

	/**
	 * Fills the lowest free entry; when all four are taken the MAC is not stored.
	 */
	private void addMacSelectedList(long mac){
		for(int i = 0; i < 4; i++)
		{
			if ( macSelectedList[i] == 0){
				macSelectedList[i] = mac;
				break;
			}
		}
	}

	/**
	 * Returns the MAC in the lowest non-empty entry, or 0 when all are empty.
	 */
	private long getFirstSelectedMac(){
		long mac = 0;
		for(int i = 0; i < 4; i++)
		{
			if ( macSelectedList[i] != 0) {
				mac =  macSelectedList[i];
				break;
			}
		}
		return mac;
	}

	/**
	 * Returns the MAC in the highest non-empty entry; [0,B,C,0] gives C. With all entries empty
	 * the index stays 0 and the result is 0.
	 */
	private long getLastSelectedMac(){
		int backwardSelectedNum = 0;
		long mac;
		for(int i = 0; i < 4; i++)
		{
			if ( macSelectedList[i] != 0) {
				backwardSelectedNum = i;
			}
		}
		mac = macSelectedList[backwardSelectedNum] ;
		return mac;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Recognised ids other than EXIT_ID fall through and return false.
		boolean ret_val = false;
		int itemID = item.getItemId();
		switch(itemID) {
		case WIFICAMERA_ID:  break;
		case WIFISETTING_ID: break;
		case FIRMWAREUPDATE_ID: break;
		case VIDEOFILES_ID: break;
		case ABOUT_ID: break;
		case EXIT_ID:
			stopService(new Intent(this, OVBroadcast.class));
			finish();
			// The process ends after the service stops and the activity finishes.
			System.exit(0);
			break;
		default:
			ret_val = super.onOptionsItemSelected(item);
			break;
		}   

		return ret_val;
	}

	/**
	 * Each tap first stops polling so rows stay put while the selection changes. Tapping a
	 * selected row unselects it. Tapping an unselected row selects it if fewer than four are
	 * selected, either through a login dialog or directly; otherwise the tap is ignored.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener{
		public void onItemClick(AdapterView<?> parent, View view,
				int postion, long id) {
			/* stop update timer */
			stopUpdateTimer();
			if(devinfo[postion].selected == true) {
				/*cancel the select*/
				devinfo[postion].selected = false;
				camera_selected_cnt--;			
				deleteMacSelectedList(devinfo[postion].mac);
				
				// Polling resumes only when the selection is empty, as the handler skips ticks
				// otherwise.
				if ( camera_selected_cnt == 0 ){
					startUpdateTimer();	
				}
				updateCameraDevice();

			} else if (camera_selected_cnt < 4) {
				// A login dialog is shown only when the camera asks for login and its info has not
				// been fetched; otherwise the fetch is attempted without credentials.
				if (devinfo[postion].info_ready == 0 && devinfo[postion].login_en == 1){				
					m_postion = postion;
					LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View loginLayout = factory
							.inflate(R.layout.dialoglogin, null);
					usernameText = (EditText) loginLayout
							.findViewById(R.id.usernameText);
					passwordText = (EditText) loginLayout
							.findViewById(R.id.passwordText);
					
					// Prefills the fields from the native table, but only when both a user name
					// and a password were found.
					CamInfoTable camInfo = findSavedCamInfo(devinfo[m_postion].mac);
					
					if ((camInfo.username != null)&&(camInfo.password != null)){
						usernameText.setText(camInfo.username);
						passwordText.setText(camInfo.password);	
					}
					
					CustomDialog.Builder customBuilder = new CustomDialog.Builder( CameraListActivity.this);
					customBuilder
					.setTitle("\t\t\t\t\tUser Login")
					.setView(loginLayout)
					.setPositiveButton("Confirm",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							usernameText = (EditText) loginLayout
									.findViewById(R.id.usernameText);
							passwordText = (EditText) loginLayout
									.findViewById(R.id.passwordText);
							String usernameStr = usernameText.getText()
									.toString();
							String passwordStr = passwordText.getText()
									.toString();
							
							// The entered credentials are kept on the slot as bytes.
							devinfo[m_postion].login_user = usernameStr.getBytes();
							devinfo[m_postion].login_pw = passwordStr.getBytes();
							
							// On success the credentials are stored and the list redrawn. On
							// failure nothing is selected, so polling restarts if the selection is
							// empty.
							if ( true == updateCameraListInfo(m_postion, usernameStr, passwordStr)) {
						
								saveUserinfo(usernameStr, passwordStr, m_postion);
								updateCameraDevice();
							}else {
								if ( camera_selected_cnt == 0 )
									startUpdateTimer();					
							}
							dialog.dismiss();
						}
					})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							Toast.makeText( 
									CameraListActivity.this, 
									"access cancel", 
									Toast.LENGTH_LONG).
									show();
							
							if ( camera_selected_cnt == 0 )
								startUpdateTimer();
							dialog.dismiss();
						}
					});
					Dialog loginAlertDialog = customBuilder.create();
					
					loginAlertDialog.show();
					Window win = loginAlertDialog.getWindow();
					WindowManager.LayoutParams lp = loginAlertDialog.getWindow().getAttributes();

					// Makes the dialog window partly transparent.
					lp.alpha = 0.7f;
					win.setAttributes(lp); 
				} else {
				
					// A failed fetch selects nothing, so with no selection the list goes on refreshing.
					if ( false == updateCameraListInfo(postion, null, null) && camera_selected_cnt == 0 )
						startUpdateTimer();
					updateCameraDevice();
					
				}
			}
		}
	}

 	/**
 	 * Per-render state for four positions; startCameraActivity sets the total, the audio index and
 	 * the first working flag.
 	 */
 	class RenderManager {
		int		curIdx = 0;
		int 	LayoutMode = 0;
		boolean[]	native_working = new boolean[4];
		boolean[]	IsRecording = new boolean[4];
		public int		audioIdx = -1;		
		public int totalRenderNum = 0; /* total num of rendering */
		public boolean audioInited = false;
	}
 	
	/**
	 * Opens the encoded-stream view. One selection opens a single view, two or more open the multi
	 * view. The view button only calls this with a selection, but if the count is zero and a
	 * camera exists, slot 0 is flagged and the count set to 1.
	 */
	private void startCameraActivity() {
		long mac = 0x0;
	
		if ( camera_selected_cnt == 0 ) {
			if ( presentTotalCameraNum <= 0 )
				return;
			devinfo[0].selected = true;
			camera_selected_cnt = 1;
			camera_selected[0] = 0;
		} 

	if( 1 == camera_selected_cnt )
		{
			mRenderManager.totalRenderNum++;   /* increase total num of rendering */
			mRenderManager.audioIdx = 0;
			mRenderManager.native_working[0] = true;
			Bundle bundle = new Bundle();
			// The slot index is found by matching the MAC; if several slots match, the last one
			// wins.
			mac = getLastSelectedMac();
			bundle.putLong("mac", mac);
			for (int i = 0; i < presentTotalCameraNum; i++)
				if (devinfo[i].mac == mac) camera_selected[0] = i;
			
			Intent intent = new Intent();
			intent.putExtras(bundle);
			
			// Slots flagged newcarctrl open the car-control view; all others open the single view.
			if(devinfo[camera_selected[0]].newcarctrl == 1){
				intent.setClass(CameraListActivity.this, CarCtrlViewActivity.class);
			}else{
				intent.setClass(CameraListActivity.this, SingleViewActivity.class);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		else {
			Bundle bundle = new Bundle();
			boolean mode_pano = false;
			// mode_pano is true only for exactly two cameras, and false for three or four.
			if( 2 == camera_selected_cnt )
				mode_pano = true;

			bundle.putBoolean("mode_pano", mode_pano);

			
			int cnt = 0;
			// Packs the non-empty entries in slot order. It is sized by the count, so it relies on
			// the count matching the number of non-empty entries.
			long[] macList = new long[camera_selected_cnt];
			for(int i = 0; i < 4; i++)
			{
				if ( macSelectedList[i] != 0 )
					macList[cnt++] = macSelectedList[i];
			}
			
			// Positions beyond the selection count are sent as 0.
			bundle.putLong("mac0", camera_selected_cnt > 0 ? macList[0] : 0);
			bundle.putLong("mac1", camera_selected_cnt > 1 ? macList[1] : 0);
			bundle.putLong("mac2", camera_selected_cnt > 2 ? macList[2] : 0);
			bundle.putLong("mac3", camera_selected_cnt > 3 ? macList[3] : 0);

			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(CameraListActivity.this, MultiViewActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		
	}

	/**
	 * Passes only the last selected MAC, whatever the selection count.
	 */
	private void startMJPEGViewActivity(){
		Bundle bundle = new Bundle();
		long mac  = getLastSelectedMac();
		bundle.putLong("mac", mac);
	
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(CameraListActivity.this, MJPEGViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	/**
	 * Position 0 browses FIRSTPATH, 1 browses the last selected camera remotely, and 2 browses
	 * SECONDDOWNLOADPATH.
	 */
	private final class listPopupItemClickListener implements AdapterView.OnItemClickListener{
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Bundle bundle = new Bundle();
			Intent intent = new Intent();
			if(mPop.isShowing()) mPop.dismiss();

			switch(position){
			case 0:
				bundle.putString("path", OVWIFICamApp.FIRSTPATH);
				intent.putExtras(bundle);
				intent.setClass(CameraListActivity.this, FilesActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				
				break;
			case 1:
				
				// A fresh CameraDevInfo is filled by the native lookup, so the grid slots are not
				// touched.
				CameraDevInfo camInfo = new CameraDevInfo();
				OVJNI.nativeGetCameraInfoByMac(camInfo, getLastSelectedMac());
				bundle.putString("ipaddr", camInfo.ipAddr);			
				intent.putExtras(bundle);
				intent.setClass(CameraListActivity.this, RemoteExplorerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				
				break;
			case 2:
				bundle.putString("path", OVWIFICamApp.SECONDDOWNLOADPATH);
				intent.putExtras(bundle);
				intent.setClass(CameraListActivity.this, FilesActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				break;
			}
		}		
	}

	/**
	 * Returns false in both branches, so the touch is never consumed; an outside touch also
	 * dismisses the popup.
	 */
	private class popupInterceptor implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				mPop.dismiss();
				return false;
			}
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 shows the dialog once per press rather than again while the key is
		// held.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View loginLayout = factory
					.inflate(R.layout.dialoggeneral, null);
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(
					this);
			customBuilder
			.setTitle("Warm Prompt")
			.setMessage("Do you want to quit OmniWifiCam App?")
			.setView(loginLayout)
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// Same exit sequence as the EXIT menu item: stop the service, finish, end the
					// process.
					stopService(new Intent(CameraListActivity.this, OVBroadcast.class));
					CameraListActivity.this.finish();
					dialog.dismiss();
					System.exit(0);
				}
			})
			.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			});
			Dialog loginAlertDialog = customBuilder.create();
			loginAlertDialog.show();
			Window win = loginAlertDialog.getWindow();
			WindowManager.LayoutParams lp = loginAlertDialog
					.getWindow().getAttributes();

			lp.alpha = 0.7f;
			win.setAttributes(lp);
			// consumed, so the default back handling does not close the list behind the dialog
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Creates the app directories only when external storage is mounted. File.mkdir, unlike
	 * mkdirs, fails when the parent is missing, so any path nested under an earlier one relies on
	 * that earlier call having run first.
	 */
	private void initWorkDir() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (!sdCardExist) {
			Toast.makeText(getApplicationContext(), "Please insert SD card",
					Toast.LENGTH_SHORT).show();
		} else {
				File firstPath = new File(OVWIFICamApp.FIRSTPATH);
				if (!firstPath.exists()) {
					firstPath.mkdir();
				}
				
				File secondBinPath = new File(OVWIFICamApp.SECONDBINPATH);
				if (!secondBinPath.exists()) {
					secondBinPath.mkdir();
				}
				
				File secondVideoPath = new File(OVWIFICamApp.SECONDVIDEOPATH);
				if (!secondVideoPath.exists()) {
					secondVideoPath.mkdir();
				}
				
				File secondImagePath = new File(OVWIFICamApp.SECONDIMAGEPATH);
				if (!secondImagePath.exists()) {
					secondImagePath.mkdir();
				}
				
				File secondDBPath = new File(OVWIFICamApp.SECONDDBPATH);
				if (!secondDBPath.exists()) {
					secondDBPath.mkdir();
				}
				
				File secondDownloadPath = new File(OVWIFICamApp.SECONDDOWNLOADPATH);
				if (!secondDownloadPath.exists()) {
					secondDownloadPath.mkdir();
				}
				
				File thirdDownloadVideoPath = new File(OVWIFICamApp.THIRDDOWNLOADVIDEOPATH);
				if (!thirdDownloadVideoPath.exists()) {
					thirdDownloadVideoPath.mkdir();
				}
				
				File thirdDownloadImagePath = new File(OVWIFICamApp.THIRDDOWNLOADIMAGEPATH);
				if (!thirdDownloadImagePath.exists()) {
					thirdDownloadImagePath.mkdir();
				}
				
				File thirdDownloadUnknowPath = new File(OVWIFICamApp.THIRDDOWNLOADUNKNOWPATH);
				if (!thirdDownloadUnknowPath.exists()) {
					thirdDownloadUnknowPath.mkdir();
				}
			}
		}

	/**
	 * Returns a new table object filled by the native query for this MAC; the login dialog checks
	 * its credential fields for null before using them.
	 */
	private CamInfoTable findSavedCamInfo(long mac){
		CamInfoTable camInfoTable = new CamInfoTable();
		OVJNI.nativeQueryCamInfoTable(mac, camInfoTable);
		return camInfoTable;
	}
	
	/**
	 * The slot fields are read through m_postion, not the postion argument; the only caller passes
	 * m_postion, so both are the same.
	 */
	private void saveUserinfo(String username, String password, int postion){
		
		CamInfoTable camInfoTable = new CamInfoTable(); 
		camInfoTable.devicename = devinfo[m_postion].devicename;
		camInfoTable.has_audio = devinfo[m_postion].has_audio;
		camInfoTable.max_width = devinfo[m_postion].def_width;
		camInfoTable.max_height = devinfo[m_postion].def_height;
		camInfoTable.mac = devinfo[m_postion].mac;
		camInfoTable.remote = devinfo[m_postion].remote;
		camInfoTable.camera_record_en = devinfo[m_postion].camera_record_en;
		camInfoTable.newcarctrl = devinfo[m_postion].newcarctrl;
		camInfoTable.username = username;
		camInfoTable.password = password;
		camInfoTable.fwver = devinfo[m_postion].fwver;
		
		// Writes the row through the native database opened in initDatabase.
		OVJNI.nativeInsertCamInfoTable(camInfoTable);
	}
	
	private void initDatabase() {
		// The database lives under SECONDDBPATH, created earlier by initWorkDir when storage is
		// mounted.
		OVJNI.nativeInitDatabase(OVWIFICamApp.SECONDDBPATH);  
	}
}
