/*
 * Lets the user change a selected camera's Wi-Fi mode and nickname over HTTP, from two pages in a
 * ViewPager. onCreate loads a CameraDevInfo through the native bridge by the "mac" extra, and each
 * page is wired in drawPageView when the adapter instantiates it. The OK handlers read the edit
 * texts and spinner choices, then start a worker thread. On that thread the set* methods check the
 * input and send small POST bodies through sendPOSTRequest. Results reach the user through
 * showPrompt and showToast, which hop back to the UI thread, since dialogs and toasts must be
 * created there.
 */
package com.ov.omniwificam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ov.omniwificam.util.CameraDevInfo;

import java.io.IOException;
import java.util.ArrayList;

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

public class SettingActivity extends Activity {
	/**
	 * Bridge taken from the application object; only nativeGetCameraInfoByMac is used here.
	 */
	private OVWIFICamJNI OVJNI = null;
	
	/**
	 * Set in drawPageView when page 0 is instantiated, and read by wifiSetting, so page 0 must
	 * have been built before its OK button can fire.
	 */
	private EditText editTextSsid;
	private EditText editTextPwd;

	private Spinner m_spinnerWIFIMode = null;
	private Spinner m_spinnerEncryptionMode = null;
	
	/**
	 * Spinner text as last chosen by the listeners in drawPageView; wifiSetting matches it against
	 * "Ap Mode", "Station Mode" and "Default Mode".
	 */
	private String m_wifiModeStr;
	/**
	 * Chosen encryption text; it is sent as encrypt_mode, and the value "open" lets setWifiApMode
	 * skip the password length check.
	 */
	private String m_encryptionStr;

	/**
	 * The two page views in ViewPager order: index 0 is the Wi-Fi page and index 1 is the nickname
	 * page.
	 */
	private ArrayList<View> pageViews;
	private ViewPager viewPager;

	private ImageView imageView;
	private int bmpW;

	private static final int PAGECNT = 2;
	/**
	 * One indicator per page; the selected page's indicator is white and the rest are black.
	 */
	private ImageView[] imageViewCursor = new ImageView[PAGECNT];
	private int offset = 0;
	private ViewGroup viewgroup;

	/**
	 * Camera chosen by the caller; a null ipAddr means no camera is selected, and every send path
	 * checks for that first.
	 */
	private CameraDevInfo m_cameraDevInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		  
		// 去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				 WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);   
		LayoutInflater inflater = getLayoutInflater();
		viewgroup = (ViewGroup) inflater.inflate(R.layout.activity_setting, null);
		viewPager = (ViewPager) viewgroup.findViewById(R.id.viewpaper);//界面缓冲池
		pageViews = new ArrayList<View>();//全部引导界面
        
		pageViews.add(inflater.inflate(R.layout.wifisetting, null));
		pageViews.add(inflater.inflate(R.layout.nickname, null));

		setContentView(viewgroup);

		OVJNI = ((OVWIFICamApp)getApplication()).getJNI();

		if(m_cameraDevInfo == null)
		{
			m_cameraDevInfo = new CameraDevInfo();
		}

		Bundle bundle = this.getIntent().getExtras();

		// Without extras m_cameraDevInfo stays freshly constructed, so its ipAddr is what the "no
		// camera selected" checks see; with a mac, the native call is given this object and the
		// id.
		if (bundle != null) {
			long mac = bundle.getLong("mac");
			
			OVJNI.nativeGetCameraInfoByMac(m_cameraDevInfo, mac);
		}

