package com.lorverix.lifeclock;

import static org.junit.Assert.*;

import android.app.Application;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.ocpsoft.prettytime.PrettyTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.ChatMsg;
import com.lorverix.lifeclock.entity.PaoYou;
import com.lorverix.lifeclock.service.YuepaoService;

/** The backend answers YuepaoService reads (runners nearby, messages grouped per runner). */
@RunWith(RobolectricTestRunner.class)
public class YuepaoServiceTest {
	private Application app;
	private int me;

	@Before
	public void setUp() throws Exception {
		app = Social.setUp();
		me = Social.login(app, R.id.login_rl_sina);
	}

	@After
	public void tearDown() {
		stubs.StandInServers.backend("up");
	}

	@Test
	public void runnersNearbyParsed() {
		// The last-active text is worked out both before and after the search, since PrettyTime's
		// wording can change while the call runs; either one is accepted.
		String before = lastActive(1);
		List<PaoYou> found = YuepaoService.searchPaoYous(app, "1850021001", "" + me, 32, 120, null, null, 0, "1");
		String after = lastActive(1);
		PaoYou first = null;
		for (PaoYou p : found)
			first = p.getUid().equals("1") ? p : first;
		assertEquals("0.5公里", first.getDistance()); // 0.551 km, cut to one decimal
		assertEquals("http://app.lifeclock.example/nao/face/u1850030001.png/", first.getHeadiconUrl());
		assertEquals("每天早上六点沿江跑五公里，欢迎一起。", first.getIntroduction());
		assertTrue(first.getTime(), first.getTime().equals(before) || first.getTime().equals(after));
	}

	@Test
	public void loginKeepsANameWithASpaceAndAnAmpersand() {
		int id = YuepaoService.login("tx_xiaozhou", "qq", "Xiao Zhou", "", "女", "跑步&瑜伽", 32.2f, 120);
		assertTrue(id != 0);
		// The backend's user list is read at index id - 1, so ids returned by login count from 1.
		Map<String, Object> user = stubs.StandInServers.users().get(id - 1);
		assertEquals("Xiao Zhou", user.get("realname"));
		assertEquals("跑步&瑜伽", user.get("self_text"));
	}

	/** When the seeded runner was last active, as the app should word it. */
	private static String lastActive(int id) {
		// lastlogin is kept in seconds, while Date takes milliseconds, hence the factor 1000.
		long seconds = (Long) stubs.StandInServers.users().get(id - 1).get("lastlogin");
		return new PrettyTime().format(new Date(seconds * 1000));
	}

	@Test
	public void messagesGroupedPerRunnerOnce() {
		DataHelper helper = new DataHelper(app);
		for (PaoYou p : YuepaoService.searchPaoYous(app, "1850021001", "" + me, 32, 120, null, null, 0, "1"))
			helper.saveOrUpdatePaoyou(p);
		stubs.StandInServers.say(2, me, "晚上夜跑吗？");
		stubs.StandInServers.say(1, me, "明早六点江边见");
		stubs.StandInServers.say(2, me, "七点公园门口");

		List<PaoYou> runners = YuepaoService.receiveAllMsg(app);
		// Three messages from two senders give two entries, each holding only its own messages in
		// the order they were sent.
		assertEquals(2, runners.size());
		PaoYou lili = runners.get(1); // by uid
		assertEquals("莉莉爱瑜伽", lili.getNickName());
		List<ChatMsg> msgs = lili.getMsgs();
		assertEquals(2, msgs.size());
		assertEquals("晚上夜跑吗？", msgs.get(0).getMessage());
		assertEquals("七点公园门口", msgs.get(1).getMessage());
		assertTrue(msgs.get(1).getMsgType()); // received
		assertEquals("http://app.lifeclock.example/nao/face/utx_lili_run.png/", msgs.get(1).getHeadiconUrl());
		// each message comes once; a broken network brings none
		assertTrue(YuepaoService.receiveAllMsg(app).isEmpty());
		stubs.StandInServers.say(1, me, "在吗");
		stubs.StandInServers.backend("down");
		assertTrue(YuepaoService.receiveAllMsg(app).isEmpty());
		stubs.StandInServers.backend("up");
		// Once the backend is up again, the message sent during the outage arrives, so a failed
		// fetch does not lose it.
		assertEquals("在吗", YuepaoService.receiveAllMsg(app).get(0).getMsgs().get(0).getMessage());
	}
}
