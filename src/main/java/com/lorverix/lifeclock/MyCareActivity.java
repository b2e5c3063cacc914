/*
 * Edits or creates one named care reminder: a weekly repeat pattern, a time, a ringtone and a
 * contact with a phone number, all stored through DataHelper. init chooses edit mode when the
 * launch intent carries the clock action and an item name, and add mode otherwise, which shows the
 * name field. The contact and ringtone pickers report back through onActivityResult into mContacts
 * and uri. saveAll requires a contact. It then writes the contact and clock rows, replaces the
 * alarm rows for the item's position, schedules each with AlarmManager, and returns the name and
 * position to the caller.
 */
package com.lorverix.lifeclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.AlarmInfo;
import com.lorverix.lifeclock.entity.ClockInfo;
import com.lorverix.lifeclock.entity.Contacts;
import com.lorverix.lifeclock.util.Utility;

import java.util.List;

public class MyCareActivity extends FragmentActivity implements
		View.OnClickListener, View.OnKeyListener {
	private TextView titleTv;
	private Button backBtn;
	private Button saveBtn;
	private Button intervalBtn;
	private Button setToneBtn;
	private Button setTimeBtn;
	private TextView eventTv;
	private TextView contactsTv;
	private EditText pickContactEt;
	private EditText eventEt;
	private DataHelper helper;
	private ClockInfo clock;
	private String itemName;
	/**
	 * Ringtone uri saved with every alarm row. It starts as the default tone, is replaced by the
	 * item's stored alarm uri when one exists, and then by whatever the picker returns.
	 */
	private String uri;
	/**
	 * List position from the launching intent, 0 when absent. saveAll uses it as both the clock's
	 * position and index, which key the alarm rows.
	 */
	private int index;
	InputMethodManager imm;
	private AlarmManager mAlarmManager;
	/**
	 * Seven selection flags handed to the week dialog. Utility.setSelected refills them from the
	 * interval button's current text before each dialog opens.
	 */
	boolean[] selected = new boolean[7];
	/**
	 * Chosen contact. Null means none, which blocks saving. The contact picker or loadData sets
	 * it, and backspace in onKey clears it.
	 */
	private Contacts mContacts;
	private PendingIntent pendingIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycare);
		init();
	}

	private void init() {
		helper = new DataHelper(this);
		mAlarmManager = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = getIntent();
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		titleTv = (TextView) this.findViewById(R.id.subtopbar_tv_title);
		backBtn = (Button) this.findViewById(R.id.subtopbar_btn_back);
		saveBtn = (Button) this.findViewById(R.id.subtopbar_btn_menu);
		intervalBtn = (Button) this.findViewById(R.id.mycare_btn_interval);
		setToneBtn = (Button) this.findViewById(R.id.mycare_btn_setTone);
		setTimeBtn = (Button) this.findViewById(R.id.mycare_btn_time);
		eventTv = (TextView) this.findViewById(R.id.mycare_tv_name);
		pickContactEt = (EditText) this.findViewById(R.id.mycare_et_contact);
		eventEt=(EditText) this.findViewById(R.id.mycare_et_event);
		contactsTv = (TextView) this.findViewById(R.id.mycare_tv_contacts);

		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		intervalBtn.setOnClickListener(this);
		setTimeBtn.setOnClickListener(this);
		setToneBtn.setOnClickListener(this);
		pickContactEt.setOnKeyListener(this);
		pickContactEt.setOnClickListener(this);

		uri = Utility.defaultToneUri(this, RingtoneManager.TYPE_ALL);
		titleTv.setText(R.string.alarm_set);

		clock = new ClockInfo();
		index = this.getIntent().getIntExtra("position", 0);
		// The "com.lorverix.clock" action means an existing item is being edited. Otherwise the event
		// name field is shown so a new item can be named.
		if (intent != null && "com.lorverix.clock".equals(getIntent().getAction())) {
			itemName = getIntent().getStringExtra("itemName");
			String aUri = Utility.findAlarmUrl(this,getString(R.string.mycare),itemName);
			// An empty result means no stored uri, so the default tone is kept.
			if(aUri.length()>0){
				uri=aUri;
			}
			eventTv.setText(itemName);
			loadData();
		}else{
			eventEt.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.mycare_et_contact:
			// The picker opens only while no contact is shown. Once a contact is chosen, the field
			// becomes editable text instead.
			if (contactsTv.getVisibility() == View.GONE) {
				Intent it = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(it, 2);
			}
			break;
		case R.id.mycare_btn_interval:
			// The dialog's result list is formatted back into the interval button's text, and that
			// text is what saveAll stores as the delay time.
			WeekFargment wf = new WeekFargment(this);
			String weeks = intervalBtn.getText().toString();
			Utility.setSelected(this, weeks, selected);
			wf.createDialog(selected);
			wf.setDateChangeListener(new WeekFargment.OnWeekChangeListener() {
				@Override
				public void setWeek(List<String> results) {
					String selectedStr = Utility.formatDate(
							MyCareActivity.this, results);
					intervalBtn.setText(selectedStr);
				}
			});
			break;
		case R.id.mycare_btn_time:
			TimeDialog tf = new TimeDialog(this);
			tf.setTime();
			// Only the time text is kept on the button; the date argument is not used.
			tf.setOnTimeSetedListener(new TimeDialog.onTimeSetedListener() {
				@Override
				public void OnDateTimeSet(String time, long date) {
					setTimeBtn.setText(time);
				}
			});
			break;
		case R.id.mycare_btn_setTone:
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
					RingtoneManager.TYPE_ALL);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					Uri.parse(uri));
			startActivityForResult(intent, 0);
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

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 0:
			// A null extra means the picker was cancelled or returned nothing, so the previous uri
			// and label stay.
			if (data != null
					&& data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) != null) {
				uri = (data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI))
						.toString();
				String name = RingtoneManager.getRingtone(this, Uri.parse(uri))
						.getTitle(this);
				setToneBtn.setText(name);
			}
			break;

		case 2:
			if (data != null) {
				Uri uri = data.getData();
				Cursor c = getContentResolver().query(uri, null, null, null,
						null);
				// Only the first row of the picked contact is read.
				c.moveToFirst();
				String name = c
						.getString(c
								.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
				int contactId = c.getInt(c
						.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				int phoneCount = c
						.getInt(c
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				// When HAS_PHONE_NUMBER is above zero, a second query of the phone table by
				// contact id runs, and the first number found becomes the contact's number. With
				// no number, the field and mContacts are left as they were.
				if (phoneCount > 0) {
					Cursor phoneCursor = getContentResolver()
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ "=" + contactId, null, null);
					if (phoneCursor.moveToFirst()) {
						String phoneNumber = phoneCursor
								.getString(phoneCursor
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

						
						contactsTv.setVisibility(View.VISIBLE);
						contactsTv.setText(name);
						pickContactEt.setFocusable(true);
						pickContactEt.setFocusableInTouchMode(true);
						// The field shows the name followed by a fixed character and a space, with
						// the cursor placed at the end.
						pickContactEt.setText(new StringBuilder(String.valueOf(name)).append("事")
								.append(' ').toString());
						pickContactEt.setSelection(pickContactEt.length());
						
						mContacts = new Contacts();
						mContacts.setName(name);
						mContacts.setNumber(phoneNumber);
						// itemName may still be null for a new item; saveAll sets the title again
						// before storing.
						mContacts.setTitle(itemName);
					}
					phoneCursor.close();
				}
				c.close();
			}
		default:
			break;
		}
	}

	private void loadData() {
		// Only the first stored clock for the name fills the interval, time and tone labels. With
		// none, the labels from the layout stay.
		if (helper.findAlertTimes(itemName).size() > 0) {
			clock = helper.findAlertTimes(itemName).get(0);
			intervalBtn.setText(clock.getDelayTime());
			setTimeBtn.setText(clock.getAlertTime());
			setToneBtn.setText(clock.getTone());
		}

		mContacts = helper.findContactsByTitle(itemName);
		if (mContacts != null) {
			contactsTv.setVisibility(View.VISIBLE);
			contactsTv.setText(mContacts.getName());
			pickContactEt.setFocusable(true);
			pickContactEt.setFocusableInTouchMode(true);
			pickContactEt.setText(new StringBuilder(String.valueOf(mContacts.getName()))
					.append("事").append(' ').toString());
			pickContactEt.setSelection(pickContactEt.length());
		}
	}

	/**
	 * Schedules one weekly repeating wake-up alarm per stored row for this item and position.
	 * Column 0 is the row's request code, which also identifies its PendingIntent, and column 1 is
	 * the first alert time in milliseconds.
	 */
	private void sendAlamInPosition(int position) {
		Cursor c = helper.findAlarmsByIndex(getString(R.string.mycare), itemName,
				position);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					long alertDate =c.getLong(1);
					// A first time that has already passed is pushed a week ahead, so the alarm
					// does not fire at once. For example, a slot due yesterday at 8:00 first fires
					// six days from now at 8:00.
					if (alertDate<System.currentTimeMillis()) {
						alertDate+=AlarmManager.INTERVAL_HOUR * 24 * 7;
					}

					Intent sender = helper.putAlarmExtras(new Intent(this, AlarmReceiver.class), c);

					// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with
					// the same request code instead of keeping the old ones.
					PendingIntent pendingIntent = PendingIntent
							.getBroadcast(
									this,c.getInt(0),
									sender,
									PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alermManager = (AlarmManager) this
							.getSystemService(Context.ALARM_SERVICE);
					alermManager.setRepeating(AlarmManager.RTC_WAKEUP,
							alertDate, AlarmManager.INTERVAL_HOUR * 24 * 7,
							pendingIntent);

				} while (c.moveToNext());
			}
			c.close();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean action = false;
		// Backspace clears the whole contact at once, not one character.
		if (keyCode == KeyEvent.KEYCODE_DEL && v.getId() == R.id.mycare_et_contact) {
			pickContactEt.setText("");
			// Making the field unfocusable again lets the next tap reach onClick, which reopens
			// the picker because the contact label is now hidden.
			pickContactEt.setFocusable(false);
			contactsTv.setVisibility(View.GONE);
			imm.hideSoftInputFromWindow(contactsTv.getWindowToken(), 0);
			// Returning true consumes the key, so the edit text does not also delete a character.
			action = true;
			mContacts = null;
		}
		return action;
	}

	private void saveAll() {
		// The name field is visible only when adding, so a new item must be named. An empty name
		// shows a toast and saves nothing.
		if(eventEt.isShown()){
			if(eventEt.getText().toString().length()>0){
				itemName=eventEt.getText().toString();
			}else{
				Toast.makeText(this, R.string.click_input_alarmtitle, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		if (mContacts != null) {
			// A new item is named only now, after the contact was picked.
			mContacts.setTitle(itemName);
			helper.delContactsByTitle(itemName);
			helper.addContacts(mContacts);
			clock.setTitle(itemName);
			// addAlramsInPosition later reads the interval and alert time from these clock fields,
			// so they must be set before the alarm rows are rebuilt.
			clock.setDelayTime(intervalBtn.getText().toString());
			clock.setCheckedState(1);
			clock.setPosition(index);
			clock.setIndex(index);
			clock.setModel(getString(R.string.mycare));
			clock.setAlertTime(setTimeBtn.getText().toString());
			clock.setTone(setToneBtn.getText().toString());
			helper.saveOrUpdate(clock, clock.getPosition(), itemName);

			// Old alarm rows are cancelled and deleted before new ones are added, so stale weekdays
			// are not left behind when the interval changes.
			Cursor old = helper.findAlarmsByIndex(clock.getModel(), itemName, clock.getPosition());
			while (old.moveToNext())
				mAlarmManager.cancel(PendingIntent.getBroadcast(this, old.getInt(0),
						new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
			old.close();
			helper.deleteAlarmByIndex(clock.getModel(), itemName,
					clock.getPosition());
			addAlramsInPosition(clock.getPosition(), uri);
			sendAlamInPosition(clock.getPosition());
			Intent intent = new Intent();
			intent.putExtra("content", itemName);
			intent.putExtra("position", index);
			// Any launch action selects the edit result code, otherwise the add code is used. The
			// caller gets the name and position either way.
			if (getIntent().getAction()!=null) {
				setResult(SuperAwesomeCardFragment.EDIT_MYCARE_REQCODE, intent);
			} else {
				setResult(SuperAwesomeCardFragment.ADD_MYCARE_REQCODE, intent);
			}
			finish();
		} else {
			// Without a contact, the only change is removing contacts stored under the name, and
			// the screen stays open.
			helper.delContactsByTitle(itemName);
			Toast.makeText(this, R.string.pls_add_yourcare, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Stores one alarm row per next alert time that Utility.getNextAlarmTime derives from the
	 * chosen days and time, keyed by project, name, position and slot i. A single AlarmInfo is
	 * refilled and saved on each pass.
	 */
	private void addAlramsInPosition(int position, String uri) {
		List<Long> nextTimes = Utility.getNextAlarmTime(this,
				clock.getDelayTime(), clock.getAlertTime());

		AlarmInfo alarmInfo = new AlarmInfo();
		for (int i = 0; i < nextTimes.size(); i++) {
			alarmInfo.setIndex(position);
			alarmInfo.setPosition(i);
			alarmInfo.setAlertTime(nextTimes.get(i));
			alarmInfo.setIntervalTime(AlarmManager.INTERVAL_DAY * 7);
			alarmInfo.setSnippet(itemName);
			alarmInfo.setTitle(itemName);
			alarmInfo.setUri(uri);
			alarmInfo.setProject(getString(R.string.mycare));
			helper.saveOrUpdateAlarm(alarmInfo, getString(R.string.mycare),
					itemName, position, i);
		}
	}
}