		// Runs after setContentView, because initView looks up the tab buttons and cursors through
		// the activity's findViewById.
		initView();
	}

	/**
	 * Init all view of dialog layout
	 */
	private void initView() {
		// caption
		Button wifisetting = (Button) findViewById(R.id.button_wifisetting);
		// Alpha 0 hides the button background and leaves only its label.
		wifisetting.getBackground().setAlpha(0);
		wifisetting.setOnClickListener(new vpButtonOnClick());

		Button nikename = (Button) findViewById(R.id.button_nickname);
		nikename.getBackground().setAlpha(0);
		nikename.setOnClickListener(new vpButtonOnClick());

		// Setting the adapter makes the pager instantiate its current page, which in turn calls
		// drawPageView and wires that page's controls.
		viewPager.setAdapter(new GuidePageAdapter());
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
		
		imageViewCursor[0] = (ImageView) findViewById(R.id.cursor0);
		imageViewCursor[1] = (ImageView) findViewById(R.id.cursor1);

		for (int i = 0; i < imageViewCursor.length; i++)
		{
			// Page 0 is shown first, so its indicator starts white to match.
			if (i == 0)
			{				
				imageViewCursor[0].setBackgroundResource(R.color.white);
			}
			else
			{
				imageViewCursor[i].setBackgroundResource(R.color.black);
			}

		}
	}
	
	private void wifiSetting() throws Exception {	
			final String ip;
			// ipAddr holds host and port; only the text before the colon is kept, e.g. "abc:80"
			// gives indexOf 3 and the host "abc".
			int indexColon = m_cameraDevInfo.ipAddr.indexOf(":");
			ip = (String) m_cameraDevInfo.ipAddr.subSequence(0, indexColon);
	
			// The field values are read here on the UI thread, before the worker thread starts.
			final String stringSsid = editTextSsid.getText().toString();
			final String stringPwd = editTextPwd.getText().toString();

			// The requests may not run on the UI thread; their prompts and messages are shown there.
			new Thread(new Runnable() {
				public void run() {
					try {
						boolean ret = false;
						// A mode string that matches none of the three leaves ret false, so the
						// user sees the failure prompt.
						if(m_wifiModeStr.equals("Ap Mode"))
						{
							ret = setWifiApMode(ip, stringSsid, stringPwd);
						}
						else if(m_wifiModeStr.equals("Station Mode"))
						{
							ret = setWifiStaMode(ip, stringSsid, stringPwd);
						}
						else if(m_wifiModeStr.equals("Default Mode"))
						{
							ret = setWifiDefMode(ip);
						}
						
						if(true == ret)
						{
							// The prompt is queued on the UI thread while this worker thread goes
							// on to send the restart request.
							showPrompt("Setting Prompt", "You apply wifi mode successfully, now you need reconnect the wifi camera.");
							restartCamera(ip);
						}
						else
						{
							showPrompt("Setting Prompt", "You apply wifi mode failed.");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
	}

	// The requests run off the UI thread; their messages are shown on it.
	private void showToast(final String text, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), text, duration).show();
			}
		});
	}

	/**
	 * Every dialog from a worker thread goes through here, because promptGeneralDialog builds
	 * views and must run on the UI thread.
	 */
	private void showPrompt(final String title, final String prompt) {
		runOnUiThread(new Runnable() {
			public void run() {
				promptGeneralDialog(title, prompt);
			}
		});
	}
	
	private boolean setWifiDefMode(String ip) throws Exception {
		// Bodies use one layout for each field: name="key", a blank line, then the value, with
		// CRLF line ends; this one sets run_mode to default.
		String postString = "name=\"run_mode\"\r\n\r\ndefault\r\n";
		String postUrl = String.format("http://%s/setrun", ip);
		boolean defRet = sendPOSTRequest(postUrl, postString, false);
		return defRet ;
	}
	
	private boolean setWifiStaMode(String ip, String stringSsid, String stringPwd) throws Exception {		
		boolean result = false;

		// The length limit is checked before anything is sent; a rejected value shows a toast and
		// returns false, so the caller shows the failure prompt.
		if(stringSsid.length() < 1 || stringSsid.length() > 20)
		{
			showToast("SSID: 1 to 20 characters; case sensitive",
					Toast.LENGTH_LONG);
			return result;
		}
		
		if(stringPwd.length() < 8 || stringPwd.length() > 20)
		{
			showToast("Passwords: 8 to 20 characters; case sensitive",
					Toast.LENGTH_LONG);
			return result;
		}
		
		// For SSID "Home" and password "secret12" the body is name="ssid_name", blank line, Home,
		// then name="password", blank line, secret12, each line ended by CRLF.
		String postString = String.format("name=\"ssid_name\"\r\n\r\n%s\r\nname=\"password\"\r\n\r\n%s\r\n", stringSsid, stringPwd);
		String postUrl = String.format("http://%s/setsta", ip);
		// Both requests are sent even if this one fails, and the result is true only when both
		// succeed.
		boolean staModeRet = sendPOSTRequest(postUrl, postString, false);
		
		postString = "name=\"run_mode\"\r\n\r\nSta\r\n";
		postUrl = String.format("http://%s/setrun", ip);
		boolean runModeRet = sendPOSTRequest(postUrl, postString, false);
		
		result = staModeRet && runModeRet;
		return result;
	}
	
	private boolean setWifiApMode(String ip, String stringSsid, String stringPwd) throws Exception {
		boolean result = false;

		if(stringSsid.length() < 1 || stringSsid.length() > 20)
		{
			showToast("SSID: 1 to 20 characters; case sensitive",
					Toast.LENGTH_LONG);
			return result;
		}
		
		// an open network needs no password
		if((stringPwd.length() < 8 || stringPwd.length() > 20) && !m_encryptionStr.equals("open"))
		{
			showToast("Passwords: 8 to 20 characters; case sensitive",
					Toast.LENGTH_LONG);
			return result;
		}
		
		char channel = '2';
		// Four fields go in one body: SSID, encryption text, password and the fixed channel
		// character, in that order.
		String postString = String.format("name=\"ssid_name\"\r\n\r\n%s\r\n " +
				"name=\"encrypt_mode\"\r\n\r\n%s\r\n " +
				"name=\"password\"\r\n\r\n%s\r\n " +
				"name=\"channel\"\r\n\r\n%s\r\n",
				stringSsid, m_encryptionStr, stringPwd, channel);
		String postUrl = String.format("http://%s/setap", ip);
		// The run mode is set to AP after the AP settings, even if they fail; both must succeed
		// for a true result.
		boolean apModeRet = sendPOSTRequest(postUrl, postString, false);	
		
		postString = "name=\"run_mode\"\r\n\r\nAP\r\n";
		postUrl = String.format("http://%s/setrun", ip);
		boolean runModeRet = sendPOSTRequest(postUrl, postString, false);
		
		result = apModeRet && runModeRet;
		return result;
	}
	
	private boolean setNickName(String ip, String stringNickName) throws Exception {
		boolean result = false;

		// Names of 1 to 20 characters are accepted; anything else shows a toast and is never sent.
		if(stringNickName.length() < 1 || stringNickName.length() > 20)
		{
			showToast("NickName: 1 to 20 characters",
					Toast.LENGTH_LONG);
			return result;
		}
			
		String postString = String.format("name=\"dev_name\"\r\n\r\n%s\r\n", stringNickName);
		String postUrl = String.format("http://%s/setdev", ip);
		result = sendPOSTRequest(postUrl, postString, false);
		
		return result;
	}

	/**
	 * There is no body, and the restart flag makes sendPOSTRequest return false without checking
	 * the reply, so the result is ignored here.
	 */
	private void restartCamera(String ip) throws Exception {
		Log.i("ov780wifi","restart");
		String postUrl = String.format("http://%s/restart", ip);
		sendPOSTRequest(postUrl, null, true);
	}

	/**
	 * Returns true only when the request runs, restartFlag is false and the status is 200; a null
	 * URL, any exception or a restart request all give false.
	 */
	private static boolean sendPOSTRequest(String postUrl, String postString, boolean restartFlag) throws Exception 
	{
		boolean result = false;
		
        if (null == postUrl)
        {
            return result;
        }
        
		// Each call builds its own client, with 5000 ms limits for both connecting and reading, so
		// a camera that does not answer makes the worker thread wait at most about that long per
		// step.
		HttpParams httpParams = new BasicHttpParams();
		
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		HttpClientParams.setRedirecting(httpParams, true);
		
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpPost httppost = new HttpPost(postUrl);
		
        try 
        {
            // A null body sends the POST with no entity, as restartCamera does.
            if (postString != null) {
                StringEntity stringEntity = new StringEntity(postString);
                httppost.setEntity(stringEntity);
            }

            HttpResponse resp1 = httpClient.execute(httppost);
			// the camera restarts, so its answer is not checked
			if(restartFlag)
			{
				// The finally block still runs after this return, so the client is shut down on
				// every path.
				return result;
			}

			if(resp1.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				return result;
			}
		} 
        catch (ClientProtocolException e)
        {
			e.getMessage().toString();
			e.printStackTrace();
			return result;
		} 
        catch (IOException e)
        {
			// Failures while restarting are not logged, because an I/O error is expected when the
			// camera drops off.
			if(!restartFlag)
			{
				e.getMessage().toString();
				e.printStackTrace();
			}
			return result;
		}
        catch (Exception e)
        {
			e.getMessage().toString();
			e.printStackTrace();
			return result;
		}
		finally 
		{
			// Closes this call's connections; the client is not used again after this.
			httpClient.getConnectionManager().shutdown();
		}
		
		result = true;
		return result;
	}

	/**
	 * @ClassName: GuidePageChangeListener
	 * @Description: Page change listener
	 * 
	 */
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener 
	{
		@Override
		public void onPageScrollStateChanged(int arg0) 
		{
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) 
		{
		}

		@Override
		public void onPageSelected(int arg0) 
		{
			// Paints only the selected page's indicator white; arg0 is the new page index.
			for (int i = 0; i < PAGECNT; i++) 
			{
				if (arg0 == i) 
				{
					imageViewCursor[i].setBackgroundResource(R.color.white);
	
				} 
				else 
				{
					imageViewCursor[i].setBackgroundResource(R.color.black);
				}
	
			}			
		}
	}
	
	private final class vpButtonOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The tab buttons jump the pager to page 0 or 1, smoothly scrolled.
			switch (v.getId())
			{
				case R.id.button_wifisetting:
					viewPager.setCurrentItem(0, true);
					break;
				case R.id.button_nickname:
					viewPager.setCurrentItem(1, true);
					break;
			}
		}
	}

	/**
	 * @ClassName: GuidePageAdapter
	 * @Description: Viewpage Adapter
	 * 
	 */
	class GuidePageAdapter extends PagerAdapter 
	{
		@Override
		public int getCount() 
		{
			// Two pages, set in onCreate.
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) 
		{
			// Matches by identity, because instantiateItem returns the page view itself as its
			// key.
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) 
		{
			return super.getItemPosition(object);

		}

		@Override
		public void destroyItem(View container, int position, Object object) 
		{
			((ViewPager) container).removeView(pageViews.get(position));

		}

		// Is used to add a view to this container,return the current objecte not just a view because
		// after this method the return object has linked to the view to
		// see the method "public boolean isViewFromObject (View arg0, Object
		// arg1)"
		@Override
		public Object instantiateItem(View container, int position) 
		{
			((ViewPager) container).addView(pageViews.get(position));
			// Wiring happens on every instantiation, so a page that is destroyed and built again
			// gets fresh listeners and field references.
			drawPageView(position);

			return pageViews.get(position);
		}
		
		/**
		 * Set when page 1 is built; the nickname handlers read and clear it.
		 */
		private EditText nicknameEditText;

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) 
		{

		}

		@Override
		public Parcelable saveState() 
		{
			return null;
		}

		@Override
		public void startUpdate(View arg0) 
		{

		}

		@Override
		public void finishUpdate(View arg0) 
		{

		}
		
		private void drawPageView(int page)
		{
			// findViewById works here because the page view has just been added to the pager
			// inside the content view.
			switch (page)
			{
			case 0:
				{
					Button buttonOK = (Button)findViewById(R.id.button_ok);
					buttonOK.setOnClickListener(new buttonWifiSetOkOnclick());
					
					editTextSsid = (EditText) findViewById(R.id.editText_ssid);
					editTextPwd = (EditText) findViewById(R.id.editText_pwd);

					TextView devInforTextView = (TextView) findViewById(R.id.textdeviceinfo);

					// With a camera the label shows the device name and bare host; without one it
					// also pops a warning dialog.
					if(m_cameraDevInfo.ipAddr != null)
					{
						String ip;
						int indexColon = m_cameraDevInfo.ipAddr.indexOf(":");
						ip = (String) m_cameraDevInfo.ipAddr.subSequence(0, indexColon);
						
						devInforTextView.setText(new String(m_cameraDevInfo.devicename) + "[" + ip + "]");
					}
					else
					{
						devInforTextView.setText("No Camera is Selected");

						promptGeneralDialog("Warm Prompt", "  Please select one camera in camera list!");
					}
					
					m_spinnerWIFIMode = (Spinner)findViewById(R.id.spinner_wifimode);				 
					ArrayAdapter<CharSequence> adapterWIFI = ArrayAdapter.createFromResource(SettingActivity.this,
							R.array.wifimode_array, android.R.layout.simple_spinner_item);
					adapterWIFI.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// Setting the adapter makes the spinner select its first entry, and the
					// listener, once set below, stores that text as well.
					m_spinnerWIFIMode.setAdapter(adapterWIFI);				
					
					m_spinnerEncryptionMode = (Spinner)findViewById(R.id.spinner_encryptionmode);					
					ArrayAdapter<CharSequence> adapterEncryption = ArrayAdapter.createFromResource(SettingActivity.this,R.array.encryptionmode_array,  android.R.layout.simple_spinner_item);
					adapterEncryption.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					m_spinnerEncryptionMode.setAdapter(adapterEncryption);
					
					m_spinnerWIFIMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View view,
								int position, long id) 
								{
									// The check against the field keeps the handler tied to the
									// Wi-Fi mode spinner.
									if (parent == m_spinnerWIFIMode) 
									{
										m_wifiModeStr = parent.getItemAtPosition(position).toString();
									}
								}
	
						@Override
						public void onNothingSelected(AdapterView<?> arg0)
								{
								}
					});
					
					m_spinnerEncryptionMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View view,
								int position, long id) 
								{
									if (parent == m_spinnerEncryptionMode) 
									{
										m_encryptionStr = parent.getItemAtPosition(position).toString();
									}
								}
	
						@Override
						public void onNothingSelected(AdapterView<?> arg0)
								{
								}
					});
				}
				break;
			case 1:
				{
					Button buttonNickNameOK = (Button)findViewById(R.id.button_nickname_ok);
					Button buttonNickNameCancel = (Button)findViewById(R.id.button_nickname_cancel);
					nicknameEditText = (EditText) findViewById(R.id.textNickname);
					
					buttonNickNameOK.setOnClickListener(new buttonNickNameOnClick());
					buttonNickNameCancel.setOnClickListener(new buttonNickNameOnClick());
				}
				break;
			default:
			break;
			}
		}
		
		/**
		 * Handles the Wi-Fi OK button; wifiSetting only starts the worker thread, so the real
		 * outcome arrives later through showPrompt.
		 */
		private final class buttonWifiSetOkOnclick implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				// With no camera selected, nothing is sent and the warning dialog is shown
				// instead.
				if(m_cameraDevInfo.ipAddr != null)
				{
					try {
						wifiSetting();
						Toast.makeText(getApplicationContext(), "set wifi successfully", Toast.LENGTH_SHORT);
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "set wifi failed", Toast.LENGTH_SHORT);
						e.printStackTrace();
					}
				}
				else
				{
					promptGeneralDialog("Warm Prompt", "  Please select one camera in camera list!");
				}
			}
		}
		
		private final class buttonNickNameOnClick implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				// One listener serves both nickname buttons and chooses by view id.
				switch (v.getId())
				{
					case R.id.button_nickname_ok:
						if(m_cameraDevInfo.ipAddr != null)
						{
							final String nickNameString = nicknameEditText.getText().toString();

							final String ip;
							// The same host parsing as in wifiSetting: text before the first
							// colon.
							int indexColon = m_cameraDevInfo.ipAddr.indexOf(":");
							ip = (String) m_cameraDevInfo.ipAddr.subSequence(0, indexColon);

							// The request may not run on the UI thread; its prompt is shown there.
							new Thread(new Runnable() {
								public void run() {
									try {
										boolean ret = setNickName(ip, nickNameString);
										if(true == ret)
										{
											showPrompt("Setting Prompt", "Set nickname successfully.");
										}
										else
										{
											showPrompt("Setting Prompt", "Set nickname failed.");
										}
									} 
									catch (Exception e) 
									{
										e.printStackTrace();
										// Exceptions are reported to the user too, so every path
										// ends in one prompt.
										showPrompt("Setting Prompt", "Set nickname failed.");
									}
								}
							}).start();
						}
						else
						{
							promptGeneralDialog("Warm Prompt", "  Please select one camera in camera list!");
						}
						break;
					case R.id.button_nickname_cancel:
						// Cancel only clears the field and sends nothing.
						nicknameEditText.setText("");
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Must run on the UI thread; worker threads reach it through showPrompt.
	 */
	private void promptGeneralDialog(String title, String prompt) 
	{
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View loginLayout = factory.inflate(R.layout.dialoggeneral, null);

        // The builder gets a title, a message, an inflated general dialog layout and an OK button
        // that only dismisses.
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
        customBuilder.setTitle(title)
           .setMessage(prompt)
           .setView(loginLayout)
           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   dialog.dismiss();
                   
               }
           });
        
        Dialog promptAlertDialog = customBuilder.create();
        // The window attributes are changed after show, so the dialog is already on screen when
        // its opacity is set.
        promptAlertDialog.show();  
        Window window = promptAlertDialog.getWindow();
        
        WindowManager.LayoutParams lp = promptAlertDialog.getWindow().getAttributes();  
        // An alpha of 0.7 makes the whole dialog window 70 percent opaque.
        lp.alpha = 0.7f;  
        window.setAttributes(lp);  
	}
}
