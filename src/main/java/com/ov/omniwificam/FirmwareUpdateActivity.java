/*
 * Lets the user pick a .bin firmware file from the app's firmware directory and upload it to the
 * selected camera over HTTP. onCreate looks up the camera through the native layer using the "mac"
 * extra, and scans the directory into fwList. initView turns that list into rows that share their
 * index with the fileSecected flags given to the adapter. The OK button reads those flags and
 * uploads the first selected file on a worker thread: the file is wrapped in boundary text and
 * POSTed to /update, and a reply containing "SUCCESS" is followed by a POST to /restart. Results
 * are shown as dialogs or toasts posted back to the UI thread.
 */
package com.ov.omniwificam;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ov.omniwificam.util.CameraDevInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class FirmwareUpdateActivity extends Activity {
	
	private OVWIFICamApp application;
	private SimpleAdapter m_itemSimAdapter = null;
	private ArrayList<HashMap<String, Object>> m_listInfo = null;
	private CameraDevInfo m_cameraDevInfo;
	/**
	 * Key of each row map; the adapter's from-array binds it to the file name text view.
	 */
	private static final String ObjectName = "Name";
	private ListView m_listViewFirmwareFile;
	private int m_nClickListViewId;
	private MenuItem.OnMenuItemClickListener m_OnMenuItemClickListener = null;
	/**
	 * Holds bare file names without the directory; entry i matches list row i and fileSecected[i],
	 * because setArraylistValue adds rows in the same order.
	 */
	private ArrayList<String> fwList = new ArrayList<String>();
	/**
	 * One flag per list row, indexed like fwList and shared with the adapter; MAXFILECOUNT is a
	 * compile-time constant, so it can be used here before its declaration.
	 */
	private boolean[] fileSecected = new boolean[MAXFILECOUNT];
	private final static int MAXFILECOUNT = 64;
	private OVWIFICamJNI OVJNI = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		/* Make this activity as landscape mode */
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		/* Use activity_firmwareupdate.xml as main layout of this activity. */
		setContentView(R.layout.activity_firmwareupdate);

		application = (OVWIFICamApp) getApplication();
		OVJNI = application.getJNI();

		if (m_cameraDevInfo == null) {
			m_cameraDevInfo = new CameraDevInfo();
		}

		// If no extras arrive, no lookup happens; initView treats a null ipAddr as no camera
		// selected and shows promptDialog.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			OVJNI.nativeGetCameraInfoByMac(m_cameraDevInfo,
					bundle.getLong("mac"));
		}

		// Must run before initView, because setArraylistValue builds the rows from fwList.
		queryFirmwareFiles(application.SECONDBINPATH);

		initView();
	}

	private void initView() {
		m_listInfo = new ArrayList<HashMap<String, Object>>();
		setArraylistValue();

		m_listViewFirmwareFile = (ListView) findViewById(R.id.listView_firmware);
		lvButtonCustomAdapter m_itemSimAdapter = new lvButtonCustomAdapter(this,
				m_listInfo, R.layout.listview_item_firmwareinfo,
				new String[] { ObjectName }, new int[] {
						R.id.textView_firmwarename, R.id.toggleButton_fwchoose },
				fileSecected);

		m_listViewFirmwareFile.setAdapter(m_itemSimAdapter);
		Button buttonOk = (Button) findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(new buttonOkOnClick());
		
		TextView devInforTextView = (TextView) findViewById(R.id.textdeviceinfofw);
		if (m_cameraDevInfo.ipAddr != null){
			int indexColon = m_cameraDevInfo.ipAddr.indexOf(":");
		    String ip = (String) m_cameraDevInfo.ipAddr.subSequence(0, indexColon);
			devInforTextView.setText(new String (m_cameraDevInfo.devicename) + "[" + ip + "]");
		} else {
			devInforTextView.setText("No Camera is Selected");
			promptDialog();
		}
	}

	private final class buttonOkOnClick implements View.OnClickListener {
		public void onClick(View v) {
			if (m_cameraDevInfo.ipAddr != null){
				// Only the first selected file is uploaded; the break stops the scan after one
				// thread has started.
				for (int i = 0; i < MAXFILECOUNT; i++) {
					if (true == fileSecected[i]) {
						final String fWPath = application.SECONDBINPATH + fwList.get(i);
						// The upload may not run on the UI thread; its prompts are shown there.
						new Thread(new Runnable() {
							public void run() {
								updateFirmware(fWPath);
							}
						}).start();
						break;
					}
				}
			} else {
				promptDialog();
			}
		}
	}
	
	/**
	 * Runs on the worker thread started by the OK button. Every exception from reading the file or
	 * from the requests ends in the same "read file failed" toast, which is posted to the UI
	 * thread.
	 */
	private void updateFirmware(String filePath){
		try {
			 ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
			 readBinfile(filePath, outStream);
			 
			int indexColon = m_cameraDevInfo.ipAddr.indexOf(":");
		    String ip = (String) m_cameraDevInfo.ipAddr.subSequence(0, indexColon);
		    
	        String path = String.format("http://%s/update", ip);
	        // Passing false means success needs both status 200 and a response body containing
	        // "SUCCESS".
	        if (true == sendPOSTRequest(path, outStream.toByteArray(), false)){
	        	showPromptMessage(true);
	        	
	        	// The restart request is sent only after a successful upload, and its result is
	        	// not checked.
	        	restartCamera(ip);
	        	
	        } else {
	        	showPromptMessage(false);
	        }
	        
	        outStream.close();
			
		} catch (Exception e) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(),
							"read file failed", Toast.LENGTH_LONG).show();
				}
			});
			e.printStackTrace();
		}
	}

	private void showPromptMessage(final boolean result) {
		runOnUiThread(new Runnable() {
			public void run() {
				promptMessage(result);
			}
		});
	}
	
	/**
	 * Must run on the UI thread because it inflates a layout and shows a dialog; showPromptMessage
	 * ensures this for the worker thread.
	 */
	private void promptMessage(boolean result){
		String promptStr = "Update firmware successfully.";
		if (!result)
			promptStr = "Update firmware failed. you can restart camera board, then update firmware.";
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
		View loginLayout = inflater.inflate(R.layout.dialoggeneral, null); 
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder
				.setTitle("\t\t\t\t\t  Update Prompt")
				.setView(loginLayout)
				.setMessage(promptStr)
		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();
		          }
		        });
		Dialog loginAlertDialog = customBuilder.create();
		loginAlertDialog.show();
		Window window = loginAlertDialog.getWindow();    
		WindowManager.LayoutParams lp =    
		        loginAlertDialog.getWindow().getAttributes();    
		// Makes the dialog window slightly transparent.
		lp.alpha = 0.9f;    
		window.setAttributes(lp);  
	}
	
	/**
	 * Fills outStream with the head text, then the raw file bytes in 1024-byte chunks, then the
	 * tail text. updateFirmware sends the resulting buffer as the request body. A missing file
	 * throws from the FileInputStream constructor.
	 */
	private void readBinfile(String filePath, ByteArrayOutputStream outStream ) throws Exception{
		 FileInputStream inStream = new FileInputStream(filePath);
		 byte[] buffer = new byte[1024];  
		 int len = -1;  
		 
		 String strBoundary = "AaB03x";
		 String headString = String.format("boundary=%s\r\n ----%s\r\n\r\n", strBoundary, strBoundary);
		 String tailString = String.format("----%s", strBoundary);
		 // The head text is ASCII only, so its character count equals its byte count.
		 outStream.write(headString.getBytes(), 0, headString.length());
	        
	    while((len = inStream.read(buffer)) != -1){  
	         outStream.write(buffer, 0, len);  
	    }  
	    
	    outStream.write(tailString.getBytes(), 0, tailString.length());
	    
	    byte[] data = outStream.toByteArray();  
	    inStream.close();
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	public void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Adds the names of regular files ending in ".bin" to fwList. It returns the number of all
	 * entries in the directory, including subdirectories and non-.bin files. It returns 0 when the
	 * listing fails and -1 when the path is not a directory. onCreate ignores the result.
	 */
	private int queryFirmwareFiles(String path) {
		File file = new File(path);
		int len = -1;
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null) {
				len = 0;
			} else {
				for (int i = 0; i < files.length; i++) {
					if (!files[i].isDirectory()) {
						String filePath = files[i].getAbsolutePath();
						String fileName = filePath.substring(filePath
								.lastIndexOf("/") + 1); // strip directory part
						// Takes the text after the last dot, so "fw_v2.bin" gives "bin"; a name
						// without a dot yields the whole name.
						String extension = fileName.substring(fileName
								.lastIndexOf(".") + 1);
						// The comparison is case-sensitive, so "FW.BIN" is not listed.
						if (extension.equals("bin")) {
							fwList.add(fileName);
						}
					}
				}
				len = files.length;
			}
		} else {
			Toast.makeText(getApplicationContext(), "no directory", Toast.LENGTH_LONG).show();
		}
		return len;
	}

	/**
	 * Rebuilds m_listInfo with one map per firmware name; when fwList is empty, the list stays
	 * empty and a toast is shown instead.
	 */
	private void setArraylistValue() {
		if (m_listInfo != null) {
			m_listInfo.clear();
			if (!fwList.isEmpty()) {
				for (String strName : fwList) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put(ObjectName, strName);
					m_listInfo.add(map);
				}
			} else {
				Toast.makeText(getApplicationContext(), "fwList is empty", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Returns true only for HTTP 200, and also needs "SUCCESS" in the body unless restartFlag is
	 * set. Exceptions thrown while executing the request or reading the reply are caught and
	 * printed, which leaves the result false.
	 */
	private static boolean sendPOSTRequest(String path,
			byte[] entity, boolean restartFlag) throws Exception {
		HttpParams httpParams;
		HttpClient httpClient;
		boolean RT_Success = false;
		if (path == null){
			return false;
		}
		
		httpParams = new BasicHttpParams();
		// 设置连接超时和 Socket 缓冲区大小

		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

		// 设置重定向，缺省为 true
		HttpClientParams.setRedirecting(httpParams, true);

		// A new client is built for each call with a 5000 ms connect timeout, and the finally
		// block shuts it down.
		httpClient = new DefaultHttpClient(httpParams);
		HttpPost httppost = new HttpPost(path);
		
		try {
			// restartCamera passes null, so the restart POST has no body.
			if (entity != null) {
				ByteArrayEntity bytearrayEntity = new ByteArrayEntity(entity);
				httppost.setEntity(bytearrayEntity);
			}

			HttpResponse httpResponse = httpClient.execute(httppost);

			int responseCode = httpResponse.getStatusLine().getStatusCode();
			if (responseCode == HttpStatus.SC_OK) {
				
				// The upload is checked by the body text, but the restart is accepted on the
				// status code alone.
				if (!restartFlag) {
					if (EntityUtils.toString(httpResponse.getEntity()).contains(
						"SUCCESS")){
					RT_Success = true;
					}
				} else {
					RT_Success = true;
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return RT_Success;
	}
	
	/**
	 * Called on the worker thread after a successful upload; the boolean from sendPOSTRequest is
	 * discarded.
	 */
	private void restartCamera(String ip) throws Exception {
		Log.i("ov780wifi", "restart");
        String path = String.format("http://%s/restart", ip);

        sendPOSTRequest(path, null, true);
        
	}
	
	/**
	 * Shown when no camera address is known, at startup or when OK is pressed; its window uses
	 * alpha 0.7.
	 */
	private void promptDialog(){
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
		View loginLayout = inflater.inflate(R.layout.dialoggeneral, null); 
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder
				.setTitle("\t\t\t\t\t  Warm Prompt")
				.setMessage("  Please select one camera in camera list!")
				.setView(loginLayout)
		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();
		          }
		        });
		Dialog promptAlertDialog = customBuilder.create();
		promptAlertDialog.show();

		Window window = promptAlertDialog.getWindow();    
		WindowManager.LayoutParams lp = promptAlertDialog.getWindow().getAttributes();

		lp.alpha = 0.7f;    
		window.setAttributes(lp); 
	}

}
