/*
 * Lets the user browse a camera's files over HTTP and copy one to local storage. onCreate reads
 * the camera address from the launching intent, builds three URL prefixes from it and loads the
 * root listing. Each listing is an HTML page whose link texts are scraped into folder and file
 * names, then turned into list rows and shown. Row clicks, the Back key and the home and up
 * buttons change currentPath and post MESSAGE_ENTERDIR, so every reload goes through m_handler to
 * enterDir. A file click asks for confirmation. A worker thread then streams the file into a
 * folder picked by its suffix and reports progress, completion or failure back through the same
 * handler.
 */
package com.ov.omniwificam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class RemoteExplorerActivity extends Activity 
{  	
	/**
	 * Codes posted by the list click handler; m_handler turns each into a listing reload or a
	 * download prompt.
	 */
	private static final int		MESSAGE_ENTERDIR			= 0x1000;
	private static final int		MESSAGE_DOWNLOADFILE		= 0x1001;

	/**
	 * Codes the download thread posts, since it cannot touch the progress bar or dialog itself.
	 */
	private static final int		MESSAGE_UPDATEDOWNPROGRESS	= 0x1002;	
	private static final int		MESSAGE_UPDATEDOWNOVER		= 0x1003;	
	private static final int		MESSAGE_UPDATEDOWNERROR		= 0x1004;	
	
	/**
	 * Keys of each list-row map. SimpleAdapter binds Icon and Name to the row views, while Type (0
	 * folder, 1 file) is read only by the click handler.
	 */
	private static final String  	ObjectIcon 	= "Icon";
	private static final String  	ObjectName 	= "Name";
	private static final String  	ObjectType 	= "Type";
	private ListView			m_listView	= null;
	
	private OVWIFICamApp			application	= null;
	private OVWIFICamJNI			OVJNI		= null;
	private Thread					downLoadThread;
	
	/**
	 * rootPath stays "/". currentPath is the server-side folder being shown, always starting and
	 * ending with "/", e.g. "/DCIM/100/", and is what the path label shows.
	 */
	private String		rootPath			= "/";
	private String		currentPath			= rootPath;
	/**
	 * URL prefixes set by setPathPrefix. The root listing uses the files prefix, subfolder
	 * listings the dir prefix and downloads the file prefix; all stay null when no address came
	 * with the intent.
	 */
	private String		rootPrefixPath		= null;
	private String		accessDirPrefixPath	= null;
	private String		accessFilePrefixPath= null;
	/**
	 * Counts of names matched in the last listing, kept by listFiles alongside the two lists.
	 */
	private int			totalNumDir			= 0;
	private int			totalNumfile		= 0;
	
	/**
	 * Page offset appended as "?n/" when the listing's prev and next entries are clicked; it moves
	 * in steps of 10 and is set to 10 on entering a folder.
	 */
	private int			m_nViewPageNum		= 0;
	private boolean		m_bViewMultiPage	= false;
	
	/**
	 * Names scraped from the last listing, filled on the loading thread by listFiles and read
	 * afterwards on the UI thread by updateAdapterList.
	 */
	ArrayList<String> listFile = new ArrayList<String>();
	ArrayList<String> listDir = new ArrayList<String>();
	
	/**
	 * The adapter keeps a reference to listAdapterItem, so that list is cleared and refilled in
	 * place rather than replaced.
	 */
	private SimpleAdapter m_itemSimAdapter = null;
	private ArrayList<HashMap<String, Object>> listAdapterItem = new ArrayList<HashMap<String,Object>>();
	
	/**
	 * One shared Bundle and Message slot, cleared and refilled for each navigation or download
	 * request before it is posted.
	 */
	private Bundle	bundle = new Bundle();
	private Message message = null;
	private String	downloadFilePath = null;
	private String	downloadFileName = null;
	/**
	 * Set by the Cancel button on the UI thread and polled by the download thread after each
	 * chunk; volatile so the worker sees the change.
	 */
	private volatile boolean interceptFlag = false;
	private TextView textViewPath = null;
	private ProgressBar mProgress;

	private Dialog downloadDialog;
	/**
	 * Percent done, written by the download thread before each progress message and read by the
	 * handler when that message runs.
	 */
	private int progress;
	
	/**
	 * Runs on the main thread, so it is where the download thread's results reach the views. The
	 * two navigation codes carry the target URL in the "path" entry of their data.
	 */
	private Handler m_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case MESSAGE_ENTERDIR:
				String path = msg.getData().getString("path");
				enterDir(path);
				break;
				
			case MESSAGE_DOWNLOADFILE:
				String filePath = msg.getData().getString("path");
				// Remembered for the download thread, which starts only after the user confirms.
				downloadFilePath = filePath;
				promptIfDownloadDialog();
				break;
				
			case MESSAGE_UPDATEDOWNPROGRESS:
				mProgress.setProgress(progress);
				break;
				
			case MESSAGE_UPDATEDOWNOVER:
				// Closes the dialog built by downloadFile. A cancelled download posts neither this
				// nor the error code, because the Cancel button closes the dialog itself.
				downloadDialog.dismiss();
				Toast.makeText(getApplicationContext(), "download successfully", Toast.LENGTH_SHORT).show();
				break;	
				
			case MESSAGE_UPDATEDOWNERROR:
				downloadDialog.dismiss();
				Toast.makeText(getApplicationContext(), "download failed", Toast.LENGTH_SHORT).show();
				break;					
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Window feature requests must come before setContentView, so these run first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		setContentView(R.layout.activity_remoteexplorer);
		
		application = (OVWIFICamApp) getApplication();
		OVJNI = application.getJNI();
		
		// initView must run before any listing loads, because the update step uses the adapter and
		// path label it creates.
		initView();		
		setPathPrefix();
		// With no camera address there is nothing to fetch, so the user is only told to pick a
		// camera.
		if(rootPrefixPath == null)
			promptDialog();
		else
		{
			rootPath = "/";
			currentPath = rootPath;
			enterDir(rootPrefixPath + currentPath);
		}
	}
    	
	/**
	 * Fetches the page at path and scrapes link texts out of it. An anchor preceded on its line by
	 * "dir" gives a folder name; one preceded by "file/" gives a file name. If the request fails,
	 * the lists are left empty and the view shows no entries.
	 */
	private void listFiles(String path)
	{
		listFile.clear();
		listDir.clear();
		totalNumDir = 0;
		totalNumfile = 0;
		
		String responseStr = sendGetRequest(path, null);
		if(responseStr == null)
			Log.i("ov780wifi", "Get request no response");
		else
		{
			Pattern pattern;
			Matcher matcher;
	        // Example: a line <a href="/dir/DCIM/">DCIM</a> yields DCIM. The lazy .*? stops at the
	        // first quote-and-bracket after "dir", and without DOTALL a match never spans lines.
	        pattern = Pattern.compile("dir.*?\">(.+?)</a>", Pattern.CASE_INSENSITIVE);
	        matcher = pattern .matcher(responseStr);   
		     
	        while(matcher.find())    
	        { 
	        	String matchStr = matcher.group(1);
	             	
	        	listDir.add(matchStr);
	        	totalNumDir++;
	        }  
	        
	        // Same scrape for download links, e.g. <a href="/file/DCIM/a.jpg">a.jpg</a> yields
	        // a.jpg.
	        pattern = Pattern.compile("file/.*?\">(.+?)</a>", Pattern.CASE_INSENSITIVE);
	        matcher = pattern .matcher(responseStr);    
		     
		    while(matcher.find())    
		    {  
		    	String matchStr = matcher.group(1);
		    	
		    	listFile.add(matchStr);
		    	totalNumfile++;
		    }	
		}		
	}

	private void listSort()
	{   
  
    }   
 
    /**
     * Rebuilds the rows from listDir and then listFile, so folders always come first, each group
     * in the order the page listed it.
     */
    private void updateAdapterList()
    {
    	if(listAdapterItem != null)
        {
        	listAdapterItem.clear();
        	
			String strName = "";
			
			if(!listDir.isEmpty())
			{
            	for (Iterator<String> iter = listDir.iterator(); iter
				.hasNext();) 
            	{
            		strName = iter.next();
            		// The parent entry is dropped; going up is done with the up button or the Back
            		// key instead.
            		if(strName.equals(".."))
            			continue;
            		
            		HashMap<String,Object> map = new HashMap<String,Object>();
            		map.put(ObjectIcon, R.drawable.explorer_dir);
            		map.put(ObjectName, strName);
            		map.put(ObjectType, 0);
            		listAdapterItem.add(map); 
            	}
			}
			
			if(!listFile.isEmpty())
			{
				for (Iterator<String> iter = listFile.iterator(); iter
						.hasNext();) 
            	{
					strName = iter.next();
            		
            		HashMap<String,Object> map = new HashMap<String,Object>();
	            	
            		// The suffix is everything after the first dot. "clip.2.mp4" gives "2.mp4" and
            		// gets the unknown icon, while "a.MP4" gets the video icon because the compare
            		// ignores case.
            		int dot = strName.indexOf(".");
            		if(dot != -1)
            		{
            			String suffix = (String) strName.subSequence(dot+1, strName.length());
            			if(suffix.equalsIgnoreCase("avi") || suffix.equalsIgnoreCase("mov") || suffix.equalsIgnoreCase("mp4"))
            				map.put(ObjectIcon, R.drawable.file_video);
            			else if(suffix.equalsIgnoreCase("jpg") || suffix.equalsIgnoreCase("png") || suffix.equalsIgnoreCase("bmp"))
            				map.put(ObjectIcon, R.drawable.file_image);
            			else
            				map.put(ObjectIcon, R.drawable.file_unknown);
            		}
            		else
            			map.put(ObjectIcon, R.drawable.file_unknown);
            		
            		map.put(ObjectName, strName);
            		// Type 1 makes a click start a download rather than a folder change.
            		map.put(ObjectType, 1);
            		listAdapterItem.add(map);            		
            	}
			}
        }
    }

	private void enterDir(final String path)
	{
		// The listing is fetched off the UI thread, which may not use the network. Until it is
		// shown, the progress dialog keeps clicks and keys from moving on from the old list.
		final CustomProgressDialog loading = CustomProgressDialog.createDialog(this);
		loading.setMessage("Loading...");
		loading.show();
		new Thread(new Runnable() {
			public void run() {
				listFiles(path);
				runOnUiThread(new Runnable() {
					public void run() {
						listSort();
						updateAdapterList();
						updateUI();
						loading.dismiss();
					}
				});
			}
		}).start();
	}

    /**
     * Must run on the UI thread. The adapter redraws from listAdapterItem, which updateAdapterList
     * has just refilled.
     */
    private void updateUI()
    {
        textViewPath.setText(currentPath);
    	m_itemSimAdapter.notifyDataSetChanged();
    }
    
	private void setPathPrefix()
	{
		String ip = null;
		Bundle bundle = this.getIntent().getExtras();  
		if(bundle != null)
		{
	        String ipStr = bundle.getString("ipaddr");
	        if(ipStr == null)
	        	return;
	        
	        int indexColon = ipStr.indexOf(":");
	    	ip = (String) ipStr.subSequence(0, indexColon); 
		}
		// no extras: no address either, so the prompt is shown
		if(ip == null)
			return;
   	       
        
        rootPrefixPath = String.format("http://%s/files", ip);
        accessDirPrefixPath = String.format("http://%s/dir", ip);
        accessFilePrefixPath = String.format("http://%s/file", ip);
	}
	
	private void initView() 
	{
        // The adapter is bound to listAdapterItem once here; every later listing only changes that
        // list's contents.
        m_listView = (ListView) findViewById(R.id.listView_remoteexplorer); 
        m_itemSimAdapter = new SimpleAdapter(this, listAdapterItem, R.layout.listview_item_explorer,
        		new String[]{ObjectIcon, ObjectName}, new int[] {R.id.imageView_itemicon, R.id.textView_itemname});
        m_listView.setAdapter(m_itemSimAdapter);
        m_listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() 
				{
					public void onItemClick(AdapterView<?> listViewParent, View view,
							int position, long id) 
					{
						HashMap<String, Object> tmpMap = new HashMap<String, Object>();
						tmpMap = listAdapterItem.get(position);
						// Type was stored as an Integer by updateAdapterList: 0 for folders, 1 for
						// files.
						int type = (Integer)tmpMap.get(ObjectType);
						
						if(type == 0)
						{
							String strDirName = (String) tmpMap.get(ObjectName);
							// The camera's listing can offer prev and next entries. These reload
							// the same folder with a page offset instead of entering a folder of
							// that name.
							if(strDirName.equals("prev"))
							{
								m_bViewMultiPage = true;
								// Example: an offset of 0 becomes -10, which is then set to 10.
								m_nViewPageNum -= 10;
							    if(m_nViewPageNum < 0)
							      	m_nViewPageNum = 10;
							    
								String strPagePath = currentPath + "?" + m_nViewPageNum +"/";
								bundle.clear();
						        bundle.putString("path", accessDirPrefixPath + strPagePath);								
							}
							else if(strDirName.equals("next"))
							{
								m_bViewMultiPage = true;
						        m_nViewPageNum += 10;
						        
						        String strPagePath = currentPath + "?" + m_nViewPageNum +"/";
						        bundle.clear();
						        bundle.putString("path", accessDirPrefixPath + strPagePath);
							}
							else
							{
								m_bViewMultiPage = false;
								m_nViewPageNum = 10;
								
								// Entering "100" from "/DCIM/" makes currentPath "/DCIM/100/" at
								// once, before the listing has loaded.
								currentPath += strDirName + "/";
						        bundle.clear();
						        bundle.putString("path", accessDirPrefixPath + currentPath);
							}
							// Posting rather than calling enterDir directly sends navigation
							// through the same handler path as the keys and buttons.
							message = Message.obtain();
							message.what = MESSAGE_ENTERDIR;
							message.setData(bundle);
							m_handler.sendMessage(message);							
						}
						else if(type == 1)
						{
							downloadFileName = (String) tmpMap.get(ObjectName);
							bundle.clear();
							bundle.putString("path", accessFilePrefixPath + currentPath + downloadFileName);
							message = Message.obtain();
							message.what = MESSAGE_DOWNLOADFILE;
							message.setData(bundle);
							m_handler.sendMessage(message);
						}				
					}
				});		
		
		ImageButton buttonHome = (ImageButton) findViewById(R.id.button_home);
		// Alpha 0 makes the button backgrounds fully transparent, so only their images show.
		buttonHome.getBackground().setAlpha(0);
		buttonHome.setOnClickListener(new buttonOnClickListener());
		
		ImageButton buttonUp = (ImageButton) findViewById(R.id.button_up);
		buttonUp.getBackground().setAlpha(0);
		buttonUp.setOnClickListener(new buttonOnClickListener());
		
		textViewPath = (TextView) findViewById(R.id.explorer_path);
	}
	
	/**
	 * Asks for confirmation. OK closes this dialog and starts the download; Cancel only closes it.
	 */
	private void promptIfDownloadDialog() 
	{
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View loginLayout = inflater.inflate(R.layout.dialoggeneral, null);       
        
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
        customBuilder
                .setTitle("\t\t\t\t\t  Download Prompt")
                .setMessage("  Download this file?")
                .setView(loginLayout)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {  
                            	dialog.dismiss();
                            	downloadFile();                            	                            	
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	dialog.dismiss();
                            }
                        });     
        
        Dialog promptAlertDialog = customBuilder.create();
        promptAlertDialog.show();
        
        Window window=promptAlertDialog.getWindow();
        
        WindowManager.LayoutParams lp = promptAlertDialog.getWindow().getAttributes();
        // Sets the shown dialog's window to 70% opacity.
        lp.alpha = 0.7f;
        window.setAttributes(lp);
    }
   
	/**
	 * Shows the progress dialog and starts the worker thread. The dialog's Cancel sets
	 * interceptFlag, which the worker polls; otherwise the handler dismisses the dialog on
	 * completion or error.
	 */
	private void downloadFile()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("download");
        final LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.progress_download, null);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        builder.setView(v);
        builder.setNegativeButton("cancle", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                interceptFlag = true;
            }
        });
        downloadDialog = builder.create();
        downloadDialog.show();
        
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();	
	}

	 /**
	  * Downloads downloadFilePath into a local folder chosen by the suffix of downloadFileName,
	  * using the same suffix rules as the list icons. The request, the write loop and the cleanup
	  * all run on this worker thread, which talks to the UI only through m_handler.
	  */
	 private Runnable mdownApkRunnable = new Runnable() { 
		 @Override
		 public void run() 
		 {
			File file = null;
			try 
			{
				InputStream inputStream = null;
				long length = 0;
				
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try 
				{  
					HttpGet httpGet = new HttpGet(toUri(downloadFilePath));
					
					try 
					{
						HttpResponse response = httpClient.execute(httpGet);
						
						// Only a 200 response yields a stream; any other status leaves length 0
						// and ends in the error message below.
						if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
						{
							HttpEntity entity = response.getEntity();
							length = entity.getContentLength();
							inputStream = entity.getContent();						
						}
					} catch (Exception e)
					{
						length = 0;
					}
					
					// A length of 0 or less also covers a response with no known Content-Length,
					// which HttpEntity reports as negative. A name with a directory part is
					// refused before anything is written.
					if(length <= 0 || !isPlainFileName(downloadFileName))
					{
						m_handler.sendEmptyMessage(MESSAGE_UPDATEDOWNERROR);						
						return;
					}
							
					String path = null;
					int dot = downloadFileName.indexOf(".");
					if(dot != -1)
	        		{
	        			String suffix = (String) downloadFileName.subSequence(dot+1, downloadFileName.length());
	        			if(suffix.equalsIgnoreCase("avi") || suffix.equalsIgnoreCase("mov") || suffix.equalsIgnoreCase("mp4"))
	        				path = application.THIRDDOWNLOADVIDEOPATH + downloadFileName;
	        			else if(suffix.equalsIgnoreCase("jpg") || suffix.equalsIgnoreCase("png") || suffix.equalsIgnoreCase("bmp"))
	        				path = application.THIRDDOWNLOADIMAGEPATH + downloadFileName;
	        			else
	        				path = application.THIRDDOWNLOADUNKNOWPATH + downloadFileName;
	        		}
	        		else
	        			path = application.THIRDDOWNLOADUNKNOWPATH + downloadFileName;
																		
					// An older copy with the same name is replaced.
					file = new File(path);
					if (file.exists())
						file.delete();				
					
					FileOutputStream fos = new FileOutputStream(file);  	
					
			        Log.d("ov780wifi", "download file:" + downloadFileName);			        
					 
					int count = 0;  	 
					byte buf[] = new byte[1024];  	 
					
					// Reads in 1 KB chunks. With length 4096, count is 2048 after two chunks and
					// progress is 50.
					do 
					{  	
						int numread = inputStream.read(buf);  	
						count += numread;  	
						progress = (int) (((float) count / length) * 100);  	
						m_handler.sendEmptyMessage(MESSAGE_UPDATEDOWNPROGRESS);  	
						// A read of -1 marks the end of the stream, so success is reported and the
						// loop ends.
						if (numread <= 0) 
						{  	
							m_handler.sendEmptyMessage(MESSAGE_UPDATEDOWNOVER);  	
							break;  	
						}  	
				
						fos.write(buf, 0, numread);  
					} while (!interceptFlag);
					
					fos.close();  	
					inputStream.close();  	
					// a cancelled download leaves no partial file behind
					if (interceptFlag) 
					{  	
						interceptFlag = false;
						if (file.exists()) 
							file.delete();
					} 					
				} finally 
				{
					// Runs on every path out of the try, including the early return on error.
					httpClient.getConnectionManager().shutdown();
				}
			} catch (MalformedURLException e) 
			{
				e.printStackTrace();
			} catch (IOException e) 
			{
				e.printStackTrace();
				// a failed download leaves no partial file behind, and the dialog says so
				if (file != null && file.exists())
					file.delete();
				m_handler.sendEmptyMessage(MESSAGE_UPDATEDOWNERROR);
			}
	    } 
	 };
	 
	/**
	 * Accepts only a bare name. File.getName returns the last segment, so "a/b.jpg" gives "b.jpg"
	 * and is refused, which keeps the written file directly in the chosen download folder.
	 */
	private static boolean isPlainFileName(String name)
	{
		if(name == null || name.length() == 0 || name.equals(".") || name.equals(".."))
			return false;
		return new File(name).getName().equals(name);
	}
	 
	/**
	 * Names from the listing may hold spaces and other characters that a URI does not take as
	 * they are; they are percent-encoded, and the scheme, host, path and page separators kept.
	 */
	private static String toUri(String url)
	{
		return Uri.encode(url, ":/?");
	}

	/**
	 * Returns the body of a 200 response as a string, or null for any other status or any
	 * exception. Each call uses its own client, shut down in finally.
	 */
	private String sendGetRequest(String url, String params)
	{
		String resultString = null;

		HttpGet httpGet = new HttpGet(toUri(url));
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		try 
		{
			HttpResponse response = httpClient.execute(httpGet);
			
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				resultString = EntityUtils.toString(response.getEntity());	
		} catch (Exception e)
		{
		}
		finally 
		{
			httpClient.getConnectionManager().shutdown();
		}
		return resultString;		
	}
	
	/**
	 * Shown when no camera address arrived. It has only an OK button, and the list stays empty.
	 */
	private void promptDialog() 
	{
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View loginLayout = inflater.inflate(R.layout.dialoggeneral, null);       
        
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
        customBuilder
                .setTitle("\t\t\t\t\t  Warm Prompt")
                .setMessage("  Please select one camera in camera list!")
                .setView(loginLayout)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {  
                            	dialog.dismiss();
                            }
                        });      
        
        Dialog promptAlertDialog = customBuilder.create();
        promptAlertDialog.show();
        
        Window window=promptAlertDialog.getWindow();
        
        WindowManager.LayoutParams lp = promptAlertDialog.getWindow().getAttributes();
        lp.alpha = 0.7f;
        window.setAttributes(lp);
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
    
    /**
     * Back first walks up the server folders. Only at "/" does it fall through to the default
     * handling, which leaves the activity.
     */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        boolean bKeyResult = true;
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
        {       
        	if(!currentPath.equals("/") && currentPath != null && currentPath.length() >= 2)
            {
            	// strip the last path segment
            	int len = currentPath.length();
            	// Scans back for the slash before the last segment. "/DCIM/100/" stops with len 7
            	// (the slash at index 5) and becomes "/DCIM/"; "/DCIM/" stops with len 2 and
            	// becomes "/".
            	while(len >= 0)
            	{   
            		if(currentPath.charAt(len-2) == '/')
            			break;
            			
            		len--;
            	}
            	
            	if(len > 1)
            		currentPath = currentPath.substring(0, len-1);
            	else
            		currentPath = "/";
            	
            	bundle.clear();
            	// The root is loaded from the files prefix and any other folder from the dir
            	// prefix, matching onCreate.
            	if(currentPath.equals("/"))
            		bundle.putString("path", rootPrefixPath + rootPath);
            	else
            		bundle.putString("path", accessDirPrefixPath + currentPath);
            	
        		message = Message.obtain();	        		
        		message.what = MESSAGE_ENTERDIR;
        		message.setData(bundle);
        		m_handler.sendMessage(message); 
            }
        	else
        		bKeyResult = super.onKeyDown(keyCode, event);
        }
        else
        	bKeyResult = super.onKeyDown(keyCode, event);
        
        return bKeyResult; 
    }
    
    private final class buttonOnClickListener implements android.view.View.OnClickListener
	{
		public void onClick(View v)
		{
			switch(v.getId()) 
			{
			case R.id.button_home:
				// Home does nothing at the root; otherwise it reloads the root listing.
				if(!currentPath.equals("/"))
				{
					currentPath = "/";						
	        		bundle.clear();
	        		bundle.putString("path", rootPrefixPath + currentPath);
	        		message = Message.obtain();
	        		message.what = MESSAGE_ENTERDIR;
	        		message.setData(bundle);
	        		m_handler.sendMessage(message);
				}				
				break;
			case R.id.button_up:
				// Up repeats the Back-key step: it drops the last segment and reloads, using the
				// files prefix once it reaches the root.
				if(!currentPath.equals("/"))
				{
					if(currentPath != null && currentPath.length() >= 2)
		            {
		            	// strip the last path segment
		            	int len = currentPath.length();
		            	while(len >= 0)
		            	{   
		            		if(currentPath.charAt(len-2) == '/')
		            			break;
		            			
		            		len--;
		            	}
		            	
		            	if(len > 1)
		            		currentPath = currentPath.substring(0, len-1);
		            	else
		            		currentPath = "/";
		            	
		            	bundle.clear();
		            	if(currentPath.equals("/"))
		            		bundle.putString("path", rootPrefixPath + rootPath);
		            	else
		            		bundle.putString("path", accessDirPrefixPath + currentPath);
		            	
		        		message = Message.obtain();	        		
		        		message.what = MESSAGE_ENTERDIR;
		        		message.setData(bundle);
		        		m_handler.sendMessage(message); 
		            }
				}
				break; 
			}
		}
		
	}	
}
