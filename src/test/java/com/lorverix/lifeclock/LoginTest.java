/*
 * Drives social login through the main screen's menu entries, the login screen and the backend
 * held by stubs.StandInServers. One test logs in by Sina with the backend held, so the follow-on
 * screen must wait for the user id. Only after the backend comes back does the running mates
 * screen open, and the profile must then show up on the backend, in the "location" preferences and
 * in the local user table. Another test logs in by Tencent, reads the profile screen and then logs
 * out. A third feeds cancel and error callbacks straight to the login screen. Each test depends on
 * tearDown setting the backend back to "up".
 */
package com.lorverix.lifeclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.ShareSDK;

import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.User;

/** Login from the sliding menu, the profile, logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Set fresh before each test by setUp; tests use it for preferences, strings and the
	 * DataHelper.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Social.setUp();
	}

	/**
	 * Scans the backend's user records in order and returns the first whose username matches, or
	 * null if none does.
	 */
	private static Map<String, Object> backendUser(String username) {
		for (Map<String, Object> u : stubs.StandInServers.users())
			if (u.get("username").equals(username))
				return u;
		return null;
	}

	@After
	public void tearDown() {
		// Sets the backend back to "up" after every test, so a test that held it cannot stall the
		// ones after it.
		stubs.StandInServers.backend("up");
	}

	@Test
	public void runningMatesAskForSinaLoginThenOpen() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.more_ll_yp).performClick();
		Intent toLogin = shadowOf(main.get()).getNextStartedActivity();
		// The "goto" extra tells the login screen which screen to open once login is done.
		assertEquals("yp", toLogin.getStringExtra("goto"));
		// The main screen is paused while the login screen covers it, and resumed later to reread
		// its state.
		main.pause();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		stubs.StandInServers.backend("hold"); // a slow network: the profile is on its way to the backend
		login.findViewById(R.id.login_rl_sina).performClick();
		// The login screen finishes as soon as the platform button is clicked, before the backend
		// answers.
		assertTrue(login.isFinishing());
		Host.settle(300);
		assertEquals("SinaWeibologin成功", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity()); // running mates wait for the user id
		stubs.StandInServers.backend("up");
		Intent[] toYp = new Intent[1];
		// A lambda cannot assign a local variable, so the started intent is caught in a one-slot
		// array.
		Social.waitFor(() -> (toYp[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(YuePaoActivity.class.getName(), toYp[0].getComponent().getClassName());
		// the screen opens at once and finds the runners nearby
		ActivityController<YuePaoActivity> yp = Robolectric.buildActivity(YuePaoActivity.class, toYp[0]).setup();
		Map<String, Object> me = backendUser("1850021001");
		assertEquals("晨跑的小林", me.get("realname"));
		assertEquals("男", me.get("sex"));
		assertEquals("每天早上六点半，江边跑五公里。", me.get("self_text"));
		assertEquals("http://app.lifeclock.example/avatar/sina_1850021001.png", me.get("user_face"));
		SharedPreferences sp = app.getSharedPreferences("location", 0);
		// The stored uid must equal the id the backend gave out, and 0 is only the fallback for a
		// missing key.
		assertEquals(me.get("id"), sp.getInt("uid", 0));
		assertEquals("1850021001", sp.getString("username", null));
		assertEquals("晨跑的小林", sp.getString("nickname", null));
		User user = new DataHelper(app).findUser("1850021001");
		assertEquals("晨跑的小林", user.getNickName());
		assertEquals(me.get("id"), user.getSid());
		// Waits until the runners list shows the nearby entry by name.
		Social.waitFor(() -> Social.texts(yp.get(), R.id.yuepao_lv_paoyous, R.id.yuepaolv_tv_name).contains("江边慢跑"));
		yp.pause().destroy();
		main.resume();
		// After login, the menu's login label reads "注销".
		assertEquals("注销", Social.text(main.get(), R.id.more_tv_login));
		main.pause().destroy();
	}

	@Test
	public void tencentLoginProfileThenLogout() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.more_ll_login).performClick();
		Intent toLogin = shadowOf(main.get()).getNextStartedActivity();
		main.pause();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		login.findViewById(R.id.login_rl_tencent).performClick();
		// This entry point carries no "goto", so the test waits for the local user row and expects
		// no screen to follow.
		Social.waitFor(() -> new DataHelper(app).findUser("tx_wangxiaoyu") != null);
		assertNull(shadowOf(login).getNextStartedActivity());
		Map<String, Object> me = backendUser("tx_wangxiaoyu");
		assertEquals("女", me.get("sex"));
		main.resume();
		assertEquals("注销", Social.text(main.get(), R.id.more_tv_login));

		main.get().findViewById(R.id.more_rl_personinfo).performClick();
		PersonInfoActivity info = Robolectric.buildActivity(PersonInfoActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup().get();
		assertEquals("王小雨", Social.text(info, R.id.info_tv_nickname));
		assertEquals("喜欢夜跑和瑜伽，周末常去公园。", Social.text(info, R.id.info_tv_description));
		ImageView head = (ImageView) info.findViewById(R.id.info_iv_head);
		// Waits until the head image no longer comes from the default drawable, meaning the
		// fetched icon has replaced it.
		Social.waitFor(() -> shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.mr); // the icon came
		info.findViewById(R.id.info_btn_back).performClick();
		assertTrue(info.isFinishing());

		// Clicking the login row while logged in logs out: toast, label back to "登录", and the
		// Tencent platform no longer valid.
		main.get().findViewById(R.id.more_ll_login).performClick();
		assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
		assertEquals("登录", Social.text(main.get(), R.id.more_tv_login));
		assertFalse(ShareSDK.getPlatform(app, "TencentWeibo").isValid());
		// Once logged out, the profile row shows a toast and starts no screen.
		main.get().findViewById(R.id.more_rl_personinfo).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		main.pause().destroy();
	}

	@Test
	public void cancelledOrFailedLoginSaysSo() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent(app, LoginActivity.class).putExtra("goto", "yp")).setup().get();
		// The callbacks are called directly instead of through a platform, and each toast is read
		// after the main looper has run.
		login.onCancel(ShareSDK.getPlatform(login, "SinaWeibo"), 8); // as the platform reports it
		Host.settle(0);
		assertEquals("SinaWeibologin取消", ShadowToast.getTextOfLatestToast());
		login.onError(ShareSDK.getPlatform(login, "TencentWeibo"), 8, new Exception("no network"));
		Host.settle(300);
		assertEquals("TencentWeibologin失败", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		// Neither failure stores a uid, so the preference still reads its 0 default.
		assertEquals(0, app.getSharedPreferences("location", 0).getInt("uid", 0));
		// The cancel button closes the login screen without logging in.
		login.findViewById(R.id.login_btn_cancel).performClick();
		assertTrue(login.isFinishing());
	}
}
