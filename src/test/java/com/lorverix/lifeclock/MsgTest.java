package com.lorverix.lifeclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.lorverix.lifeclock.entity.PaoYou;

/** The new-messages button, the conversations list, read marks, deleting conversations. */
@RunWith(RobolectricTestRunner.class)
public class MsgTest {
	private Application app;
	private int me;

	@Before
	public void setUp() throws Exception {
		app = Social.setUp();
		// The backend id of the signed-in user, the receiver of the messages below.
		me = Social.login(app, R.id.login_rl_sina);
		ActivityController<YuePaoActivity> yp = Robolectric.buildActivity(YuePaoActivity.class).setup();
		// Waits until the runners are stored, so incoming messages can show senders' names.
		Social.waitFor(() -> Social.texts(yp.get(), R.id.yuepao_lv_paoyous, R.id.yuepaolv_tv_name).contains("莉莉爱瑜伽"));
		yp.pause().destroy();
	}

	private static void waitForButton(MainActivity main, String text) throws Exception {
		Social.waitFor(() -> main.findViewById(R.id.main_notify).getVisibility() == View.VISIBLE
				&& Social.text(main, R.id.main_notify).equals(text));
	}

	private int color(ListView lv, int row) {
		return ((TextView) Social.rows(lv).get(row).findViewById(R.id.msglv_tv_msg)).getCurrentTextColor();
	}

