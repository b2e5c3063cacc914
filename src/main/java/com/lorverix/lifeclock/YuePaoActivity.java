package com.lorverix.lifeclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.PaoYou;
import com.lorverix.lifeclock.entity.Schedule;
import com.lorverix.lifeclock.service.YuepaoService;
import com.lorverix.lifeclock.view.PullToFreshListView;

import java.util.ArrayList;
import java.util.List;

public class YuePaoActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {
	private Button backBtn;
	private ImageButton sortIb;
	private ImageButton MsgBtn;
	private PullToFreshListView paoYouLv;
	private boolean isOpened;
	private RelativeLayout siftRl;// 筛选layout

	private CheckBox allChecked;
	private CheckBox maleChecked;
	private CheckBox femaleChecked;

	private CheckBox allInterestChecked;
	private CheckBox checked1;
	private CheckBox checked2;
	private CheckBox checked3;
	private CheckBox checked4;
	private CheckBox checked5;

	private CheckBox alltimeCb;
	private CheckBox onehourCb;
	private CheckBox onedayCb;
	private CheckBox threedayCb;

	private CheckBox[] upCheckBox;
	private CheckBox[] downCheckBox;
	private CheckBox[] timeCheckBox;

	private PaoyouAdapter adapter;

	private DataHelper helper;

	private List<PaoYou> paoYous;

	private ImageView unreadIv;// 有无未读消息的小红点图标
	private TextView unreadTv;// 信息条数

	private volatile boolean isOpenThread = true;// thread 控制标志
	private volatile Thread pollThread;// 正在轮询的线程，onResume 新开的取代旧的

	private List<String> mostInterests;

	private List<Schedule> schedules;

