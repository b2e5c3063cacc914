/*
 * Exercises RecommendActivity against the backend. The first test waits for the list to fill and
 * checks a row's name, text and icon. It then follows an apk row through UpdateService to the
 * installer intent and a finished-download notification, follows a web row to a browser intent,
 * and checks the back button. The second test holds the backend so loading never ends. It then
 * leaves the screen and checks that the loading dialog is dismissed.
 */
package com.lorverix.lifeclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverix.lifeclock.service.UpdateService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The backend's recommended apps (RecommendActivity). */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
	Application app;

	@Before
	public void setUp() {
		app = Host.setUp();
	}

	@Test
	public void recommendedApkIsDownloadedAndOtherLinksOpen() {
		RecommendActivity a = Robolectric.buildActivity(RecommendActivity.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.rec_lv);
		// Polls in 50 ms settle steps for up to 10 s; if the rows never come, the loop just ends
		// and the checks below fail.
		for (long end = System.currentTimeMillis() + 10000; lv.getChildCount() < 3 && System.currentTimeMillis() < end;)
			Host.settle(50);
		// Once the rows are in, the loading dialog is no longer showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("计步助手", ((TextView) lv.getChildAt(0).findViewById(R.id.rec_tv_appname)).getText().toString());
		assertEquals("记录每天走了多少步。", ((TextView) lv.getChildAt(0).findViewById(R.id.rec_tv_introduce)).getText().toString());
		// A non-null bitmap shows the icon was fetched and decoded, not just a placeholder
		// drawable.
		assertNotNull(((BitmapDrawable) ((ImageView) lv.getChildAt(0).findViewById(R.id.rec_iv_icon)).getDrawable()).getBitmap());

		// Row 0 is an apk, so the tap starts UpdateService with the link in its url extra instead
		// of opening a page.
		shadowOf(lv).performItemClick(0);
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
		assertEquals("http://app.lifeclock.example/nao/app/pedometer.apk", download.getStringExtra("url"));
		// Robolectric only records started services, so the service is built here and given the
		// recorded intent, with flags 0 and start id 1.
		Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
		for (long end = System.currentTimeMillis() + 10000; shadowOf(app).peekNextStartedActivity() == null
				&& System.currentTimeMillis() < end;)
			Host.settle(50);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// 46 is exactly the length of the expected prefix, so only the provider authority is
		// checked, not the file path after it.
		assertEquals("content://com.lorverix.lifeclock.fileprovider/", install.getDataString().substring(0, 46));
		assertTrue(new File(app.getFilesDir(), "pedometer.apk").length() > 0);
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		assertEquals("下载完成，点击安装", shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());

		// Row 2 is a web page, so it opens with ACTION_VIEW.
		shadowOf(lv).performItemClick(2);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://app.lifeclock.example/nao/app/sleep.html", view.getDataString());

		a.findViewById(R.id.rec_btn_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void leavingWhileLoadingClosesTheDialog() {
		// Holding the backend keeps the list loading, so the dialog is still up when the screen is
		// left.
		stubs.StandInServers.backend("hold");
		try {
			org.robolectric.android.controller.ActivityController<RecommendActivity> c = Robolectric
					.buildActivity(RecommendActivity.class).setup();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			c.get().findViewById(R.id.rec_btn_back).performClick();
			c.pause().stop().destroy();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// Runs even when an assertion fails, so later tests find the backend answering.
			stubs.StandInServers.backend("up");
		}
	}
}
