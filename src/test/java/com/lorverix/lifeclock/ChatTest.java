package com.lorverix.lifeclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorverix.lifeclock.data.DataHelper;

/** A runner's profile, say hi, chat (sending, failing, resending, replies), deleting the history. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private Application app;
	private int me;
	private ActivityController<YuePaoActivity> yp;
	private ActivityController<ChatActivity> chat;

	@Before
	public void setUp() throws Exception {
		app = Social.setUp();
		me = Social.login(app, R.id.login_rl_sina);
		yp = Robolectric.buildActivity(YuePaoActivity.class).setup();
		// The list fills from the server in the background.
		Social.waitFor(() -> Social.texts(yp.get(), R.id.yuepao_lv_paoyous, R.id.yuepaolv_tv_name).contains("江边慢跑"));
	}

	@After
	public void tearDown() {
		// Put back so a test that fails midway leaves the next one a working server.
		stubs.StandInServers.backend("up");
		if (chat != null)
			chat.pause().destroy();
		yp.pause().destroy();
	}

	private ActivityController<ChatActivity> openChat(String uid) {
		return Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("paoyou", new DataHelper(app).findPaoyouByUid(uid))).setup();
	}

	private List<String> shown() {
		return Social.texts(chat.get(), R.id.chat_lv_list, R.id.chat_tv_content);
	}

	private View lastRow() {
		List<View> rows = Social.rows((ListView) chat.get().findViewById(R.id.chat_lv_list));
		return rows.get(rows.size() - 1);
	}

	private void send(String text) {
		((EditText) chat.get().findViewById(R.id.chat_et_content)).setText(text);
		chat.get().findViewById(R.id.chat_btn_send).performClick();
		// A sent message clears the input field.
		assertEquals("", Social.text(chat.get(), R.id.chat_et_content));
	}

	private void waitForSent(int failMark) throws Exception {
		// The spinner goes either way; the fail mark then tells failure from success.
		Social.waitFor(() -> lastRow().findViewById(R.id.chat_pb).getVisibility() == View.GONE);
		assertEquals(failMark, lastRow().findViewById(R.id.chat_iv_sendfail).getVisibility());
	}

	private boolean onServer(String text, int to) {
		int n = 0;
		for (Map<String, Object> m : stubs.StandInServers.messages())
			if (m.get("msg").equals(text) && m.get("from_uid").equals("" + me) && m.get("to_uid").equals("" + to))
				n++;
		// Exactly once, so a resend that posted twice fails too.
		return n == 1;
	}

	@Test
	public void sayHiChatThenDeleteHistory() throws Exception {
		int position = Social.texts(yp.get(), R.id.yuepao_lv_paoyous, R.id.yuepaolv_tv_name).indexOf("江边慢跑") + 1;
		((ListView) yp.get().findViewById(R.id.yuepao_lv_paoyous)).performItemClick(null, position, position); // header is 0
		yp.pause();
		ActivityController<FriendActivity> friend = Robolectric.buildActivity(FriendActivity.class,
				shadowOf(yp.get()).getNextStartedActivity()).setup();
		assertEquals("江边慢跑", Social.text(friend.get(), R.id.friend_tv_title));
		assertEquals("每天早上六点沿江跑五公里，欢迎一起。", Social.text(friend.get(), R.id.friend_tv_description));
		friend.get().findViewById(R.id.friend_btn_sayhi).performClick();
		friend.pause();
		chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(friend.get()).getNextStartedActivity()).setup();
		assertEquals("江边慢跑", Social.text(chat.get(), R.id.chat_tv_title));

		// while the server has not answered, the message shows with a spinner
		stubs.StandInServers.backend("hold");
		send("周六一起跑吗");
		assertEquals("周六一起跑吗", Social.text(lastRow(), R.id.chat_tv_content));
		assertEquals(View.VISIBLE, lastRow().findViewById(R.id.chat_pb).getVisibility());
		assertEquals(View.GONE, lastRow().findViewById(R.id.chat_iv_sendfail).getVisibility());
		stubs.StandInServers.backend("up");
		waitForSent(View.GONE);
		assertTrue(onServer("周六一起跑吗", 1));

		// the reply arrives by polling; another runner's message meanwhile waits unread in the messages list
		stubs.StandInServers.say(2, me, "晚上夜跑吗？");
		stubs.StandInServers.say(1, me, "好啊，六点江边见");
		DataHelper helper = new DataHelper(app);
		// Both must hold: the reply shown here and the other runner's message counted unread.
		Social.waitFor(() -> shown().contains("好啊，六点江边见") && helper.findUnReadMsg() == 1);
		assertEquals("晚上夜跑吗？", helper.findLastMsg("2").getMessage());
		assertFalse(shown().contains("晚上夜跑吗？"));

		// the history is kept, and deleted only after confirming
		chat.pause().destroy();
		friend.destroy();
		chat = openChat("1");
		// The sent message and its reply.
		assertEquals(2, shown().size());
		chat.get().findViewById(R.id.chat_tv_del).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除江边慢跑的聊天记录吗？", shadowOf(dialog).getMessage().toString());
		// The negative button cancels and keeps the history.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle(0);
		assertEquals(2, shown().size());
		chat.get().findViewById(R.id.chat_tv_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(0);
		assertEquals(0, shown().size());
		assertTrue(new DataHelper(app).findMsgByUid("1").isEmpty());
	}

	@Test
	public void failedSendShowsMarkThatResendsOnTap() throws Exception {
		chat = openChat("2");
		stubs.StandInServers.backend("down");
		send("今晚夜跑吗");
		waitForSent(View.VISIBLE);
		assertFalse(onServer("今晚夜跑吗", 2));
		stubs.StandInServers.backend("up");
		lastRow().findViewById(R.id.chat_iv_sendfail).performClick();
		waitForSent(View.GONE);
		assertTrue(onServer("今晚夜跑吗", 2));
	}

	@Test
	public void pollingStartsAgainOnComingBack() throws Exception {
		yp.pause(); // its poller would take the reply
		chat = openChat("2");
		send("早");
		waitForSent(View.GONE);
		chat.pause();
		stubs.StandInServers.say(2, me, "早啊");
		// Long enough for the paused poller to end before coming back.
		Thread.sleep(5500); // the paused poller has ended
		Social.resumeAcrossPoll(chat, (ListView) chat.get().findViewById(R.id.chat_lv_list), "早啊");
		Social.waitFor(() -> shown().equals(java.util.Arrays.asList("早", "早啊")));
	}

	@Test
	public void historyDeletedWhileSendingStillSends() throws Exception {
		chat = openChat("1");
		stubs.StandInServers.backend("hold");
		send("到了吗");
		chat.get().findViewById(R.id.chat_tv_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(0);
		assertEquals(0, shown().size());
		stubs.StandInServers.backend("up");
		DataHelper helper = new DataHelper(app);
		// Deleting the history does not stop the pending send; it still becomes the last message.
		Social.waitFor(() -> helper.findAllLastMsgs().size() == 1 && helper.findAllLastMsgs().get(0).getMessage().equals("到了吗"));
		assertTrue(onServer("到了吗", 1));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void longMessagesWrapWithinTheScreen() throws Exception {
		chat = openChat("2");
		String text = "周六早上六点江边见，先慢跑五公里热身，再去公园绕湖跑两圈，最后一起吃早饭，记得带水和毛巾。";
		send(text);
		stubs.StandInServers.say(2, me, text);
		ListView lv = (ListView) chat.get().findViewById(R.id.chat_lv_list);
		Social.waitFor(() -> lv.getChildCount() == 2);
		for (int i = 0; i < 2; i++) { // sent, received: each bubble whole on screen
			View bubble = lv.getChildAt(i).findViewById(R.id.chat_tv_content);
			Rect seen = new Rect();
			assertTrue(bubble.getGlobalVisibleRect(seen));
			// Visible width equal to full width: the bubble is not cut off at the screen's edge.
			assertEquals(bubble.getWidth(), seen.width());
		}
	}
}
