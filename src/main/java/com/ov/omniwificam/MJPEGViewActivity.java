/*
 * Shows a live view from a Wi‑Fi camera by repeatedly requesting a single picture over HTTP and
 * displaying it, and saves the latest picture on request. onCreate looks up the camera by the MAC
 * passed in the intent and builds the request URL from its host. A background thread fetches one
 * picture at a time, cuts the JPEG out between its start and end markers, decodes it and posts it
 * to the main-thread handler. The handler then shows it and signals the thread to fetch the next
 * one. A one-second timer advances the running time and turns the per-second byte and frame
 * counters into the status line.
 */
package com.ov.omniwificam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ov.omniwificam.util.CameraDevInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class MJPEGViewActivity extends Activity {
	
	/**
	 * Native interface shared through the application object; it fills m_cameraDevInfo from a MAC.
	 */
	private OVWIFICamJNI OVJNI = null;
	private OVWIFICamApp application;
	
	//flag for stream status
	private int m_nStreamStatus;
	/**
	 * The fetching thread started last; an older one still in a fetch ends when it sees another.
	 */
	private volatile Thread m_decodeThread;
	/**
	 * Handshake with the fetch thread: 1 means the last frame was shown and another may be
	 * fetched, 0 means a fetch or render is pending, -1 means the last fetch failed and should be
	 * retried at once.
	 */
	private volatile int m_nLoadingDataStatus;
	private String m_strStreamTime;
	private int m_nStreamTimeHour;
	private int m_nStreamTimeMinute;
	private int m_nStreamTimeSecond;
	/**
	 * Rates for the status line, recomputed by analyseStreamStatus on each timer tick.
	 */
	int m_nFPS;
	int m_nBPS;
	/**
	 * Counters added to by the fetch thread and zeroed on each tick, so they cover roughly one
	 * second.
	 */
	long			m_lDownloadDataPerSecond;
	int				m_nPicNumPerSecond;
	/**
	 * Running byte total for the session, shown in KB in the info panel.
	 */
	long			m_lDownLoadDataTotal;
	
	/**
	 * MESSAGE_UPDATERENDER carries a decoded Bitmap in obj; MESSAGE_UPDATESTREAMSTATUS carries
	 * nothing and only refreshes the text views.
	 */
	private static final int	MESSAGE_UPDATERENDER		= 0x1001;
	private static final int	MESSAGE_UPDATESTREAMSTATUS	= 0x1002;
	
	private Timer m_timerUpdate;
	private TimerTask m_timertaskUpdate;
	
	//flag for IP Camera information
	private CameraDevInfo m_cameraDevInfo;
	/**
	 * Host part of the camera address, without the port.
	 */
	private String m_strIPAdr;
	
	//members for UI resource
	private ImageView m_videoRender;
	
	private View m_viewStreamToolBar;
	private View m_viewStreamCtrlPanelContainer;
	private View m_viewStreamInfoPanelContainer;
	
	private TextView m_txtViewStreamStatus;
	private TextView m_txtViewInfo;
	private TextView m_txtViewRuningTime;
	
	private TextView m_txtViewCameraName;
	private TextView m_txtViewIPAdr;
	private TextView m_txtViewFrameSize;
	private TextView m_txtViewDownloadData;
	
	private Button m_btBack;
	private Button m_btVideoMode;
	private Button m_btTakingPhoto;
	private Button m_btVideoPlayPause;
	
	private Button m_btStreamInfo;
	
	int				m_nVideoWidth;
	int				m_nVideoHeight;
	int				m_nSurfaceWidth;
	int				m_nSurfaceHeight;
	
	/**
	 * Picture URL, requested once per frame.
	 */
	private String	m_strURL;
	/**
	 * Raw JPEG bytes of the last frame at full resolution; takePhoto writes these, not the
	 * half-size decoded bitmap.
	 */
	private byte[]	m_curPicData = null;
	/**
	 * JPEG start-of-image and end-of-image markers, used to cut the picture out of the response
	 * body.
	 */
	private final byte[]	SOI_TAG = {(byte)0xff, (byte)0xd8};
	private final byte[]	EOF_TAG = {(byte)0xff, (byte)0xd9};
	
	/**
	 * 1 while the info panel is visible; the download total is only refreshed then.
	 */
	int				m_nVisInfoPanel;
	/**
	 * Receives one read of each response body, up to 2 MB; only the bytes of that read are scanned
	 * for markers.
	 */
	public byte[]	m_streamBuf = new byte[1024 * 1024 * 2];
	
	/**
	 * Created on the main thread, so both messages are handled there and may touch the views.
	 */
	private Handler	m_handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MESSAGE_UPDATERENDER:
				{
					//first, we should release previous image bitmap resource
					BitmapDrawable bDrawable = (BitmapDrawable)m_videoRender.getDrawable();
					// The old bitmap is recycled before the new one is set, so only one decoded
					// frame stays held.
					if(bDrawable != null)
					{
						Bitmap priPic = ((BitmapDrawable)m_videoRender.getDrawable()).getBitmap();
						if(priPic != null && priPic.isRecycled() == false) priPic.recycle();
					}
					
					//then, we update current bitmap image
					Bitmap nowPic = (Bitmap)msg.obj;
					m_videoRender.setImageBitmap(nowPic);
					
					// Setting this back to 1 lets the fetch thread request the next frame, so at
					// most one frame is in flight.
					m_nLoadingDataStatus = 1;
				}
				break;
			case MESSAGE_UPDATESTREAMSTATUS:
				{
					// Paused streams keep the zeros written by the play/pause button.
					if(m_nStreamStatus == 1) {
						m_txtViewRuningTime.setText(m_strStreamTime);
						m_txtViewStreamStatus.setText(String.format("Stream:%d F/S, %d KB/S", m_nFPS, m_nBPS));
						if(m_nVisInfoPanel == 1) m_txtViewDownloadData.setText(String.format("Download data: %dKB", (m_lDownLoadDataTotal / 1024)));
					}
				}
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The title feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		setContentView(R.layout.activity_mjpegview);
		application = (OVWIFICamApp) getApplication();
		
		// Must run before nativeGetCameraInfoByMac below, which uses OVJNI.
		initJNI();

		if (m_cameraDevInfo == null) {
			m_cameraDevInfo = new CameraDevInfo();
		}
		
		Bundle bundlePara = getIntent().getExtras();
		if(bundlePara != null){
			long	lCamMAC = bundlePara.getLong("mac");
			
			// A count of 0 means no camera matched the MAC; the check after this block then ends
			// setup.
			int count = OVJNI.nativeGetCameraInfoByMac(m_cameraDevInfo,lCamMAC);
			if (count == 0){
				Log.d("ov780wifi", "Cannot get device info");
				finish();
			}
		}
		// finish() only schedules closing; without a camera there is no address to fetch from, so
		// the rest of the setup is skipped.
		if (m_cameraDevInfo.ipAddr == null) {
			finish();
			return;
		}
		
		m_nVideoWidth = m_cameraDevInfo.def_width;
		m_nVideoHeight = m_cameraDevInfo.def_height;
		
		// ipAddr holds host:port; the text before the first colon becomes the host.
		int indexColon = m_cameraDevInfo.ipAddr.indexOf(":"); 
		m_strIPAdr = (String) m_cameraDevInfo.ipAddr.subSequence(0, indexColon);

		m_strURL = String.format("http://%s/p", m_strIPAdr);
		Log.d("ov780wifi", "connect to camera:" + m_strURL);
		
		m_nStreamTimeHour = 0;
		m_nStreamTimeMinute = 0;
		m_nStreamTimeSecond = 0;
		
		// The total and per-second counters start from zero for this session.
		m_lDownLoadDataTotal = 0; m_lDownloadDataPerSecond = 0;
		m_nPicNumPerSecond = 0;
		
		// Views must exist before the fetch thread and timer post messages that update them.
		initView();
		
		startDecoding();
		startTimer();
	}
	
	private void initView()
	{
		m_videoRender = (ImageView)findViewById(R.id.videorender);
		
		// assign tool bar pointer
		m_viewStreamToolBar = findViewById(R.id.relativeLayout_toolbar);
		// 200 of 255 leaves the toolbar background partly see-through over the video.
		m_viewStreamToolBar.getBackground().setAlpha(200);
		
		// assign control panel pointer
		m_viewStreamCtrlPanelContainer = findViewById(R.id.include_controlpanelcontainer);
		m_viewStreamInfoPanelContainer = findViewById(R.id.include_infopanelcontainer);
		m_txtViewInfo = (TextView) findViewById(R.id.textViewInfo);
		m_txtViewRuningTime = (TextView) findViewById(R.id.textviewRunTime);
		m_txtViewStreamStatus = (TextView) findViewById(R.id.textviewCameraSta);
		m_txtViewCameraName = (TextView) findViewById(R.id.textviewCameraName);
		// These text views are looked up inside the included info panel layout.
		m_txtViewIPAdr = (TextView) m_viewStreamInfoPanelContainer.findViewById(R.id.textviewIPAdr);
		m_txtViewFrameSize = (TextView) m_viewStreamInfoPanelContainer.findViewById(R.id.textviewFrameSize);
		m_txtViewDownloadData = (TextView) m_viewStreamInfoPanelContainer.findViewById(R.id.textviewDownloadData);
	
		//
		// process return button
		//
		m_btBack = (Button)findViewById(R.id.button_back);
		m_btBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String strMsg = String.format("Will you exit the video viewing?");
				new AlertDialog.Builder(MJPEGViewActivity.this)
				.setTitle("Warm Prompt")
				.setMessage(strMsg)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				})
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// Stops the fetch loop and the timer before closing, as onDestroy also does.
					public void onClick(DialogInterface dialog, int which) {
						stopDecoding();
						stopTimer();
						finish();
					}
				})
				.show();
			}
		});
		
		//
		// process video mode button
		//
		m_btVideoMode = (Button)findViewById(R.id.button_videomode);
		m_btVideoMode.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
								
			}
		});
		
		//
		// process taking photo button
		//
		m_btTakingPhoto = (Button)m_viewStreamCtrlPanelContainer.findViewById(R.id.button_takephoto);
		m_btTakingPhoto.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				takePhoto();
			}
		});
		
		//
		// process play/pause button
		//
		m_btVideoPlayPause = (Button)m_viewStreamCtrlPanelContainer.findViewById(R.id.button_playpause);
		m_btVideoPlayPause.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Streaming: the counters and the labels reset to zero, and the button shows the
				// play icon. Paused: the time restarts from zero and a new fetch thread starts.
				if (m_nStreamStatus == 1) 
				{
					m_nStreamTimeHour = 0;
					m_nStreamTimeMinute = 0;
					m_nStreamTimeSecond = 0;
					m_txtViewRuningTime.setText("00:00:00");
					m_txtViewStreamStatus.setText(String.format("Stream:%d F/S, %d KB/S", 0, 0));
					
					m_btVideoPlayPause.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.cpanel_play));
					
					stopDecoding();
				}
				else 
				{
					// the status is paused
					m_nStreamTimeHour = 0;
					m_nStreamTimeMinute = 0;
					m_nStreamTimeSecond = 0;
					
					m_btVideoPlayPause.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.cpanel_pause));
					
					startDecoding();
				}
			}
		});
		
		//
		// process stream info button
		//
		m_btStreamInfo = (Button)m_viewStreamCtrlPanelContainer.findViewById(R.id.button_streaminfo);
		m_btStreamInfo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Toggles the info panel and keeps m_nVisInfoPanel in step with its visibility.
				if (m_nVisInfoPanel == 1) 
				{
					m_viewStreamInfoPanelContainer.setVisibility(View.INVISIBLE);
					m_nVisInfoPanel = 0;
				}
				else 
				{
					m_viewStreamInfoPanelContainer.setVisibility(View.VISIBLE);
					m_nVisInfoPanel = 1;
				}
			}
		});
		
		// init name & ip
		m_txtViewCameraName.setText(new String(m_cameraDevInfo.devicename));
		m_txtViewRuningTime.setText("00:00:00");
		m_txtViewIPAdr.setText(String.format("IP: %s", m_strIPAdr));
		m_txtViewFrameSize.setText(String.format("Frame size: %d*%d", m_nVideoWidth, m_nVideoHeight));
		m_txtViewDownloadData.setText(String.format("Download data: %dKB", 0));
		
		// The panel starts hidden, matching m_nVisInfoPanel = 0.
		m_nVisInfoPanel = 0;
		m_viewStreamInfoPanelContainer.setVisibility(View.INVISIBLE);
		
	}
	
	private void initJNI() {
		// Fetched from the application only once and reused afterwards.
		if (OVJNI== null) {
			OVJNI = ((OVWIFICamApp) getApplication()).getJNI();
		}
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
		// Also when the screen goes without the OK of the back dialog, the fetching and the timer end.
		stopDecoding();
		stopTimer();
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a press opens the dialog; held-key repeats fall through to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			String strMsg = String.format("Will you exit the video viewing?");
			new AlertDialog.Builder(MJPEGViewActivity.this)
			.setTitle("Warm Prompt")
			.setMessage(strMsg)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			})
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					stopDecoding();
					stopTimer();
					finish();
				}
			})
			.show();
			// consumed, so the default back handling does not close the view behind the dialog
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	private void startDecoding()
	{
		// Set before the thread starts so its loop condition holds on the first check.
		m_nStreamStatus = 1;
		
		// create a new thread to acquire the mjpeg video stream
		m_decodeThread = new Thread(new Runnable(){
			public void run(){
				Log.d("ov780wifi", "enter mjpeg stream thread.");
				
				// Starts ready, so the first fetch begins at once.
				m_nLoadingDataStatus = 1;
				
				// Polls without sleeping. The thread ends within one iteration after
				// m_nStreamStatus becomes 0, or after a newer thread has taken over, for a pause
				// and play that came while this one was still fetching.
				while(m_nStreamStatus == 1 && m_decodeThread == Thread.currentThread())
				{
					// wait until the previous frame has been rendered or a load failed
					if(m_nLoadingDataStatus == 1 || m_nLoadingDataStatus == -1) 
					{
						// Marks a fetch in progress until the handler shows the frame or the fetch
						// fails.
						m_nLoadingDataStatus = 0;

						Bitmap pic = acquireMJPEGPic();
						if(pic == null) 
						{
							// Failure sets -1 so the loop retries immediately instead of waiting
							// for a render.
							m_nLoadingDataStatus = -1;
							Log.d("ov780wifi", "compose picture failed.");
							continue;
						}
						
						Message msg = Message.obtain();
						msg.what = MESSAGE_UPDATERENDER;
						msg.obj = pic;

						// Ownership of the bitmap passes to the handler, which recycles it when
						// the next frame replaces it.
						m_handler.sendMessage(msg);
						
						// Counts frames handed to the handler; analyseStreamStatus reads and
						// zeroes it each second.
						m_nPicNumPerSecond ++;
					}
				}
				
				Log.d("ov780wifi", "exit mjpeg stream thread.");
			}
		});
		m_decodeThread.start();
	}
	
	private void stopDecoding()
	{
		// The fetch thread sees this on its next loop check and exits, and the timer task stops
		// counting.
		m_nStreamStatus = 0;
		// Clearing the last frame means takePhoto does nothing until a new frame arrives.
		m_curPicData = null;
	}
	
	private Bitmap acquireMJPEGPic()
	{
		Bitmap bmpPic = null;
		
		try{
			HttpGet httpGet = new HttpGet(m_strURL);
			
			BasicHttpParams httpPara = new BasicHttpParams();
			// Connect times out after 3 s and each read after 5 s; either failure ends in the
			// catch below and a retry.
			HttpConnectionParams.setConnectionTimeout(httpPara, 3000);
			HttpConnectionParams.setSoTimeout(httpPara, 5000);
			HttpClient httpClient = new DefaultHttpClient(httpPara);
			HttpResponse response = httpClient.execute(httpGet);
			
			HttpEntity entity = response.getEntity();
			// BufferedHttpEntity reads the whole body into memory before getContent returns it.
			BufferedHttpEntity bufferEntity = new BufferedHttpEntity(entity);
		    
			m_curPicData = null;
			// Cleared first, so a failed extraction leaves no stale frame for takePhoto.
			m_curPicData = acquirePicDataByStream(bufferEntity.getContent());
			// A new client is made per frame and its connections are released once the body has
			// been read.
			httpClient.getConnectionManager().shutdown();
			
			if(m_curPicData == null) return null;
			
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Decodes at half width and height, a quarter of the pixels; for example, a 640×480
			// JPEG becomes a 320×240 bitmap.
			opt.inSampleSize = 2;
			bmpPic = BitmapFactory.decodeByteArray(m_curPicData, 0, m_curPicData.length, opt);
			
		}catch(Exception e){
			// Any network, extraction or decode exception leaves bmpPic null and marks the load as
			// failed.
			m_nLoadingDataStatus = -1;
			e.printStackTrace();
		}
		
		return bmpPic;
	}
	
	private byte[] acquirePicDataByStream(InputStream is) throws Exception   {
		int 	lenStream;
		byte[]	dataPic = null;
		
		//start decode http stream
		lenStream = is.read(m_streamBuf);
		// The stream is closed right after the single read, whatever it returned.
		is.close();
		
		// A read of -1 means an empty body; null is returned and the caller retries.
		if(lenStream == -1) 
		{
			Log.d("ov780wifi", "recv picture data failed");
		}
		else
		{
			m_lDownLoadDataTotal += lenStream;
			m_lDownloadDataPerSecond += lenStream;
			
			// The first start marker and the last end marker bound the picture, so bytes before or
			// after them are dropped.
			int SOILoc = searchSOIFromData(m_streamBuf, lenStream, SOI_TAG);
			int EOFLoc = searchEOFFromData(m_streamBuf, lenStream, EOF_TAG);
			
			if(SOILoc == -1 || EOFLoc == -1)
			{
				//here, we fail to get a picture frame, we whould drop this piece of stream data
				Log.d("ov780wifi", "not found picture tag");
			} 
			else
			{
				// EOFLoc is the index of the D9 byte, so +1 keeps both marker bytes; for example,
				// a start at 4 and an end at 1003 give 1000 bytes.
				int lenPic = EOFLoc - SOILoc + 1;
				
				dataPic = new byte[lenPic];
				System.arraycopy(m_streamBuf, SOILoc, dataPic, 0, lenPic);
				Log.d("ov780wifi", String.format("acquire bitmap data:%d.", lenPic));
			}
		}
		
		return dataPic;
	}
	
	private int searchSOIFromData(byte[] data, int len, byte[] sequence)
	{
		// Stops at len - 2 so data[i+1] stays within the read bytes; a len below 2 gives -1.
		for(int i = 0; i<len - 1; i++)
		{
			if(data[i] == sequence[0] && data[i+1] == sequence[1]) return i;  
		}
		
		return -1;
	}
	
	private int searchEOFFromData(byte[] data, int len, byte[] sequence)
	{
		// Scans backward and returns the index of the second marker byte; it stops at 1 so
		// data[i-1] stays in range.
		for(int i=len - 1; i>0; i--)
		{
			if(data[i] == sequence[1] && data[i-1] == sequence[0]) return i;
		}
		
		return -1;
	}
	
	private void takePhoto()
	{
		// No file is written while no frame has arrived, or after a pause.
		if(m_curPicData != null)
		{
			Calendar c = Calendar.getInstance();
			
			int Year = c.get(Calendar.YEAR);
			// Calendar months start at 0, hence +1.
			int Month = c.get(Calendar.MONTH) + 1;
			int Day = c.get(Calendar.DAY_OF_MONTH);
			int Hour = c.get(Calendar.HOUR_OF_DAY);
			int Minute = c.get(Calendar.MINUTE);
			int Second = c.get(Calendar.SECOND);
			
			StringBuilder sb = new StringBuilder();
			// Builds /OV/image/OVyyyy-MM-dd_HH-mm-ss, padding each field below 10 with a leading
			// zero.
			sb.append("/OV" + "/image/" + "OV").append(Year).append("-");
			
			if (Month < 10) sb.append(0);
			sb.append(Month).append("-");
			if (Day < 10) sb.append(0);
			sb.append(Day).append("_");
			if (Hour < 10) sb.append(0);
			sb.append(Hour).append("-");
			if (Minute < 10) sb.append(0);
			sb.append(Minute).append("-");
			if (Second < 10) sb.append(0);
			sb.append(Second);
			
			// The full path under external storage is also shown in the toast.
			String path = Environment.getExternalStorageDirectory() + sb.toString() + ".jpg";
			
			savePicture(m_curPicData, path);
			
			Toast.makeText(getApplicationContext(), path, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void savePicture(byte[] data, String path)
	{
		if(data != null)
		{
			try{
				File file = new File(path);
				
				// createNewFile needs /OV/image, so it is made first when missing.
				file.getParentFile().mkdirs();
				if(file == null || !file.exists()) file.createNewFile();
				
				// Writes the JPEG bytes as they came from the camera, without decoding or
				// re-encoding.
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(data, 0, data.length);
				
				fos.flush();
				fos.close();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	// timer
	private void startTimer()
	{
		// The timer and task are created only when none exist, as after stopTimer.
		if (m_timerUpdate == null) {
			m_timerUpdate = new Timer();
			m_timertaskUpdate = new TimerTask() {
				public void run() {
					if (m_nStreamStatus != 0) 
					{
						updateStreamTime();
						analyseStreamStatus();
						
						Message msg = Message.obtain();
						msg.what = MESSAGE_UPDATESTREAMSTATUS;
						m_handler.sendMessage(msg);
					}
				}
			};
		}
		
		// First tick after one second, then one every second, on the Timer's own thread.
		m_timerUpdate.schedule(m_timertaskUpdate, 1000, 1000);
	}
	
	private void stopTimer()
	{
		if ( m_timerUpdate != null) {
			// A cancelled Timer cannot schedule again, so both references are dropped and
			// startTimer would build new ones.
			m_timerUpdate.cancel();
			m_timerUpdate = null;
			m_timertaskUpdate.cancel();
			m_timertaskUpdate = null;
		}
	}
	
	private void updateStreamTime()
	{
		// Rolls over at 60: for example, 00:59:59 becomes 01:00:00; hours keep growing without a
		// limit.
		m_nStreamTimeSecond++;
		
		if (m_nStreamTimeSecond == 60) 
		{
			m_nStreamTimeSecond = 0;
			m_nStreamTimeMinute++;
			
			if (m_nStreamTimeMinute == 60) 
			{
				m_nStreamTimeMinute = 0;
				m_nStreamTimeHour++;
			}
		}
		
		StringBuilder sb = new StringBuilder();
		// Each field is padded to two digits, as in 00:00:05.
		if (m_nStreamTimeHour < 10) sb.append(0);
		sb.append(m_nStreamTimeHour).append(":");
		
		if (m_nStreamTimeMinute < 10) sb.append(0);
		sb.append(m_nStreamTimeMinute).append(":");
		
		if (m_nStreamTimeSecond < 10) sb.append(0);
		sb.append(m_nStreamTimeSecond);
		
		m_strStreamTime = sb.toString();
	}
	
	private void analyseStreamStatus()
	{
		// Bytes received over the last tick become KB/s; for example, 307200 bytes give 300, and
		// then both counters restart from zero.
		m_nBPS = (int)(m_lDownloadDataPerSecond / 1024);
		m_nFPS = m_nPicNumPerSecond;
		
		m_lDownloadDataPerSecond = 0; m_nPicNumPerSecond = 0;
	}
}
