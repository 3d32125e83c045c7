/*
 * Shows a three-page picture guide in a swipeable gallery, with three indicator images that mark
 * the current page and a start button that appears only on the last page and opens the camera
 * list. onCreate sets the window to full screen, kept on and portrait before inflating the layout,
 * then builds the gallery adapter from the drawable ids in guides. The selection listener keeps
 * the indicators and the button in step with the shown page.
 */
package com.ov.omniwificam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.ov.omniwificam.view.OpenGallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenActivity extends Activity {
	private OpenGallery gallery;
	private Button startbut;
	private ImageView cubes[];
	private int[] guides = {R.drawable.guide1,R.drawable.guide2,R.drawable.guide3};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 屏幕常亮
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 指定竖屏模式
		setContentView(R.layout.open);

		startbut = (Button) findViewById(R.id.startbut2);

		for (int i = 0; i < 3; i++) {
			cubes = new ImageView[3];
			cubes[0] = (ImageView) findViewById(R.id.cube1);
			cubes[1] = (ImageView) findViewById(R.id.cube2);
			cubes[2] = (ImageView) findViewById(R.id.cube3);

		}
		gallery = (OpenGallery) findViewById(R.id.gallery);
		// One map per guide image; the "guide" key must match the from-array given to
		// SimpleAdapter, which binds each drawable id into the img view of gallerylayout.
		List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();
		for (int i =0; i < guides.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("guide", guides[i]);
			list.add(map);
		}
		SimpleAdapter adapt = new SimpleAdapter(this, list, R.layout.gallerylayout, 
				new String[]{"guide"}, new int[]{R.id.img});
  
        gallery.setAdapter(adapt);
		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Every indicator is reset to cubeon and only the one at position is set to cute;
				// for example position 1 gives cubeon, cute, cubeon. Indexing cubes by position
				// holds only while guides has no more than three entries.
				for (int i = 0; i < 3; i++) {
					cubes[i].setBackgroundResource(R.drawable.cubeon);
					if (i == position) {
						cubes[position]
								.setBackgroundResource(R.drawable.cute);
					}
				}
				// Position 2 is the last guide page; INVISIBLE keeps the button's layout space, so
				// the page does not shift when it appears.
				if (position == 2) {
					startbut.setVisibility(View.VISIBLE);
				} else {
					startbut.setVisibility(View.INVISIBLE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		startbut.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This activity is not finished here, so back from the camera list returns to the
				// guide.
				Intent intent = new Intent(OpenActivity.this,
						CameraListActivity.class);
				OpenActivity.this.startActivity(intent);
			}

		});
	}
}
