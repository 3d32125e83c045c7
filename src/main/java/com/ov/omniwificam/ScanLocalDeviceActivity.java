/*
 * Lets the user find nearby camera access points, enter each camera's AP password plus a home
 * router SSID and password, and then push those settings to every configured camera before joining
 * the router. A scan fills listResult, which is mirrored into m_listInfo for the list view; the
 * row index is also the slot in m_ssidConfigInfo. Tapping a row opens two dialogs in turn that
 * fill that slot. Apply starts SetTask off the main thread: it joins each camera's AP, posts the
 * settings over HTTP, restarts the camera and finally joins the router. Background steps report
 * back through m_handler and showToast.
 */
package com.ov.omniwificam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ov.omniwificam.util.WifiAdmin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ScanLocalDeviceActivity extends Activity {
	// 常量
	private static final int MESSAGE_UPDATEUI = 1000;
	/**
	 * Posted by SetTask with a Bundle holding "ret" (router joined or not) and "router" (its
	 * SSID).
	 */
	private static final int MESSAGE_CONNROUTER = 1001;

	/**
	 * Capacity of m_ssidConfigInfo; a row index is used directly as the slot.
	 */
	private static final int MAX_SSIDCNT = 64;

	private WifiAdmin mWifiAdmin = null;
	private ArrayList<String> listResult = new ArrayList<String>();
	private ListView m_listViewLocalSsid = null;

	private SimpleAdapter m_itemSimAdapter = null;
	/**
	 * Row maps with "name" (camera SSID) and "detail" (status text); same order as listResult.
	 */
	private ArrayList<HashMap<String, Object>> m_listInfo = null;
	private HttpParams httpParams;
	private HttpClient httpClient;
	private OVWIFICamApp application;
	private OVWIFICamJNI OVJNI = null;
	private CustomProgressDialog progressDialog = null;
	private int curListViewPosition;

	/**
	 * Filled in two steps: the first dialog creates the object with the AP password, the second
	 * adds the station SSID and password.
	 */
	public class SsidConfigInfo {
		String staionModeSsid;
		String apModePassword;
		String stationModePassword;
	}

	// 每个扫描到的camera对应的配置信息，下标与listResult一致
	public static SsidConfigInfo[] m_ssidConfigInfo;

	/**
	 * Ticked once a second by the Timer thread and read by SetTask's background thread in its wait
	 * loops, hence volatile.
	 */
	private static volatile int m_cnt = 0;
	private Timer m_timerUpdate;
	private TimerTask m_timertaskUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 屏幕设置为横屏
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_scanlocaldevice);

		mWifiAdmin = new WifiAdmin(ScanLocalDeviceActivity.this);
		// A fresh array, so every row starts unconfigured until its dialogs are confirmed.
		m_ssidConfigInfo = new SsidConfigInfo[MAX_SSIDCNT];

		application = (OVWIFICamApp) getApplication();
		OVJNI = application.getJNI();

		// 自动打开wifi
		openWifi();
		// The SimpleAdapter in initView binds to m_listInfo, so later scans refill that same list
		// rather than replacing it.
		initView();
	}

	// [start] init界面
	private void initView() {

		m_listInfo = new ArrayList<HashMap<String, Object>>();
		m_listViewLocalSsid = (ListView) findViewById(R.id.listView_ssid);
		m_itemSimAdapter = new SimpleAdapter(ScanLocalDeviceActivity.this,
				m_listInfo, R.layout.listview_item_localdevice, new String[] {

				"name", "detail" }, new int[] { R.id.textView_ssidname,
				R.id.textView_detail });

		m_listViewLocalSsid.setAdapter(m_itemSimAdapter);
		m_listViewLocalSsid
				.setOnItemClickListener(new lvOnItemClickListener());

		// 扫描按钮
		Button buttonScan = (Button) findViewById(R.id.button_scan);
		buttonScan.setOnClickListener(new buttonScanOnClick());

		// Apply按钮
		Button buttonApply = (Button) findViewById(R.id.button_apply);
		buttonApply.setOnClickListener(new buttonApplyOnClick());

	}

	private final class buttonApplyOnClick implements View.OnClickListener {
		public void onClick(View v) {
			autoSetting();
		}
	}

	private final class buttonScanOnClick implements View.OnClickListener {
		public void onClick(View v) {
			// Order matters: listResult must be rebuilt before setArraylistValue copies it into
			// the rows the adapter shows.
			getSSIDList();
			setArraylistValue();
			m_itemSimAdapter.notifyDataSetChanged();

			return;
		}
	}

	private final class lvOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Kept in a field so both dialog callbacks write to the same m_ssidConfigInfo slot and
			// m_listInfo row.
			curListViewPosition = position;
			inputApModePsw();
		}

		// 用户填入ap模式的密码
		private void inputApModePsw() {

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View loginLayout = inflater.inflate(
					R.layout.dialogonlypassword, null);
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(
					ScanLocalDeviceActivity.this);
			customBuilder
					.setTitle("\t\t\t  Camera Password")
					.setView(loginLayout)
					.setPositiveButton("Confirm",
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									EditText passwordText = (EditText) loginLayout
											.findViewById(R.id.passwordText);
									String passwordStr = passwordText.getText()
											.toString();

									// A new object replaces any earlier one, so tapping a row
									// again restarts its setup; cancelling the next dialog leaves
									// the station fields null.
									m_ssidConfigInfo[curListViewPosition] = new SsidConfigInfo();
									m_ssidConfigInfo[curListViewPosition].apModePassword = passwordStr;
									Log.d("ov780wifi",
											"ap ps entered, pos:"
													+ curListViewPosition);

									// The station dialog is opened from this confirm, so its slot
									// already exists when it writes to it.
									inputStaModePsw(); // 进入路由器的设置
									dialog.dismiss();
								}
							})
					.setNegativeButton("Cancel",
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Toast.makeText(ScanLocalDeviceActivity.this,
											"cancel", Toast.LENGTH_SHORT)
											.show();
									dialog.dismiss();
								}
							});
			Dialog loginAlertDialog = customBuilder.create();
			loginAlertDialog.show();
			Window window = loginAlertDialog.getWindow();
			WindowManager.LayoutParams lp = loginAlertDialog.getWindow()
					.getAttributes();
			// Makes the dialog partly transparent; the attributes take effect once written back
			// with setAttributes.
			lp.alpha = 0.7f;
			window.setAttributes(lp);
		}

		private void inputStaModePsw() {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View loginLayout = inflater.inflate(
					R.layout.dialogtwoedittext, null);
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(
					ScanLocalDeviceActivity.this);
			customBuilder
					.setTitle("\t\t\tstation mode setting")
					.setView(loginLayout)
					.setPositiveButton("Confirm",
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									EditText ssidText = (EditText) loginLayout
											.findViewById(R.id.ssidText);
									String ssidStr = ssidText.getText()
											.toString();
									// Safe to dereference only because the AP dialog created this
									// slot before opening this one.
									m_ssidConfigInfo[curListViewPosition].staionModeSsid = ssidStr;

									EditText passwordText = (EditText) loginLayout
											.findViewById(R.id.passwordText);
									String passwordStr = passwordText.getText()
											.toString();
									m_ssidConfigInfo[curListViewPosition].stationModePassword = passwordStr;
									Log.d("ov780wifi",
											"station mode ps entered, pos:"
													+ curListViewPosition);

									HashMap<String, Object> map = m_listInfo
											.get(curListViewPosition);
									// The map is the adapter's own row object, so changing it and
									// notifying is enough to refresh the text.
									map.put("detail", "configured");

									m_itemSimAdapter.notifyDataSetChanged();

									dialog.dismiss();
								}
							})
					.setNegativeButton("Cancel",
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Toast.makeText(ScanLocalDeviceActivity.this,
											"cancel", Toast.LENGTH_SHORT)
											.show();
									dialog.dismiss();
								}
							});
			Dialog loginAlertDialog = customBuilder.create();
			loginAlertDialog.show();
			Window window = loginAlertDialog.getWindow();
			WindowManager.LayoutParams lp = loginAlertDialog.getWindow()
					.getAttributes();
			lp.alpha = 0.7f;
			window.setAttributes(lp);
		}
	}

	// [end]

	// [start] 各种线程
	private Handler m_handler = new Handler() {
		public void handleMessage(Message msg) // 自定义handler
		{
			switch (msg.what) // 类似switch用来区分信息
			{
			case MESSAGE_UPDATEUI:
				// Background code edits the row maps directly and sends this message so the
				// adapter refresh runs on the main thread.
				m_itemSimAdapter.notifyDataSetChanged();
				break;
			case MESSAGE_CONNROUTER:
				if (true == msg.getData().getBoolean("ret")) {
					Toast.makeText(
							getApplicationContext(),
							"connect\t" + msg.getData().getString("router")
									+ "\tsuccessful", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(
							getApplicationContext(),
							"connect\t" + msg.getData().getString("router")
									+ "\tfailed", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}

			super.handleMessage(msg); // 调用父类handler函数
		}
	};

	class OpenWifiTask extends
			AsyncTask<String, Integer, String> {

		public OpenWifiTask(Context applicationContext) {
		}

		@Override
		protected String doInBackground(String... params) {
			// Turning wifi on is done off the main thread.
			mWifiAdmin.openWifi();
			return null;
		}

	}

	// 把配置信息写入camera，并连接路由器
	class SetTask extends AsyncTask<String, Integer, String> {

		public SetTask(Context context) {
		}

		@Override
		protected String doInBackground(String... params) {
			// With no scanned cameras nothing is attempted and no router message is sent.
			if (listResult.isEmpty() == false) {
				// Ends up holding the credentials of the last configured row; with rows 0 and 2
				// configured, row 2's router is joined.
				String homeRouterSsid = null;
				String homeRouterPasswrod = null;
				boolean ret = false;
				Message message = Message.obtain();
				Bundle bundle = new Bundle();
				for (int i = 0; i < listResult.size(); i++) {
					// Rows whose AP password was never confirmed are skipped entirely.
					if (m_ssidConfigInfo[i] != null) {

						// ②连接camera
						homeRouterSsid = m_ssidConfigInfo[i].staionModeSsid;
						homeRouterPasswrod = m_ssidConfigInfo[i].stationModePassword;

						// Joins the camera's own AP with the AP password from the first dialog; on
						// failure the row is marked and no HTTP is tried.
						if (!mWifiAdmin.addNetWork(mWifiAdmin.CreateWifiInfo(
								listResult.get(i),
								m_ssidConfigInfo[i].apModePassword,
								3))) {
							showToast("connect" + listResult.get(i)
									+ "failed", Toast.LENGTH_SHORT);
							HashMap<String, Object> map = m_listInfo.get(i);
							map.put("detail", "failed");
							m_handler.sendEmptyMessage(MESSAGE_UPDATEUI);

						} else {
							Log.d("ov780wifi",
									String.format(
											"connect %s, pos:%d",
											listResult.get(i),
											i));

							// Every camera is reached at the same address, a setting that defaults
							// to the cameras' own. The phone must join each camera's AP before its
							// HTTP commands go out.
							String ip = getSharedPreferences("ov780wifi", MODE_PRIVATE)
									.getString("camera_ip", "192.168.2.103");

							HashMap<String, Object> map = m_listInfo.get(i);
							map.put("detail", "setting...");

							// Shows "setting..." before the slow HTTP steps begin.
							m_handler.sendEmptyMessage(MESSAGE_UPDATEUI);

							// ③HTTP指令配置camera
							try {
								// A null station password is passed on as null; setWifiStaMode
								// then rejects it and returns false.
								if (m_ssidConfigInfo[i].stationModePassword != null) {
									ret = setWifiStaMode(
											ip,
											m_ssidConfigInfo[i].staionModeSsid,
											m_ssidConfigInfo[i].stationModePassword);
								} else {
									ret = setWifiStaMode(
											ip,
											m_ssidConfigInfo[i].staionModeSsid,
											null);
								}

								if (ret == false) {
									HashMap<String, Object> map1 = m_listInfo
											.get(i);
									map1.put("detail", "failed");

									m_handler.sendEmptyMessage(MESSAGE_UPDATEUI);
									// A rejected or failed setting skips the restart for this
									// camera and moves on to the next row.
									continue;
								}
								{
									HashMap<String, Object> map1 = m_listInfo
											.get(i);
									// The "successful" text becomes visible only with the refresh
									// sent after the try block.
									map1.put("detail", "successful");
								}

								Log.d("ov780wifi",
										"set sta mode:"
												+ m_ssidConfigInfo[i].staionModeSsid);

							} catch (Exception e) {
								// Any failure in the check or the POSTs lands here; the row is
								// marked failed but the restart below still runs.
								e.printStackTrace();
								// 统一为HTTP失败
								showToast(String.format("%s: set failed",
										listResult.get(i)), Toast.LENGTH_LONG);

								HashMap<String, Object> map1 = m_listInfo
										.get(i);
								map1.put("detail", "failed");

								m_handler.sendEmptyMessage(MESSAGE_UPDATEUI);

							}

							m_handler.sendEmptyMessage(MESSAGE_UPDATEUI);

							// ④restart
							restartCamera(ip);
						}

					}
				}
				// ⑤连接路由器
				if (homeRouterSsid != null) {
					// The addNetWork result is not used; success is judged only after the wait
					// below.
					mWifiAdmin.addNetWork(mWifiAdmin.CreateWifiInfo(
							homeRouterSsid, homeRouterPasswrod, 3));

					ret = false;
					if (mWifiAdmin.IsExsits(homeRouterSsid) != null) {
						// 连接成功的判断做一个延时
						m_cnt = 0;
						// The Timer is created only on first use and then kept, so it keeps
						// ticking; each wait resets m_cnt and spins until it climbs again.
						if (m_timerUpdate == null) {
							m_timerUpdate = new Timer();
							m_timertaskUpdate = new TimerTask() {
								public void run() {
									m_cnt++;
								}
							};
							m_timerUpdate.schedule(m_timertaskUpdate, 1000,
									1000);
						}
						// Spins this background thread until about nine ticks have passed before
						// checking the connection.
						while (m_cnt < 9) {
						}
						// 延时结束

						if (isWifiConnect() == false)
							ret = false;
						else
							ret = true;
					}

					// The same Message is sent once, after all cameras, carrying the router result
					// for the toast.
					bundle.putBoolean("ret", ret);
					bundle.putString("router", homeRouterSsid);

					message.setData(bundle);
					message.what = MESSAGE_CONNROUTER;
					m_handler.sendMessage(message);

					if (true == ret) {
						Log.d("ov780wifi", "connect:" + homeRouterSsid
								+ "\tsuccessful");
					} else {
						Log.d("ov780wifi", "connect:" + homeRouterSsid
								+ "\tfailed");
					}
				}
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// Both end paths dismiss the dialog opened in onPreExecute.
			stopProgressDialog();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			stopProgressDialog();
		}

		@Override
		protected void onPreExecute() {
			startProgressDialog();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}

	// [end]

	// [start] wifi设置
	private void autoSetting() {
		SetTask task = new SetTask(ScanLocalDeviceActivity.this);
		// The empty argument is not read; doInBackground works from the activity's fields.
		task.execute("");
	}

	public void getSSIDList() {
		// listResult, m_ssidConfigInfo and later m_listInfo are rebuilt together so their indices
		// keep matching.
		listResult.clear();
		// The settings belong to the rows of the old list; the new rows start unconfigured.
		m_ssidConfigInfo = new SsidConfigInfo[MAX_SSIDCNT];

		mWifiAdmin.startScan();
		// Results are read right after the scan request, so they are whatever list WifiAdmin
		// returns at that moment.
		List<ScanResult> listSsid = mWifiAdmin.getWifiList();

		if (listSsid.size() > 0) {
			for (int i = 0; i < listSsid.size(); i++) {
				ScanResult mScanResult = listSsid.get(i);
				String ssid = mScanResult.SSID;

				// Keeps SSIDs longer than 11 characters whose first 11 match the prefix; a name of
				// exactly 11 characters is left out.
				if ((ssid.length() > 11)
						&& (ssid.substring(0, 11).equals("OmniWifiCam"))) {
					listResult.add(ssid);
				}
			}
			if (listResult.isEmpty()) {
				// 第二个参数是时间段，有长短段两种【Toast.LENGTH_LONG； Toast.LENGTH_SHORT】
				Toast.makeText(getApplicationContext(), "NO LOCAL CAMERA",
						Toast.LENGTH_SHORT).show();

			}
		} else {
			// A longer toast when the scan returned nothing at all, a short one when nothing
			// matched.
			Toast.makeText(getApplicationContext(), "NO LOCAL CAMERA",
					Toast.LENGTH_LONG).show();
		}

	}

	private void setArraylistValue() {
		if (m_listInfo != null) {
			m_listInfo.clear();
			if (listResult.isEmpty() == false) {
				for (String strName : listResult) {
					HashMap<String, Object> map = new HashMap<String, Object>();

					// The text "null" marks a row not yet configured; the dialogs and SetTask
					// overwrite it.
					String strDetail = "null";
					map.put("name", strName);
					map.put("detail", strDetail);
					m_listInfo.add(map);
				}
			}
		}
	}

	// SetTask's steps run off the main thread; their messages are shown on it.
	private void showToast(final String text, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), text, duration).show();
			}
		});
	}

	/**
	 * Returns false on bad input, when no camera is found, or when either POST fails; unexpected
	 * errors propagate to SetTask's catch.
	 */
	private boolean setWifiStaMode(String ip, String stringSsid, String stringPwd)
			throws Exception {
		// ②check input
		// 判断SSID长度合法性
		// Both are null for a camera whose station dialog was cancelled.
		if ((stringSsid == null) || (stringSsid.length() < 1) || (stringSsid.length() > 20)) {
			showToast("SSID: 1 to 20 characters; case sensitive",
					Toast.LENGTH_LONG);
			return false;
		}
		// 判断passwrod长度合法性
		if ((stringPwd == null) || (stringPwd.length() < 8) || (stringPwd.length() > 20)) {
			showToast("Passwords: 8 to 20 characters; case sensitive",
					Toast.LENGTH_LONG);
			return false;
		}

		// 在设置之前，检测是否有摄像头存在，若没有，则返回
		m_cnt = 0;
		// If SetTask's router wait created the Timer first, its task is the one ticking and this
		// logging task is never scheduled.
		if (m_timerUpdate == null) {
			m_timerUpdate = new Timer();
			m_timertaskUpdate = new TimerTask() {
				public void run() {
					m_cnt++;
					if (m_cnt < 6)
						Log.d("ov780wifi", String.format("wait %ds", m_cnt));
				}
			};
			m_timerUpdate.schedule(m_timertaskUpdate, 1000, 1000);
		}
		// Waits about five ticks so the camera link can settle before asking for a camera count.
		while (m_cnt < 5) {
		}
		// Fewer than one camera reported by the JNI layer aborts before any HTTP request.
		int camCnt = OVJNI.nativeGetCameraCnt();
		if (camCnt < 1) {
			Log.d("ov780wifi", "find 0 camera device");
			return false;
		} else {
			Log.d("ov780wifi", String.format("find %d camera device ", camCnt));
		}

		// 发送连接命令
		String strUri = String.format("http://%s/setsta", ip);
		// For SSID "home" and password "abcdefgh" the body is name="ssid_name", a blank line,
		// home, then name="password", a blank line, abcdefgh, each line ending in CRLF.
		String strContent = String.format(
				"name=\"ssid_name\"\r\n\r\n%s\r\nname=\"password\"\r\n\r\n%s\r\n",
				stringSsid, stringPwd);

		Log.d("ov780wifi", "set station mode");
		if (!doPost(strUri, strContent, false))
			return false;

		// Second request switches the camera's run mode; both POSTs must answer 200 for true.
		strContent = "name=\"run_mode\"\r\n\r\nSta\r\n";
		strUri = String.format("http://%s/setrun", ip);

		Log.d("ov780wifi", "set run mode");
		if (!doPost(strUri, strContent, false))
			return false;

		return true;
	}

	private boolean restartCamera(String ip) {
		Log.d("ov780wifi", "restart");

		String strUri = String.format("http://%s/restart", ip);

		String strContent = "";
		// bNodata makes doPost skip the status check for this request.
		return doPost(strUri, strContent, true);
	}

	public boolean doPost(String strUri, String strContent, boolean bNodata) {
		if (strUri == null) {
			return false;
		}
		// Builds a new client for each call; the finally block shuts its connection manager down,
		// so none is reused.
		getHttpClient();
		HttpPost httppost = new HttpPost(strUri);
		try {
			// An empty body sends the POST with no entity, as the restart request does.
			if (strContent.length() > 0) {
				StringEntity entity = new StringEntity(strContent);
				httppost.setEntity(entity);
			}

			HttpResponse response = httpClient.execute(httppost);
			// restart请求不检查返回码
			if (bNodata)
				return false;

			// Only HTTP 200 counts as success; any other status returns false.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return true;
			} else
				return false;
		} catch (ClientProtocolException e) {
			e.getMessage().toString();
			e.printStackTrace();
		} catch (IOException e) {
			// The stack trace is printed only when the status would have been checked.
			if (bNodata==false) {
				e.getMessage().toString();
				e.printStackTrace();				
			}
			return false;
		} catch (Exception e) {
			e.getMessage().toString();
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return false;
	}

	public HttpClient getHttpClient() {
		// 设置HTTP连接超时5s
		httpParams = new BasicHttpParams();
		// Connect and read each time out after 5 seconds, so one unreachable camera costs at most
		// about 10 seconds per request.
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		HttpClientParams.setRedirecting(httpParams, true);

		httpClient = new DefaultHttpClient(httpParams);
		return httpClient;
	}

	// [end]

	// [start] progress bar
	private void startProgressDialog() {
		// A dismissed dialog is nulled in stopProgressDialog, so each task run creates a new one.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("setting...");
		}

		progressDialog.show();
	}

	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	// [end]

	// [start] wifi连接模块
	private void openWifi() {
		OpenWifiTask openWifiTtask = new OpenWifiTask(
				ScanLocalDeviceActivity.this);
		openWifiTtask.execute("");
	}

	public boolean isWifiConnect() {
		ConnectivityManager connManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// True only when the wifi network is in the connected state, used by SetTask after its
		// router wait.
		return mWifi.isConnected();
	}
	// [end]

	// [start] 生命周期
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	// [end]
}