	@Test
	public void newMessagesButtonListReadAndDelete() throws Exception {
		// Three messages from two senders: the button counts conversations, so it reads 2, not 3.
		stubs.StandInServers.say(1, me, "明早六点江边见");
		stubs.StandInServers.say(2, me, "晚上夜跑吗？");
		stubs.StandInServers.say(1, me, "带上水");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		waitForButton(main.get(), "你有2条新信息"); // two runners wrote
		main.get().findViewById(R.id.main_notify).performClick();
		main.pause();
		ActivityController<MsgActivity> msg = Robolectric.buildActivity(MsgActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup();
		ListView lv = (ListView) msg.get().findViewById(R.id.msg_lv_paoyous);
		// Each row shows its conversation's last message. Sender 1 wrote last, and its row comes
		// first.
		assertEquals(Arrays.asList("江边慢跑", "莉莉爱瑜伽"), Social.texts(lv, R.id.msglv_tv_name));
		assertEquals(Arrays.asList("带上水", "晚上夜跑吗？"), Social.texts(lv, R.id.msglv_tv_msg));
		// Unread rows are aquamarine and read rows black.
		int unread = app.getResources().getColor(R.color.aquamarine), read = app.getResources().getColor(android.R.color.black);
		assertEquals(unread, color(lv, 0));
		assertEquals(unread, color(lv, 1));

		// opening a conversation shows its messages and marks it read
		lv.performItemClick(null, 0, 0);
		msg.pause();
		Intent toChat = shadowOf(msg.get()).getNextStartedActivity();
		assertEquals("1", ((PaoYou) toChat.getSerializableExtra("paoyou")).getUid());
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, toChat).setup();
		assertEquals(Arrays.asList("明早六点江边见", "带上水"), Social.texts(chat.get(), R.id.chat_lv_list, R.id.chat_tv_content));
		chat.pause().destroy();
		// Resuming reloads the list, so the opened conversation now reads as read.
		msg.resume();
		assertEquals(read, color(lv, 0));
		assertEquals(unread, color(lv, 1));

		// edit mode deletes the ticked conversations
		TextView edit = (TextView) msg.get().findViewById(R.id.msg_tv_edit);
		edit.performClick();
		assertEquals("完成", edit.getText().toString());
		List<View> rows = Social.rows(lv);
		assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.msglv_cb_delcheck).getVisibility());
		// Ticking takes effect only when edit mode ends with the second click.
		rows.get(0).findViewById(R.id.msglv_cb_delcheck).performClick();
		edit.performClick();
		assertEquals("编辑", edit.getText().toString());
		assertEquals(Arrays.asList("莉莉爱瑜伽"), Social.texts(lv, R.id.msglv_tv_name));
		assertEquals(View.GONE, Social.rows(lv).get(0).findViewById(R.id.msglv_cb_delcheck).getVisibility());
		msg.pause().destroy();

		// back on the main screen the one unread conversation is left
		main.resume();
		waitForButton(main.get(), "你有1条新信息");
		main.pause().destroy();
	}

	/** The main screen's threads polling for messages (its numbered inner class running). */
	private static Set<Thread> pollers() {
		Set<Thread> found = new HashSet<Thread>();
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement e : t.getValue())
				if (e.getClassName().matches("com\\.lorverix\\.lifeclock\\.MainActivity\\$\\d+") && e.getMethodName().equals("run"))
					found.add(t.getKey());
		return found;
	}

	/** Left and come back to within the poll's 10 s pause: one thread polls on, not two. */
	@Test
	public void pollingOnceAfterAQuickReturn() throws Exception {
		Set<Thread> before = pollers();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Pausing and resuming at once starts a second poller while the first is still in its 10 s
		// pause.
		main.pause().resume();
		Set<Thread> mine = new HashSet<Thread>();
		// First both threads must be seen, then only one of them may stay alive.
		Social.waitFor(() -> { mine.addAll(pollers()); mine.removeAll(before); return mine.size() == 2; });
		Social.waitFor(() -> { mine.retainAll(pollers()); return mine.size() == 1; });
		main.pause().destroy();
	}

	private static CheckBox box(ListView lv, int row) {
		// getChildAt gives the views the list has laid out, so ticks land on what is on screen.
		// The row index is the on-screen index.
		return (CheckBox) lv.getChildAt(row).findViewById(R.id.msglv_cb_delcheck);
	}

	@Test
	public void ticksMatchWhatIsDeletedAndPollingStartsAgain() throws Exception {
		stubs.StandInServers.say(1, me, "明早六点江边见");
		stubs.StandInServers.say(2, me, "晚上夜跑吗？");
		ActivityController<MsgActivity> msg = Robolectric.buildActivity(MsgActivity.class).setup();
		ListView lv = (ListView) msg.get().findViewById(R.id.msg_lv_paoyous);
		Social.waitFor(() -> lv.getChildCount() == 2);
		TextView edit = (TextView) msg.get().findViewById(R.id.msg_tv_edit);
		edit.performClick();
		box(lv, 1).performClick();
		box(lv, 1).performClick(); // ticked and unticked: kept
		box(lv, 0).performClick();
		edit.performClick();
		Social.waitFor(() -> lv.getChildCount() == 1);
		assertEquals(Arrays.asList("莉莉爱瑜伽"), Social.texts(lv, R.id.msglv_tv_name));
		edit.performClick();
		Host.settle(0);
		// After the deletion the remaining row reuses the deleted row's view, and its box must not
		// stay ticked.
		assertFalse(box(lv, 0).isChecked()); // the row took the deleted row's view

		// coming back polls again; the deleted conversation, written to again, stays when nothing is ticked
		msg.pause();
		stubs.StandInServers.say(1, me, "带上水");
		// 10.5 s is longer than the poll's 10 s pause, so the poller stopped by the pause has
		// finished its loop.
		Thread.sleep(10500); // the paused poller has ended
		Social.resumeAcrossPoll(msg, lv, "带上水");
		Social.waitFor(() -> lv.getChildCount() == 2);
		edit.performClick();
		Host.settle(0);
		// Ending edit mode with nothing ticked deletes nothing, even for a conversation that was
		// deleted once.
		assertEquals(2, Social.texts(lv, R.id.msglv_tv_name).size());
		msg.pause().destroy();
	}

	@Test
	public void runnerNotListedYetWrites() throws Exception {
		stubs.StandInServers.say(6, me, "缺个羽毛球搭档"); // 阿花 comes with the second page: not stored yet
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		waitForButton(main.get(), "你有1条新信息");
		main.pause().destroy();
		ActivityController<MsgActivity> msg = Robolectric.buildActivity(MsgActivity.class).setup();
		ListView lv = (ListView) msg.get().findViewById(R.id.msg_lv_paoyous);
		// The sender is named although it was not yet stored when the message came.
		assertEquals(Arrays.asList("阿花"), Social.texts(lv, R.id.msglv_tv_name));
		lv.performItemClick(null, 0, 0);
		msg.pause();
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				shadowOf(msg.get()).getNextStartedActivity()).setup();
		assertEquals(Arrays.asList("缺个羽毛球搭档"), Social.texts(chat.get(), R.id.chat_lv_list, R.id.chat_tv_content));
		chat.pause().destroy();
		msg.destroy();
	}
}
