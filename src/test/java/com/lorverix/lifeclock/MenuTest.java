/*
 * Drives the main screen's sliding menu under Robolectric. It checks that sharing needs a stored
 * login and is recorded, that feedback shows its toast, and that the update check reports each
 * answer and offers a newer version in a dialog. setUp prepares the app through
 * Alarms.setUp(false). tearDown puts back the update agent's latest version, auto-popup and
 * listener, since they are set through static calls and would otherwise carry into the next test.
 * startWithMenu builds the main screen, lets posted work run, then opens the menu.
 */
package com.lorverix.lifeclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Share, feedback and update from the main screen's sliding menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		app = Alarms.setUp(false);
	}

	@After
	public void tearDown() {
		// With version code 0 and no name or link, the next test's start check finds nothing
		// newer.
		UmengUpdateAgent.setLatestVersion(0, null, null, null);
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.setUpdateListener(null);
	}

	private MainActivity startWithMenu() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the screen's posted start-up work run before the menu button is clicked.
		Host.settle(300);
		main.findViewById(R.id.main_btn_more).performClick();
		return main;
	}

	@Test
	public void shareNeedsLoginAndIsRecorded() {
		MainActivity main = startWithMenu();
		// SHARED is reached through the class, so it can already hold entries; every check
		// compares against this count.
		int shared = OnekeyShare.SHARED.size();
		main.findViewById(R.id.more_rl_share).performClick();
		assertEquals(app.getString(R.string.not_login), ShadowToast.getTextOfLatestToast());
		// A refused share adds nothing to the record.
		assertEquals(shared, OnekeyShare.SHARED.size());

		// A stored userId in the sharesdk_TencentWeibo preferences is what the next click accepts
		// as a login.
		app.getSharedPreferences("sharesdk_TencentWeibo", 0).edit().putString("userId", "tx_wangxiaoyu")
				.putString("nickname", "王小雨").commit();
		main.findViewById(R.id.more_rl_share).performClick();
		assertEquals(shared + 1, OnekeyShare.SHARED.size());
		assertTrue(OnekeyShare.SHARED.get(shared).startsWith(app.getString(R.string.share_content) + "https://"));

		main.findViewById(R.id.more_rl_feedback).performClick();
		assertEquals("意见反馈", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateIsOfferedAtStartAndOnDemand() throws Exception {
		MainActivity main = startWithMenu();
		// With no newer version set, starting the screen shows no dialog.
		assertNull(ShadowDialog.getLatestDialog());
		main.findViewById(R.id.more_rl_newversion).performClick();
		Host.settle(100);
		assertEquals(app.getString(R.string.no_update), ShadowToast.getTextOfLatestToast());

		// The dialog title is built from the version name, so "1.1" gives "发现新版本 1.1".
		UmengUpdateAgent.setLatestVersion(2, "1.1", "更稳定的闹钟", "http://app.lifeclock.example/lifeclock-1.1.apk");
		main.findViewById(R.id.more_rl_newversion).performClick();
		Host.settle(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("发现新版本 1.1", shadowOf(dialog).getTitle().toString());
		// The positive button opens the apk link as the data of a started activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(0);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals("http://app.lifeclock.example/lifeclock-1.1.apk", view.getDataString());

		// the other answers of the check
		Field f = UmengUpdateAgent.class.getDeclaredField("listener");
		// The listener is read from the agent's private static field, so the other status codes
		// can be fed in directly: 2 gives the no_wifi toast, 3 the overtime toast.
		f.setAccessible(true);
		UmengUpdateListener listener = (UmengUpdateListener) f.get(null);
		listener.onUpdateReturned(2, null);
		assertEquals(app.getString(R.string.no_wifi), ShadowToast.getTextOfLatestToast());
		listener.onUpdateReturned(3, null);
		assertEquals(app.getString(R.string.overtime), ShadowToast.getTextOfLatestToast());

		// at the next start, the newer version is offered at once
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.setUpdateListener(null);
		// Clears earlier dialogs, so the title checked below comes from the restarted screen
		// alone.
		ShadowDialog.reset();
		// The version set above is still in place, so this start pops the dialog at once.
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.settle(100);
		assertEquals("发现新版本 1.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
