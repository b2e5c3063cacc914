package com.lorverix.lifeclock;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


/** Shared steps of the running-mates tests. */
class Social {

	/** Host.setUp() on a fresh install: a new database, the first-run setup screen already seen. */
	static Application setUp() throws Exception {
		Application app = Alarms.setUp(false);
		stubs.StandInServers.backend("up");
		return app;
	}

	/** Signs in through the login screen (R.id.login_rl_sina or _tencent); returns the backend's user id. */
	static int login(Application app, int button) throws Exception {
		Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(button).performClick();
		// The login counts as done once a non-zero uid is stored.
		waitFor(() -> app.getSharedPreferences("location", 0).getInt("uid", 0) != 0);
		return app.getSharedPreferences("location", 0).getInt("uid", 0);
	}

	/** Lets background work land until the condition holds (at most 12 s, the apps poll every 5 or 10 s). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// 12 s covers one 10 s poll with some margin. The condition is checked after each settle,
		// and an exception it throws ends the wait.
		long end = System.currentTimeMillis() + 12000;
		boolean met;
		for (Host.settle(0); !(met = condition.call()) && System.currentTimeMillis() < end; Host.settle(0))
			Thread.sleep(10);
		assertTrue("waited in vain", met);
	}

	/**
	 * Resumes the screen and lays its list out as a frame does, measure then layout, with the poll
	 * round that brings the message landing between the two (the backend holds it till then).
	 */
	static void resumeAcrossPoll(ActivityController<?> c, ListView lv, String text) throws Exception {
		// The hold keeps the first poll round's answer back, so measuring happens before the
		// message arrives and the layout happens after.
		stubs.StandInServers.backend("hold");
		c.resume();
		lv.forceLayout();
		lv.measure(MeasureSpec.makeMeasureSpec(lv.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(lv.getHeight(), MeasureSpec.EXACTLY));
		stubs.StandInServers.backend("up");
		for (long end = System.currentTimeMillis() + 12000; System.currentTimeMillis() < end; Thread.sleep(10))
			for (Map<String, Object> m : stubs.StandInServers.messages())
				if (m.get("msg").equals(text) && (Boolean) m.get("delivered")) {
					Thread.sleep(500);
					lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
					return;
				}
		// Reached only when the message is not delivered within 12 s.
		fail("not delivered: " + text);
	}

	/** The list's data rows as the user sees them scrolling through (no headers, footers). */
	static List<View> rows(ListView lv) {
		// A list with headers or footers wraps its adapter, so it is unwrapped to count data
		// positions only.
		ListAdapter a = lv.getAdapter();
		if (a instanceof HeaderViewListAdapter)
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		List<View> rows = new ArrayList<View>();
		// A null convertView makes a fresh row for every position, including rows off screen.
		// These are not the list's own child views.
		for (int i = 0; i < a.getCount(); i++)
			rows.add(a.getView(i, null, lv));
		return rows;
	}

	static List<String> texts(ListView lv, int id) {
		List<String> texts = new ArrayList<String>();
		for (View row : rows(lv))
			texts.add(text(row, id));
		return texts;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static List<String> texts(Activity activity, int list, int id) {
		return texts((ListView) activity.findViewById(list), id);
	}
}
