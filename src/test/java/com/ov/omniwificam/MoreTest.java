/*
 * Checks MoreActivity's two menu lists, and the About and website screens they lead to, under
 * Robolectric. setUp puts GARDEN online and starts MoreActivity for its mac. Each row is tested by
 * the intent it launches, read back from the shadow's queue of started activities, and not by any
 * screen actually appearing.
 */
package com.ov.omniwificam;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	private MoreActivity more;

	@Before
	public void setUp() throws Exception {
		Cameras.mountStorage();
		Cameras.online(Cameras.GARDEN);
		more = Cameras.start(MoreActivity.class, new Intent().putExtra("mac", Cameras.GARDEN_MAC));
	}

	@After
	public void tearDown() {
		Cameras.closeAll();
	}

	/**
	 * Uses the position as the item id too. Returns the latest started intent not yet taken, or
	 * null if the click started nothing.
	 */
	private Intent click(int list, int position) {
		((ListView) more.findViewById(list)).performItemClick(null, position, position);
		return shadowOf(more).getNextStartedActivity();
	}

	@Test
	public void menuRowsOpenTheirScreens() {
		Intent about = click(R.id.listView_more_group0, 0);
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		Intent website = click(R.id.listView_more_group0, 1);
		assertEquals(OfficialWebsiteActivity.class.getName(), website.getComponent().getClassName());
		// Rows 2 and 3 both open a VIEW intent for the app's own store page.
		for (int row = 2; row <= 3; row++) {
			Intent store = click(R.id.listView_more_group0, row);
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals(Uri.parse("market://details?id=com.ov.omniwificam"), store.getData());
		}
		Intent explorer = click(R.id.listView_more_group1, 0);
		assertEquals(RemoteExplorerActivity.class.getName(), explorer.getComponent().getClassName());
		// The explorer gets the selected camera's address and port, looked up from the mac given
		// to MoreActivity.
		assertEquals("127.0.0.2:80", explorer.getStringExtra("ipaddr"));
		Intent switcher = click(R.id.listView_more_group1, 1);
		assertEquals(ScanLocalDeviceActivity.class.getName(), switcher.getComponent().getClassName());

		more.findViewById(R.id.imagebutton_back).performClick();
		assertTrue(more.isFinishing());
	}

	@Test
	public void aboutAndWebsiteScreensShowTheirContentAndGoBack() {
		AboutActivity about = Cameras.start(AboutActivity.class, new Intent());
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.textView_version)).getText().toString());
		// Compares the resource id the logo drawable was created from, since the drawable object
		// itself cannot be compared.
		assertEquals(R.drawable.applogo, shadowOf(((ImageView) about.findViewById(R.id.imageView_logo)).getDrawable()).getCreatedFromResId());
		about.findViewById(R.id.imagebutton_about_back).performClick();
		assertTrue(about.isFinishing());

		OfficialWebsiteActivity website = Cameras.start(OfficialWebsiteActivity.class, new Intent());
		WebView web = website.findViewById(R.id.webview_website);
		// The web view must have loaded exactly the URL held in the website_url string resource.
		assertEquals(website.getString(R.string.website_url), shadowOf(web).getLastLoadedUrl());
		website.findViewById(R.id.imagebutton_website_back).performClick();
		assertTrue(website.isFinishing());
	}
}
