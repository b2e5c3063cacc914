/*
 * Serves as the app's home screen: a swipeable list of stored alarms from DataHelper, today's
 * date, the current city with a two-day weather forecast, and a left sliding menu for login,
 * sharing, feedback, update checks and city choice. onCreate first builds a main-thread Handler,
 * which all background work reports to: WetherThread posts what 0 with weather text, and a polling
 * thread started in onResume posts what 1 with an unread-message count. init runs after the
 * handler and the preferences sp exist, because it may start a weather fetch and reads the saved
 * city. Turning an alarm off or deleting it goes through cancleAlams, and turning it on goes
 * through sendAlams; both read the alarm rows of a ClockInfo and cancel or register one
 * AlarmManager broadcast per row.
 */
package com.lorverix.lifeclock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.qihoo360.union.sdk.UnionManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.ClockInfo;
import com.lorverix.lifeclock.entity.PaoYou;
import com.lorverix.lifeclock.service.YuepaoService;
import com.lorverix.lifeclock.util.Utility;
import com.lorverix.lifeclock.util.WeatherUtil;
import com.lorverix.lifeclock.view.BaseSwipeListViewListener;
import com.lorverix.lifeclock.view.SwipeListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

/**
 * 程序的第一个界面，首页面，显示闹钟的存在状况
 */
