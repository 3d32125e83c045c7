/*
 * Builds a full-screen, landscape menu of two lists for one camera, which it looks up through the
 * shared native bridge by the MAC passed in the launching intent. onCreate fills the camera
 * record, setArraylistValue builds the row maps, and initView binds those maps to two ListViews
 * through SimpleAdapter, so the rows must exist before the adapters are made. Each list's click
 * listener picks its action by row position, either opening another screen or a market page. The
 * second list's first row hands the camera's IP address on to the remote explorer.
 */
package com.ov.omniwificam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ov.omniwificam.util.CameraDevInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class MoreActivity extends Activity {
	private OVWIFICamApp application;
	private Button m_BarBtCameraList, m_BarBtWIFISetting,m_BarBtFirmwareUpdate, m_BarBtVideoFiles,m_BarBtScan, m_BarBtAbout;
	private ListView m_listViewMoreGroup0,m_listViewMoreGroup1;
	/**
	 * Each row map and both adapters' from-arrays use these same three keys, so a row's value
	 * reaches the view at the matching index of the to-array.
	 */
	private static final String ObjectIcon = "Icon", ObjectName = "Name",ObjectDetail = "Detail";
	private SimpleAdapter m_itemSimAdapterGroup0 = null,m_itemSimAdapterGroup1=null;
	private ArrayList<HashMap<String, Object>> m_listInfoGroup0 = null,m_listInfoGroup1=null;
	private OVWIFICamJNI OVJNI=null;
	private CameraDevInfo m_cameraDevInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, otherwise Android
		// throws, so the title and fullscreen flags are set first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// スリップさせない
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		this.setContentView(R.layout.activity_more);
		
		// The JNI object comes from the Application, so this screen shares one native bridge
		// instance with every other activity that calls getJNI.
		application=(OVWIFICamApp)this.getApplication();
		OVJNI=application.getJNI();	
		if(m_cameraDevInfo ==null)
			m_cameraDevInfo=new CameraDevInfo();
		// getLong gives 0 when extras exist but hold no "mac" key. With no extras at all, the
		// record stays as newly constructed, and its ipAddr is what the remote explorer row later
		// sends.
		Bundle extras = getIntent().getExtras();
		if (extras != null) 			
		{
			OVJNI.nativeGetCameraInfoByMac(m_cameraDevInfo, extras.getLong("mac"));
		}
		
		// setArraylistValue must run before initView, because the adapters are built over these
		// lists.
		setArraylistValue();
		initView();
	}
	
    //设置ListView显示数据项 
    private void setArraylistValue(){
    	
    	//第1组
    	if(m_listInfoGroup0==null)
    		m_listInfoGroup0=new ArrayList<HashMap<String, Object>>();
    	// Clearing before adding keeps a repeat call from doubling the rows. The order of the adds
    	// sets the positions that ItemClickListener0 tests: About is 0, Website 1, Update 2,
    	// Encourage and comment 3.
    	m_listInfoGroup0.clear();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(ObjectIcon, R.drawable.ic_about);
		map.put(ObjectName, "About OmniWifiCam");
		map.put(ObjectDetail, R.drawable.ic_detail);
		m_listInfoGroup0.add(map);
		
		map = new HashMap<String, Object>();
		map.put(ObjectIcon, R.drawable.ic_website);
		map.put(ObjectName, "Website");
		map.put(ObjectDetail, R.drawable.ic_detail);		
		m_listInfoGroup0.add(map);		
		map = new HashMap<String, Object>();		
		map.put(ObjectIcon, R.drawable.ic_update);
		map.put(ObjectName, "Update");
		map.put(ObjectDetail, R.drawable.ic_detail);		
		m_listInfoGroup0.add(map);
		
		map = new HashMap<String, Object>();		
		map.put(ObjectIcon, R.drawable.ic_comment);
		map.put(ObjectName, "Encourage and comment");		
		map.put(ObjectDetail, R.drawable.ic_detail);		
		m_listInfoGroup0.add(map);	
		
		//第2组
		if(m_listInfoGroup1==null)
			m_listInfoGroup1=new ArrayList<HashMap<String, Object>>();
		// Remote explorer at position 0 and WIFI switcher at position 1 match the positions
		// ItemClickListener1 tests, so reordering here means changing that listener too.
		m_listInfoGroup1.clear();
		map = new HashMap<String, Object>();
		map.put(ObjectIcon, R.drawable.ic_wifiswitcher);
		map.put(ObjectName, "Remote explorer(view/download files from camera SD card)");
		map.put(ObjectDetail, R.drawable.ic_detail);
		m_listInfoGroup1.add(map);
		
		map = new HashMap<String, Object>();
		map.put(ObjectIcon, R.drawable.ic_wifiswitcher);
		map.put(ObjectName, "WIFI switcher(set WIFI mode for all nearby cameras)");
		map.put(ObjectDetail, R.drawable.ic_detail);
		m_listInfoGroup1.add(map);
		
	}    
    private void initView()
    {       
        this.m_listViewMoreGroup0 = (ListView) this.findViewById(R.id.listView_more_group0);    
        // SimpleAdapter copies each map's values into the row layout by key. Integer values bound
        // to an ImageView are set as drawable resources, and the String name goes into the
        // TextView.
        m_itemSimAdapterGroup0=new SimpleAdapter(this,
					m_listInfoGroup0,
					R.layout.listview_item_more,
					new String[] {ObjectIcon, ObjectName, ObjectDetail},
					new int[] { R.id.imageView_menuicon, R.id.textView_menuname, R.id.imageView_details});
        m_listViewMoreGroup0.setAdapter(m_itemSimAdapterGroup0);	    
        m_listViewMoreGroup0.setOnItemClickListener(new ItemClickListener0());
        
        this.m_listViewMoreGroup1 = (ListView) this.findViewById(R.id.listView_more_group1);    
        m_itemSimAdapterGroup1=new SimpleAdapter(this,
					m_listInfoGroup1,
					R.layout.listview_item_more,
					new String[] {ObjectIcon, ObjectName, ObjectDetail},
					new int[] { R.id.imageView_menuicon, R.id.textView_menuname, R.id.imageView_details});
        m_listViewMoreGroup1.setAdapter(m_itemSimAdapterGroup1);	    
        m_listViewMoreGroup1.setOnItemClickListener(new ItemClickListener1());
        
        //按钮
        
        ImageButton backImageButton=(ImageButton)this.findViewById(R.id.imagebutton_back);
        //完全透明
        backImageButton.getBackground().setAlpha(0);
        backImageButton.setOnClickListener(new MoreActivity.backImageButtonOnClick());  
    }
    
    private final class backImageButtonOnClick  implements View.OnClickListener 
    {
		@Override
		public void onClick(View v) 
		{
			// Finishing pops this screen and returns to the activity below it in the task.
			MoreActivity.this.finish();
		} 
    }
    
	@Override 
	public void onResume() 
	{
		super.onResume();	
	} 
	@Override
	public void onPause() 
	{
		super.onPause();		
	} 
	@Override 
	public void onStop() 
	{
		super.onStop();	
	}
	@Override 
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	//响应List控件点击事件 
		private final class ItemClickListener0 implements OnItemClickListener 
		{
			@Override 
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
			{ 
				// arg2 is the clicked row's position in group 0; positions above 3 match no branch
				// and do nothing. CLEAR_TOP with SINGLE_TOP reuses an instance of the target that
				// is already in the task and clears the activities above it, instead of stacking a
				// new copy.
				if(arg2==0)
				{
					Intent intent = new Intent();					
					intent.setClass(MoreActivity.this, AboutActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					MoreActivity.this.startActivity(intent);
				}
				else if(arg2==1)
				{
					Intent intent = new Intent();					
					intent.setClass(MoreActivity.this, OfficialWebsiteActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					MoreActivity.this.startActivity(intent);
				}
				else if(arg2==2)
				{
					// Rows 2 and 3 send the same VIEW intent for the market details page of this
					// app's package. startActivity throws ActivityNotFoundException if no
					// installed app handles that scheme.
					Intent intent = new Intent("android.intent.action.VIEW",Uri.parse("market://details?id=com.ov.omniwificam"));
					MoreActivity.this.startActivity(intent);
				}
				else if(arg2==3)
				{
					Intent intent = new Intent("android.intent.action.VIEW",Uri.parse("market://details?id=com.ov.omniwificam"));					
					MoreActivity.this.startActivity(intent);
				}
			}	
		} 

	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{		
		// Key events go straight to the default handling, so Back simply finishes this screen.
		return super.onKeyDown(keyCode, msg);
	}	
	
	static { System.loadLibrary("ov780wifi"); }
	

	//响应List控件点击事件 
		private final class ItemClickListener1 implements OnItemClickListener 
		{
			@Override 
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
			{ 
				// Position 0 forwards the camera's ipAddr under the "ipaddr" key. If onCreate got
				// no extras, the value is whatever a fresh CameraDevInfo holds.
				if(arg2==0)
				{
					Intent intent = new Intent();			
					Bundle bundle = new Bundle();
					bundle.putString("ipaddr",m_cameraDevInfo.ipAddr);
					intent.putExtras(bundle);
					intent.setClass(MoreActivity.this, RemoteExplorerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					MoreActivity.this.startActivity(intent);
					
				}
				else if(arg2==1)
				{
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this, ScanLocalDeviceActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					MoreActivity.this.startActivity(intent);	
					
				}
			}	
		} 
	
	}
