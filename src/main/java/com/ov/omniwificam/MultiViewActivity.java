/*
 * Shows live video from up to four cameras at once, each in its own GLSurfaceView slot. onCreate
 * reads the MACs passed as mac0 to mac3 and asks the shared native bridge to fill one
 * CameraDevInfo per slot. It then lays out two panorama views or four plain views and starts every
 * slot that got an IP. The slot index is also the number passed to the native setup, start and
 * exit calls for that camera, so startAll and endAll must use the same index. Back asks for
 * confirmation before ending all streams and closing.
 */
package com.ov.omniwificam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.ov.omniwificam.util.CameraDevInfo;

public class MultiViewActivity extends Activity {

	private CameraDevInfo m_cameraInfo[];
	private int view_num;
	private boolean mode_pano = false;
	private OVWIFICamJNI OVJNI=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// スリップさせない
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		initJNI();
		
		// All four slots always exist. An ip of 0 marks a slot as empty, and that is how startAll
		// and endAll skip cameras that were not passed in.
		m_cameraInfo = new CameraDevInfo[4];
		for(int i=0;i<4;i++){
			m_cameraInfo[i] = new CameraDevInfo();
			m_cameraInfo[i].ip = 0;
		}
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) 			
		{
			// Missing keys read as false and 0, so an absent mac key leaves its slot empty.
			mode_pano = extras.getBoolean("mode_pano");
			long  mac = extras.getLong("mac0");

			if(mac > 0)
			{			
				OVJNI.nativeGetCameraInfoByMac(m_cameraInfo[0], mac);	
			}

			mac = extras.getLong("mac1");
			if(mac > 0)
			{			
				OVJNI.nativeGetCameraInfoByMac(m_cameraInfo[1], mac);	
			}			
			
			mac = extras.getLong("mac2");
			if(mac > 0)
			{			
				OVJNI.nativeGetCameraInfoByMac(m_cameraInfo[2], mac);	
			}			
			
			mac = extras.getLong("mac3");
			if(mac > 0)
			{			
				OVJNI.nativeGetCameraInfoByMac(m_cameraInfo[3], mac);	
			}		
		}
		
			
		initView();
		startAll();

	}

	private void initJNI(){
		if(OVJNI==null){
			//得到Application
			OVJNI=((OVWIFICamApp)this.getApplication()).getJNI();
		}
	}
	
	private void initView() 
	{
		// Panorama mode wires renderers to slots 0 and 1 only; plain mode wires all four.
		if(mode_pano){
			this.setContentView(R.layout.activity_multipanoview);
			view_num = 2;
			m_cameraInfo[0].GLView = (GLSurfaceView) findViewById(R.id.surface_pano0);
			m_cameraInfo[1].GLView = (GLSurfaceView) findViewById(R.id.surface_pano1);
			
		}else{
			this.setContentView(R.layout.activity_multiview);
			view_num = 4;
			m_cameraInfo[0].GLView = (GLSurfaceView) findViewById(R.id.surface_view);
			m_cameraInfo[1].GLView = (GLSurfaceView) findViewById(R.id.surface_view1);
			m_cameraInfo[2].GLView = (GLSurfaceView) findViewById(R.id.surface_view2);
			m_cameraInfo[3].GLView = (GLSurfaceView) findViewById(R.id.surface_view3);
		}
		
		for(int i=0;i<view_num;i++){
			m_cameraInfo[i].Vout = new Vout(this);
			// setRenderer has to come before setRenderMode, because GLSurfaceView only accepts a
			// render mode once a renderer is set. With RENDERMODE_WHEN_DIRTY, a frame is drawn
			// only after requestRender.
			m_cameraInfo[i].GLView.setRenderer(m_cameraInfo[i].Vout);
			m_cameraInfo[i].GLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
	}
	
	private void startAll() 
	{	
		// For each filled slot, defaults are applied, the view and renderer are registered under
		// index i, and settings are sent; only then is the stream started by MAC, and any nonzero
		// result aborts.
		for(int i=0;i<4;i++){
			if(m_cameraInfo[i].ip !=0)
			{
				m_cameraInfo[i].initDefaultSetting();
				OVJNI.initVout(m_cameraInfo[i].GLView, m_cameraInfo[i].Vout,i);
				OVJNI.sendDevSetting(m_cameraInfo[i],i);
				int ret=OVJNI.nativeStartByMac(m_cameraInfo[i].mac,i);
				
				// A nonzero result from any slot finishes the whole screen, after ending the streams
				// the earlier slots started.
				if(ret!=0)
				{
					for(int j=0;j<i;j++)
						if(m_cameraInfo[j].ip !=0)
							endDecoding(j);
					finish();
					return;
				}
			}
		}

	
	}
	
	private void endAll(){	
		for(int i=0;i<4;i++){
			if(m_cameraInfo[i].ip !=0)
				endDecoding(i);
		}
	
	}
	private void endDecoding(int idx) 
	{  
		// Ends the native stream for one slot, using the same index it was started under.
		OVJNI.nativeExit2(idx);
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


	//处理BACK键	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		
		// Checking for repeat count 0 keeps a held Back key from stacking several dialogs.
		// Returning true consumes the key, so the default handling cannot finish the screen
		// without confirmation. Cancel only closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			String strMsg = String.format("Will you exit the viewing of multiple camera?");
			new AlertDialog.Builder(this)
			.setTitle("Warm Prompt")
			.setMessage(strMsg)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
			{
			public void onClick(DialogInterface dialog, int which) 
			{
			}
			})
			.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
			public void onClick(DialogInterface dialog, int which) 
			{
				// Every filled slot is ended before the activity finishes.
				MultiViewActivity.this.endAll();
				MultiViewActivity.this.finish();
			}
			})
			.show();
			return true;
		}
        return super.onKeyDown(keyCode, event);
	}	

}
