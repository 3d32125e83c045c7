/*
 * Lists camera recordings stored on the device on two swipeable pages: page 0 shows .avi/.mov
 * files from the "video" subfolder and page 1 shows .jpg files from the "image" subfolder. Both
 * subfolders sit under a base folder taken from the launching intent or from the application's
 * default. onCreate scans both folders once into name lists sorted in reverse order. Whenever the
 * pager instantiates a page, that page's ListView is rebuilt from its list, one row map per name.
 * Tapping a row opens the file in an external viewer. Long-pressing a row stores its index and
 * shows a menu whose choice plays, shares or deletes the file, picking the video or image list by
 * the pager's current page.
 */
package com.ov.omniwificam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class FilesActivity extends Activity {
	private ViewPager viewPager;
	/**
	 * The two inflated page roots; the index in this list is the pager position, so video is 0 and
	 * image is 1.
	 */
	private ArrayList<View> pageViews;
	private ViewGroup viewgroup;
	/**
	 * Page indicators, one per page; the selected page's cursor is painted white and the others
	 * black.
	 */
	private ImageView[] imageViewCursor = new ImageView[2];

	/**
	 * Must equal the size of pageViews and of imageViewCursor, because the indicator loops index
	 * both with it.
	 */
	private static final int PAGECNT = 2;
	private ListView m_listViewVideoFiles = null;
	private ListView m_listViewImageFiles = null;
	/**
	 * Reassigned by whichever page was drawn last, so it cannot be relied on to belong to a given
	 * page.
	 */
	private SimpleAdapter m_itemSimAdapter;
	/**
	 * Row maps kept parallel to videoFileList (and the next field to imageFileList): the same
	 * index names the same file. Stays null until that page is first drawn.
	 */
	private ArrayList<HashMap<String, Object>> m_listInfo_videoFile = null;
	private ArrayList<HashMap<String, Object>> m_listInfo_imageFile = null;
	/**
	 * Position of the last tapped or long-pressed row. It is combined with the pager's current
	 * page to choose which list the index applies to.
	 */
	private int m_nClickListViewId;

	/**
	 * Keys of each row map; SimpleAdapter binds them in this order to the icon, name, source, size
	 * and unit views of the row layout.
	 */
	private static final String ObjectIcon = "Icon";
	private static final String ObjectName = "Name";
	private static final String ObjectDetailSource = "DetailSource";
	private static final String ObjectDetailSize = "DetailSizeSize";
	private static final String ObjectDetailUint = "DetailUintUint";

	private MenuItem.OnMenuItemClickListener m_OnMenuItemClickListener = null;

	/**
	 * Bare file names without directory, filled once in onCreate and kept in descending order.
	 */
	private ArrayList<String> videoFileList = new ArrayList<String>();
	private ArrayList<String> imageFileList = new ArrayList<String>();

	private OVWIFICamApp application;

	/**
	 * Base folder with no trailing slash; "/video/" or "/image/" is appended to it wherever a file
	 * is addressed.
	 */
	private String path = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		LayoutInflater inflater = getLayoutInflater();
		// The page layouts below are inflated separately and reach the window only when the pager
		// adds them, so their list views cannot be looked up here.
		viewgroup = (ViewGroup) inflater.inflate(R.layout.activity_files, null);
		viewPager = (ViewPager) viewgroup
				.findViewById(R.id.file_activity_viewpaper);
		pageViews = new ArrayList<View>();
		View view0 = inflater.inflate(R.layout.videofiles, null);
		pageViews.add(view0);
		View view1 = inflater.inflate(R.layout.imagefiles, null);
		pageViews.add(view1);

		setContentView(viewgroup);

		application = (OVWIFICamApp) getApplication();
		
		Bundle bundle = this.getIntent().getExtras();
		// A trailing slash is stripped, so "/sdcard/cam/" becomes "/sdcard/cam" and later joins
		// give "/sdcard/cam/video/" with a single slash.
		if (null != bundle) {
			path = (String) bundle.get("path");
			if (null != path && path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
		}

		if (null == path) {
			path = application.FIRSTPATH;
		}
		
		// Both lists are filled before initView sets the adapter, so the rows built when pages are
		// instantiated already see every name.
		queryVideoFiles(path + "/video/");
		queryImageFiles(path + "/image/");

		initView();
	}

	private void initView() {
		viewPager.setAdapter(new GuidePageAdapter());
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
		imageViewCursor[0] = (ImageView) findViewById(R.id.file_activity_cursor0);
		imageViewCursor[1] = (ImageView) findViewById(R.id.file_activity_cursor1);
		// Starts with page 0 highlighted, matching the pager's initial item.
		for (int i = 0; i < PAGECNT; i++) {
			if (0 == i) {
				imageViewCursor[0]
						.setBackgroundResource(R.color.white);
				continue;
			} else {
				imageViewCursor[i]
						.setBackgroundResource(R.color.black);
			}
		}

		Button bt = (Button) findViewById(R.id.button_videofile);
		// Alpha 0 hides the button's background drawable while keeping the button clickable.
		bt.getBackground().setAlpha(0);
		bt.setOnClickListener(new buttonOnClick());
		
		bt = (Button) findViewById(R.id.button_imagefile);
		bt.getBackground().setAlpha(0);
		bt.setOnClickListener(new buttonOnClick());
	}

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

	/**
	 * Appends matching names to videoFileList without clearing it, so a second call would add
	 * duplicates. Returns the list's total size after sorting, 0 when listFiles yields null, or -1
	 * when the path is not a directory; onCreate ignores the result.
	 */
	private int queryVideoFiles(String path) { /* path 为要搜索的文件目录 */
		File dirpath = new File(path);
		if (dirpath.isDirectory()) {
			File[] filtes = dirpath.listFiles();
			if (null == filtes)
				return 0;

			for (int i = 0; i < filtes.length; ++i) {
				// Subdirectories are skipped; only plain files are considered.
				if (filtes[i].isDirectory()) {
				} else {
					String fileName = filtes[i].getAbsolutePath();
					// Keeps only the part after the last slash, so the list stores bare names.
					String temp = fileName.substring(fileName.lastIndexOf("/") + 1);
					// Only the last three characters (all of a shorter name) are compared, so
					// "a.JPG" matches but "a.Jpg" does not.
					String sub = temp.substring(Math.max(temp.length() - 3, 0));
					if (sub.equals("avi") || sub.equals("mov")
							|| sub.equals("AVI") || sub.equals("MOV"))
						videoFileList.add(temp);
				}
			}
			// Sorting after every scan keeps the order the row maps and click positions depend on.
			Collections.sort(videoFileList, new listCompare());
			
			return videoFileList.size();
		} else {
			return -1;
		}
	}

	/**
	 * Same contract as queryVideoFiles, filling imageFileList instead.
	 */
	private int queryImageFiles(String path) { /* path 为要搜索的文件目录 */
		File dirpath = new File(path);
		if (dirpath.isDirectory()) {
			File[] filtes = dirpath.listFiles();
			if (null == filtes)
				return 0;

			for (int i = 0; i < filtes.length; ++i) {
				if (filtes[i].isDirectory()) {
				} else {
					String fileName = filtes[i].getAbsolutePath();
					String temp = fileName.substring(fileName.lastIndexOf("/") + 1);
					String sub = temp.substring(Math.max(temp.length() - 3, 0));
					// Only the last three characters are tested, so "a.jpeg" (suffix "peg") and
					// "a.Jpg" are left out.
					if (sub.equals("jpg") || sub.equals("JPG"))
						imageFileList.add(temp);
				}
			}
			Collections.sort(imageFileList, new listCompare());
			
			return imageFileList.size();
		} else {
			return -1;
		}
	}

	private void setVideoArraylistValue() {
		// Does nothing while the row list is null, so drawVideoPage creates the list before
		// calling this.
		if (null != m_listInfo_videoFile) {
			m_listInfo_videoFile.clear();
			// Rows are added in videoFileList order, keeping the two lists index-aligned for
			// clicks and deletes.
			if (videoFileList.isEmpty()) {} else {
				for (String strName : videoFileList) {
					HashMap<String, Object> map = new HashMap<String, Object>();

					String strDetailSource;
					String strDetailSize;
					String strDetailUnit;

					strDetailSource = "ComNet";
					File file = new File(path + "/video/", strName);
					
					// File.length returns 0 for a missing file, which shows as "0.00" KB.
					long fileSize = file.length();
					// The unit is chosen by thresholds. For example, 5,242,880 bytes is at least
					// 1024*1024, so it divides to 5.00 and formats as "5.00  " MB, since %-6.2f
					// left-justifies and pads to six characters. 512,000 bytes gives "500.00" KB.
					if (fileSize >= 1024 * 1024 * 1024) {
						strDetailUnit = "GB";
						strDetailSize = String.format("%-6.2f",
								fileSize / (1073741800.0f));
					} else if (fileSize >= 1024 * 1024) {
						strDetailUnit = "MB";
						strDetailSize = String.format("%-6.2f",
								fileSize / (1024.0f * 1024.0f));
					} else {
						strDetailUnit = "KB";
						strDetailSize = String.format("%-6.2f",
								fileSize / (1024.0f));
					}

					map.put(ObjectIcon, R.drawable.file_video);
					map.put(ObjectName, strName);
					map.put(ObjectDetailSource, strDetailSource);
					map.put(ObjectDetailSize, strDetailSize);
					map.put(ObjectDetailUint, strDetailUnit);

					m_listInfo_videoFile.add(map);
				}
			}
		}
	}

	/**
	 * Image counterpart of setVideoArraylistValue, reading imageFileList and the "/image/" folder.
	 */
	private void setImageArraylistValue() {
		if (null != m_listInfo_imageFile) {
			m_listInfo_imageFile.clear();
			if (imageFileList.isEmpty()) {} else {
				for (String strName : imageFileList) {
					HashMap<String, Object> map = new HashMap<String, Object>();

					String strDetailSource;
					String strDetailSize;
					String strDetailUnit;

					strDetailSource = "ComNet";
					File file = new File(path + "/image/", strName);
					
					long fileSize = file.length();
					if (fileSize >= 1024 * 1024 * 1024) {
						strDetailUnit = "GB";
						strDetailSize = String.format("%-6.2f",
								fileSize / (1073741800.0f));
					} else if (fileSize >= 1024 * 1024) {
						strDetailUnit = "MB";
						strDetailSize = String.format("%-6.2f",
								fileSize / (1024.0f * 1024.0f));
					} else {
						strDetailUnit = "KB";
						strDetailSize = String.format("%-6.2f",
								fileSize / (1024.0f));
					}

					map.put(ObjectIcon, R.drawable.file_image);
					map.put(ObjectName, strName);
					map.put(ObjectDetailSource, strDetailSource);
					map.put(ObjectDetailSize, strDetailSize);
					map.put(ObjectDetailUint, strDetailUnit);

					m_listInfo_imageFile.add(map);
				}
			}
		}
	}

	/**
	 * Called from instantiateItem after the page view has been added to the pager, which is what
	 * lets findViewById reach listView_videofiles. It builds a fresh row list and adapter on every
	 * call.
	 */
	public void drawVideoPage() {
	
		m_listInfo_videoFile = new ArrayList<HashMap<String, Object>>();
		setVideoArraylistValue();
		
		m_listViewVideoFiles = (ListView) findViewById(R.id.listView_videofiles);
		m_itemSimAdapter = new SimpleAdapter(
				this,
				m_listInfo_videoFile,
				R.layout.listview_item_fileinfo,
				new String[] { ObjectIcon, ObjectName, ObjectDetailSource,
						ObjectDetailSize, ObjectDetailUint },
				new int[] { R.id.imageView_fileicon, R.id.textView_filename,
						R.id.textView_filedetail_source,
						R.id.textView_filedetail_size,
						R.id.textView_filedetail_unit });
		m_listViewVideoFiles.setAdapter(m_itemSimAdapter);

		m_listViewVideoFiles
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// The row position equals the index in videoFileList because the rows were
						// built in that list's order.
						m_nClickListViewId = arg2;
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri data = Uri.fromFile(new File(path + "/video/"
								+ videoFileList.get(m_nClickListViewId)));
						intent.putExtra("oneshot", 0);
						intent.putExtra("configchange", 0);
						intent.setDataAndType(data, "video/*");

						startActivity(intent);
					}
				});

		m_listViewVideoFiles
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						// The pressed position is stored before the menu appears, because
						// onContextItemSelected receives only the item and reads the index from
						// this field.
						int nIndexListView = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
						m_nClickListViewId = nIndexListView;
						menu.setHeaderTitle(videoFileList
								.get(m_nClickListViewId));
						// Item ids 0, 1 and 2 are the cases that onContextItemSelected maps to
						// play, share and delete.
						menu.add(
								0,
								0,
								0,
								getResources().getString(
										R.string.file_choosedialog_view_text));
						menu.add(
								0,
								1,
								0,
								getResources().getString(
										R.string.file_choosedialog_share_text));
						menu.add(
								0,
								2,
								0,
								getResources().getString(
										R.string.file_choosedialog_delete_text));
					}
				});
	}

	/**
	 * Image counterpart of drawVideoPage. It rebuilds listView_imagefiles from imageFileList when
	 * the pager instantiates page 1.
	 */
	public void drawImagePage() {
		m_listInfo_imageFile = new ArrayList<HashMap<String, Object>>();
		setImageArraylistValue();

		m_listViewImageFiles = (ListView) findViewById(R.id.listView_imagefiles);
		m_itemSimAdapter = new SimpleAdapter(
				this,
				m_listInfo_imageFile,
				R.layout.listview_item_fileinfo,
				new String[] { ObjectIcon, ObjectName, ObjectDetailSource,
						ObjectDetailSize, ObjectDetailUint },
				new int[] { R.id.imageView_fileicon, R.id.textView_filename,
						R.id.textView_filedetail_source,
						R.id.textView_filedetail_size,
						R.id.textView_filedetail_unit });
		m_listViewImageFiles.setAdapter(m_itemSimAdapter);

		m_listViewImageFiles
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						m_nClickListViewId = arg2;
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri data = Uri.fromFile(new File(path + "/image/"
								+ imageFileList.get(m_nClickListViewId)));
						intent.addCategory("android.intent.category.DEFAULT");
						// The viewer is started with FLAG_ACTIVITY_NEW_TASK, so it opens in a new
						// task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(data, "image/*");

						startActivity(intent);
					}
				});

		m_listViewImageFiles
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						int nIndexListView = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
						m_nClickListViewId = nIndexListView;
						menu.setHeaderTitle(imageFileList
								.get(m_nClickListViewId));
						menu.add(
								0,
								0,
								0,
								getResources().getString(
										R.string.file_choosedialog_view_text));
						menu.add(
								0,
								1,
								0,
								getResources().getString(
										R.string.file_choosedialog_share_text));
						menu.add(
								0,
								2,
								0,
								getResources().getString(
										R.string.file_choosedialog_delete_text));
					}
				});
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Both pages use the same ids, so the helpers decide between video and image from the
		// pager's current page, not from the menu.
		switch (item.getItemId()) {
		case 0:
			playback();
			break;
		case 1:
			share();
			break;
		case 2:
			deleteFile();
			break;
		}

		return super.onContextItemSelected(item);
	}
	
	private void playback() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data = null;
		
		// The stored index is applied to the list of whichever page is showing when the menu item
		// is chosen.
		if (viewPager.getCurrentItem() == 0) {
			data = Uri.fromFile(new File(path + "/video/"
					+ videoFileList.get(m_nClickListViewId)));
			intent.putExtra("oneshot", 0);
			intent.putExtra("configchange", 0);
			intent.setDataAndType(data, "video/*");
		} else {
			data = Uri.fromFile(new File(path + "/image/"
					+ imageFileList.get(m_nClickListViewId)));
			intent.addCategory("android.intent.category.DEFAULT");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(data, "image/*");
		}

		startActivity(intent);
	}
	
	private void share() {
		if (viewPager.getCurrentItem() == 0) {
			shareVideo();
		} else {
			shareImage();
		}
	}
	
	private void shareImage() {
		// The SDK is initialised with this activity before the share dialog is built.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setTitle("share");
		oks.setText("say something...");
		// The share dialog receives the full file path, the base folder plus "/image/" plus the
		// stored name.
		oks.setImagePath(path + "/image/" + imageFileList.get(m_nClickListViewId));
		oks.show(this);
	}
	
	private void shareVideo() {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setTitle("share");
		oks.setText("say something...");
		// Same as shareImage, but the path is passed as a video under "/video/".
		oks.setVideoPath(path + "/video/" + videoFileList.get(m_nClickListViewId));
		oks.show(this);
	}
	
	private void deleteFile() {
		String delFile = null;
		File file = null;
		SimpleAdapter adapter;
		// The name list and the row list lose the same index together, so the remaining rows still
		// line up with their files. The result of File.delete is not checked, so the entry is
		// dropped from both lists whatever that call returns.
		if (viewPager.getCurrentItem() == 0) {
			delFile = path + "/video/" + videoFileList.get(m_nClickListViewId);
			file = new File(delFile);
			file.delete();
			videoFileList.remove(m_nClickListViewId);
			m_listInfo_videoFile.remove(m_nClickListViewId);
			// The adapter is read from the list view rather than from m_itemSimAdapter, because
			// that field may hold the other page's adapter.
			adapter = (SimpleAdapter) m_listViewVideoFiles.getAdapter();
		} else {
			delFile = path + "/image/" + imageFileList.get(m_nClickListViewId);
			file = new File(delFile);
			file.delete();
			imageFileList.remove(m_nClickListViewId);
			m_listInfo_imageFile.remove(m_nClickListViewId);
			adapter = (SimpleAdapter) m_listViewImageFiles.getAdapter();
		}
		
		// refresh the list of the page the file was removed from
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Negating compareTo gives descending order: "b.avi" comes before "a.avi", and "a.avi" before
	 * "B.AVI" since lowercase letters compare higher.
	 */
	private final class listCompare implements Comparator<String> {
		@Override
		public int compare(String lhs, String rhs) {
			return -lhs.compareTo(rhs);
		}
	}

	/**
	 * Serves the two fixed views from pageViews; they are reused rather than re-inflated when the
	 * pager adds or removes them.
	 */
	class GuidePageAdapter extends PagerAdapter {
		private EditText nicknameEditText;
		
		@Override
		public int getCount() {
			// The count is taken from pageViews, so it is 2.
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// the key.
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		/**
		 * Only detaches the view; pageViews keeps it so it can be added again later.
		 */
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(pageViews.get(arg1));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			// Must run after addView, since drawing a page looks its list view up through the
			// activity's window.
			drawPageView(position);
			return pageViews.get(position);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
			
		}

		@Override
		public Parcelable saveState() {
			// Returning null saves no pager state, so the page lists are rebuilt from the scanned
			// names.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}
		
		/**
		 * Positions other than 0 and 1 draw nothing.
		 */
		private void drawPageView(int page) {
			switch (page) {
			case 0:
				drawVideoPage();
				break;
			case 1:
				drawImagePage();
				break;
			default:
				break;
			}
		}
	}

	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// Paints the selected page's cursor white and every other cursor black, the same rule
			// initView applies to page 0.
			for (int i = 0; i < PAGECNT; i++) {
				if (arg0 == i) {
					imageViewCursor[i].setBackgroundResource(R.color.white);
					continue;
				} else {
					imageViewCursor[i].setBackgroundResource(R.color.black);
				}
			}
		}

	}

	private final class buttonOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Each button switches the pager to its page with smooth scrolling, and onPageSelected
			// then updates the cursors.
			switch (v.getId()) {
			case R.id.button_videofile:
				viewPager.setCurrentItem(0, true);//true means show the animation
				break;
			case R.id.button_imagefile:
				viewPager.setCurrentItem(1, true);//true means show the animation
				break;
			default:
				break;
			}
		}
		
	}
}
