package com.lorverix.lifeclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.lorverix.lifeclock.entity.PaoYou;
import com.lorverix.lifeclock.service.YuepaoService;
import com.lorverix.lifeclock.view.PullToFreshListView;

/** The running mates nearby, their filters, refresh, next page, unread badge. */
@RunWith(RobolectricTestRunner.class)
public class YuePaoTest {
	private Application app;
	private int me;
	private ActivityController<YuePaoActivity> yp;
	private PullToFreshListView lv;

	@Before
	public void setUp() throws Exception {
		app = Social.setUp();
		me = Social.login(app, R.id.login_rl_sina);
		yp = Robolectric.buildActivity(YuePaoActivity.class).setup();
		lv = (PullToFreshListView) yp.get().findViewById(R.id.yuepao_lv_paoyous);
		// Waits for the first answer and the interest labels, which come separately.
		Social.waitFor(() -> names().contains("江边慢跑") && text(R.id.yuepao_cb_interest1).equals("跑步"));
	}

	@After
	public void tearDown() {
		// Restores the backend before destroying, so no later request meets "down".
		stubs.StandInServers.backend("up");
		yp.pause().destroy();
	}

	private List<String> names() {
		return Social.texts(lv, R.id.yuepaolv_tv_name);
	}

	private String text(int id) {
		return Social.text(yp.get(), id);
	}

	/**
	 * Waits on sets, so row order is ignored. With no names expected, it waits for an empty list.
	 */
	private void choose(int box, String... expected) throws Exception {
		yp.get().findViewById(R.id.yuepao_btn_sort).performClick();
		assertEquals(View.VISIBLE, yp.get().findViewById(R.id.yuepao_rl_sift).getVisibility());
		yp.get().findViewById(box).performClick();
		assertEquals(View.GONE, yp.get().findViewById(R.id.yuepao_rl_sift).getVisibility());
		Social.waitFor(() -> new HashSet<String>(names()).equals(new HashSet<String>(Arrays.asList(expected))));
	}

	private static int sexIcon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.yuepaolv_iv_sex)).getDrawable()).getCreatedFromResId();
	}

	private void scrollTo(int position) {
		lv.setSelection(position);
		// Without this idle, the list has not laid out the rows selected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next frame lays the list out
	}

	private void nextPage() {
		scrollTo(lv.getCount() - 2); // the last runner
		// An idle scroll state near the end asks for the next page.
		lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void runnersNearbyAndTheirFilters() throws Exception {
		for (View row : Social.rows(lv)) {
			String name = Social.text(row, R.id.yuepaolv_tv_name);
			if (name.equals("江边慢跑"))
				assertEquals(R.drawable.male, sexIcon(row));
			if (name.equals("莉莉爱瑜伽"))
				assertEquals(R.drawable.female, sexIcon(row));
			assertTrue(Social.text(row, R.id.yuepaolv_tv_distance).matches("\\d+\\.\\d公里"));
			assertFalse(Social.text(row, R.id.yuepaolv_tv_time).isEmpty());
		}
		// the top interests label the interest boxes; the first box stays "all interests"
		assertEquals(app.getString(R.string.all_interest), text(R.id.yuepao_cb_allInterest));
		assertEquals("快走", text(R.id.yuepao_cb_interest2));

		// each box searches with its own value and the other two groups as they stand (each answer
		// differs from the one before, so a search still on its way cannot pass for the next)
		choose(R.id.yuepao_cb_male, "江边慢跑", "老张健步走", "周末骑行队");
		choose(R.id.yuepao_cb_interest2, "江边慢跑", "老张健步走"); // 快走
		choose(R.id.yuepao_cb_hour, "江边慢跑");
		choose(R.id.yuepao_cb_allTime, "江边慢跑", "老张健步走");
		choose(R.id.yuepao_cb_allInterest, "江边慢跑", "老张健步走", "周末骑行队");

		// an empty answer empties the list; a failed search keeps it and says so
		choose(R.id.yuepao_cb_interest4); // 夜跑: no man
		stubs.StandInServers.backend("down");
		// The backend is down, so this search fails. The list stays as the last answer left it,
		// and the failure is announced by toast.
		choose(R.id.yuepao_cb_allInterest);
		Social.waitFor(() -> app.getString(R.string.broken_network).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void tapOnHeaderOpensNobodyTapOnRowOpensItsRunner() {
		scrollTo(0);
		// Position 0 is the pull-down header, so row 1 holds names().get(0).
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0)); // the pull-down header
		assertNull(shadowOf(yp.get()).getNextStartedActivity());
		lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		Intent friend = shadowOf(yp.get()).getNextStartedActivity();
		assertEquals(FriendActivity.class.getName(), friend.getComponent().getClassName());
		assertEquals(names().get(0), ((PaoYou) friend.getSerializableExtra("paoyou")).getNickName());
	}

	@Test
	public void pullToRefreshNextPageUnreadBadgeAndMessages() throws Exception {
		// the first page holds five runners; the farthest seeded one, 阿花, comes with the next page
		assertEquals(5, names().size());
		assertFalse(names().contains("阿花"));
		nextPage();
		Social.waitFor(() -> names().contains("阿花"));
		for (View row : Social.rows(lv))
			if (Social.text(row, R.id.yuepaolv_tv_name).equals("阿花"))
				assertEquals(R.drawable.unknow_sex, sexIcon(row));

		// pull the list down past its header and let go: a new search, whose next page brings a
		// runner who signed in meanwhile (farther off than 阿花)
		YuepaoService.login("tx_xiaozhou", "qq", "晨跑的小周", "", "女", "", 32.2f, 120);
		scrollTo(0);
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 60, 0));
		// The move to y 400 drags past the header's height; letting go there starts the refresh.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
		// A header's getView gives back the header view itself, so its text is the live one.
		TextView header = (TextView) ((ViewGroup) lv.getAdapter().getView(0, null, lv)).getChildAt(0);
		assertEquals("正在刷新...", header.getText().toString());
		Social.waitFor(() -> header.getText().toString().equals("下拉刷新"));
		// A refresh returns to the first page of five.
		assertEquals(5, names().size());
		nextPage();
		Social.waitFor(() -> names().contains("阿花") && names().contains("晨跑的小周"));

		// a runner's message shows the unread badge when the list comes back to the front
		stubs.StandInServers.say(2, me, "晚上夜跑吗？");
		// Coming back to the front is what checks for unread messages.
		yp.pause().resume();
		Social.waitFor(() -> yp.get().findViewById(R.id.yuepao_tv_unread).getVisibility() == View.VISIBLE);
		assertEquals("1", text(R.id.yuepao_tv_unread));
		yp.get().findViewById(R.id.yuepao_btn_msg).performClick();
		assertEquals(MsgActivity.class.getName(),
				shadowOf(yp.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