public class MainActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ImageView addrIv;
	private TextView dayTv;
	private TextView monthTv;
	private TextView weekTv;
	private TextView addrTv;
	private ImageView weatherIv1;
	private ImageView weatherIv2;
	private TextView weatherTv1;
	private TextView weatherTv2;
	private Button moreBtn;
	private Button addBtn;
	private Button notifyBtn;
	private SwipeListView alarmLv;

	/**
	 * Alarm list loaded by initData and replaced on every onResume; the adapter and the swipe
	 * callbacks index into whichever list is current.
	 */
	private List<ClockInfo> datas;
	/**
	 * Index of the first alarm whose opened state and checked state are both 1, or 0 if none is.
	 * The list scrolls to it, and only that row shows a countdown.
	 */
	private int min;

	private LayoutInflater inflater;
	private SlidingMenu menu;
	/**
	 * Last city shown, set by the CityActivity result or by the location callback.
	 */
	private String addr;
	private LinearLayout personInfoRL;
	private LinearLayout shareRL;
	private LinearLayout feedbackRL;
	private LinearLayout newVersionRL;
	private LinearLayout recommendRL;
	private LinearLayout loginLl;
	private LinearLayout ypLl;
	private LinearLayout cityLl;

	private TextView loginTv;
	private DataHelper helper;
	private LocationClient mLocationClient;
	private UnionManager mUnionManager;

	/**
	 * Scratch fields written by WetherThread: the four weather strings and the message that
	 * carries them to handler.
	 */
	private String[] result;
	private Message msg;
	/**
	 * Created in onCreate without a Looper argument, so it binds to the main thread and can update
	 * views for worker threads.
	 */
	private static Handler handler;
	private AlarmAdapter adapter;
	private static final String TAG = "MainActivity";
	/**
	 * Volatile so the polling thread sees the flag and thread changes made on the main thread in
	 * onPause and onResume.
	 */
	private volatile boolean isOpenThread;
	private volatile Thread msgThread;
	/**
	 * Path of the JPEG attached to shares, set by initImagePath; it is null if the file could not
	 * be prepared.
	 */
	public static String TEST_IMAGE;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 检测版本
		UmengUpdateAgent.update(this);
		setContentView(R.layout.activity_main);
		// The same preferences file also holds the "city" key, so sp must be assigned before init
		// reads it.
		sp = getSharedPreferences("IsAppFirstStart", 0);
		// On first launch the alarm setup screen opens on top. The flag is written false right
		// away, so that screen appears only once even if the user backs out of it.
		boolean isFirst = sp.getBoolean("isFirst", true);
		if (isFirst) {
			Intent intent = new Intent(this, SetAlarmActivity.class);
			startActivity(intent);
		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("isFirst", false);
		editor.commit();
		// 更新UI
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Runs on the main thread. Case 0 renders weather from a WetherThread bundle; case
				// 1 shows or hides the new-message button.
				switch (msg.what) {
				case 0:// 获得天气状况
					Bundle data = msg.getData();
					String weather1;
					String weather2;
					// Forecast text can read "A转B" ("A turning to B"). Only A is kept, so "多云转晴"
					// becomes "多云" and the icon lookup matches A.
					if (data.getString("weather1").indexOf("转") == -1) {
						weather1 = data.getString("weather1");
					} else {
						weather1 = data.getString("weather1").substring(0,
								data.getString("weather1").indexOf("转"));
					}
					if (data.getString("weather2").indexOf("转") == -1) {
						// The "明天" prefix does not affect getWeatherIcon, which matches by suffix
						// or substring.
						weather2 = "明天" + data.getString("weather2");
					} else {
						weather2 = "明天"
								+ data.getString("weather2").substring(
										0,
										data.getString("weather2").indexOf("转"));
					}
					String temp1 = data.getString("temp1");
					String temp2 = data.getString("temp2");
					weatherTv1.setText(weather1 + "  " + temp1);
					weatherTv2.setText(weather2 + "  " + temp2);
					weatherIv1.setImageDrawable(getResources().getDrawable(
							getWeatherIcon(weather1)));
					weatherIv2.setImageDrawable(getResources().getDrawable(
							getWeatherIcon(weather2)));
					break;
				case 1:
					// arg1 carries the unread count from the polling thread. For example, 3 shows
					// "你有3条新信息"; 0 hides the button.
					if (msg.arg1 > 0) {
						notifyBtn.setVisibility(View.VISIBLE);
						notifyBtn.setText("你有" + msg.arg1 + "条新信息");
					} else {
						notifyBtn.setVisibility(View.GONE);
					}
					break;
				default:
					break;
				}
			}

		};
		// Must follow the handler assignment, because init can immediately start a WetherThread
		// that posts to handler.
		init();
	}

	/**
	 * Field initializers run before onCreate's body, so this listener already exists when init
	 * registers it.
	 */
	private BDLocationListener mListener = new MyLocationListener();

	// 初始化相关的组件
	private void init() {
		ShareSDK.initSDK(this);
		// 百度定位客户端的初始化
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(mListener);
		// 百度定位客户端的属性设置
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		option.disableCache(true);
		option.setPoiNumber(10);
		option.setPriority(LocationClientOption.NetWorkFirst);
		option.setServiceName("com.baidu.location.service_v2.9");
		mLocationClient.setLocOption(option);
		// 应用推荐初始化
		mUnionManager = UnionManager.getInstance(this);
		addrTv = (TextView) findViewById(R.id.main_tv_addr);
		// 获得用户手动定位的结果
		String city = sp.getString("city", "");
		if (city == null || city.length() == 0) {// 否则采用百度定位服务获得的城市
			if (mLocationClient != null) {
				mLocationClient.start();
			}
		} else {
			addrTv.setText(city);
			new WetherThread(city).start();
		}
		// 滑动菜单相关属性设置
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		// The menu layout is attached here, so its rows can be found with findViewById on the
		// activity below.
		menu.setMenu(R.layout.more);

		inflater = LayoutInflater.from(this);
		// 分享图片准备并保存到本地
		initImagePath();
		personInfoRL = (LinearLayout) findViewById(R.id.more_rl_personinfo);
		shareRL = (LinearLayout) findViewById(R.id.more_rl_share);
		feedbackRL = (LinearLayout) findViewById(R.id.more_rl_feedback);
		newVersionRL = (LinearLayout) findViewById(R.id.more_rl_newversion);
		recommendRL = (LinearLayout) findViewById(R.id.more_rl_rec);
		loginLl = (LinearLayout) findViewById(R.id.more_ll_login);
		ypLl = (LinearLayout) findViewById(R.id.more_ll_yp);
		cityLl = (LinearLayout) findViewById(R.id.more_ll_city);
		loginTv = (TextView) findViewById(R.id.more_tv_login);

		loginLl.setOnClickListener(this);
		ypLl.setOnClickListener(this);
		cityLl.setOnClickListener(this);
		personInfoRL.setOnClickListener(this);
		shareRL.setOnClickListener(this);
		newVersionRL.setOnClickListener(this);
		recommendRL.setOnClickListener(this);
		feedbackRL.setOnClickListener(this);
		dayTv = (TextView) findViewById(R.id.main_tv_day);
		monthTv = (TextView) findViewById(R.id.main_tv_month);
		weekTv = (TextView) findViewById(R.id.main_tv_week);
		addrIv = (ImageView) findViewById(R.id.main_iv_addr);
		weatherTv1 = (TextView) findViewById(R.id.main_tv_weather1);
		weatherTv2 = (TextView) findViewById(R.id.main_tv_weather2);
		weatherIv1 = (ImageView) findViewById(R.id.main_iv_weatherIcon1);
		weatherIv2 = (ImageView) findViewById(R.id.main_iv_weatherIcon2);
		moreBtn = (Button) findViewById(R.id.main_btn_more);
		addBtn = (Button) findViewById(R.id.main_btn_add);
		notifyBtn = (Button) findViewById(R.id.main_notify);
		alarmLv = (SwipeListView) findViewById(R.id.main_down);
		adapter = new AlarmAdapter(this);
		// Only a few callbacks act. onStartOpen closes other rows so at most one stays open. A
		// front-view tap opens the detail screen, and onDismiss deletes alarms.
		alarmLv.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onOpened(int position, boolean toRight) {
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
			}

			@Override
			public void onListChanged() {
			}

			@Override
			public void onMove(int position, float x) {
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
				alarmLv.closeOpenedItems();
			}

			@Override
			public void onStartClose(int position, boolean right) {
			}

			@Override
			public void onClickFrontView(int position) {
				// ClockInfo goes into the intent as an extra, so it must be Serializable or
				// Parcelable for putExtra to accept it.
				ClockInfo clock = datas.get(position);
				Intent intent = new Intent(MainActivity.this,
						AlarmDetailActivity.class);
				intent.putExtra("clock", clock);
				startActivity(intent);
			}

			@Override
			public void onClickBackView(int position) {
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				// Positions arrive in descending order, so removing higher indices first keeps
				// lower ones valid; for {3, 1}, item 3 goes before item 1. cancleAlams runs before
				// the database deletes because it reads the very rows they remove.
				for (int position : reverseSortedPositions) {
					ClockInfo info = datas.get(position);
					cancleAlams(info);
					helper.deleteAlarmClockInPosition(info.getModel(),
							info.getTitle(), info.getPosition());
					helper.deleteClockAlarms(info);
					datas.remove(position);
				}
				adapter.notifyDataSetChanged();
			}

		});
		
		// Runs before setAdapter and setSelection so that datas is non-null for getCount and min
		// is computed.
		initData();
		alarmLv.setOnItemClickListener(this);
		alarmLv.setAdapter(adapter);
		alarmLv.setSelection(min);
		reload();
		Calendar cal = Calendar.getInstance();
		// Day of month is padded to two digits, so 7 becomes "07".
		String day = cal.get(Calendar.DAY_OF_MONTH) + "";
		if (day.length() < 2) {
			day = "0" + day;
		}
		dayTv.setText(day);
		// Calendar.MONTH is zero-based; changeToChineseMonth switches on the Calendar constants,
		// so no offset is needed.
		monthTv.setText(changeToChineseMonth(cal.get(Calendar.MONTH)) + " "
				+ cal.get(Calendar.YEAR));
		weekTv.setText(changeToWeek(cal.get(Calendar.DAY_OF_WEEK)));
		moreBtn.setOnClickListener(this);
		addrIv.setOnClickListener(this);
		addBtn.setOnClickListener(this);
		notifyBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// 获得共享平台
		Platform[] weibos = ShareSDK.getPlatformList(this);
		Platform weibo = null;
		if (weibos[0].isValid()) {
			weibo = weibos[0];
		} else {
			weibo = weibos[1];
		}
		switch (v.getId()) {
		case R.id.main_btn_more:// 打开或者关闭滑动导航菜单
			if (menu.isMenuShowing()) {
				menu.showContent();
			} else {
				menu.showMenu();
			}
			break;
		case R.id.main_btn_add:// 跳转到闹钟添加界面
			Intent i = new Intent(this, AddClockActivity.class);
			startActivity(i);
			break;
		case R.id.main_notify:// 跳转到约跑信息界面
			Intent msgIntent = new Intent(this, MsgActivity.class);
			startActivity(msgIntent);
			break;
		case R.id.main_iv_addr:// 跳转到城市选择界面
			Intent cityIntent = new Intent(this, CityActivity.class);
			// Request code 1, although onActivityResult dispatches on the result code.
			startActivityForResult(cityIntent, 1);
			break;
		case R.id.more_ll_login:// 已登录则注销，否则跳转到登录界面
			// A logged-in tap logs out and resets the label. onResume recomputes the label from
			// both platforms.
			if (weibo.isValid()) {
				weibo.removeAccount();
				Toast.makeText(MainActivity.this, R.string.logout_sus,
						Toast.LENGTH_SHORT).show();
				loginTv.setText("登录");
			} else {
				Intent loginIntent = new Intent(this, LoginActivity.class);
				startActivity(loginIntent);
			}
			break;
		case R.id.more_ll_yp:// 约跑服务入口
			Platform sina = ShareSDK.getPlatform(this, "SinaWeibo");
			Platform tencent = ShareSDK.getPlatform(this, "TencentWeibo");
			// Either platform counts as logged in. The "goto" extra tells LoginActivity where the
			// user was headed.
			if (!sina.isValid() && !tencent.isValid()) {// 提示用户先登录
				Intent loginIntent = new Intent(this, LoginActivity.class);
				loginIntent.putExtra("goto", "yp");
				startActivity(loginIntent);
			} else {// 直接进入约跑界面
				i = new Intent(this, YuePaoActivity.class);
				startActivity(i);
			}
			break;
		case R.id.more_rl_personinfo:// 查看个人信息
			if (weibo.isValid()) {
				i = new Intent(this, PersonInfoActivity.class);
				startActivity(i);
			} else {
				Toast.makeText(this, R.string.not_login, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.more_ll_city:// 城市选择
			i = new Intent(this, CityActivity.class);
			startActivityForResult(i, 1);
			break;
		case R.id.more_rl_share:// 分享入口
			if (weibo.isValid()) {
				OnekeyShare oks = new OnekeyShare();
				// 标题的通知栏样式
				oks.setNotification(R.drawable.ic_launcher,
						getString(R.string.app_name));
				// 标题
				oks.setTitle(getString(R.string.share));
				// 分享文本
				oks.setText(getString(R.string.share_content)
						// 软件下载地址，google商店
						+ "https://play.google.com/store/apps/details?id=com.lorverix.lifeclock");
				// This may be null if initImagePath failed to write the image.
				oks.setImagePath(TEST_IMAGE);
				oks.show(this);
			} else {
				Toast.makeText(this, R.string.not_login, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.more_rl_feedback:// 反馈
			FeedbackAgent agent = new FeedbackAgent(this);
			agent.startFeedbackActivity();
			break;
		case R.id.more_rl_rec:// 推荐
			try {
				// A SecurityException here is logged and the tap does nothing further.
				UnionManager.startAppList();
			} catch (SecurityException e) {
				Log.d(TAG, "e :" + e);
			}
			break;
		case R.id.more_rl_newversion:// 更新监听服务
			// This is a manual check, so the automatic popup is off and the listener handles the
			// result. Status 0 shows the update dialog, 1–3 show a toast, and any other status is
			// ignored.
			UmengUpdateAgent.update(this);
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					switch (updateStatus) {
					case 0: // has update
						UmengUpdateAgent.showUpdateDialog(MainActivity.this,
								updateInfo);
						break;
					case 1: // has no update
						Toast.makeText(MainActivity.this, R.string.no_update,
								Toast.LENGTH_SHORT).show();
						break;
					case 2: // none wifi
						Toast.makeText(MainActivity.this, R.string.no_wifi,
								Toast.LENGTH_SHORT).show();
						break;
					case 3: // time out
						Toast.makeText(MainActivity.this, R.string.overtime,
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
			});
			break;

		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 页面统计
		MobclickAgent.onPause(this);
		// 关闭与服务器通信的线程
		isOpenThread = false;
		// 关闭百度定位的线程
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
	}

	// 不同的天气用不同的图片表示
	private int getWeatherIcon(String weather) {
		// All tests run in order, and a later match overwrites an earlier one. "雷阵雨" ends with
		// both "阵雨" and "雷阵雨", and the later test gives lzy. "夜间多云" ends with "多云", but the
		// contains test after it gives yejianduoyun. Text matching nothing keeps the unknown icon.
		int id = R.drawable.unknow;
		if (weather.endsWith("小雨")) {
			id = R.drawable.xiaoyu;
		}
		if (weather.endsWith("中雨")) {
			id = R.drawable.zhongyu;
		}
		if (weather.endsWith("大雨")) {
			id = R.drawable.dayu;
		}
		if (weather.endsWith("阵雨")) {
			id = R.drawable.zhengyu;
		}
		if (weather.endsWith("雷阵雨")) {
			id = R.drawable.lzy;
		}
		if (weather.endsWith("暴雨")) {
			id = R.drawable.baoyu;
		}
		if (weather.endsWith("小雪")) {
			id = R.drawable.xiaoxue;
		}
		if (weather.endsWith("阵雪")) {
			id = R.drawable.xiaoxue;
		}
		if (weather.endsWith("中雪")) {
			id = R.drawable.zhongxue;
		}
		if (weather.endsWith("大雪")) {
			id = R.drawable.daxue;
		}
		if (weather.endsWith("暴雪")) {
			id = R.drawable.baoxue;
		}
		if (weather.endsWith("雨夹雪")) {
			id = R.drawable.yujiaxue;
		}
		if (weather.endsWith("雨夹冰雹")) {
			id = R.drawable.yujiabingpao;
		}
		if (weather.endsWith("多云")) {
			id = R.drawable.duoyun;
		}
		if (weather.endsWith("少云")) {
			id = R.drawable.shaoyun;
		}
		if (weather.endsWith("晴")) {
			id = R.drawable.qing;
		}
		if (weather.endsWith("少云")) {
			id = R.drawable.shaoyun;
		}
		if (weather.endsWith("阴")) {
			id = R.drawable.ying;
		}
		if (weather.endsWith("霾")) {
			id = R.drawable.mai;
		}
		if (weather.endsWith("雾")) {
			id = R.drawable.wu;
		}
		if (weather.contains("夜间多云")) {
			id = R.drawable.yejianduoyun;
		}
		if (weather.contains("夜间晴")) {
			id = R.drawable.yejianqing;
		}
		return id;
	}

	/**
	 * Maps a Calendar.DAY_OF_WEEK value to a string resource; a value outside SUNDAY..SATURDAY
	 * yields the Monday string.
	 */
	private String changeToWeek(int data) {
		String week = getString(R.string.mon);
		switch (data) {
		case Calendar.SUNDAY:
			week = getString(R.string.sun);
			break;
		case Calendar.MONDAY:
			week = getString(R.string.mon);
			break;
		case Calendar.TUESDAY:
			week = getString(R.string.tue);
			break;
		case Calendar.WEDNESDAY:
			week = getString(R.string.wed);
			break;
		case Calendar.THURSDAY:
			week = getString(R.string.thu);
			break;
		case Calendar.FRIDAY:
			week = getString(R.string.fri);
			break;
		case Calendar.SATURDAY:
			week = getString(R.string.sat);
			break;

		default:
			break;
		}
		return week;
	}

	/**
	 * Maps a zero-based Calendar.MONTH value to a month string; an out-of-range value yields
	 * January.
	 */
	private String changeToChineseMonth(int month) {
		String chinaMonth = getString(R.string.jan);
		switch (month) {
		case Calendar.JANUARY:
			chinaMonth = getString(R.string.jan);
			break;
		case Calendar.FEBRUARY:
			chinaMonth = getString(R.string.feb);
			break;
		case Calendar.MARCH:
			chinaMonth = getString(R.string.mar);
			break;
		case Calendar.APRIL:
			chinaMonth = getString(R.string.apr);
			break;
		case Calendar.MAY:
			chinaMonth = getString(R.string.may);
			break;
		case Calendar.JUNE:
			chinaMonth = getString(R.string.jun);
			break;
		case Calendar.JULY:
			chinaMonth = getString(R.string.jul);
			break;
		case Calendar.AUGUST:
			chinaMonth = getString(R.string.aug);
			break;
		case Calendar.SEPTEMBER:
			chinaMonth = getString(R.string.sep);
			break;
		case Calendar.OCTOBER:
			chinaMonth = getString(R.string.oct);
			break;
		case Calendar.NOVEMBER:
			chinaMonth = getString(R.string.nov);
			break;
		case Calendar.DECEMBER:
			chinaMonth = getString(R.string.dec);
			break;
		default:
			break;
		}
		return chinaMonth;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// 页面统计
		MobclickAgent.onResume(this);
		// The label reads "注销" (log out) if either platform is logged in, otherwise "登录" (log in).
		if (ShareSDK.getPlatform(this, "SinaWeibo").isValid()
				|| ShareSDK.getPlatform(this, "TencentWeibo").isValid()) {
			loginTv.setText("注销");
		} else {
			loginTv.setText("登录");
		}
		// Reloads alarms from the database on each resume, so alarms added or edited in other
		// screens appear. This replaces both helper and datas.
		initData();
		adapter.notifyDataSetChanged();
		// The flag must be true before the thread starts, or its loop condition fails at once.
		isOpenThread = true;
		recieveNewMsg();
	}

	private SharedPreferences sp;

	/**
	 * 将手动选择的地址显示在首页，如果没有选择，显示百度地图定位的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 is handled, with the chosen city in the "city" extra. The city is
		// shown, saved to sp so later launches skip locating, and used for a fresh weather fetch.
		switch (resultCode) {
		case 1:
			addr = data.getStringExtra("city");
			addrTv.setText(addr);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("city", addr);// 保存到缓存文件
			editor.commit();
			new WetherThread(addr).start();
			break;
		}
	}

	private void recieveNewMsg() {
		msgThread = new Thread(new Runnable() {// 开始检查服务器新信息
			@Override
			public void run() {
				// Polls the server every 10 seconds while isOpenThread is true and it is the latest
				// thread. onPause clears the flag, so the loop ends after its current pass. onResume
				// sets the flag and starts a fresh thread; an older one ends after its current pass.
				while (isOpenThread && msgThread == Thread.currentThread()) {
					// Each pass downloads new messages, stores them, and then counts unread
					// messages in the database. The badge therefore reflects every stored unread
					// message, not just this download.
					List<PaoYou> newPaoyous = YuepaoService.receiveAllMsg(MainActivity.this);
					YuepaoService.saveAllMsg(helper, newPaoyous);
					// 更新UI，告诉用户有新消息来临
					int count = (int) helper.findUnReadMsg();
					Message msg = new Message();
					msg.arg1 = count;
					msg.what = 1;
					handler.sendMessage(msg);
					try {
						// Waits 10 000 ms between passes. An interrupt is only logged, and the
						// loop condition is rechecked.
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		msgThread.start();
	}

	/**
	 * 初始化分享图片路径
	 */
	@SuppressWarnings("deprecation")
	private void initImagePath() {
		try {
			// Uses external storage when it is mounted and present, otherwise the app's internal
			// files directory; either way FILE_NAME is appended, giving for example "<external
			// root>/download/app.jpg".
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())
					&& Environment.getExternalStorageDirectory().exists()) {
				TEST_IMAGE = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + FILE_NAME;
			} else {
				TEST_IMAGE = getApplication().getFilesDir().getAbsolutePath()
						+ FILE_NAME;
			}

			File file = new File(TEST_IMAGE);
			// The image is written only when missing, so later launches reuse the existing file.
			// The parent "download" directory is created first.
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
				Bitmap pic = BitmapFactory.decodeResource(getResources(),
						R.drawable.app);
				FileOutputStream fos = new FileOutputStream(file);
				// The drawable is re-encoded as JPEG at quality 100.
				pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			TEST_IMAGE = null;
		}
	}

	private static final String FILE_NAME = "/download/app.jpg";

	/**
	 * Configures row swiping. The left offset is given in dp and converted for the screen, and
	 * open and close animations last 500 ms.
	 */
	private void reload() {
		alarmLv.setSwipeMode(3);
		alarmLv.setSwipeActionLeft(0);

		alarmLv.setOffsetLeft(convertDpToPixel(100f));
		alarmLv.setOffsetRight(convertDpToPixel(0f));
		alarmLv.setAnimationTime(500);
		alarmLv.setSwipeOpenOnLongPress(false);
	}

	public int convertDpToPixel(float dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// px = dp × densityDpi / 160, truncated. For example, 100 dp at 240 dpi gives 150 px, and
		// at 320 dpi gives 200.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	private void initData() {
		// A new DataHelper is created on every call; the adapter and the swipe callbacks use
		// whichever one is current.
		helper = new DataHelper(MainActivity.this);
		datas = helper.findAlertTimes();
		// 如果有闹钟设置
		if (datas.size() > 0) {
			alarmLv.setVisibility(View.VISIBLE);
			menu.setSlidingEnabled(false);
			min = 0;
			// Breaks at the first row that is both opened (1) and checked (1). For opened/checked
			// pairs [2/1, 1/2, 1/1], min is 2.
			for (int i = 0; i < datas.size(); i++) {// 记录离当前时间最前设置的闹钟事件的位置
				if (datas.get(i).getOpenedState() == 1
						&& datas.get(i).getCheckedState() == 1) {
					min = i;
					break;
				}
			}
			for (int i = 0; i < datas.size(); i++) {// 设置闹钟的状态
				// The state is derived from the model name: health_office gives 1, sport 2, mycare
				// 3, and anything else 4. The adapter picks icon and button drawables from this
				// state.
				if (datas.get(i).getModel().equals(getString(R.string.health_office))) {
					datas.get(i).setState(1);
				} else if (datas.get(i).getModel().equals(getString(R.string.sport))) {
					datas.get(i).setState(2);
				} else if (datas.get(i).getModel().equals(getString(R.string.mycare))) {
					datas.get(i).setState(3);
				} else {
					datas.get(i).setState(4);
				}
			}
		} else {// 否则说明没有闹钟设置过
			alarmLv.setVisibility(View.GONE);
			menu.setSlidingEnabled(true);
		}
	}

	private void cancleAlams(ClockInfo info) {
		// Column 0 of each row is the request code. A PendingIntent rebuilt with the same receiver
		// class and request code matches the one sendAlams registered (extras are ignored when
		// matching), so cancel removes it. A null cursor does nothing.
		Cursor c = helper.findClockAlarms(info);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					Intent sender = new Intent(MainActivity.this,
							AlarmReceiver.class);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							MainActivity.this, c.getInt(0), sender,
							PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alermManager = (AlarmManager) this
							.getSystemService(ALARM_SERVICE);
					alermManager.cancel(pendingIntent);
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	public void sendAlams(ClockInfo info) {
		Cursor c = helper.findClockAlarms(info);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					// Column 1 holds the first alert time and column 2 the repeat interval, both
					// in milliseconds.
					long alertDate = c.getLong(1);
					// 如果提醒时间已过，则加重复间隔直到新的时间在将来
					while (alertDate < System.currentTimeMillis()) {
						alertDate = alertDate + c.getLong(2);
					}
					Intent sender = helper.putAlarmExtras(new Intent(MainActivity.this,
							AlarmReceiver.class), c);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							MainActivity.this, c.getInt(0), sender,
							PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alermManager = (AlarmManager) this
							.getSystemService(ALARM_SERVICE);
					// RTC_WAKEUP wakes the device; the broadcast repeats every column-2 interval
					// and carries the row's extras from putAlarmExtras.
					alermManager.setRepeating(AlarmManager.RTC_WAKEUP,
							alertDate, c.getLong(2), pendingIntent);

				} while (c.moveToNext());
			}
			c.close();
		}
	}

	/**
	 * 闹钟列表Adapter
	 * 
	 */
	class AlarmAdapter extends BaseAdapter implements SectionIndexer {
		/**
		 * The adapter holds no list of its own and always reads the outer datas, so the list that
		 * initData assigns shows up after notifyDataSetChanged.
		 */
		private Context context;
		private LayoutInflater inflater;
		/**
		 * Days, hours and minutes until the min row's alarm, from Utility.computeRemainTime.
		 */
		private int[] remainTime;

		public AlarmAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public ClockInfo getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the position, since rows are looked up by index in datas.
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ClockInfo info = getItem(position);
			ViewHolder holder;
			// A row layout is inflated only when no recycled view is offered, and its child views
			// are cached in a ViewHolder stored as the tag.
			if (convertView == null) {
				inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.main_listiitem, parent,
						false);
				holder = new ViewHolder();
				holder.iconIv = (ImageView) convertView
						.findViewById(R.id.main_alarm_icon);
				holder.timeTv = (TextView) convertView
						.findViewById(R.id.main_alarm_time);
				holder.eventTv = (TextView) convertView
						.findViewById(R.id.main_alarm_event);
				holder.remainTv = (TextView) convertView
						.findViewById(R.id.main_alarm_remain);
				holder.swithcBtn = (Button) convertView
						.findViewById(R.id.main_alarm_switch);
				holder.delBtn = (Button) convertView
						.findViewById(R.id.main_alarm_del);
				holder.catalogTv = (TextView) convertView
						.findViewById(R.id.catalog);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			((SwipeListView) parent).recycle(convertView, position);
			holder.timeTv.setText(info.getAlertTime());
			holder.eventTv.setText(helper.shownTitle(info));
			// A row shows the group header only if it is the first with its opened state. For
			// states [1, 1, 2], headers appear at positions 0 and 2.
			if (position == getPositionForSection(getSectionForPosition(position))) {
				holder.catalogTv.setVisibility(View.VISIBLE);
			} else {
				holder.catalogTv.setVisibility(View.GONE);
			}
			Calendar now = Calendar.getInstance();// 当前的时间
			// Header text depends on the opened state: 1 gives today's date and 2 gives
			// tomorrow's. For 2 the calendar is advanced a day, so Jan 31 shows February 1 with
			// the matching weekday. States 3–6 give fixed range labels.
			switch (info.getOpenedState()) {
			case 1:
				holder.catalogTv.setText("今天      "
						+ changeToChineseMonth(now.get(Calendar.MONTH))
						+ now.get(Calendar.DATE) + "日"
						+ changeToWeek(now.get(Calendar.DAY_OF_WEEK)));
				break;
			case 2:
				now.add(Calendar.DATE, 1);
				holder.catalogTv.setText("明天      "
						+ changeToChineseMonth(now.get(Calendar.MONTH))
						+ now.get(Calendar.DATE) + "日"
						+ changeToWeek(now.get(Calendar.DAY_OF_WEEK)));
				break;
			case 3:
				holder.catalogTv.setText("七天以内");
				break;
			case 4:
				holder.catalogTv.setText("一月以内");
				break;
			case 5:
				holder.catalogTv.setText("半年以内");
				break;
			case 6:
				holder.catalogTv.setText("一年以内");
				break;

			default:
				break;
			}
			// Checked state 2 draws the alarm as off: gray text, the alarm0 icon, and the switch
			// drawn from the state's "on" variant.
			if (info.getCheckedState() == 2) {// 闹钟关闭状态
				holder.remainTv.setText("已关闭");
				holder.remainTv.setTextColor(getResources().getColor(
						R.color.gray));
				holder.timeTv.setTextColor(getResources().getColor(
						R.color.gray));
				holder.eventTv.setTextColor(getResources().getColor(
						R.color.gray));
				holder.iconIv.setImageDrawable(getResources().getDrawable(
						R.drawable.alarm0));
				switch (info.getState()) {
				case 1:
					holder.swithcBtn.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.main_alarm1_on_switch));
					break;
				case 2:
					holder.swithcBtn.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.main_alarm2_on_switch));
					break;
				case 3:
					holder.swithcBtn.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.main_alarm3_on_switch));
					break;
				case 4:
					holder.swithcBtn.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.main_alarm4_on_switch));
					break;
				}
			} else if (info.getCheckedState() == 1) {// 闹钟开启状态
				// Only the min row shows a countdown. Days and hours are omitted when zero, but
				// minutes always appear; {0, 2, 5} reads "还剩2小时5分".
				if (position == min) { // 获得定时闹钟取得剩余告警间隔时间
					remainTime = Utility.computeRemainTime(info.getRemainTime());
					holder.remainTv.setText("还剩"
							+ ((remainTime[0] > 0) ? remainTime[0] + "天" : "")
							+ (remainTime[1] > 0 ? remainTime[1] + "小时" : "")
							+ remainTime[2] + "分");
					holder.remainTv.setTextColor(getResources().getColor(
							R.color.remain_time));
				} else {
					holder.remainTv.setTextColor(getResources().getColor(
							R.color.black));
					// Other enabled rows show the delay text stored on the ClockInfo.
					holder.remainTv.setText(info.getDelayTime());
				}
				holder.timeTv.setTextColor(getResources().getColor(
						R.color.black));
				holder.eventTv.setTextColor(getResources().getColor(
						R.color.black));
				if (info.getState() == 1) {
					holder.iconIv.setImageDrawable(getResources().getDrawable(
							R.drawable.alarm1));
					holder.swithcBtn.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.main_alarm1_off_switch));
					holder.delBtn.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.main_alarm1_del_switch));
				} else if (info.getState() == 2) {
					holder.iconIv.setImageDrawable(getResources().getDrawable(
							R.drawable.alarm2));
					holder.swithcBtn.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.main_alarm2_off_switch));
					holder.delBtn.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.main_alarm2_del_switch));
				} else if (info.getState() == 3) {
					holder.iconIv.setImageDrawable(getResources().getDrawable(
							R.drawable.alarm3));
					holder.swithcBtn.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.main_alarm3_off_switch));
					holder.delBtn.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.main_alarm3_del_switch));
				} else if (info.getState() == 4) {
					holder.iconIv.setImageDrawable(getResources().getDrawable(
							R.drawable.alarm4));
					holder.swithcBtn.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.main_alarm4_off_switch));
					holder.delBtn.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.main_alarm4_del_switch));
				}
			}

			// info is the same object held in datas, so toggling it and redrawing updates the row
			// without reloading. Turning off saves and then cancels the system alarms; turning on
			// saves and then registers them again.
			holder.swithcBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (info.getCheckedState() == 1) {
						info.setCheckedState(2);
						helper.saveCheckedState(info);
						cancleAlams(info);
					} else {
						info.setCheckedState(1);
						helper.saveCheckedState(info);
						sendAlams(info);
						notifyDataSetChanged();
					}
					notifyDataSetChanged();
				}
			});
			holder.delBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Health-office alarms with an index below 5 cannot be deleted and show a
					// toast. Other rows go to alarmLv.dismiss, and the onDismiss callback set in
					// init cancels their alarms and deletes them.
					if (info.getIndex() < 5
							&& info.getModel().equals(getString(R.string.health_office))) {
						Toast.makeText(MainActivity.this, R.string.del_alert,
								Toast.LENGTH_SHORT).show();
					} else {
						alarmLv.dismiss(position);
					}
				}
			});

			return convertView;
		}

		@Override
		public Object[] getSections() {
			// No section objects are supplied; getView uses only the position and section mapping
			// below.
			return null;
		}

		@Override
		public int getPositionForSection(int section) {
			// Linear scan for the first row with the given opened state; returns -1 when none has
			// it.
			for (int i = 0; i < getCount(); i++) {
				if (getItem(i).getOpenedState() == section) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			return datas.get(position).getOpenedState();
		}
	}

	/**
	 * Cached child views of one list row, kept in the row's tag between getView calls.
	 */
	static final class ViewHolder {
		private ImageView iconIv;
		private TextView timeTv;
		private TextView eventTv;
		private TextView remainTv;
		private TextView catalogTv;
		private Button swithcBtn;
		private Button delBtn;
	}

	class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Without an address, a prompt is shown and nothing is saved or fetched, so the next
			// launch will locate again.
			if (location.getAddrStr() == null) {
				addr = getString(R.string.refresh_to_getweather);
				addrTv.setText(R.string.refresh_to_getweather);
			} else {
				// 保存百度定位获得的经度，纬度
				SharedPreferences sf = getSharedPreferences("location",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = sf.edit();
				// Coordinates are saved as floats in the separate "location" preferences file.
				editor.putFloat("latitude", (float) location.getLatitude());
				editor.putFloat("longitude", (float) location.getLongitude());
				editor.commit();
				addr = location.getCity();
				editor = sp.edit();
				// The last character of the city name is dropped, so "北京市" is stored, shown and
				// queried as "北京". Saving it to sp makes later launches skip locating.
				editor.putString("city",
						addr.substring(0, addr.length() - 1));// 城市名需要略去最后一个字的地市级单位
				editor.commit();
				addrTv.setText(addr.substring(0, addr.length() - 1));
				new WetherThread(addr.substring(0, addr.length() - 1)).start();
			}
		}

		@Override
		public void onReceivePoi(BDLocation location) {
		}
	}

	class WetherThread extends Thread {
		private String address;

		public WetherThread(String addr) {
			this.address = addr;
		}

		@Override
		public void run() {
			// Runs the weather lookup off the main thread. The four results become today's and
			// tomorrow's weather and temperatures, in the order the handler's case 0 reads them.
			result = new WeatherUtil().parseJson(address);
			Bundle bundle = new Bundle();
			bundle.putString("weather1", result[0]);
			bundle.putString("weather2", result[1]);
			bundle.putString("temp1", result[2]);
			bundle.putString("temp2", result[3]);
			Log.v(TAG, bundle.getString("weather1"));
			msg = new Message();
			msg.what = 0;
			msg.setData(bundle);
			// Views are not touched here; handler applies the bundle on the main thread.
			handler.sendMessage(msg);
		}
	}
}
