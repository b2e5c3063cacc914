/*
 * Runs an alarm screen when a clock fires, driven by extras on the launching Intent. When a
 * "project" extra is present, it shows a layout with call, message and done buttons for the
 * "number" extra; otherwise it shows a single-button dialog. It plays the sound named by the "uri"
 * extra once and closes itself after 30 seconds. The player is shared by the play path, the done
 * and OK buttons, and the timeout; stopAlarmClock releases it and clears the field.
 */
package com.lorverix.lifeclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

public class AlarmActivity extends FragmentActivity implements
		View.OnClickListener {

	private MediaPlayer mPlayer;
	private String number;
	private Button callBtn, msgBtn, doneBtn;
	private TextView titleTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window w = getWindow();
		// This lets the alarm window appear above the lock screen.
		w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// When the screen is off, these flags wake it and keep it on while the alarm is showing.
		if (!isScreenOn()) {
			w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		}
		mPlayer = new MediaPlayer();

		// getExtras() must not be null; an Intent without extras throws NullPointerException here.
		if (getIntent().getExtras().getString("project") != null) {
			// 如果是关心的人闹铃，提示 “提醒打电话或者发短信”
			number = getIntent().getExtras().getString("number");
			showCallDialog();
		} else {
			// 默认显示对话框
			showActionDialog();			
		}
		// The "uri" extra must be present, because Uri.parse throws on null.
		playAlarmSound(getIntent().getStringExtra("uri"));
		// The Handler is bound to the main thread. After 30 * 1000 = 30000 ms it closes the screen
		// and stops playback. If the user has already stopped it, mPlayer is null and the stop
		// does nothing.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
				stopAlarmClock();
			}
		}, 30 * 1000);

	}

	private void showCallDialog() {
		// This replaces the activity's content with the call layout and shows the "title" extra as
		// its heading.
		setContentView(R.layout.call_mycare);
		callBtn = (Button) findViewById(R.id.call_btn_call);
		msgBtn = (Button) findViewById(R.id.call_btn_msg);
		doneBtn = (Button) findViewById(R.id.call_btn_done);
		titleTv = (TextView) findViewById(R.id.call_tv_title);
		titleTv.setText(getIntent().getExtras().getString("title"));
		callBtn.setOnClickListener(this);
		msgBtn.setOnClickListener(this);
		doneBtn.setOnClickListener(this);
	}

	private boolean isScreenOn() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	private void showActionDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so Back or a touch outside it does not dismiss it; only
		// the neutral button does.
		dialog.setTitle(R.string.app_name).setCancelable(false);
		dialog.setMessage(getIntent().getExtras().getString("title"));
		dialog.setNeutralButton(R.string.dialog_positive,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 确定按钮
						stopAlarmClock();
						finish();
					}
				});
		dialog.show();
	}

	private void playAlarmSound(String u) {
		Uri url = Uri.parse(u);
		// This reads the bitmask of stream types that ringer mode affects. It falls back to 0 when
		// the setting is absent.
		int streamType = android.provider.Settings.System.getInt(
				getContentResolver(),
				android.provider.Settings.System.MODE_RINGER_STREAMS_AFFECTED,
				0);
		// This tests the alarm stream's bit. STREAM_ALARM is 4, so the mask is 1 << 4 = 16.
		if ((streamType & (1 << AudioManager.STREAM_ALARM)) != 0)
			mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		else
			mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

		// prepare() blocks until the source is ready, and looping is off, so the sound plays once.
		// If a step fails, the stack trace is printed and the screen stays up with no sound.
		try {
			mPlayer.setDataSource(this, url);
			mPlayer.prepare();
			mPlayer.setLooping(false);
			mPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void stopAlarmClock() {
		// The null check makes repeated stops harmless. Clearing the field keeps the released
		// player from being used again.
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session timing is started here and ended in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.call_btn_call:
			// ACTION_CALL places the call directly to the number taken from the "number" extra.
			Intent makecall = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel://" + number));
			finish();
			startActivity(makecall);
			break;
		case R.id.call_btn_msg:
			// ACTION_SENDTO with an smsto URI opens a messaging app addressed to the same number.
			Intent sendsms = new Intent(Intent.ACTION_SENDTO,
					Uri.parse("smsto://" + number));
			finish();
			startActivity(sendsms);
			break;
		case R.id.call_btn_done:
			stopAlarmClock();
			finish();
			break;
		}
	}
}
