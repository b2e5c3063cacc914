/*
 * Lets the user create or edit one medicine reminder item, as either a daily list of dose times or
 * a weekly list of weekdays, and turns its checked rows into repeating system alarms on save. init
 * builds a header (name, day/week toggle, patient contact) and a footer (custom time row, tone
 * picker) around a ListView whose adapter renders the shared clocks list. Row listeners edit that
 * list in memory only. The item is keyed by the launching intent's position extra. saveAll writes
 * each row through DataHelper, replaces and schedules its alarm rows with AlarmManager, and drops
 * the other mode's rows before returning a result and finishing.
 */
package com.lorverix.lifeclock;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.lorverix.lifeclock.TimeDialog.onTimeSetedListener;
import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.AlarmInfo;
import com.lorverix.lifeclock.entity.ClockInfo;
import com.lorverix.lifeclock.entity.Contacts;
import com.lorverix.lifeclock.entity.Resource;
import com.lorverix.lifeclock.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class MedicineActivity extends FragmentActivity implements OnClickListener, OnKeyListener,
		OnCheckedChangeListener {
	/**
	 * Resource label for this module, read in init. It is the project key for clock, alarm and
	 * contact rows, and it is prefixed to the index to form contact titles.
	 */
	private static String MODEl;
	private ListView medicineLv;
	private View footView, headView;
	private TextView titleTv, timeTv, contactsTv;
	private Button dayBtn, weekBtn, backBtn, saveBtn, setToneBtn;
	private EditText medicineNameEt, patientEt, FootEt;
	private CheckBox footCb;
	private LayoutInflater inflater;
	private RelativeLayout footRl;
	private PendingIntent pendingIntent;
	private AlarmManager alarmManager;
	private DataHelper helper;
	InputMethodManager imm;
	private Contacts mContacts;
	private medicineAdapter adapter;
	/**
	 * Item number from the launching intent's "position" extra, 0 when absent. Every stored row
	 * for this item is keyed by it.
	 */
	private int index;
	/**
	 * Rows shown in the list. The adapter and every row listener index into this one list, and the
	 * init methods clear and refill it in place.
	 */
	private List<ClockInfo> clocks = new ArrayList<ClockInfo>();
	boolean[] selected = new boolean[7];
	/**
	 * Current mode: 1 for daily rows, 2 for weekly rows. saveAll uses it to pick the repeat
	 * interval and to choose which mode's stored rows to drop.
	 */
	private int type = 1;
	/**
	 * Tone URI given to new alarm rows. It starts as the default tone and is replaced by the
	 * item's stored alarm URI when editing, or by the picker result.
	 */
	private String uri;
	/**
	 * Medicine name written into new rows and alarm snippets. It comes from the intent when
	 * editing and from the name field at save.
	 */
	private String itemName = "";

	/**
	 * Posted to from onCheckedChanged. Every message, whatever its what value, just refreshes the
	 * list.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
			adapter.notifyDataSetChanged();
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.medicine);
		init();
	}

	/**
	 * The launch action decides the path: with the action string, stored rows are loaded for the
	 * item; otherwise a fresh daily list is built.
	 */
	private void init() {
		MODEl=getString(R.string.medicine);
		helper = new DataHelper(this);
		inflater = LayoutInflater.from(this);
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		medicineLv = (ListView) this.findViewById(R.id.medicineItem_lv);
		titleTv = (TextView) findViewById(R.id.medicineItem_topbar).findViewById(R.id.subtopbar_tv_title);
		backBtn = (Button) findViewById(R.id.medicineItem_topbar).findViewById(R.id.subtopbar_btn_back);
		saveBtn = (Button) findViewById(R.id.subtopbar_btn_menu);

		backBtn.setOnClickListener(this);

		footView = inflater.inflate(R.layout.medicine_foot, null);
		timeTv = (TextView) footView.findViewById(R.id.medicine_foot_time);
		footCb = (CheckBox) footView.findViewById(R.id.medicine_foot_cb);
		FootEt = (EditText) footView.findViewById(R.id.medicine_foot_when);
		setToneBtn = (Button) footView.findViewById(R.id.medicine_btn_setTone);
		footRl = (RelativeLayout) footView.findViewById(R.id.medicine_foot_rl);
		footCb.setOnCheckedChangeListener(this);
		FootEt.setOnKeyListener(this);
		setToneBtn.setOnClickListener(this);

		headView = inflater.inflate(R.layout.medicine_head, null);
		dayBtn = (Button) headView.findViewById(R.id.medicine_btn_day);
		weekBtn = (Button) headView.findViewById(R.id.medicine_btn_week);
		medicineNameEt = (EditText) headView.findViewById(R.id.medicine_et_name);
		contactsTv = (TextView) headView.findViewById(R.id.medicine_tv_contacts);
		patientEt = (EditText) headView.findViewById(R.id.medicine_et_patient);

		patientEt.setOnKeyListener(this);
		patientEt.setOnClickListener(this);
		medicineNameEt.setOnClickListener(this);
		dayBtn.setOnClickListener(this);
		weekBtn.setOnClickListener(this);
		timeTv.setOnClickListener(this);
		saveBtn.setOnClickListener(this);

		titleTv.setText(MODEl);
		index = getIntent().getIntExtra("position", 0);

		uri = Utility.defaultToneUri(this, RingtoneManager.TYPE_ALL);

		if (getIntent().getAction() != null && getIntent().getAction().equals("com.lorverix.clock")) {
			itemName = getIntent().getStringExtra("itemName");
			medicineNameEt.setText(itemName);
			loadData();
			// A stored alarm URI for this item replaces the default tone only when the lookup
			// returns a non-empty string.
			String aUri = Utility.findAlarmUrl(this, getString(R.string.medicine), new StringBuilder().append(index).toString());
			if (aUri.length() > 0) {
				uri = aUri;
			}

		} else {
			initMedicineByDay();
		}

		// Header and footer are added before setAdapter, which older platform versions require for
		// addHeaderView.
		medicineLv.addFooterView(footView);
		medicineLv.addHeaderView(headView);
		adapter = new medicineAdapter(this);
		medicineLv.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.medicine_foot_time:
			// The footer time dialog only sets the footer label. The custom row reads that label
			// when the footer box is checked.
			TimeDialog tf = new TimeDialog(this);
			tf.setTime();
			tf.setOnTimeSetedListener(new onTimeSetedListener() {

				@Override
				public void OnDateTimeSet(String time, long date) {
					timeTv.setText(time);
				}
			});
			break;
		case R.id.medicine_btn_setTone:
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
			startActivityForResult(intent, 0);
			break;
		// With no contact chosen (label hidden), a tap opens the contact picker as request 2. Once
		// a contact is shown, a tap only toggles the keyboard.
		case R.id.medicine_et_patient:
			if (contactsTv.getVisibility() == View.GONE) {
				Intent it = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(it, 2);
			} else {
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
			break;
		// Switching to daily shows the custom-row footer and loads the stored daily rows, falling
		// back to the default day list when none are stored. Neither switch touches storage; the
		// other mode's rows are removed only by saveAll.
		case R.id.medicine_btn_day:
			footRl.setVisibility(View.VISIBLE);
			clocks.clear();
			clocks = helper.findClockInfos(MODEl, index, 1).size() > 0 ? helper.findClockInfos(MODEl, index, 1) : initMedicineByDay();
			adapter.notifyDataSetChanged();
			type = 1;
			dayBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_day_checked));
			weekBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_week_unchecked));
			break;
		// Weekly mode hides the custom-row footer, so custom rows can be added only in daily mode.
		case R.id.medicine_btn_week:
			type = 2;
			footRl.setVisibility(View.GONE);
			clocks.clear();
			clocks = helper.findClockInfos(MODEl, index, 2).size() > 0 ? helper.findClockInfos(MODEl, index, 2) : initMedicineByWeek();
			adapter.notifyDataSetChanged();
			dayBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_day_unchecked));
			weekBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_week_checked));
			break;
		case R.id.subtopbar_btn_menu:
			saveAll();
			break;
		case R.id.subtopbar_btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Ringtone picker result. The tone's title goes on the button, and saveAll later stores
		// that button text as each row's tone, while the URI goes into the alarm rows.
		case 0:
			if (data != null && data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) != null) {
				uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI).toString();
				String name = RingtoneManager.getRingtone(this, Uri.parse(uri)).getTitle(this);
				setToneBtn.setText(name);
			}
			break;
		// Contact picker result. Only the contact's first phone number is taken, and mContacts is
		// built only when one is found; a contact without a phone number leaves the field
		// unchanged.
		case 2:
			if (data != null) {
				Uri uri = data.getData();
				Cursor c = getContentResolver().query(uri, null, null, null, null);
				c.moveToFirst();
				String name = c.getString(c.getColumnIndexOrThrow(Phone.DISPLAY_NAME));
				int contactId = c.getInt(c.getColumnIndexOrThrow(Phone._ID));
				int phoneCount = c.getInt(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				if (phoneCount > 0) {
					Cursor phoneCursor = getContentResolver().query(Phone.CONTENT_URI, null, "contact_id=" + contactId, null, null);
					if (phoneCursor.moveToFirst()) {
						String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
						contactsTv.setVisibility(View.VISIBLE);
						contactsTv.setText(name);
						// The field becomes focusable once a contact is set, so the user can type
						// after the name prefix. The delete-key handler makes it non-focusable
						// again.
						patientEt.setFocusable(true);
						patientEt.setFocusableInTouchMode(true);
						patientEt.setText(new StringBuilder().append(name).append("事 ").toString());
						patientEt.setSelection(patientEt.length());

						mContacts = new Contacts();
						mContacts.setName(name);
						mContacts.setNumber(phoneNumber);
						// This title links the contact to the item: the module label followed by
						// the index, the same key that loadData and saveAll use.
						mContacts.setTitle(new StringBuilder().append(MODEl).append(index).toString());
					}
					phoneCursor.close();
				}
				c.close();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Daily rows take precedence. Weekly rows are loaded only when no daily rows are stored for
	 * this item.
	 */
	private void loadData() {
		if (helper.findClockInfos(getString(R.string.medicine), index, 1).size() > 0) {
			clocks = helper.findClockInfos(getString(R.string.medicine), index, 1);
			type = 1;
			dayBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_day_checked));
			weekBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_week_unchecked));
		} else if (helper.findClockInfos(getString(R.string.medicine), index, 2).size() > 0) {
			clocks = helper.findClockInfos(getString(R.string.medicine), index, 2);
			type = 2;
			footRl.setVisibility(View.GONE);
			dayBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_day_unchecked));
			weekBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_week_checked));
		} else {
			// a preset item not saved yet starts from the default day list
			initMedicineByDay();
			return;
		}
		// The tone name comes from the first loaded row, since saveAll writes the same tone text
		// to every row.
		setToneBtn.setText(clocks.get(0).getTone());
		mContacts = helper.findContactsByTitle(new StringBuilder().append(MODEl).append(index).toString());
		if (mContacts != null) {
			contactsTv.setVisibility(View.VISIBLE);
			contactsTv.setText(mContacts.getName());
			patientEt.setFocusable(true);
			patientEt.setFocusableInTouchMode(true);
			patientEt.setText(new StringBuilder().append(mContacts.getName()).append("事 ").toString());
			patientEt.setSelection(patientEt.length());
		}
	}

	/**
	 * Builds one alarm row for a list position. saveOrUpdateAlarm keys it by module, index as text
	 * and position, so a second call for the same position writes to that key again.
	 */
	public void addAlramsInPosition(int position, long interval, long date, String uri, int type) {
		AlarmInfo alarmInfo = new AlarmInfo();
		alarmInfo.setPosition(position);
		alarmInfo.setIndex(index);
		alarmInfo.setSnippet(itemName);
		alarmInfo.setAlertTime(date);
		alarmInfo.setIntervalTime(interval);
		alarmInfo.setTitle(new StringBuilder().append(index).toString());
		alarmInfo.setProject(MODEl);
		alarmInfo.setUri(uri);
		alarmInfo.setType(type);
		helper.saveOrUpdateAlarm(alarmInfo, MODEl, new StringBuilder().append(index).toString(), position, position);
	}

	/**
	 * Schedules each stored alarm row at this position as a repeating wake-up alarm. Column 0
	 * serves as the request code, column 1 as the first alert time and column 2 as the interval.
	 */
	private void sendAlamInPosition(int position) {
		Cursor c = helper.findAlarmsByIndex(MODEl, new StringBuilder().append(index).toString(), position);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					long alertDate;
					// A time already past is moved forward by one interval only. For example, an
					// 08:00 daily alarm saved at 10:00 first fires at 08:00 the next day.
					if ((alertDate = c.getLong(1)) < System.currentTimeMillis()) {
						alertDate += c.getLong(2);
					}
					Intent sender = helper.putAlarmExtras(new Intent(this, AlarmReceiver.class), c);
					// FLAG_UPDATE_CURRENT with the row's request code replaces any pending alarm
					// for that row with these new extras.
					pendingIntent = PendingIntent.getBroadcast(this, c.getInt(0), sender, PendingIntent.FLAG_UPDATE_CURRENT);
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alertDate, c.getLong(2), pendingIntent);
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	/**
	 * Cancelling needs no extras, because PendingIntent matching ignores extras. The same receiver
	 * class and request code find the scheduled alarm.
	 */
	public void cancleAlamInPosition(int position) {
		Cursor c = helper.findAlarmsByIndex(MODEl, new StringBuilder().append(index).toString(), position);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					Intent sender = new Intent(this, AlarmReceiver.class);
					pendingIntent = PendingIntent.getBroadcast(this, c.getInt(0), sender, PendingIntent.FLAG_UPDATE_CURRENT);
					alarmManager.cancel(pendingIntent);
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	/**
	 * Cancels every scheduled alarm of one mode for this item. saveAll calls it for the mode being
	 * dropped, before that mode's rows are deleted.
	 */
	private void cancleAlamsInType(int type) {
		Cursor c = helper.findAlarmsByType(MODEl, "" + index, type);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					Intent sender = new Intent(this, AlarmReceiver.class);
					pendingIntent = PendingIntent.getBroadcast(this, c.getInt(0), sender, PendingIntent.FLAG_UPDATE_CURRENT);
					alarmManager.cancel(pendingIntent);
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	private void cancleAlamsInTitle() {
		Cursor c = helper.findAlarms(MODEl, new StringBuilder().append(MODEl).append(index).toString());
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					Intent sender = new Intent(this, AlarmReceiver.class);
					pendingIntent = PendingIntent.getBroadcast(this, c.getInt(0), sender, PendingIntent.FLAG_UPDATE_CURRENT);
					alarmManager.cancel(pendingIntent);
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void delAllArams() {
		clocks.clear();
		adapter.notifyDataSetChanged();
		helper.delContactsByTitle(new StringBuilder().append(MODEl).append(index).toString());
		helper.deleteMedicineAndAlarm(MODEl, new StringBuilder().append(MODEl).append(index).toString());
		cancleAlamsInTitle();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		String when;
		// Any delete key in the patient field wipes the whole text and the chosen contact at once,
		// so the next tap opens the picker again.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			switch (v.getId()) {
			case R.id.medicine_et_patient:
				patientEt.setText("");
				patientEt.setFocusable(false);
				contactsTv.setVisibility(View.GONE);
				imm.hideSoftInputFromWindow(contactsTv.getWindowToken(), 0);
				mContacts = null;
				return true;
			}
		}
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			switch (v.getId()) {

			// Enter in the footer day text keeps a non-empty entry and closes the keyboard. The
			// entry is read later, when the custom row is added.
			case R.id.medicine_foot_when:
				when = ((EditText) v).getText().toString();
				if (when.length() > 0) {
					FootEt.setText(when);
					FootEt.clearFocus();
					adapter.notifyDataSetChanged();
				}
				imm.hideSoftInputFromWindow(FootEt.getWindowToken(), 0);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		// Checking the footer box adds a custom daily row, already checked, from the footer
		// inputs. The footer is then reset and unchecked, which calls back here with false and
		// does nothing.
		case R.id.medicine_foot_cb:
			if (isChecked) {
				// The new custom row takes the next position after the rows listed.
				int count = clocks.size();
				final ClockInfo clock = new ClockInfo();
				clock.setAlertTime(timeTv.getText().toString());
				clock.setDelayTime(FootEt.getText().toString());
				clock.setPosition(count);
				clock.setCheckedState(1);
				clock.setTitle(medicineNameEt.getText().toString());
				clock.setType(1);
				clock.setModel(MODEl);
				clocks.add(clock);
				handler.sendEmptyMessage(0);
				FootEt.setText(getString(R.string.custom_time));
				timeTv.setText("09:00");
				footCb.setChecked(false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the default daily list: one unchecked row per entry of MEDICINE_DAY, each paired with
	 * the time at the same index of MEDICINE_TIME, with positions starting at 0. It returns the
	 * shared clocks list itself.
	 */
	private List<ClockInfo> initMedicineByDay() {
		clocks.clear();
		for (int i = 0; i < Resource.MEDICINE_DAY.length; i++) {
			ClockInfo clock = new ClockInfo();
			clock.setAlertTime(Resource.MEDICINE_TIME[i]);
			clock.setDelayTime(getString(Resource.MEDICINE_DAY[i]));
			clock.setCheckedState(2);
			clock.setPosition(i);
			clock.setType(1);
			clock.setModel(MODEl);
			clock.setTitle(itemName);
			clocks.add(clock);
		}
		return clocks;
	}

	/**
	 * Builds the default weekly list: one unchecked 09:00 row per entry of MEDICINE_WEEK, with
	 * positions starting at 3, so the first weekly row is 3 and the second is 4.
	 */
	private List<ClockInfo> initMedicineByWeek() {
		clocks.clear();
		for (int i = 0; i < Resource.MEDICINE_WEEK.length; i++) {
			ClockInfo clock = new ClockInfo();
			clock.setAlertTime("09:00");
			clock.setDelayTime(getString(Resource.MEDICINE_WEEK[i]));
			clock.setCheckedState(2);
			clock.setPosition(i + 3);
			clock.setType(2);
			clock.setModel(MODEl);
			clock.setTitle(itemName);
			clocks.add(clock);
		}
		return clocks;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		// Back goes through quit, so an entered name can be saved before leaving.
		case KeyEvent.KEYCODE_BACK:
			quit();
			handled = true;
			break;
		default:
			handled = super.onKeyUp(keyCode, event);
			break;
		}
		return handled;
	}

	/**
	 * Holds a row's views so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		private CheckBox checkBox;
		private EditText dayTv;
		private TextView timeTv;
	}

	/**
	 * 闹钟列表适配器
	 * 
	 */
	class medicineAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context mContext;
		ViewHolder holder;

		public medicineAdapter(Context context) {
			this.mContext = context;
			inflater = LayoutInflater.from(this.mContext);
		}

		@Override
		public int getCount() {
			return clocks.size();
		}

		@Override
		public Object getItem(int position) {
			return medicineLv.getItemAtPosition(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Listeners are created afresh on each bind with the current position, so a recycled row
		 * edits the item it now shows, not the one it showed before.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.medicineitem_list, null);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.medicineItem_list_cb);
				holder.timeTv = (TextView) convertView.findViewById(R.id.medicineItem_list_tv_time);
				holder.dayTv = (EditText) convertView.findViewById(R.id.medicineItem_list_et_when);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ClockInfo clock = clocks.get(position);

			// The listener is attached before the setChecked calls below, so any callback from
			// them writes the row's own state back to that same row.
			holder.checkBox.setOnCheckedChangeListener(new MyOnCheckedChangeListener(position));
			holder.timeTv.setOnClickListener(new MyItemOnClickListener(position));
			// Rows stored at position 10 or higher get an editable day text. Rows at lower
			// positions keep that text fixed.
			if (clock.getPosition() < 10) {
				holder.dayTv.setFocusable(false);
			} else {
				holder.dayTv.setFocusable(true);
				holder.dayTv.setFocusableInTouchMode(true);
			}
			holder.dayTv.setOnKeyListener(new MyOnKeyListener(position));

			if (clock.getCheckedState() == 1) {
				holder.checkBox.setChecked(true);
			}
			if (clock.getCheckedState() == 2) {
				holder.checkBox.setChecked(false);
			}
			holder.timeTv.setText(clock.getAlertTime());
			holder.dayTv.setText(clock.getDelayTime());

			return convertView;
		}
	}

	/**
	 * Opens the time dialog seeded with the row's current time, then writes the chosen time into
	 * that row.
	 */
	class MyItemOnClickListener implements OnClickListener {

		private int index;

		public MyItemOnClickListener(int position) {
			this.index = position;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.medicineItem_list_tv_time:
				TimeDialog tf = new TimeDialog(MedicineActivity.this);
				tf.setTime(MedicineActivity.this, clocks.get(index).getAlertTime());
				tf.setOnTimeSetedListener(new onTimeSetedListener() {

					@Override
					public void OnDateTimeSet(String time, long date) {
						clocks.get(index).setAlertTime(time);
						adapter.notifyDataSetChanged();
					}
				});
				break;
			}
		}

	}

	/**
	 * Enter in a row's day text stores a non-empty entry into that row and closes the keyboard.
	 */
	class MyOnKeyListener implements OnKeyListener {
		private int index;
		private String when;

		public MyOnKeyListener(int position) {
			this.index = position;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				switch (v.getId()) {
				case R.id.medicineItem_list_et_when:
					when = ((EditText) v).getText().toString();
					if (when.length() > 0) {
						clocks.get(index).setDelayTime(when);
						adapter.notifyDataSetChanged();
					}
					imm.hideSoftInputFromWindow(contactsTv.getWindowToken(), 0);
					return true;
				}
			}

			return false;
		}

	}

	/**
	 * Mirrors the row checkbox into the row's checked state: 1 for checked, 2 for unchecked, the
	 * values that getView and saveAll read.
	 */
	class MyOnCheckedChangeListener implements OnCheckedChangeListener {
		private int position;

		public MyOnCheckedChangeListener(int position) {
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				clocks.get(position).setCheckedState(1);
			} else {
				clocks.get(position).setCheckedState(2);
			}
		}
	}

	/**
	 * Nothing is saved without a medicine name. A blank name only shows a toast and keeps the
	 * screen open.
	 */
	private void saveAll() {
		if (medicineNameEt.getText().toString().length() > 0) {
			// The item's contact is deleted first and re-added only if one is chosen, so clearing
			// the patient removes the stored contact.
			helper.delContactsByTitle(new StringBuilder().append(MODEl).append(index).toString());
			if (mContacts != null) {
				helper.addContacts(mContacts);
			}
			itemName = medicineNameEt.getText().toString();
			for (ClockInfo info : clocks) {
				info.setTitle(itemName);
				info.setTone(setToneBtn.getText().toString());
				// Each row is stored by its position, so positions must stay unique within this
				// item: day rows use 0 and up, week rows 3 and up, and custom rows take the
				// next position after the rows listed.
				helper.saveOrUpdate(info, MODEl, index, info.getPosition());
				if (info.getCheckedState() == 1) {
					// The old alarm row at this position is cancelled and deleted before a new one
					// is written, so a position holds at most one alarm row when it is sent.
					cancleAlamInPosition(info.getPosition());
					helper.deleteAlarmInPosition(MODEl, new StringBuilder().append(index).toString(), info.getPosition());
					if (type == 1) {
						// Daily alarms repeat every 86,400,000 ms (24 hours), starting from the
						// row's time as parsed by StringToTime.
						addAlramsInPosition(info.getPosition(), 1000 * 60 * 60 * 24, Utility.StringToTime(info.getAlertTime()), uri, 1);
					} else {
						// Weekly alarms start at the first time returned for the row's day text
						// and repeat every 604,800,000 ms (seven days).
						List<Long> doses = Utility.getNextAlarmTime(MedicineActivity.this, info.getDelayTime(), info.getAlertTime());
						if (doses.size() > 0) // a day text that names no weekday sets no alarm
							addAlramsInPosition(info.getPosition(), 1000L * 60 * 60 * 24 * 7, doses.get(0), uri, 2);
					}
					// Scheduling reads back the alarm row just written for this position, so it
					// must follow addAlramsInPosition.
					sendAlamInPosition(info.getPosition());
				} else {
					// Unchecked rows keep their clock row but lose any scheduled alarm and their
					// stored alarm row.
					cancleAlamInPosition(info.getPosition());
					helper.deleteAlarmInPosition(MODEl, new StringBuilder().append(index).toString(), info.getPosition());
				}
			}
			// Only one mode is kept per item: the other mode's alarms are cancelled and its rows
			// deleted. The init call that follows refills the in-memory list, which no longer
			// matters since the activity finishes.
			if (type == 1) {
				cancleAlamsInType(2);
				helper.deleteClockAndAlarm(MODEl,index, 2);
				initMedicineByWeek();
			} else {
				cancleAlamsInType(1);
				helper.deleteClockAndAlarm(MODEl,index, 1);
				initMedicineByDay();
			} // 得到文本新增或修改文本
			Intent intent = new Intent();
			intent.putExtra("content", medicineNameEt.getText().toString());
			intent.putExtra("position", index);
			// A launch with an action (editing) returns the edit result code, and a plain launch
			// returns the add code. Both carry the name and the index.
			if (getIntent().getAction() != null) {
				setResult(SuperAwesomeCardFragment.EDIT_MEDICINE_REQCODE, intent);
			} else {
				setResult(SuperAwesomeCardFragment.ADD_MEDICINE_REQCODE, intent);
			}
			finish();

		} else {
			Toast.makeText(this, R.string.pls_input_medicine, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * An empty name leaves without asking. Otherwise a dialog offers to save, and declining
	 * finishes without saving.
	 */
	private void quit() {
		if (medicineNameEt.getText().length() == 0) {
			finish();
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.sure_to_save_alarm)
					.setPositiveButton(R.string.ensure, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveAll();
						}
					}).setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		}
	}

}
