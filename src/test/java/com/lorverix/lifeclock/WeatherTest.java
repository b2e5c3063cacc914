package com.lorverix.lifeclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.lorverix.lifeclock.util.WeatherUtil;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The city and its weather on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		app = Alarms.setUp(false);
	}

	@After
	public void tearDown() {
		LocationClient.setFix(null, 0, 0);
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int icon(MainActivity a, int id) {
		// Reads the R.drawable id the ImageView's drawable was created from, through Robolectric's
		// shadow, so icons compare as resource ids.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static MainActivity start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle(1000);
		return main;
	}

	@Test
	public void chosenCityShowsItsWeatherAndIsKeptAcrossStarts() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.main_iv_addr).performClick();
		// The Intent that opened CityActivity is kept, because it is used both to build
		// CityActivity and to hand its result back.
		Intent toCity = shadowOf(main.get()).getNextStartedActivity();
		CityActivity city = Robolectric.buildActivity(CityActivity.class, toCity).setup().get();
		ListView lv = (ListView) city.findViewById(R.id.city_lv);
		int pos = 0;
		// Walks the city adapter until it reaches 上海; an adapter without that entry would run past
		// its end and throw.
		while (!"上海".equals(lv.getAdapter().getItem(pos)))
			pos++;
		shadowOf(lv).performItemClick(pos);
		assertTrue(city.isFinishing());
		// Robolectric does not pass results between the two activities by itself, so
		// CityActivity's result code and intent are handed to MainActivity as onActivityResult
		// would receive them.
		shadowOf(main.get()).receiveResult(toCity, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		Host.settle(1000);
		assertEquals("上海", text(main.get(), R.id.main_tv_addr));
		// "小雨转多云" / "多云转晴": the part before 转, with its icon
		assertEquals("小雨  15℃~8℃", text(main.get(), R.id.main_tv_weather1));
		assertEquals("明天多云  17℃~9℃", text(main.get(), R.id.main_tv_weather2));
		assertEquals(R.drawable.xiaoyu, icon(main.get(), R.id.main_iv_weatherIcon1));
		assertEquals(R.drawable.duoyun, icon(main.get(), R.id.main_iv_weatherIcon2));
		// The first instance is destroyed so that the next start can only show what was persisted.
		main.pause().stop().destroy();

		// the next start shows the chosen city, whatever the location says
		LocationClient.setFix("北京市", 39.9, 116.4);
		MainActivity again = start();
		assertEquals("上海", text(again, R.id.main_tv_addr));
		assertEquals("小雨  15℃~8℃", text(again, R.id.main_tv_weather1));
		assertEquals(R.drawable.xiaoyu, icon(again, R.id.main_iv_weatherIcon1));
	}

	@Test
	public void withoutChosenCityTheLocationGivesIt() {
		LocationClient.setFix("广州市", 23.1, 113.3);
		MainActivity main = start();
		assertEquals("广州", text(main, R.id.main_tv_addr));
		// The saved city matches the label, so the trailing 市 is dropped before the city is
		// stored.
		assertEquals("广州", app.getSharedPreferences("IsAppFirstStart", 0).getString("city", null));
		assertEquals("多云  27℃~19℃", text(main, R.id.main_tv_weather1));
		assertEquals("明天雷阵雨  26℃~20℃", text(main, R.id.main_tv_weather2));
		assertEquals(R.drawable.lzy, icon(main, R.id.main_iv_weatherIcon2));

		// a city the weather service does not know
		app.getSharedPreferences("IsAppFirstStart", 0).edit().remove("city").commit();
		LocationClient.setFix("拉萨市", 29.6, 91.1);
		main = start();
		assertEquals("拉萨", text(main, R.id.main_tv_addr));
		// For an unknown city every field is N/A, so each line shows N/A in place of both the
		// weather and the temperature range, and the icon falls back to unknow.
		assertEquals("N/A  N/A", text(main, R.id.main_tv_weather1));
		assertEquals("明天N/A  N/A", text(main, R.id.main_tv_weather2));
		assertEquals(R.drawable.unknow, icon(main, R.id.main_iv_weatherIcon1));

		// no fix: the prompt to refresh, nothing saved
		app.getSharedPreferences("IsAppFirstStart", 0).edit().remove("city").commit();
		LocationClient.setFix(null, 0, 0);
		main = start();
		assertEquals(app.getString(R.string.refresh_to_getweather), text(main, R.id.main_tv_addr));
		assertNull(app.getSharedPreferences("IsAppFirstStart", 0).getString("city", null));
	}

	@Test
	public void weatherIconFollowsTheTextsEnd() throws Exception {
		MainActivity main = start();
		Method m = MainActivity.class.getDeclaredMethod("getWeatherIcon", String.class);
		m.setAccessible(true);
		// The pairs include 阵雨 with 雷阵雨 and 晴 with 夜间晴, so each icon must follow the whole text,
		// and a 明天 prefix must not change it.
		Object[][] cases = { { "小雨", R.drawable.xiaoyu }, { "明天阵雨", R.drawable.zhengyu },
				{ "明天雷阵雨", R.drawable.lzy }, { "雨夹雪", R.drawable.yujiaxue }, { "晴", R.drawable.qing },
				{ "夜间晴", R.drawable.yejianqing }, { "夜间多云", R.drawable.yejianduoyun },
				{ "明天霾", R.drawable.mai }, { "N/A", R.drawable.unknow } };
		for (Object[] c : cases)
			assertEquals((String) c[0], c[1], m.invoke(main, c[0]));
	}

	@Test
	public void forecastIsCutOutOfTheAnswer() {
		// The result order is weather1, weather2, temp1, temp2 from the weatherinfo object; the
		// city field is not returned.
		assertEquals(Arrays.asList("晴", "多云", "5℃", "6℃"), Arrays.asList(answer(
				"{\"weatherinfo\":{\"city\":\"北京\",\"weather1\":\"晴\",\"weather2\":\"多云\",\"temp1\":\"5℃\",\"temp2\":\"6℃\"}}")));
		// A null answer, JSON without weatherinfo and both HTML error pages each give four N/A.
		assertEquals(Arrays.asList("N/A", "N/A", "N/A", "N/A"), Arrays.asList(answer(null)));
		assertEquals(Arrays.asList("N/A", "N/A", "N/A", "N/A"), Arrays.asList(answer("{\"x\":{}}")));
		assertEquals(Arrays.asList("N/A", "N/A", "N/A", "N/A"), Arrays.asList(answer("<html>city not found</html>")));
		assertEquals(Arrays.asList("N/A", "N/A", "N/A", "N/A"), Arrays.asList(answer("<html>Not Found</html>")));
	}

	private static String[] answer(final String json) {
		// The anonymous subclass returns the given text from getJson whatever the city, so
		// parseJson works on it directly.
		return new WeatherUtil() {
			@Override
			public String getJson(String addr) {
				return json;
			}
		}.parseJson("北京");
	}
}
