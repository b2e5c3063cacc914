package com.lorverix.lifeclock;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.ContactsContract;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.qihoo360.union.service.UnionService;

/**
 * The phone's part, done by the start and the tests: a default ringtone, the union service bound
 * for real, the contacts provider and the stand-in servers; plus screenshots and screen texts.
 */
public class Host {

	/**
	 * Run before building any of the app's activities or services: each step puts in place
	 * something the app reads from the phone. Returns the Robolectric application.
	 */
	public static Application setUp() {
		Application app = RuntimeEnvironment.getApplication();
		// Gives the default ringtone and alarm sound a value; unset, Settings.System returns null
		// for them.
		Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE,
				"content://media/internal/audio/media/1");
		Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT,
				"content://media/internal/audio/media/2");
		// The service is created here and bindService to UnionService gets the binder this
		// instance returns from onBind.
		UnionService service = Robolectric.buildService(UnionService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, UnionService.class),
				service.onBind(new Intent(app, UnionService.class)));
		Robolectric.setupContentProvider(stubs.ContactsStandIn.class, ContactsContract.AUTHORITY);
		// External storage reads as mounted and its download folder exists before anything writes
		// there; mkdirs on an existing folder just returns false.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "download").mkdirs();
		stubs.StandInServers.start();
		return app;
	}

	/** A sound file on the phone at this uri (10 s long): players and ringtones can open it. */
	public static Uri tone(String uri) {
		// MediaInfo(10000, 0) gives a 10000 ms duration and no preparation delay.
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
				RuntimeEnvironment.getApplication(), Uri.parse(uri)), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(10000, 0));
		return Uri.parse(uri);
	}

	/** Lets background threads land and runs what they posted to the main thread. */
	public static void settle(long millis) {
		// Wall-clock bound, idling the main looper every 50 ms. With 0 the loop is skipped and the
		// looper is idled once.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Saves target/NAME.png: the screens of the stack drawn in order, each above a dimmed one centred. */
	public static void snapshot(String name, Activity... stack) throws Exception {
		// At least one activity is needed: the first one fixes the picture's size, and later ones
		// are drawn over it.
		Bitmap bitmap = null;
		Canvas canvas = null;
		for (Activity activity : stack) {
			View root = activity.getWindow().getDecorView().getRootView();
			if (bitmap == null) {
				bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				canvas = new Canvas(bitmap);
			} else {
				// 0x99 is the alpha byte, about 60% black over what is drawn so far. A 800x600
				// dialog over a 1080x1920 screen shifts by (140, 660).
				canvas.drawColor(0x99000000);
				canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
			}
			root.draw(canvas);
		}
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Visible texts in tree order, depth first. Empty texts are skipped, and an INVISIBLE or GONE
	 * view hides its whole subtree.
	 */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
