/*
 * Test helper shared by the other test classes. online and write set which cameras the app's
 * native layer reports, through a cameras file and a command log kept in one temp directory whose
 * paths go out as system properties, and log reads back what the native calls wrote. mountStorage
 * lays out the app's folders, and start records each activity so closeAll can end it. until and
 * idle advance real time and the main looper together, because the app's timers tick on their own
 * threads. Tests call mountStorage and online in setUp before start, and closeAll in tearDown.
 */
package com.ov.omniwificam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the native stand-in's cameras file and command log, and mounted external storage.
 */
public final class Cameras {
	public static final String GARDEN = "00:1a:2b:3c:4d:01 Garden 127.0.0.2:80 1.0.3 640 480 30 2000 0 0 - - "
			+ "1280x720,640x480,320x240 30,15,10,5 4000,2000,1000 0-3";
	/**
	 * "00:1a:2b:3c:4d:01" read as one hexadecimal number, the value the activities take as their
	 * "mac" extra.
	 */
	public static final long GARDEN_MAC = 0x001a2b3c4d01L;
	public static final String CAR = "00:1a:2b:3c:4d:02 RoverCar 127.0.0.3:80 2.1.0 640 480 15 1000 1 1 - - "
			+ "640x480,320x240 20,15,10 2000,1000,500 0-1";
	public static final long CAR_MAC = 0x001a2b3c4d02L;
	public static final String LOCKED = "00:1a:2b:3c:4d:03 Porch 127.0.0.4:80 1.1.0 320 240 10 500 0 0 admin 1234 "
			+ "320x240 10 500 0-0";
	public static final long LOCKED_MAC = 0x001a2b3c4d03L;

	/**
	 * Created on first use and then kept, so every test class in the JVM writes the same two
	 * files.
	 */
	private static Path dir;
	/**
	 * Controllers from start, in start order; closeAll empties the list.
	 */
	private static final List<ActivityController<?>> started = new ArrayList<>();

	private Cameras() {
	}

	private static Path dir() throws IOException {
		if (dir == null)
			dir = Files.createTempDirectory("ov780wifi");
		return dir;
	}

	/**
	 * The app's own JNI object, so polls made here change the same state the activities read.
	 */
	public static OVWIFICamJNI jni() {
		return ((OVWIFICamApp) RuntimeEnvironment.getApplication()).getJNI();
	}

	/** Puts these cameras (and only these) on the network, with a fresh log. */
	public static void online(String... lines) throws IOException {
		Path file = dir().resolve("cameras.txt");
		Path log = dir().resolve("native.log");
		System.setProperty("ov780wifi.cameras", file.toString());
		System.setProperty("ov780wifi.log", log.toString());
		// Emptying the file and polling first drops every camera an earlier test left online, so
		// the second poll sees only these lines.
		Files.write(file, new byte[0]);
		jni().nativeCheckCameraOnline();
		write(lines);
		jni().nativeCheckCameraOnline();
		jni().nativeCameraUpdated();
		// The log is truncated last, so log() and the tests' command checks see only what the
		// activity sends after setup.
		Files.write(log, new byte[0]);
	}

	/** Changes the cameras file without a poll; the app sees it on its next discovery poll. */
	public static void write(String... lines) throws IOException {
		// The lines are joined by newlines with a trailing one. No poll runs here, so
		// FirstStartTest waits 1100 ms for the app's own poll to notice the change.
		Files.write(dir().resolve("cameras.txt"), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	public static List<String> log() throws IOException {
		return Files.readAllLines(dir().resolve("native.log"));
	}

	/** External storage mounted, with the app's OV folder where OVWIFICamApp's fixed paths point. */
	public static File mountStorage() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File first = new File(OVWIFICamApp.FIRSTPATH);
		// The same subfolders are created under FIRSTPATH whether or not it lies on the mounted
		// storage.
		for (String sub : Arrays.asList("bin", "video", "image", "database", "download/video", "download/image", "download/unknow"))
			new File(first, sub).mkdirs();
		File here = new File(Environment.getExternalStorageDirectory(), "OV");
		// When the OV folder under Environment's external directory is not FIRSTPATH, a symbolic
		// link makes it resolve there, so both paths reach the same files. Whatever sits at that
		// path is deleted first because createSymbolicLink fails on an existing entry.
		if (!here.getCanonicalFile().equals(first.getCanonicalFile())) {
			here.getParentFile().mkdirs();
			Files.deleteIfExists(here.toPath());
			Files.createSymbolicLink(here.toPath(), first.toPath());
		}
		return first;
	}

	/** Starts the activity as Android would; closeAll ends it after the test. */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		started.add(controller);
		// setup drives create, start, post-create, resume and visible, so the returned activity is
		// already on screen.
		return controller.setup().get();
	}

	/** Stops and destroys every activity the test started, so no timer of theirs runs on. */
	public static void closeAll() {
		for (ActivityController<?> controller : started) {
			try {
				// A controller that throws does not stop the others from closing, and the list is
				// cleared either way.
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already stopped or destroyed by the app itself
			}
		}
		started.clear();
	}

	/** Pauses and resumes a started activity, as a translucent window over it would. */
	public static void pauseAndResume(Activity activity) {
		// Controllers are matched by identity, so an activity not started through start is left
		// alone.
		for (ActivityController<?> controller : started)
			if (controller.get() == activity)
				controller.pause().resume();
	}

	/** Presses and releases back, as the device's key would. */
	public static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Clicks the view and waits for the dialog that comes after the click has returned. */
	public static void clickAndAwaitDialog(View view) {
		view.performClick();
		// The latest dialog is taken only after performClick returns, so a dialog shown during the
		// click counts as "before". Only a later dialog, compared by identity, ends the wait.
		Dialog before = ShadowDialog.getLatestDialog();
		if (!until(() -> ShadowDialog.getLatestDialog() != before, 10000))
			throw new AssertionError("no dialog came after the click");
	}

	/** Runs the main looper until the condition holds, for at most this long; true if it held. */
	public static boolean until(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before any waiting, so one that already holds returns true at
		// once. Otherwise each round sleeps 50 ms and idles, about 200 rounds for 10000 ms, and
		// false comes only after a failed check made past the deadline.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			idle(50);
		}
		return true;
	}

	/** The message of the dialog shown last, which is then closed. */
	public static String prompt() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only dialogs with the app's R.id.message view can be read here; dismissing the dialog
		// keeps it from staying open under later steps.
		String text = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
		dialog.dismiss();
		return text;
	}

	/** A view of a shown window other than the activity's, such as a popup. */
	public static View inWindows(int id) {
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		// Every root window is searched, the activity's included, and the first shown match is
		// returned; null means none is shown.
		for (String name : windows.getViewRootNames()) {
			View view = windows.getRootView(name).findViewById(id);
			if (view != null && view.isShown())
				return view;
		}
		return null;
	}

	/**
	 * Waits this long in real time, since the app's java.util.Timer ticks run on their own
	 * threads, then runs what they posted to the main looper.
	 */
	public static void idle(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored for the caller, and the looper is still idled.
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
