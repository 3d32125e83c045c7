/*
 * Stand-in for ShareSDK's framework entry point, which no package registry serves. Only the
 * member the app calls; sharing itself goes through Android's share (see OnekeyShare).
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	private static Context appContext;

	/**
	 * Only stores the context; the library's initSDK also sets up its platforms.
	 */
	public static void initSDK(Context context) {
		appContext = context.getApplicationContext();
	}
}