	/**
	 * Page 1 is loaded by initData, so scrolling to the bottom starts at page 2; currentPage only
	 * advances when a page comes back non-null and starts again at 2 with each new search.
	 */
	private int currentPage = 2;// 当前页数（上拉更新时使用）

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yuepao);
		helper = new DataHelper(this);
		initView();
		updateInterestAndLocation();
		paoYous = helper.findAllPaoyou();
		adapter = new PaoyouAdapter(this);
		paoYouLv.setAdapter(adapter);
		paoYouLv.setOnItemClickListener(this);

		SharedPreferences sp = getSharedPreferences("location",
				Context.MODE_PRIVATE);
		// A uid of 0 means no user is stored, so the nearby search is skipped and only the local
		// data from the database is shown.
		int uid = sp.getInt("uid", 0);
		if (uid != 0) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {// 后台搜索附近的人
					initData(null, null, 0);
				}
			});
			thread.start();
		}
		// 顶部刷新事件
		paoYouLv.setonRefreshListener(new PullToFreshListView.OnRefreshListener() {
			public void onRefresh() {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						initData(getSex(), getInterest(), getTime());// 按当前筛选条件重新搜索
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						adapter.notifyDataSetChanged();
						paoYouLv.onRefreshComplete();//隐藏下拉刷新的布局
					}
				}.execute();

			}
		});
		
		// 底部刷新事件
		paoYouLv.setOnLastScrollListener(new PullToFreshListView.OnLastScrollListener() {
			@Override
			public void onLastScroll() {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// isUpdate keeps a second bottom scroll from requesting the same page
						// twice; onPostExecute clears it even for a task that skipped the request.
						if (!isUpdate) {
							isUpdate = true;
							addPaoyous(getSex(), getInterest(), getTime());
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						isUpdate = false;
						adapter.notifyDataSetChanged();
						paoYouLv.onLastScrollComplete();// 隐藏上拉刷新的布局
					}
				}.execute();

			}
		});
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		paoYouLv = (PullToFreshListView) findViewById(R.id.yuepao_lv_paoyous);
		backBtn = (Button) findViewById(R.id.yuepao_btn_back);
		sortIb = (ImageButton) findViewById(R.id.yuepao_btn_sort);
		MsgBtn = (ImageButton) findViewById(R.id.yuepao_btn_msg);
		siftRl = (RelativeLayout) findViewById(R.id.yuepao_rl_sift);
		unreadIv = (ImageView) findViewById(R.id.yuepao_iv_unread);
		unreadTv = (TextView) findViewById(R.id.yuepao_tv_unread);
		allChecked = (CheckBox) findViewById(R.id.yuepao_cb_all);
		maleChecked = (CheckBox) findViewById(R.id.yuepao_cb_male);
		femaleChecked = (CheckBox) findViewById(R.id.yuepao_cb_female);
		allInterestChecked = (CheckBox) findViewById(R.id.yuepao_cb_allInterest);

		alltimeCb = (CheckBox) findViewById(R.id.yuepao_cb_allTime);
		onehourCb = (CheckBox) findViewById(R.id.yuepao_cb_hour);
		onedayCb = (CheckBox) findViewById(R.id.yuepao_cb_oneday);
		threedayCb = (CheckBox) findViewById(R.id.yuepao_cb_threeday);

		checked1 = (CheckBox) findViewById(R.id.yuepao_cb_interest1);
		checked2 = (CheckBox) findViewById(R.id.yuepao_cb_interest2);
		checked3 = (CheckBox) findViewById(R.id.yuepao_cb_interest3);
		checked4 = (CheckBox) findViewById(R.id.yuepao_cb_interest4);
		checked5 = (CheckBox) findViewById(R.id.yuepao_cb_interest5);

		upCheckBox = new CheckBox[] { allChecked, maleChecked, femaleChecked };
		downCheckBox = new CheckBox[] { allInterestChecked, checked1, checked2,
				checked3, checked4, checked5 };
		timeCheckBox = new CheckBox[] { alltimeCb, onehourCb, onedayCb,
				threedayCb };

		allChecked.setOnCheckedChangeListener(this);
		maleChecked.setOnCheckedChangeListener(this);
		femaleChecked.setOnCheckedChangeListener(this);
		allInterestChecked.setOnCheckedChangeListener(this);

		alltimeCb.setOnCheckedChangeListener(this);
		onehourCb.setOnCheckedChangeListener(this);
		onedayCb.setOnCheckedChangeListener(this);
		threedayCb.setOnCheckedChangeListener(this);

		checked1.setOnCheckedChangeListener(this);
		checked2.setOnCheckedChangeListener(this);
		checked3.setOnCheckedChangeListener(this);
		checked4.setOnCheckedChangeListener(this);
		checked5.setOnCheckedChangeListener(this);

		backBtn.setOnClickListener(this);
		sortIb.setOnClickListener(this);
		MsgBtn.setOnClickListener(this);

		schedules = helper.findScheduleFromTitle(getString(R.string.sport));
	}

	private void initData(String sex, String interest, int time) {
		MobclickAgent.onEvent(this, "yp_1_1");
		SharedPreferences sp = getSharedPreferences("location",
				Context.MODE_PRIVATE);
		String username = sp.getString("username", "");
		String uid = String.valueOf(sp.getInt("uid", 0));
		// Default coordinates of 30, 120 are used when no location has been saved yet.
		float latitude = sp.getFloat("latitude", 30);
		float longitude = sp.getFloat("longitude", 120);

		// The new list goes to the UI thread with message 0, which puts it in place of the one the
		// adapter reads and redraws the list.
		List<PaoYou> found = YuepaoService.searchPaoYous(this, username, uid, latitude,
				longitude, sex, interest, time, "1");
		// A null result is treated as a network failure and leaves the previous list in place; an
		// empty list still counts as success.
		if (found != null) {
			currentPage = 2;
			handler.obtainMessage(0, found).sendToTarget();
			for (PaoYou paoyou : found) {// 更新数据库中的数据
				helper.saveOrUpdatePaoyou(paoyou);
			}
		} else {
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.yuepao_btn_back:
			finish();
			break;
		case R.id.yuepao_btn_sort:
			if (!isOpened) {
				siftRl.setVisibility(View.VISIBLE);
				isOpened = true;
			} else {
				siftRl.setVisibility(View.GONE);
				isOpened = false;
			}
			break;
		case R.id.yuepao_btn_msg:
			startActivity(new Intent(this, MsgActivity.class));
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.yuepao_cb_all:
			if (isChecked) {
				changeCheckState(allChecked, upCheckBox);
				// For each filter the selected box gives its own value directly; the other two
				// groups are read from their current state.
				searchInBack(null, getInterest(), getTime());
			}
			break;
		case R.id.yuepao_cb_male:
			if (isChecked) {
				changeCheckState(maleChecked, upCheckBox);
				searchInBack(getString(R.string.male), getInterest(), getTime());
			}
			break;
		case R.id.yuepao_cb_female:
			if (isChecked) {
				changeCheckState(femaleChecked, upCheckBox);
				searchInBack(getString(R.string.female), getInterest(),
						getTime());
			}
			break;

		case R.id.yuepao_cb_allTime:
			if (isChecked) {
				changeCheckState(alltimeCb, timeCheckBox);
				searchInBack(getSex(), getInterest(), 0);
			}
			break;
		case R.id.yuepao_cb_hour:
			if (isChecked) {
				changeCheckState(onehourCb, timeCheckBox);
				searchInBack(getSex(), getInterest(), 2);
			}
			break;
		case R.id.yuepao_cb_oneday:
			if (isChecked) {
				changeCheckState(onedayCb, timeCheckBox);
				searchInBack(getSex(), getInterest(), 3);
			}
			break;
		case R.id.yuepao_cb_threeday:
			if (isChecked) {
				changeCheckState(threedayCb, timeCheckBox);
				searchInBack(getSex(), getInterest(), 4);
			}
			break;

		case R.id.yuepao_cb_allInterest:
			if (isChecked) {
				changeCheckState(allInterestChecked, downCheckBox);
				searchInBack(getSex(), null, getTime());
			}
			break;
		case R.id.yuepao_cb_interest1:
			if (isChecked) {
				changeCheckState(checked1, downCheckBox);
				searchInBack(getSex(), downCheckBox[1].getText().toString(),
						getTime());
			}
			break;
		case R.id.yuepao_cb_interest2:
			if (isChecked) {
				changeCheckState(checked2, downCheckBox);
				searchInBack(getSex(), downCheckBox[2].getText().toString(),
						getTime());
			}
			break;
		case R.id.yuepao_cb_interest3:
			if (isChecked) {
				changeCheckState(checked3, downCheckBox);
				searchInBack(getSex(), downCheckBox[3].getText().toString(),
						getTime());
			}
			break;
		case R.id.yuepao_cb_interest4:
			if (isChecked) {
				changeCheckState(checked4, downCheckBox);
				searchInBack(getSex(), downCheckBox[4].getText().toString(),
						getTime());
			}
			break;
		case R.id.yuepao_cb_interest5:
			if (isChecked) {
				changeCheckState(checked5, downCheckBox);
				searchInBack(getSex(), downCheckBox[5].getText().toString(),
						getTime());
			}
			break;
		}
	}

	/**
	 * Null means no sex filter: either "all" is checked or nothing is.
	 */
	private String getSex() {
		String sex = null;
		if (maleChecked.isChecked()) {
			sex = getString(R.string.male);
		} else if (femaleChecked.isChecked()) {
			sex = getString(R.string.female);
		}
		return sex;
	}

	/**
	 * The codes sent to the service are 0 for any time, 2 for one hour, 3 for one day and 4 for
	 * three days; value 1 is never sent.
	 */
	private int getTime() {
		int time = 0;
		if (onehourCb.isChecked()) {
			time = 2;
		} else if (onedayCb.isChecked()) {
			time = 3;
		} else if (threedayCb.isChecked()) {
			time = 4;
		}
		return time;
	}

	private String getInterest() {
		String interest = null;
		// Index 0 is the "all interests" box, so it is skipped; with none of the others checked
		// the result is null, meaning no filter.
		for (int i = 1; i < downCheckBox.length; i++) {
			if (downCheckBox[i].isChecked()) {
				interest = downCheckBox[i].getText().toString();
			}
		}
		return interest;
	}

	/**
	 * Makes the boxes in one group act as a single choice and closes the filter panel. Unchecking
	 * the other boxes fires onCheckedChanged with isChecked false, which the listener ignores, so
	 * no extra search starts.
	 */
	private void changeCheckState(CheckBox cb, CheckBox[] cbs) {
		for (int i = 0; i < cbs.length; i++) {
			if (cbs[i] != cb) {
				cbs[i].setChecked(false);
			}
		}
		siftRl.setVisibility(View.GONE);
		isOpened = false;
	}

	private void searchInBack(final String sex, final String interest,
			final int time) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				initData(sex, interest, time);
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list view puts its pull-down header at position 0, so data rows are offset by one;
		// tapping the header opens nobody.
		if (position == 0) {
			return;
		}
		PaoYou paoyou = paoYous.get(position - 1);
		Intent intent = new Intent(this, FriendActivity.class);
		intent.putExtra("paoyou", paoyou);
		startActivity(intent);
	}

	/**
	 * Messages: 0 carries new search results in obj, 1 means search failed, 2 carries the unread
	 * count in arg1, 3 means interest labels are ready.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				paoYous = (List<PaoYou>) msg.obj;
				adapter.notifyDataSetChanged();
				break;
			case 1:
				Toast.makeText(YuePaoActivity.this, R.string.broken_network,
						Toast.LENGTH_LONG).show();
				break;
			case 2:// 更新未读消息
				if (msg.arg1 > 0) {
					unreadIv.setVisibility(View.VISIBLE);
					unreadTv.setVisibility(View.VISIBLE);
					unreadTv.setText(String.valueOf(msg.arg1));
				} else {
					unreadIv.setVisibility(View.GONE);
					unreadTv.setVisibility(View.GONE);
				}
				break;
			// Interest names fill the boxes after the "all interests" one; names beyond the five
			// boxes are not shown.
			case 3://初始化兴趣点chckbox
				if (mostInterests != null) {
					if (mostInterests.size() > 0) {
						for (int i = 0; i < mostInterests.size() && i + 1 < downCheckBox.length; i++) {
							downCheckBox[i + 1].setText(mostInterests.get(i));
						}
					}
				}
				break;
			}
		};
	};

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		isOpenThread = true;
		recieveNewMsg();
	};

	@Override
	public void onPause() {
		super.onPause();
		isOpenThread = false;
		MobclickAgent.onPause(this);
	};

	/**
	 * 后台请求最新的未读的信息并且保存
	 */
	private void recieveNewMsg() {
		pollThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls every 10 seconds until onPause clears isOpenThread or a newer poller takes
				// over; both are checked only once per pass, so a pass already underway finishes first.
				while (isOpenThread && pollThread == Thread.currentThread()) {
					List<PaoYou> newPaoyous = YuepaoService
							.receiveAllMsg((YuePaoActivity.this));
					YuepaoService.saveAllMsg(helper, newPaoyous);
					// The unread count is computed on this thread and handed to the UI thread as
					// arg1 of message 2, because the views may only be touched there.
					int count = (int) helper.findUnReadMsg();
					Message msg = new Message();
					msg.arg1 = count;
					msg.what = 2;
					handler.sendMessage(msg);
					try {
						Thread.sleep(1000 * 10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		pollThread.start();

	}

	/**
	 * 更新位置和添加运动兴趣
	 */
	public void updateInterestAndLocation() {
		Thread thread = new Thread() {

			@Override
			public void run() {
				SharedPreferences sp = getSharedPreferences("location",
						MODE_PRIVATE);
				// The interest fetch comes before the location update so the filter labels show as
				// soon as possible; the interests from sport schedules are uploaded after that.
				String username = sp.getString("username", "");
				mostInterests = YuepaoService.getMostInterest(username);
				handler.sendEmptyMessage(3);

				YuepaoService.updateLocation(YuePaoActivity.this);
				for (int i = 0; i < schedules.size(); i++) {
					YuepaoService.addInterest(YuePaoActivity.this, schedules
							.get(i).getContent());
				}
			}
		};
		thread.start();
	}
	
	private boolean isUpdate;
	public void addPaoyous(String sex, String interest, int time){
		MobclickAgent.onEvent(this, "yp_1_1");
		SharedPreferences sp = getSharedPreferences("location",
				Context.MODE_PRIVATE);
		String username = sp.getString("username", "");
		String uid = String.valueOf(sp.getInt("uid", 0));
		float latitude = sp.getFloat("latitude", 30);
		float longitude = sp.getFloat("longitude", 120);

		List<PaoYou> newPaoYous = YuepaoService.searchPaoYous(this, username,
				uid, latitude, longitude, sex, interest, time, String.valueOf(currentPage));
		if (newPaoYous != null) {
			currentPage++;
			// The longer list goes to the UI thread with message 0, like a new search.
			List<PaoYou> all = new ArrayList<PaoYou>(paoYous);
			all.addAll(newPaoYous);
			handler.obtainMessage(0, all).sendToTarget();
			for (PaoYou paoyou : newPaoYous) {// 更新数据库中的数据
				helper.saveOrUpdatePaoyou(paoyou);
			}
		}
	}

	// ----------------------------------------Adapter----------------------------------------

	class PaoyouAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context mContext;
		private ViewHodler holder;

		public PaoyouAdapter(Context context) {
			mContext = context;
			inflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return paoYous.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the PaoYou; onItemClick reads paoYous directly
			// instead of using this.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.yuepao_listiitem, null);
				holder = new ViewHodler();
				holder.headicon = (ImageView) convertView
						.findViewById(R.id.yuepaolv_iv_headicon);
				holder.sex = (ImageView) convertView
						.findViewById(R.id.yuepaolv_iv_sex);
				holder.name = (TextView) convertView
						.findViewById(R.id.yuepaolv_tv_name);
				holder.distance = (TextView) convertView
						.findViewById(R.id.yuepaolv_tv_distance);
				holder.time = (TextView) convertView
						.findViewById(R.id.yuepaolv_tv_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHodler) convertView.getTag();
			}
			// Guards against an empty list, but position still has to be inside paoYous, which can
			// be replaced in the background.
			if (paoYous.size() > 0) {
				PaoYou paoyou = paoYous.get(position);
				imageLoader.displayImage(paoyou.getHeadiconUrl(),
						holder.headicon, options, animateFirstListener);
				holder.sex.setImageDrawable(getResources().getDrawable(
						paoyou.getSexPicId()));
				holder.name.setText(paoyou.getNickName());
				holder.distance.setText(paoyou.getDistance());
				holder.time.setText(paoyou.getTime());
			}
			return convertView;
		}
	}

	class ViewHodler {
		private ImageView headicon;
		private ImageView sex;
		private TextView name;
		private TextView distance;
		private TextView time;
	}
}
