/*
 * Tests the union recommended-app list end to end. It covers opening it from the main menu,
 * downloads with their notifications, the installer handoff, cancelling, md5 failures and retries,
 * the no-network retry, lazy paging and install reports. It also checks request encoding, table
 * updates and the icon cache. setUp nulls the union code's static singletons by reflection, so
 * each test builds them anew, and tearDown sets the union servers back to "up" after tests that
 * switch them to hold, bad or down. openList, until, row and installed are the shared steps:
 * navigate, poll, find a visible row by name, and fake a system install.
 */
package com.lorverix.lifeclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.union.callback.task.RequestBuilder;
import com.qihoo360.union.db.AppInfo2;
import com.qihoo360.union.db.AppTable;
import com.qihoo360.union.db.DbHelper;
import com.qihoo360.union.db.DownloadObservable;
import com.qihoo360.union.sdk.UnionManager;
import com.qihoo360.union.service.UnionService;
import com.qihoo360.union.ui.UnionAppLazyloadActivity;
import com.qihoo360.union.ui.UnionAppListActivity;
import com.qihoo360.union.utils.ImageUtils;
import com.qihoo360.union.widget.AppListAdapter;
import com.qihoo360.union.widget.LazyloadListActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServers;

/** App recommendations: the union list opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class UnionTest {
	Application app;
	/**
	 * Kept so a test can pause, resume or destroy the list screen it opened.
	 */
	ActivityController<UnionAppListActivity> list;

	@Before
	public void setUp() throws Exception {
		// the union code's singletons outlive a test: start each test as a fresh process would
		reset("com.qihoo360.union.sdk.UnionManager", "instance", "service", "appContext");
		// Named fields must exist and be static; otherwise setup fails with a reflection
		// exception.
		reset("com.qihoo360.union.db.DownloadObservable", "instance");
		reset("com.qihoo360.union.db.DbHelper", "helper");
		app = Alarms.setUp(false);
	}

	@After
	public void tearDown() {
		StandInServers.union("up");
	}

	private static void reset(String cls, String... fields) throws Exception {
		for (String name : fields) {
			Field f = Class.forName(cls).getDeclaredField(name);
			f.setAccessible(true);
			// The null target works only because these fields are static.
			f.set(null, null);
		}
	}

	/** Main screen, menu, "recommend": the list as it opens. */
	private UnionAppListActivity openList() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle(300);
		main.findViewById(R.id.main_btn_more).performClick();
		main.findViewById(R.id.more_rl_rec).performClick();
		// Robolectric records the started activity without launching it, so the list is built from
		// this intent.
		Intent toList = shadowOf(app).getNextStartedActivity();
		assertEquals(UnionAppListActivity.class.getName(), toList.getComponent().getClassName());
		list = Robolectric.buildActivity(UnionAppListActivity.class, toList).setup();
		final UnionAppListActivity a = list.get();
		// The progress layout going away marks the end of the first load.
		until(() -> a.findViewById(R.id.qihoo_progress_layout).getVisibility() == View.GONE);
		Host.settle(100);
		return a;
	}

	/** Lets the app work until done holds (at most 10 s). */
	private static void until(BooleanSupplier done) {
		// Gives up silently after 10 s, leaving the assertions that follow to report the failure.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end;)
			Host.settle(50);
	}

	private static ListView lv(UnionAppListActivity a) {
		return (ListView) a.findViewById(R.id.qihoo_union_app_lv);
	}

	private static View row(UnionAppListActivity a, String name) {
		ListView lv = lv(a);
		// Only laid-out children are searched, and null means the name is not on screen, which
		// tests use to check that a row has left.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (name.equals(text(lv.getChildAt(i), R.id.qihoo_item_app_name)))
				return lv.getChildAt(i);
		return null;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private void installed(String pkg) {
		// Fakes the system's install broadcast with a "package:" uri; the settle lets the
		// receivers act on it.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		Host.settle(200);
	}

	@Test
	public void recommendedAppIsDownloadedAndHandedToTheInstaller() {
		UnionAppListActivity a = openList();
		assertEquals(3, lv(a).getChildCount());
		View run = row(a, "跑步记录");
		assertEquals("记下每次跑步的路线、距离和配速。", text(run, R.id.qihoo_item_content));
		// A size such as "123.4K": digits, one decimal, K.
		assertTrue(text(run, R.id.qihoo_item_size).matches("\\d+\\.\\dK"));
		assertEquals("12万次下载", text(run, R.id.qihoo_item_download_count));
		assertTrue(((ImageView) run.findViewById(R.id.qihoo_item_img)).getDrawable() instanceof BitmapDrawable);
		assertEquals("下载", text(run, R.id.qihoo_item_download));

		// Holding the union server keeps the download running, so its in-progress state can be
		// checked.
		StandInServers.union("hold");
		run.findViewById(R.id.qihoo_item_download).performClick();
		until(() -> !notifications().isEmpty());
		assertEquals("下载中", text(row(a, "跑步记录"), R.id.qihoo_item_download));
		assertEquals("正在下载跑步记录，点击取消下载", shadowOf(notifications().get(0)).getContentTitle());
		StandInServers.union("up");
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Host.settle(100);
		assertEquals("安装", text(row(a, "跑步记录"), R.id.qihoo_item_download));
		assertTrue(notifications().isEmpty());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer gets a file uri pointing at the downloaded apk on disk.
		assertEquals("file", install.getData().getScheme());
		assertTrue(new File(install.getData().getPath()).exists());
		// 安装 hands the downloaded file over again
		row(a, "跑步记录").findViewById(R.id.qihoo_item_download).performClick();
		assertEquals(install.getData(), shadowOf(app).getNextStartedActivity().getData());

		a.findViewById(R.id.qihoo_top_bar_back).performClick();
		assertTrue(a.isFinishing());
		list.destroy();
		// Destroying the screen must unregister its adapter, leaving no download observers.
		assertEquals(0, DownloadObservable.getInstance(app).countObservers());
	}

	@Test
	public void installedAppsLeaveTheListAndTheReportsReachTheService() {
		UnionAppListActivity a = openList();
		// Only reports sent after this count are examined.
		int before = StandInServers.unionReports().size();
		shadowOf(lv(a)).performItemClick(0); // a tap on the row downloads too
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
		// Pausing and resuming imitates the installer covering the list.
		list.pause(); // the installer comes up
		Host.settle(300);
		list.resume();
		installed("com.example.runlog");
		// The install broadcast removes the row, taking the list from three rows to two.
		assertNull(row(a, "跑步记录"));
		assertEquals(2, lv(a).getChildCount());
		// the download, the install, and the app's shows (binds), click and download
		until(() -> sent(before).size() >= 3);
		Host.settle(300);
		// Joined by newlines so each pattern, anchored with (?m)^ and $, must match a whole report
		// line.
		String sent = String.join("\n", sent(before));
		// In the last pattern, insPkg=3101_[1-9]\d*_1_1 accepts any positive number without
		// leading zeros in the middle, such as 3101_42_1_1.
		for (String report : new String[] { "/union/down.htm packageId=27&appid=3101&pkgName=com.lorverix.lifeclock",
				"/union/install.htm packageId=27&appid=3101&pkgName=com.lorverix.lifeclock",
				"/union/other.htm packageId=27&pkgName=com.lorverix.lifeclock&appKey=&insPkg=3101_[1-9]\\d*_1_1" })
			assertTrue(sent, Pattern.compile("(?m)^" + report + "$").matcher(sent).find());

		installed("com.example.sleepearly");
		installed("com.example.medbox");
		// With all three apps installed, only the bar texts and the all-installed message remain.
		assertEquals(Arrays.asList("返回", "精品推荐", app.getString(R.string.qihoo_loading_installed_all)), Host.texts(a));
	}

	@Test
	public void downloadIsCancelledFromItsNotificationAndABadFileIsDropped() throws Exception {
		UnionAppListActivity a = openList();
		File dir = app.getExternalFilesDir("download");
		StandInServers.union("hold");
		row(a, "早睡早起").findViewById(R.id.qihoo_item_download).performClick();
		until(() -> !notifications().isEmpty());
		// Sending the notification's content intent is the cancel gesture.
		notifications().get(0).contentIntent.send();
		until(() -> notifications().isEmpty());
		Host.settle(100);
		assertEquals("已取消下载早睡早起", ShadowToast.getTextOfLatestToast());
		assertEquals("下载", text(row(a, "早睡早起"), R.id.qihoo_item_download));
		assertTrue(notifications().isEmpty());
		// The cancelled download leaves no partial apk behind.
		assertFalse(new File(dir, "com.example.sleepearly.apk").exists());
		StandInServers.union("up");
		Host.settle(300);
		// Even after the server answers again, the cancelled download starts no installer.
		assertNull(shadowOf(app).getNextStartedActivity());

		// a file whose md5 differs from the list's: fetched three times, then dropped
		StandInServers.union("bad");
		// Toasts are counted from here, so only this download's ones count.
		int toasts = ShadowToast.shownToastCount();
		row(a, "家庭药箱").findViewById(R.id.qihoo_item_download).performClick();
		until(() -> row(a, "家庭药箱") == null);
		Host.settle(100);
		// One toast per failed md5 check.
		assertEquals(3, ShadowToast.shownToastCount() - toasts);
		assertEquals("Apk校验失败，正重新下载！", ShadowToast.getTextOfLatestToast());
		assertNull(row(a, "家庭药箱"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(new File(dir, "com.example.medbox.apk").exists());
	}

	@Test
	public void withoutNetworkTheListOffersRetry() {
		// With the server down, the list falls back to its no-network layout.
		StandInServers.union("down");
		UnionAppListActivity a = openList();
		assertEquals(View.VISIBLE, a.findViewById(R.id.qihoo_no_net_layout).getVisibility());
		assertEquals(View.GONE, lv(a).getVisibility());
		a.findViewById(R.id.qihoo_net_config).performClick();
		assertEquals("android.settings.WIFI_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());

		StandInServers.union("up");
		// Tapping the no-net view retries the load.
		a.findViewById(R.id.qihoo_no_net).performClick();
		until(() -> lv(a).getVisibility() == View.VISIBLE);
		Host.settle(100);
		assertEquals(View.GONE, a.findViewById(R.id.qihoo_no_net_layout).getVisibility());
		assertEquals(View.VISIBLE, lv(a).getVisibility());
		assertEquals(3, lv(a).getChildCount());
	}

	@Test
	public void lazyLoadListOpens() {
		Robolectric.buildActivity(MainActivity.class).setup(); // binds the union service
		Host.settle(300);
		Intent intent = new Intent(app, UnionAppLazyloadActivity.class).putExtra("applist", app.getPackageName());
		Intent cancel = new Intent(UnionManager.ACTION_DOWNLOAD_CANCEL);
		// The count is taken before the lazy screen registers, so equality after destroy shows its
		// receiver is gone.
		int receivers = shadowOf(app).getReceiversForIntent(cancel).size();
		ActivityController<UnionAppLazyloadActivity> lazy = Robolectric.buildActivity(UnionAppLazyloadActivity.class, intent).setup();
		UnionAppLazyloadActivity a = lazy.get();
		Host.settle(300);
		ListView lv = (ListView) a.findViewById(R.id.qihoo_union_app_lv);
		// A single footer with a visible progress bar shows more pages are expected.
		assertEquals(1, lv.getFooterViewsCount());
		assertEquals(View.VISIBLE, lv.findViewById(R.id.qihoo_progressbar).getVisibility());
		// A cancel broadcast for app 3101 must not close the screen.
		app.sendBroadcast(new Intent("com.qihoo360.union.action.DOWNLOAD_CANCEL").putExtra("ID", 3101));
		Host.settle(100);
		assertFalse(a.isFinishing());
		lazy.pause().stop().destroy(); // the screen's receiver and adapter go with it
		assertEquals(receivers, shadowOf(app).getReceiversForIntent(cancel).size());
		assertEquals(0, DownloadObservable.getInstance(app).countObservers());
	}

	/** A lazy list of 40 apps that come 20 a page. */
	public static class Paged extends LazyloadListActivity {
		/**
		 * Backing rows, filled 20 at a time by loadData.
		 */
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		AppListAdapter adapter;
		/**
		 * Counts loadData calls, so the test can see how many pages were fetched.
		 */
		int loads;

		public boolean checkArguments(Bundle state) {
			setContentView(R.layout.qihoo_union_list);
			listView = (ListView) findViewById(R.id.qihoo_union_app_lv);
			return true;
		}

		public AppListAdapter createAdapter() {
			// The adapter is also kept in a field so loadData and the test can reach it.
			return adapter = new AppListAdapter(this, rows, -1, R.layout.qihoo_app_item, new String[0], new int[0], null);
		}

		protected int getTotalCount() {
			// Two pages of 20.
			return 40;
		}

		public void loadData() {
			loads++;
			for (int i = 0; i < 20; i++) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				// Ids and package names follow the row count, so the first page is numbered 0 to
				// 19 and the second 20 to 39.
				row.put("appId", rows.size());
				row.put("pkgName", "com.example.app" + rows.size());
				rows.add(row);
			}
			// Rows are rebuilt from the list before the views are told it changed.
			adapter.buildRows();
			adapter.notifyDataSetChanged();
		}
	}

	@Test
	public void lazyListLoadsTheNextPageNearTheEndAndStopsWhenAllAreIn() {
		Paged p = Robolectric.buildActivity(Paged.class).setup().get();
		p.loadMore();
		// Row 16 of 20 is fourth from the end; building it fetches the second page, making 2 loads
		// and 40 rows, the total, so the list is complete.
		p.adapter.getView(16, null, null); // the fourth row from the end is built
		Host.settle(100);
		assertEquals(2, p.loads);
		assertTrue(p.isAllLoaded());
	}

	/**
	 * The timeout turns a hang waiting for the connection into a failure.
	 */
	@Test(timeout = 5000)
	public void recommendTappedBeforeTheServiceConnectsOpensTheListOnceItDoes() {
		UnionManager.getInstance(app); // binds; the connection comes on this, the main thread
		UnionManager.startAppList(); // comes back at once, without the list
		assertNull(shadowOf(app).getNextStartedActivity());
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(UnionAppListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void appListRequestCarriesAnyTextEncoded() throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Quotes, braces and a space must survive: decoding the raw query gives back exactly this
		// text.
		params.put("app", "{\"pkg\": \"a b\"}");
		String url = RequestBuilder.buildUrl(app, 0, "http://ads.example/getAdInfo", params);
		assertEquals("app={\"pkg\": \"a b\"}", URLDecoder.decode(RequestBuilder.createRequest(url, 0, app).getURI().getRawQuery(), "UTF-8"));
	}

	@Test
	public void installsAndReportsOfTwoAppsLeaveNothingPending() throws Exception {
		UnionService s = Robolectric.buildService(UnionService.class).create().get();
		// The private lists are read by reflection and are live, so later changes by the service
		// show through them.
		List<String> watched = field(s, "watchedPackages"), tasks = field(s, "pendingTasks");
		watched.addAll(Arrays.asList("com.example.runlog", "com.example.medbox"));
		installed("com.example.runlog");
		// Installing a watched package removes it from the watch list.
		assertEquals(Arrays.asList("com.example.medbox"), watched);
		installed("com.example.sleepearly");
		assertEquals(2, tasks.size());
		s.onEvent(3, 200); // the install report is answered
		assertEquals(0, tasks.size());
		// Pending tasks take the form "package&effectDown".
		tasks.addAll(Arrays.asList("com.example.runlog&effectDown", "com.example.sleepearly&effectDown"));
		s.onEvent(2, 200); // the download report is answered
		assertEquals(0, tasks.size());
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	@Test
	public void rowsSharingAnAppOrAPackageKeepTheirOwnFields() {
		for (String r : new String[] { "7甲", "7乙", "8丙" }) {
			AppInfo2 info = new AppInfo2();
			// The first character is the app id and the rest the name, so two rows share id 7 and
			// all three share one package.
			info.setAppId(r.charAt(0) - '0');
			info.setAppName(r.substring(1));
			info.setPackageName("com.example.runlog");
			AppTable.insert(app, info);
		}
		AppTable.updateDownloadStatus(app, 7, 1);
		AppTable.incrementRetryTimes(app, 7);
		AppTable.resetInstallByPackage(app, "com.example.runlog");
		AppTable.resetUploadStatusByPackage(app, "com.example.runlog");
		Cursor c = DbHelper.getDatabase(app).rawQuery("SELECT appId, appName, downloadStatus, retryTimes FROM app ORDER BY _id", null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext())
			rows.add(c.getInt(0) + c.getString(1) + c.getInt(2) + c.getInt(3));
		c.close();
		// Per row: id, name, download status, retry count. Both id-7 rows got status 1 and retry
		// 1, while the package resets left these columns alone, so row 8 stays 0 and 0.
		assertEquals(Arrays.asList("7甲11", "7乙11", "8丙00"), rows);
	}

	@Test
	public void iconFileCacheOpensOnAFreshPhone() throws Exception {
		if (new File("sdcard").exists())
			Files.walk(new File("sdcard").toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		// An empty cache returns null, yet the lookup creates the cache directory.
		assertNull(ImageUtils.loadFromFileCache(app, "http://ads.example/union/icon/3101.png"));
		assertTrue(new File("sdcard/360union/filesCache").isDirectory());
	}

	/** The reports since the first before: address and query without the device fields. */
	private static List<String> sent(int before) {
		List<String> sent = new ArrayList<String>();
		List<String> all = StandInServers.unionReports();
		for (String r : all.subList(before, all.size()))
			sent.add(r.substring(0, r.indexOf('?')) + " " + decode(r).replaceAll(
					"&(sdkVersion|deviceID|deviceModel|carrier|access|os|timestamp|appVersion)=[^&]*", ""));
		return sent;
	}

	/** A report's query as the stand-in got it: Base64 of the keyed hex of the query. */
	private static String decode(String report) {
		// The payload starts 6 characters after "?para=".
		byte[] b = Base64.getDecoder().decode(report.substring(report.indexOf("?para=") + 6));
		byte[] k = "<ENCRYPTION_KEY_PREFIX>".getBytes();
		for (int i = 0; i < b.length; i++)
			b[i] ^= k[i % k.length];
		String hex = new String(b);
		byte[] q = new byte[hex.length() / 2];
		for (int i = 0; i < q.length; i++)
			q[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return new String(q);
	}
}
